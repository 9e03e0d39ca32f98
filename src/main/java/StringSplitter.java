import java.util.Vector;

public final class StringSplitter {

    public static Vector favorites = new Vector();

    public static Vector allStations = new Vector();

    public static Vector searchResults = new Vector();

    /**
     * Splits a string into an array based on the separator.
     *
     * @param s The string to be split.
     * @param separator The separator.
     *
     * @return String[] the string array after the split.
     */
    public static String[] split(String s, String separator) {
        int i = 0;
        int j = 0;
        int k = 0;
        int l = separator.length();
        String as[] = null;
        String as1[] = null;
        String s1 = s;
        boolean flag = s1.endsWith(separator);
        while ((i = s1.indexOf(separator)) >= 0) {
            if (k > 0) {
                as1 = as;
            }
            k++;
            as = new String[k];
            if (k > 1) {
                for (j = 0; j < as1.length; j++) {
                    as[j] = as1[j];
                }
            }
            as[k - 1] = s1.substring(0, i);
            s1 = s1.substring(i + l);
        }
        if (s1.length() >= 0 || flag) {
            if (k > 0) {
                as1 = as;
            }
            k++;
            as = new String[k];
            if (k > 1) {
                for (j = 0; j < as1.length; j++) {
                    as[j] = as1[j];
                }
            }
            as[k - 1] = s1;
        }
        return as;
    }
}
