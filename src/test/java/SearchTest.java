/*
 * Searches stations by part of their name. Before the list is loaded, and for a blank string, it
 * answers with an alert. After loading, a case-insensitive search lists both jazz stations, and a
 * string that matches none shows the INFO form.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class SearchTest {

    /**
     * Types into the form's last item, the text field, so items placed before it do not shift the
     * index, and invokes Search.
     */
    static void search(String text) throws Exception {
        Form form = Phone.waitFor(Form.class, "SearchRadioStation");
        ((TextField) form.get(form.size() - 1)).setString(text);
        Phone.command("Search");
    }

    static void answers(String message) throws Exception {
        assertEquals(message, Phone.waitFor(Alert.class, "Info:").getString());
        Phone.command("OK");
        Phone.waitFor(Form.class, "SearchRadioStation");
    }

    @Test
    public void searchFindsStationsByNamePart() throws Exception {
        Phone.menu();
        Phone.choose("SearchRadioStation");
        search("jazz");
        answers("Please LoadAllRadioStation First!");
        // A single space is answered as an empty search string.
        search(" ");
        answers("Search string is empty!");
        Phone.command("Back");

        Phone.waitFor(List.class, "iRadio Menu");
        Phone.choose("LoadAllRadioStation");
        Phone.waitFor(List.class, "LoadAllRadioStation(3)");
        Phone.command("Back");
        Phone.waitFor(List.class, "iRadio Menu");
        Phone.choose("SearchRadioStation");
        search("JAZZ");
        List found = Phone.waitFor(List.class, "SearchedRadioStation(2)");
        assertEquals("Jazz Tone One", found.getString(0));
        assertEquals("jazz tone two", found.getString(1));

        Phone.command("Back");
        search("Pop");
        assertEquals("Not Find! Try Other String.", Phone.info("Not Find!"));
    }
}
