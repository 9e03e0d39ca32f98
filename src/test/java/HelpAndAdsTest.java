/*
 * Checks the ad banner during the trial. Before all tests, two starts count a trial start and the
 * search screen fetches the ad. The tests then run in name order because the second one ends the
 * MIDlet. The first finds the same banner image on the Help and Add forms. The second clicks the
 * Help banner, which exits, sets the trial counter to zero and requests the ad's link.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** During the trial: an ad fetched on the search screen shows on Help, Add and Search. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HelpAndAdsTest {

    @BeforeClass
    public static void fetchAd() throws Exception {
        Phone.menu();
        Phone.menu(); // the second start counts a trial start
        Phone.choose("SearchRadioStation");
        ImageItem banner = (ImageItem) Phone.waitFor(Form.class, "SearchRadioStation").get(0);
        assertNotNull(banner.getImage());
        Phone.command("Back");
        Phone.waitFor(List.class, "iRadio Menu");
    }

    /**
     * Reads record 1 of the iRadio store without creating the store; it holds the PID, a colon,
     * and text ending in a dash and the trial counter.
     */
    static String trialRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("iRadio", false);
        String record = new String(store.getRecord(1));
        store.closeRecordStore();
        return record;
    }

    @Test
    public void a_helpAndAddShowTheBanner() throws Exception {
        Phone.choose("I-Need-Help!");
        Form help = Phone.waitFor(Form.class, "Help");
        assertEquals(iRadio.adInfo.image, ((ImageItem) help.get(0)).getImage());
        assertTrue(((StringItem) help.get(1)).getText().startsWith("iRadio is an easy digital radio station player"));
        Phone.command("Back");
        Phone.waitFor(List.class, "iRadio Menu");
        Phone.choose("AddNewRadioStation");
        Form add = Phone.waitFor(Form.class, "AddNewRadioStation");
        assertEquals(iRadio.adInfo.image, ((ImageItem) add.get(0)).getImage());
        Phone.command("Back");
        Phone.waitFor(List.class, "iRadio Menu");
    }

    @Test
    public void b_adLinkResetsTheTrialOpensTheAdAndExits() throws Exception {
        assertTrue(trialRecord(), trialRecord().matches("IR[A-Z]{8}:########-2"));
        java.util.List<String> requests = new ArrayList<>();
        // Collects each message text the emulator reports, so the request for the ad link can
        // still be seen after the MIDlet has gone.
        Message.addListener((level, title, text, throwable) -> requests.add(text));
        Phone.choose("I-Need-Help!");
        Phone.click(Phone.waitFor(Form.class, "Help").get(0));
        assertFalse(Phone.running());
        assertTrue(trialRecord(), trialRecord().endsWith(":########-0"));
        // Gives the link request time to be reported before the collected texts are checked.
        Thread.sleep(500);
        assertTrue(requests.toString(), requests.toString().contains(iRadio.adInfo.url));
    }
}
