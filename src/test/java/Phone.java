import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the MIDlet in MicroEmulator's headless emulator as a user would: it paints the current
 * screen, presses keys and invokes the commands a screen offers.
 */
final class Phone {

    /** Where the stand-ins keep the station list and the uploaded logs. */
    static File standIns;

    /** The emulated device's key codes of the select key and of the down arrow. */
    static final int FIRE = -5, DOWN = -2;

    /**
     * Starts the MIDlet with the radio stations (Icecast) and the stand-in servers running: the
     * JVM's proxy setting (pom.xml) sends every http:// request to the stand-ins.
     */
    static void start() throws Exception {
        if (standIns == null) {
            startServers();
            // a fresh RMS, kept in files so that the MIDlet can be started again on it
            System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "phone").toString());
        }
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "iRadio"});
    }

    private static void startServers() throws Exception {
        try (Socket s = new Socket("127.0.0.1", 18001)) {
            // the stations are already up
        } catch (IOException down) {
            if (new ProcessBuilder("bash", "stubs/icecast.sh", "start").inheritIO().start().waitFor() != 0) {
                throw new IOException("Icecast did not start");
            }
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    new ProcessBuilder("bash", "stubs/icecast.sh", "stop").start().waitFor();
                } catch (Exception e) {
                    // the stations stay up
                }
            }));
        }
        standIns = Files.createTempDirectory(Paths.get("target"), "standin").toFile();
        StandInServer.start(Integer.getInteger("http.proxyPort"), standIns);
    }

    /** Starts the MIDlet, paints its splash screen and presses a key on it: the main menu. */
    static List menu() throws Exception {
        start();
        waitFor(SplashCanvas.class, null);
        paint();
        key('5');
        return waitFor(List.class, "iRadio Menu");
    }

    static boolean running() {
        return MIDletBridge.getCurrentMIDlet() instanceof iRadio;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Waits until the current screen is of the given type and, for a screen, has the title. */
    static <T extends Displayable> T waitFor(Class<T> type, String title) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Displayable d = running() ? current() : null;
            if (type.isInstance(d) && (title == null || title.equals(d.getTitle()))) {
                return type.cast(d);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + title + ", showing " + current());
    }

    /** Waits for the INFO form to show the text that starts with the given one. */
    static String info(String start) throws Exception {
        for (int i = 0; i < 300; i++) {
            Form info = waitFor(Form.class, "INFO");
            String text = info.size() > 0 ? ((StringItem) info.get(0)).getText() : "";
            if (text.startsWith(start)) {
                return text;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no INFO " + start);
    }

    /** Paints the current screen as the device's display would. */
    static void paint() {
        display().paint(Image.createImage(240, 320).getGraphics());
    }

    static void key(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
    }

    /** Invokes the command with the label that the current screen offers. */
    static void command(String label) throws Exception {
        Displayable d = current();
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (Vector<?>) m.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                display().commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d.getTitle());
    }

    /** Selects the entry of the current list. */
    static void select(String entry) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                return;
            }
        }
        throw new AssertionError("no entry " + entry + " in " + list.getTitle());
    }

    /** Selects the entry of the current list and presses the select (fire) key. */
    static void choose(String entry) {
        select(entry);
        key(FIRE);
    }

    /** Clicks an item, which invokes its default command. */
    static void click(Item item) throws Exception {
        Method m = Item.class.getDeclaredMethod("select");
        m.setAccessible(true);
        m.invoke(item);
    }
}
