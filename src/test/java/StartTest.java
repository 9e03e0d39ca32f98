/*
 * Starts the MIDlet, paints the splash and presses a key, then checks that the menu came within
 * 2.5 s, before the splash's 3 s timer, that it lists the six entries in order, and that Exit ends
 * the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashThenKeyShowsTheMenuAndExitEnds() throws Exception {
        Phone.start();
        Phone.waitFor(SplashCanvas.class, null);
        Phone.paint();
        long pressed = System.currentTimeMillis();
        Phone.key('5');
        List menu = Phone.waitFor(List.class, "iRadio Menu");
        assertTrue("the key, not the 3 s timer, shows the menu", System.currentTimeMillis() - pressed < 2500);
        String[] entries = {"FavoriteRadioStation", "LoadAllRadioStation", "SearchRadioStation",
                "AddNewRadioStation", "I-Need-Help!", "Setting"};
        assertEquals(entries.length, menu.size());
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], menu.getString(i));
        }
        Phone.command("Exit");
        assertFalse(Phone.running());
    }
}
