/*
 * Builds the search form, optionally topped by a fetched ad, and on Search starts a LoaderRunnable
 * thread with this screen. runSearch does a case-insensitive substring match of the entered text
 * over StringSplitter.allStations and fills StringSplitter.searchResults. It then either reports
 * no match on infoForm or opens a StationScreen of the results. The text is copied into searchtext
 * before the thread starts, and runSearch reads it from there.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

public final class SearchScreen extends Form implements CommandListener,ItemCommandListener {

 
 
	/**
	 * Snapshot of the field text taken when Search is pressed; runSearch reads this, not the live
	 * field.
	 */
	private String searchtext = "";
	private TextField searchField; 
	private Command backCommand = new Command("Back",Command.BACK, 1);
	private Command searchCommand = new Command("Search",Command.ITEM, 2);
	private Command okCommand = new Command("Ok",Command.OK, 3);
	private Command adLinkCommand = new Command("AdLink", Command.ITEM, 2);

	private Form infoForm;
	private Displayable returnScreen;
	private Form searchForm;


	public SearchScreen(Displayable returnScreen) { 
		super("Search");
		
		this.returnScreen = returnScreen;
		setTitle("SearchRadioStation");
				
		infoForm= new Form ("INFO");
		infoForm.addCommand(okCommand);
		infoForm.setCommandListener(this);

		searchField = new TextField("Input Search String:", "SearchString", 30, TextField.ANY);
		searchForm = this;
        // An ad is fetched only when the activation check is not "OK" and none is cached yet; the
        // result stays in iRadio.adInfo and is reused by later screens.
        String pid = AdManager.checkActivation(false);
        if(pid != "OK" && iRadio.adInfo == null){
            iRadio.adInfo = AdManager.fetchAd(pid, 2);
        }

        if(iRadio.adInfo != null){
               ImageItem item = new ImageItem(null , iRadio.adInfo.image, 
                                     ImageItem.LAYOUT_CENTER, null, Item.HYPERLINK);
               item.setItemCommandListener(this);
               item.setDefaultCommand(adLinkCommand);

               append(item);
          }
		addCommand(backCommand);
		addCommand(searchCommand); 
		setCommandListener(this);		
		append(searchField);	
		
		// With no stations loaded, the alert is shown first and the form appears after its
		// 3-second timeout.
		if(StringSplitter.allStations.isEmpty()) {
			Alert a = new Alert("Info:", "Please LoadAllRadioStation First!", null, AlertType.INFO);
			a.setTimeout(3000);
			iRadio.display.setCurrent(a, searchForm);
		} else {
			iRadio.display.setCurrent(searchForm);
		}
	}
	
	
	/**
	 * Selecting the ad resets the trial count, asks the platform to open the ad url, then exits
	 * the MIDlet whether or not the request succeeded.
	 */
	final public void commandAction(Command c,Item s) {
		if (c == adLinkCommand) {
                try {
                    AdManager.resetTrialCount();
                    iRadio.midlet.platformRequest(iRadio.adInfo.url);
                } catch (Exception e) {
                }
                iRadio.midlet.notifyDestroyed();
        }
    }

	/**
	 * 
	 * Handles actions from Search screen .
	 */
	final public void commandAction(Command c,  Displayable s) {
		if (c == searchCommand) {
			searchtext = searchField.getString();
			// Whitespace-only input is rejected, e.g. "  " trims to length 0.
			if (searchtext.trim().length() == 0) {
				Alert a = new Alert("Info:", "Search string is empty!", null, AlertType.INFO);
				a.setTimeout(3000);
				iRadio.display.setCurrent(a);
				return;
			}
			if(StringSplitter.allStations.isEmpty()) {
				Alert a = new Alert("Info:", "Please LoadAllRadioStation First!", null, AlertType.INFO);
				a.setTimeout(3000);
				iRadio.display.setCurrent(a);
				return;
			}
			infoForm.deleteAll();
			infoForm.append("Searching, please wait... " + "\n");
			iRadio.display.setCurrent(infoForm);			
			// The search runs on its own thread so the wait message can be displayed meanwhile.
			new Thread(new LoaderRunnable(this)).start();
		} else if (c == backCommand) {
			iRadio.display.setCurrent(returnScreen);
		} else if (c == okCommand) { 
			// Ok on the info form returns to this search form.
			iRadio.display.setCurrent(this);
		}
	}
	
	static void runSearch(SearchScreen search) {
		// Results from an earlier search are cleared first so only this run's matches remain.
		StringSplitter.searchResults.removeAllElements();
		for (int i = 0; i < StringSplitter.allStations.size(); i++) {
			RadioStation station = (RadioStation) StringSplitter.allStations.elementAt(i);
			// Both sides are lowercased, so "jazz" matches a station named "Smooth JAZZ FM".
			if (station.name.toLowerCase().indexOf(search.searchtext.toLowerCase()) != -1) {
				StringSplitter.searchResults.addElement(station);
			}
		}
		if (StringSplitter.searchResults.isEmpty()) {
			search.infoForm.deleteAll();
			search.infoForm.append("Not Find! Try Other String.");
			iRadio.display.setCurrent(search.infoForm);
		} else {				
			new StationScreen("SearchedRadioStation", search.searchForm);
		}
	}

}
