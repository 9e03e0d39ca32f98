/*
 * Splits a string on every occurrence of a literal separator, growing the result array by one
 * element per part. Three public static Vectors, created empty, sit beside it; split itself never
 * touches them.
 */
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
        int count = 0;
        int separatorLength = separator.length();
        String parts[] = null;
        String previous[] = null;
        String rest = s;
        boolean endsWithSeparator = rest.endsWith(separator);
        // Each match copies the parts so far into an array one longer, stores the text before the
        // separator, then cuts that text and the separator off rest; n parts cost about n squared
        // copies.
        while ((i = rest.indexOf(separator)) >= 0) {
            if (count > 0) {
                previous = parts;
            }
            count++;
            parts = new String[count];
            if (count > 1) {
                for (j = 0; j < previous.length; j++) {
                    parts[j] = previous[j];
                }
            }
            parts[count - 1] = rest.substring(0, i);
            rest = rest.substring(i + separatorLength);
        }
        // rest.length() >= 0 holds for every string, so the leftover is always added as the last
        // part: split("a,b,", ",") gives ["a","b",""], and a string without the separator comes
        // back as a one-element array.
        if (rest.length() >= 0 || endsWithSeparator) {
            if (count > 0) {
                previous = parts;
            }
            count++;
            parts = new String[count];
            if (count > 1) {
                for (j = 0; j < previous.length; j++) {
                    parts[j] = previous[j];
                }
            }
            parts[count - 1] = rest;
        }
        return parts;
    }
}
