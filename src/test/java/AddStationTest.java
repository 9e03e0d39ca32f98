/*
 * Adds stations through the AddNewRadioStation form and follows each one through the check, the
 * favourites and the shared list. An unreachable server yields an INFO reason that names both the
 * direct socket try and the relay request. A reachable one is shared and saved, and each further
 * station adds one to the count in the favourites title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class AddStationTest {

    /**
     * Fills the last three items counted from the end of the form, so items placed before them do
     * not shift the indices: name, URL, and the share checkbox at choice index 0, then invokes
     * Add.
     */
    static void add(String name, String url, boolean share) throws Exception {
        Form form = Phone.waitFor(Form.class, "AddNewRadioStation");
        int n = form.size();
        ((TextField) form.get(n - 3)).setString(name);
        ((TextField) form.get(n - 2)).setString(url);
        ((ChoiceGroup) form.get(n - 1)).setSelectedIndex(0, share);
        Phone.command("Add");
    }

    @Test
    public void addedStationIsCheckedSavedAndShared() throws Exception {
        Phone.menu();
        Phone.choose("AddNewRadioStation");
        add("Nothing", "127.0.0.1:18009/none", true);
        String reason = Phone.info("Radio URL 127.0.0.1:18009/none is not a valid radio! Reason: ");
        assertTrue(reason, reason.contains("isURLRadioOK socket IOException"));
        assertTrue(reason, reason.contains("sr.php?h=127.0.0.1&p=18009&f=/none"));
        assertTrue(reason, reason.contains("isURLRadioOK proxy IOException"));
        Phone.command("Abort");

        add("My Tone", "127.0.0.1:18004/radio.mp3", true);
        // The shared name has its space turned into an underscore, and 128 is the icy-br bitrate
        // the station answers with.
        assertEquals("Thank you! Radio My_Tone (127.0.0.1:18004/radio.mp3, 128kbps) is shared.", Phone.info("Thank you!"));
        Phone.command("Ok");
        assertEquals("My Tone", Phone.waitFor(List.class, "FavoriteRadioStation(1)").getString(0));

        Phone.command("Back");
        add("Jazz Direct", "http://127.0.0.1:18001/radio.mp3", false);
        assertEquals("Jazz Direct", Phone.waitFor(List.class, "FavoriteRadioStation(2)").getString(1));
        Phone.command("Back");
        add("My Tone Two", "127.0.0.1:18004/radio.mp3?two", false); // same server, another path
        assertEquals("My Tone Two", Phone.waitFor(List.class, "FavoriteRadioStation(3)").getString(2));

        Phone.command("Back");
        Phone.waitFor(Form.class, "AddNewRadioStation");
        Phone.command("Back");
        Phone.waitFor(List.class, "iRadio Menu");
        Phone.choose("LoadAllRadioStation");
        // Only the shared My Tone reaches the shared list, as fourth entry after the three listed
        // at the start and under its underscored name.
        assertEquals("My_Tone", Phone.waitFor(List.class, "LoadAllRadioStation(4)").getString(3));
    }
}
