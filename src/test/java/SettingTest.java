/*
 * Switches the player choice to single player and checks that the MySetting store keeps it as the
 * text true in record 2. It then clears the static flag and restarts, showing that the saved
 * choice is read back into iRadio.singlePlayer and the form.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingTest {

    @Test
    public void singlePlayerIsSavedAndReadAtTheNextStart() throws Exception {
        Phone.menu();
        Phone.choose("Setting");
        ChoiceGroup player = (ChoiceGroup) Phone.waitFor(SettingScreen.class, "Setting").get(1);
        assertEquals(0, player.getSelectedIndex());
        player.setSelectedIndex(1, true);
        Phone.command("Set");
        Phone.waitFor(List.class, "iRadio Menu");
        RecordStore setting = RecordStore.openRecordStore("MySetting", false);
        assertEquals("true", new String(setting.getRecord(2)));
        setting.closeRecordStore();

        iRadio.singlePlayer = false; // as in a new JVM
        Phone.menu();
        assertTrue(iRadio.singlePlayer);
        Phone.choose("Setting");
        assertEquals(1, ((ChoiceGroup) Phone.waitFor(SettingScreen.class, "Setting").get(1)).getSelectedIndex());
    }
}
