/*
 * Plays one station from the list of all stations and reads private StreamCanvas fields by
 * reflection to see its log, players and volume controls. The tests run in name order on one
 * start. Each returns to the list with Stop; the fifth switches to single-player mode, and the
 * last ends the MIDlet with Exit. Log lines name a chunk number and the player that plays it, so
 * alternating players show as player 0, then player 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Plays the Icecast station from the list of all stations. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @BeforeClass
    public static void loadStations() throws Exception {
        Phone.menu();
        Phone.choose("LoadAllRadioStation");
        Phone.waitFor(List.class, "LoadAllRadioStation(3)");
    }

    /**
     * Expects the list of three stations, chooses Jazz Tone One and returns the canvas that plays
     * it.
     */
    static StreamCanvas play() throws Exception {
        Phone.waitFor(List.class, "LoadAllRadioStation(3)");
        Phone.choose("Jazz Tone One");
        return Phone.waitFor(StreamCanvas.class, null);
    }

    /**
     * Reads a private field of StreamCanvas by name: log, players or volumeControls.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = StreamCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Polls the log up to 300 times at 50 ms, about 15 s, then asserts with the whole log as
     * message so a failure shows it.
     */
    static void waitForLog(StreamCanvas canvas, String text) throws Exception {
        for (int i = 0; i < 300 && field(canvas, "log").toString().indexOf(text) < 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(field(canvas, "log").toString(), field(canvas, "log").toString().contains(text));
    }

    @Test
    public void a_socketPlaysChunksFromAlternatingPlayers() throws Exception {
        StreamCanvas canvas = play();
        waitForLog(canvas, "P: 1 player: 0 is playing");
        waitForLog(canvas, "P: 2 player: 1 is playing");
        assertEquals("socket connected", iRadio.savedSetting);
        Phone.command("Stop");
    }

    @Test
    public void b_volumeKeysSetTheLevelOnThePlayers() throws Exception {
        StreamCanvas canvas = play();
        waitForLog(canvas, "P: 2 player: 1 is playing");
        // Key 2 turns the volume up to 60, shown as text and as a gauge in an Info alert, and sets
        // that level on both players' volume controls.
        Phone.key('2');
        Alert alert = Phone.waitFor(Alert.class, "Info");
        assertEquals("Volume: 60", alert.getString());
        assertEquals(60, alert.getIndicator().getValue());
        VolumeControl[] controls = (VolumeControl[]) field(canvas, "volumeControls");
        assertEquals(60, controls[0].getLevel());
        assertEquals(60, controls[1].getLevel());
        Phone.waitFor(StreamCanvas.class, null); // the alert times out
        Phone.key(Phone.DOWN);
        assertEquals("Volume: 50", Phone.waitFor(Alert.class, "Info").getString());
        assertEquals(50, controls[1].getLevel());
        Phone.waitFor(StreamCanvas.class, null);
        Phone.command("Stop");
    }

    @Test
    public void c_stopStopsThePlayersAndReturnsToTheList() throws Exception {
        StreamCanvas canvas = play();
        waitForLog(canvas, "P: 1 player: 0 is playing");
        Player player = ((Player[]) field(canvas, "players"))[0];
        Phone.command("Stop");
        Phone.waitFor(List.class, "LoadAllRadioStation(3)");
        // Stop closes the player rather than only pausing it, so its state is CLOSED.
        assertEquals(Player.CLOSED, player.getState());
    }

    @Test
    public void d_relayPathPlays() throws Exception {
        iRadio.savedSetting = "proxy connected"; // as read from "MySetting" at the start
        StreamCanvas canvas = play();
        waitForLog(canvas, "proxy connected");
        waitForLog(canvas, "P: 2 player: 1 is playing");
        Phone.command("Stop");
        // Restores the shared static so later tests in the same JVM play through the socket again.
        iRadio.savedSetting = "socket connected";
    }

    @Test
    public void e_singlePlayerModePlaysOnePlayer() throws Exception {
        Phone.waitFor(List.class, "LoadAllRadioStation(3)");
        Phone.command("Back");
        Phone.waitFor(List.class, "iRadio Menu");
        Phone.choose("Setting");
        SettingScreen setting = Phone.waitFor(SettingScreen.class, "Setting");
        ((ChoiceGroup) setting.get(1)).setSelectedIndex(1, true);
        Phone.command("Set");
        Phone.waitFor(List.class, "iRadio Menu");
        Phone.choose("LoadAllRadioStation");
        Phone.waitFor(List.class, "LoadAllRadioStation(3)");
        StreamCanvas canvas = play();
        // In single-player mode chunk 2 is played by player 0 again, and the second player slot
        // stays null.
        waitForLog(canvas, "P: 2 player: 0 is playing");
        assertEquals(null, ((Player[]) field(canvas, "players"))[1]);
        Phone.command("Stop");
    }

    @Test
    public void f_poundKeyShowsAndUploadsTheLog() throws Exception {
        StreamCanvas canvas = play();
        waitForLog(canvas, "P: 1 player: 0 is playing");
        Phone.key('#');
        // The INFO answer ends with the uploaded file's name, read from the servers' upload folder
        // to check it holds the log.
        String answer = Phone.info("Uploaded ");
        File upload = new File(Phone.standIns, answer.substring(answer.lastIndexOf(' ') + 1));
        assertTrue(new String(Files.readAllBytes(upload.toPath())).contains("P: 1 player: 0 is playing"));
        Phone.command("Exit");
        assertFalse(Phone.running());
    }
}
