/*
 * MIDlet entry point whose constructor starts an intro MIDI on one player and prefetches a second,
 * switching to single-player mode if that fails. It then restores the saved setting and player
 * mode from the MySetting record store. startApp shows the splash screen when the activation check
 * returns OK or TRIAL, and otherwise an activation form with the product id and an optional ad.
 * Static fields hold the display, the MIDlet, the player mode, the log and the cached ad for the
 * other screens, and infoForm also serves as the log view.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class iRadio extends MIDlet implements CommandListener, ItemCommandListener {

	/**
	 * Set in startApp and used by every screen; cleared to null in destroyApp.
	 */
	public static Display display;// Display instance
	public static MIDlet midlet;

	public static Player loadingPlayer = null;
	public static Player stationPlayer = null;
	/**
	 * Set by the player probe in the constructor, then overridden by a stored setting and by
	 * SettingScreen.
	 */
	public static boolean singlePlayer = false;

	private SplashCanvas mainScreen;// Main screen
	private static Form infoForm; // form to report player errors
	/**
	 * In-memory log that showLogAndUpload both displays and uploads.
	 */
	public static StringBuffer log=new StringBuffer();

    /**
     * First record of MySetting, written back unchanged by saveSettings; "NULL" until a two-record
     * store has been read.
     */
    public static String savedSetting = "NULL";

	// Commands
	private Form activationForm;
    private TextField activationField;
    private static String pid;
	private Command activateCommand = new Command("Activate", Command.ITEM, 2);
	private Command exitCommand = new Command("Exit", Command.EXIT, 1);
	private Command debugCommand = new Command("Debug", Command.EXIT, 1);
	private Command adLinkCommand = new Command("AdLink", Command.ITEM, 2);
    public static AdInfo adInfo = null;

    public iRadio() {
		midlet = this;
		infoForm= new Form ("INFO");
		infoForm.addCommand(exitCommand);
		infoForm.setCommandListener(this);

		
		// create player to loading (intro) music
		try {
			// The intro player starts at once; on failure the supported media types are logged.
			loadingPlayer =
				Manager.createPlayer(getClass().getResourceAsStream("/loading1.mid"), "audio/midi");
			loadingPlayer.realize();
			loadingPlayer.prefetch();
			loadingPlayer.start();
		} catch (Exception ex) {
			logMediaSupport();
			appendLog("In iRadio(): loadPlayer " + ex.toString());
		}

		// create player
        try {
			// Only realized and prefetched, not started; a failure here switches the app to
			// single-player mode.
			stationPlayer =
				Manager.createPlayer(getClass().getResourceAsStream("/loading2.mid"), "audio/midi");
			stationPlayer.realize();
			stationPlayer.prefetch();
		} catch (Exception ex) {
			singlePlayer = true;
			appendLog("In iRadio(): stationPlayer - singlePlayer is true " + ex.toString());
		}

        // check if save record store available
        try {
            RecordStore mySetting = RecordStore.openRecordStore("MySetting",true);
            // if already has some entries in this record, user favorite list is exist
            int numOfEntries = mySetting.getNumRecords();
            // Only a store with exactly two records is read: record 1 is savedSetting, and record
            // 2 means single player only when it is "true". A freshly created empty store is
            // skipped.
            if(numOfEntries == 2) {
                byte[] data = mySetting.getRecord(1);
                savedSetting = new String(data);
                data = mySetting.getRecord(2);
                String temp = new String(data);
                if(temp.equals("true")) singlePlayer = true;
                else singlePlayer = false;

                appendLog(savedSetting + " " + temp + " " + singlePlayer);
            }
            mySetting.closeRecordStore();
        }
        catch(Exception ex){
            appendLog(ex.toString()); }

	}


	public void startApp() {

        // Initialize display
        display = Display.getDisplay(this);
        // Display WelcomeScreen
        mainScreen = new SplashCanvas(display);

        // Any result other than OK or TRIAL is kept as the product id that is shown and later
        // checked against.
        pid = AdManager.checkActivation(true);

        if(pid == "OK" || pid == "TRIAL"){
            display.setCurrent(mainScreen);
        }else{

            adInfo = AdManager.fetchAd(pid, 2);

            activationForm = new Form("Activation");

            if(adInfo != null){// Show ad, if fetched
                ImageItem item = new ImageItem(null , adInfo.image,
                                         ImageItem.LAYOUT_CENTER, null, Item.HYPERLINK);
                item.setItemCommandListener(this);
                item.setDefaultCommand(adLinkCommand);
                activationForm.append(item);
            }

            // Takes up to 8 numeric characters; commandAction requires exactly 8.
            activationField = new  TextField("Activation Code: ", "", 8, TextField.NUMERIC);
            activationForm.append(activationField);

            activationForm.append(new StringItem(null, "PID: " + pid + "\n"));
            activationForm.append("Like this product? Buy the activation code $1.99 from http://www.radio-vendor.example");

            activationForm.addCommand(activateCommand);
            activationForm.addCommand(exitCommand);
            activationForm.setCommandListener(this);

            display.setCurrent(activationForm);
        }
	}
	 
	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		try {
			loadingPlayer.close();
			stationPlayer.close();
		} catch (Exception e) {}
		display = null;
		System.gc();
	}

	/**
	 * Opening the ad resets the trial count, asks the platform to open the url, then shuts down
	 * even if the request failed.
	 */
	public void commandAction(Command c, Item item){
        if(c == adLinkCommand){
            try {
                AdManager.resetTrialCount();
                platformRequest(adInfo.url);
            } catch (Exception e) {

            }

            destroyApp(true);
            notifyDestroyed();
        }

    }
    
	public void commandAction(Command c,  Displayable s) {

        if (c == activateCommand){

            if (activationField.size() != 8){
                Alert a = new Alert("Activation Code" , "Activation Code should be 8 digits", null, AlertType.ERROR);
                a.setTimeout(3000);
                display.setCurrent(a);
                return ;
            }

            String code = activationField.getString();
            // The expected code is derived from pid by AdManager.decodeSerial; only an exact match
            // is saved through saveActivation and unlocks the main screen.
            String s2 = AdManager.decodeSerial(pid);
            boolean rv = false;
            if (  code.equals(s2) ){
                AdManager.saveActivation(pid, s2, 5);
                rv = true;
            }

            if(rv == true){
                display.setCurrent(mainScreen);
            }else{
                Alert a = new Alert("Activation Code" , "Invalid activation code", null, AlertType.ERROR);
                a.setTimeout(2000);
                display.setCurrent(a);
            }

            return;
        }

		if (c == exitCommand) {
            // Cleanup
			try {
				// Stopping the intro music can fail, for example if it never started; that is
				// ignored before shutdown.
				loadingPlayer.stop();
			} catch(Exception e) {}
			
			destroyApp(false);
			notifyDestroyed();
		} else if (c == debugCommand) {
			showLogAndUpload("");
		}
	}

	
	private static void appendLog(String text) {
		log.append(text+"\n");
	}

	/**
	 * Shows the log plus the extra text on infoForm, then sets both upload fields before starting
	 * the LogUploader thread that reads them.
	 */
	public static void showLogAndUpload(String text) {
		infoForm.deleteAll();
		infoForm.append(log.toString()+ "\n"+ text);
		display.setCurrent(infoForm);	
		uploadBody = (log.toString()+"\n" + text).getBytes();
		uploadUrl = "http://www.radio-vendor.example/iRadio/handleUploadImagePost.php?ext=.txt";
		new Thread(new LogUploader()).start();
	}

	// ************=> TEST CODE FOR LOG & UPLOAD <=************
	// get player supported file types etc.
	public static void logMediaSupport() {
		String[] str = Manager.getSupportedContentTypes(null);
		String[] str2 = Manager.getSupportedProtocols(null);
		appendLog("\nSupportedContentTypes:");
		for (int i = 0; i < str.length; i++) appendLog(str[i]);
		appendLog("\nSupportedProtocols:");
		for (int i = 0; i < str2.length; i++) appendLog(str2[i]);
		appendLog("\nStreamableContent:");
		appendLog(System.getProperty("streamable.contents"));
	}

	/**
	 * Written by showLogAndUpload and read by LogUploader on its own thread.
	 */
	static String uploadUrl;
	static byte[] uploadBody;

    /**
     * Replaces MySetting with exactly two records, savedSetting and then "true" or "false" for
     * singlePlayer, which is the layout the constructor reads back. Deleting the store first means
     * a fresh store numbers the records 1 and 2.
     */
    public static void saveSettings() {
         RecordStore mySetting = null;
         try {

           // Deletion is tried only when some record store exists; a failure is logged and the
           // store is then opened or created.
           if(RecordStore.listRecordStores() != null) {
            try {
		 RecordStore.deleteRecordStore("MySetting");
            } catch(Exception ex) {
		 appendLog(ex.toString());
            }
          }

          mySetting = RecordStore.openRecordStore("MySetting", true);
          byte[] player_byte = savedSetting.getBytes();
          mySetting.addRecord(player_byte, 0, player_byte.length);
          String temp = "false";
          if(singlePlayer) temp = "true";
          byte[] single_byte = temp.getBytes();
          mySetting.addRecord(single_byte, 0, single_byte.length);
          mySetting.closeRecordStore();
          appendLog(savedSetting + " " +temp + " " + singlePlayer);

         } catch(Exception ex) {
             appendLog(ex.toString());
             // Closing is attempted on failure too, ignoring any error, including when the store
             // was never opened.
             try {
                 mySetting.closeRecordStore();
             } catch(Exception e) {}
         }

     }

    /**
     * Accessor for the shared info form, used by LogUploader to show its result.
     */
    static Form getInfoForm(){
        return infoForm;
    }

}
