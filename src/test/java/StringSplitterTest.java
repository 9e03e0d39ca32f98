import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The split that the station list and the favourites record are read with. */
public class StringSplitterTest {

    @Test
    public void splitKeepsEmptyFieldsAndTheTextAfterTheLastSeparator() {
        assertArrayEquals(new String[] {"a%b", "c", ""}, StringSplitter.split("a%b\r\nc\r\n", "\r\n"));
        assertArrayEquals(new String[] {"n", "", "p"}, StringSplitter.split("n%%p", "%"));
        assertArrayEquals(new String[] {""}, StringSplitter.split("", "#"));
        assertArrayEquals(new String[] {"no separator"}, StringSplitter.split("no separator", "#"));
    }
}
