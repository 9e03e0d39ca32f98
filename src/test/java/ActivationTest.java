/*
 * Uses up the trial through repeated starts, then checks the activation screen: a logo image, a
 * PID line of IR and eight capital letters, an alert for a code that is too short and one for a
 * wrong eight-digit code, and Exit ending the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class ActivationTest {

    /**
     * Types the code into the form's second item, the text field, invokes Activate and expects the
     * alert titled Activation Code to carry the given answer.
     */
    static void activate(String code, String answer) throws Exception {
        Form form = Phone.waitFor(Form.class, "Activation");
        ((TextField) form.get(1)).setString(code);
        Phone.command("Activate");
        assertEquals(answer, Phone.waitFor(Alert.class, "Activation Code").getString());
    }

    @Test
    public void afterTheTrialOnlyTheRightCodeOpensTheApp() throws Exception {
        // the first start and four trial starts use up the trial
        for (int i = 0; i < 5; i++) {
            Phone.menu();
        }
        Phone.start();
        Form form = Phone.waitFor(Form.class, "Activation");
        assertNotNull(((ImageItem) form.get(0)).getImage());
        assertTrue(((StringItem) form.get(2)).getText().matches("PID: IR[A-Z]{8}\n"));

        activate("1234", "Activation Code should be 8 digits");
        activate("12345678", "Invalid activation code");
        Phone.waitFor(Form.class, "Activation"); // the alert returns to the form
        Phone.command("Exit");
        assertFalse(Phone.running());
    }
}
