/*
 * Starts the MIDlet with the stations and servers running and checks that the shared list holds
 * three stations in the served order. It also checks that the search screen shows a banner image
 * during the trial, whose click link comes from one of three ad networks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class ServersTest {

    @Test
    public void loadAllListsTheSharedStationsAndSearchShowsAnAd() throws Exception {
        Phone.menu();

        Phone.choose("LoadAllRadioStation");
        List stations = Phone.waitFor(List.class, "LoadAllRadioStation(3)");
        assertEquals("Jazz Tone One", stations.getString(0));
        assertEquals("Rock Tone", stations.getString(2));

        // during the trial the search screen fetches an ad from one of the networks
        Phone.command("Back");
        Phone.waitFor(List.class, "iRadio Menu");
        Phone.choose("SearchRadioStation");
        Form search = Phone.waitFor(Form.class, "SearchRadioStation");
        ImageItem banner = (ImageItem) search.get(0);
        assertNotNull(banner.getImage());
        // Of the three click links only the second carries the PID, as IR and eight capital
        // letters.
        assertTrue(iRadio.adInfo.url, iRadio.adInfo.url.matches(
                "http://(ad\\.qwapi\\.com/adserver/click\\?pid=YOUR_QWAPI_PUBLISHER_ID&sid=YOUR_QWAPI_SITE_ID"
                + "|adfonic\\.net/click/YOUR_ADFONIC_SLOT_ID\\?r\\.id=IR[A-Z]{8}"
                + "|www\\.mojiva\\.com/click\\.php\\?site=YOUR_MOJIVA_SITE_ID&zone=YOUR_MOJIVA_ZONE_ID)"));
    }
}
