/*
 * Shows a two-choice form for double or single player mode, preselected from iRadio.singlePlayer.
 * On Set it writes the choice back, persists it with iRadio.saveSettings and returns to the
 * previous screen.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

public final class SettingScreen extends Form implements CommandListener{

    private ChoiceGroup playerChoice;
    /**
     * Set is the form's only command and both saves the choice and leaves the screen.
     */
    private Command setCommand = new  Command("Set", Command.BACK, 1);
    private Displayable returnScreen;
    private Display display;
    private Form settingForm;

    public SettingScreen(Displayable returnScreen){
        super("Setting");
        this.returnScreen = returnScreen;

        Image[] images = new Image[2];
        // If either icon fails to load, the exception is swallowed and that entry stays null.
        try {
            images[0] = Image.createImage("/on.png");
            images[1] = Image.createImage("/off.png");
        } catch (Exception ex) {
        }

        String[] elements = { "Double Player", "Single Player"};
        playerChoice = new ChoiceGroup("Player:" , ChoiceGroup.EXCLUSIVE , elements , images);
        // Index 0 is Double Player (singlePlayer false) and index 1 is Single Player;
        // commandAction uses the same mapping.
        if(!iRadio.singlePlayer) playerChoice.setSelectedIndex(0, true);
        else playerChoice.setSelectedIndex(1, true);

        settingForm = this;

        settingForm.append("Normally you don't need to do this since iRadio automatically detect it. But for some phone model, ex. blackberry bold 9000, you need set to single player.");
        settingForm.append(playerChoice);
        settingForm.addCommand(setCommand);
        settingForm.setCommandListener(this);
        display = iRadio.display;
        display.setCurrent(settingForm);
        
    }

    public final void commandAction( Command cmd, Displayable disp){
        if(cmd == setCommand){
            if(playerChoice.getSelectedIndex() == 0) iRadio.singlePlayer = false;
            else iRadio.singlePlayer = true;
            // Settings are saved before switching screens, so the store holds the new mode even if
            // the user exits right after.
            iRadio.saveSettings();
            display.setCurrent(returnScreen);
        }
    }

}
