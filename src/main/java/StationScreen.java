/*
 * Shows one category of radio stations as an implicit List and acts on the selection. Play opens a
 * StreamCanvas for the station, while the favorite commands add to or remove from
 * StringSplitter.favorites and rewrite the MY_FAVORITE record store. The category string picks the
 * source Vector: favorites, allStations or searchResults. When allStations is empty, a LoadAllTask
 * thread is started and the list is not shown; showAllStations fills and shows it later. infoForm
 * reports empty or loading states, and its Abort returns to the caller.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public final class StationScreen extends Form implements CommandListener {

	private String category;
	private Form infoForm;
	private Font font;
	private Displayable returnScreen;
	private List stationList = new List("Station", List.IMPLICIT);
	/**
	 * The Vector the list rows map to by index; it is the StringSplitter Vector itself, so
	 * removing from it changes the shared data.
	 */
	private Vector stations;
	private int count;
	/**
	 * When true, log lines also go to standard output.
	 */
	private boolean logToConsole = true;
	private Image background;

	private Command exitCommand = new Command("Exit", Command.EXIT, 1);
	private Command backCommand = new Command("Back", Command.BACK, 1);
	private Command playCommand = new Command("Play", Command.ITEM, 1);
	private Command addFavoriteCommand = new Command("AddToFavarite",
			Command.ITEM, 1);
	private Command removeFavoriteCommand = new Command("RemoveFromFavorite",
			Command.ITEM, 1);
	/**
	 * Only added to infoForm, so it leaves the empty or loading message.
	 */
	private Command abortCommand = new Command("Abort", Command.OK, 3);

	public StationScreen(String category, Displayable returnScreen) {
		super("Radio Station");

		this.category = category;
		this.returnScreen = returnScreen;
		setTitle(this.category);

		infoForm = new Form("INFO");
		infoForm.addCommand(abortCommand);
		infoForm.setCommandListener(this);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

		// read small images to be a background of list
		try {
			background = Image.createImage("/cg.png");
		} catch (Exception ex) {
			log("Error: " + ex.toString());
		}

		// The list is shown only when loadCategory found stations ready; otherwise loadCategory
		// has already put infoForm on screen.
		if (loadCategory(this.category))
			showStationList();
	}

	/**
	 * Remove is offered only on a non-empty favorites list, and other categories get Add. On a
	 * reload the same Command objects are added again, which MIDP treats as no change.
	 */
	private void showStationList() {

		// Display list and the back button
		stationList.setSelectCommand(playCommand);
		stationList.addCommand(backCommand);
		if (category.equals("FavoriteRadioStation")) {
			if (stationList.size() > 0) {
				stationList.addCommand(removeFavoriteCommand);
			}
		} else {
			stationList.addCommand(addFavoriteCommand);
		}

		// Every row gets the small bold system font.
		for(int i = 0; i < stationList.size(); i++)
			stationList.setFont(i, font);

		stationList.setCommandListener(this);
		iRadio.display.setCurrent(stationList);
	}

	/**
	 * Returns true after setting stations and filling the list, and false after showing an info
	 * message instead (empty favorites, or a load started in the background).
	 */
	private boolean loadCategory(String category) {

		if (category.equals("FavoriteRadioStation")) {
			if (StringSplitter.favorites.size() > 0) {
				stations = StringSplitter.favorites;
			} else {
				infoForm.deleteAll();
				infoForm.append("MyFavorite is empty. Please add first!");
				iRadio.display.setCurrent(infoForm);
				return false;
			}
		} else if (category.equals("LoadAllRadioStation")) {
            if (StringSplitter.allStations.size() == 0) {
                infoForm.deleteAll();
                infoForm.append("Loading, Please wait... " + "\n");
                iRadio.display.setCurrent(infoForm);
                new Thread(new LoadAllTask(this)).start();
                return false;
            } else {
                stations = StringSplitter.allStations;
            }
        } else if (category.equals("SearchedRadioStation")) {
            stations = StringSplitter.searchResults;
        }

		fillList(stations);
		count = stations.size();
		// The title shows the count, e.g. LoadAllRadioStation with 120 stations gives
		// "LoadAllRadioStation(120)".
		stationList.setTitle(category + "(" + count + ")");
		return true;
	}

	private void fillList(Vector stations) {
		stationList.deleteAll();
		for (int i = 0; i < stations.size(); i++) {
			RadioStation st = (RadioStation) stations.elementAt(i);
			// Each row uses the station name and the shared background image, which stays null if
			// loading it failed.
			stationList.append(st.name, background);
		}
	}

	/**
	 * Same steps as loadCategory plus showStationList, but always taking allStations as the
	 * source.
	 */
	public final void showAllStations(){
		stations = StringSplitter.allStations;
		fillList(stations);

		stationList.setSelectCommand(playCommand);
		stationList.addCommand(backCommand);
		if (category.equals("FavoriteRadioStation")) {
			if (stationList.size() > 0) {
				stationList.addCommand(removeFavoriteCommand);
			}
		} else {
			stationList.addCommand(addFavoriteCommand);
		}

		stationList.setCommandListener(this);
		iRadio.display.setCurrent(stationList);
		count = stations.size();
		stationList.setTitle(category + "(" + count + ")");

	}

	/**
	 * Rewrites all favorites as one record: the old store is deleted, then each station is written
	 * as name%url%path%bitrate followed by #, e.g. two stations give "A%u1%p1%b1#B%u2%p2%b2#".
	 */
	private void saveFavorites() {
		RecordStore my_favorite = null;
		try {
			// Deletion is tried only when some record store exists; a failure such as MY_FAVORITE
			// not existing yet is logged and ignored.
			if (RecordStore.listRecordStores() != null) {
				try {
					RecordStore.deleteRecordStore("MY_FAVORITE");
				} catch (Exception ex) {
					log(ex.toString());
				}
			}

			my_favorite = RecordStore.openRecordStore("MY_FAVORITE",
					true);

			// add all favorites to the record store to be saved to permanent
			// storage
			StringBuffer buffer = new StringBuffer("");
			for (int i = 0; i < StringSplitter.favorites.size(); i++) {
				RadioStation item = (RadioStation) StringSplitter.favorites
						.elementAt(i);
				String temp = item.name + "%" + item.url + "%" + item.path
						+ "%" + item.bitrate;
				buffer.append(temp + "#");
			}
			// save item to record store
			byte[] bytes = buffer.toString().getBytes();
			my_favorite.addRecord(bytes, 0, bytes.length);
			my_favorite.closeRecordStore();

		} catch (Exception ex) {
			log("In saveFavorite(): " + ex.toString());
			// Closing is attempted on failure too, ignoring any error, including when the store
			// was never opened.
			try {
				my_favorite.closeRecordStore();
			} catch (Exception e) {}
		}
	}

	public final void log(String str) {
		iRadio.log.append(str + "\n");
		if (logToConsole)
			System.out.println(str);
	}

	public final void commandAction(Command c, Displayable s) {
		if (c == playCommand) {

			// The selected index maps straight into stations because fillList appended rows in the
			// same order.
			final int ind = stationList.getSelectedIndex();
			String title = stationList.getString(ind);

			log(ind + " - " + title);

			// Memory is reclaimed before the StreamCanvas for playback is created.
			System.gc();
			Runtime.getRuntime().gc();

			RadioStation station = (RadioStation) stations.elementAt(ind);
			// The canvas is given stationList as the screen to go back to.
			StreamCanvas canvas = new StreamCanvas(stationList, station.name, station.url,
					station.path, station.bitrate);
			iRadio.display.setCurrent(canvas);
		} else if (c == backCommand) {
			iRadio.display.setCurrent(returnScreen);
		} else if (c == exitCommand) {
			// Cleanup
			iRadio.display = null;
			iRadio.midlet.notifyDestroyed();
		} else if (c == addFavoriteCommand) {
			final int ind = stationList.getSelectedIndex();
			String item = stationList.getString(ind);
			log(ind + " - " + item);
			try {
				RadioStation radioStation = (RadioStation) stations.elementAt(ind);
				boolean found = false;
				for (int i = 0; i < StringSplitter.favorites.size(); i++) {
					RadioStation temp = (RadioStation) StringSplitter.favorites.elementAt(i);
					// A station counts as a duplicate when both url and path match an existing
					// favorite; name and bitrate are not compared.
					if (temp.url.equals(radioStation.url) && temp.path.equals(radioStation.path)) {
						found = true;
						break;
					}
				}
				if (!found) {
					StringSplitter.favorites.addElement(radioStation);
					saveFavorites();
					Alert a = new Alert("Info:", "Radio URL " + radioStation.url
							+ " be added to your favorite!", null, AlertType.INFO);
					a.setTimeout(3000);
					iRadio.display.setCurrent(a);
				} else {
					Alert a = new Alert("Info:", "Radio URL " + radioStation.url
							+ " is already in your favorite!", null, AlertType.INFO);
					a.setTimeout(3000);
					iRadio.display.setCurrent(a);
				}
			} catch (Exception ex) {
			}
		} else if (c == removeFavoriteCommand) {
			final int ind = stationList.getSelectedIndex();
			String item = stationList.getString(ind);
			log(ind + " - " + item);
			try {
				RadioStation station = (RadioStation) stations.elementAt(ind);
				// After removal the list is rebuilt through loadCategory; if favorites became
				// empty, the empty message is shown instead of the list.
				StringSplitter.favorites.removeElement(station);
				stations.removeElement(station);
				saveFavorites();
				if (loadCategory(category))
					showStationList();

			} catch (Exception ex) {
			}
		} else if (c == abortCommand) {
			iRadio.display.setCurrent(returnScreen);
		}

	}

	/**
	 * Splits one saved entry on % into name, url, path and bitrate and appends "kbps" to the
	 * bitrate, e.g. "A%u%p%64" gives bitrate "64kbps". Fewer than four fields throws an index
	 * exception.
	 */
	static RadioStation parseStation(StationScreen screen, String str) {	// 0-name,
                                                                    // 1-url,
                                                                    // 2-path,
                                                                    // 3-bitrate
		String[] items = StringSplitter.split(str, "%");
		RadioStation st = new RadioStation(items[0], items[1], items[2], items[3]
                + "kbps");
		return st;
	}

	/**
	 * Static accessor so other classes can write to this screen's info form.
	 */
	static Form getInfoForm(StationScreen screen) {
		return screen.infoForm;
	}
}
