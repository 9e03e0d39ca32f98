/*
 * Adds stations to the favourites from the list of all stations and checks that a second add of
 * the same one is refused. It then restarts the MIDlet twice to show that the additions and a
 * removal are kept across starts.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class FavoritesTest {

    /**
     * Expects the full list of three stations, selects the named one and invokes the command
     * labelled AddToFavarite, spelled as the screen offers it.
     */
    static void addToFavorites(String station) throws Exception {
        Phone.waitFor(List.class, "LoadAllRadioStation(3)");
        Phone.select(station);
        Phone.command("AddToFavarite");
    }

    @Test
    public void favoritesAreListedAndRemovedForGood() throws Exception {
        Phone.menu();
        Phone.choose("FavoriteRadioStation");
        assertEquals("MyFavorite is empty. Please add first!", Phone.info("MyFavorite"));
        Phone.command("Abort");

        Phone.waitFor(List.class, "iRadio Menu");
        Phone.choose("LoadAllRadioStation");
        addToFavorites("Rock Tone");
        assertEquals("Radio URL 127.0.0.1:18003 be added to your favorite!", Phone.waitFor(Alert.class, "Info:").getString());
        addToFavorites("jazz tone two");
        Phone.waitFor(Alert.class, "Info:");
        addToFavorites("Rock Tone");
        // The alert names the station by its host:port, not by its name.
        assertEquals("Radio URL 127.0.0.1:18003 is already in your favorite!", Phone.waitFor(Alert.class, "Info:").getString());

        // the favourites are saved: a new start lists both
        Phone.menu();
        Phone.choose("FavoriteRadioStation");
        List favorites = Phone.waitFor(List.class, "FavoriteRadioStation(2)");
        assertEquals("Rock Tone", favorites.getString(0));
        assertEquals("jazz tone two", favorites.getString(1));
        Phone.select("Rock Tone");
        Phone.command("RemoveFromFavorite");
        assertEquals("jazz tone two", Phone.waitFor(List.class, "FavoriteRadioStation(1)").getString(0));

        Phone.menu();
        Phone.choose("FavoriteRadioStation");
        assertEquals("jazz tone two", Phone.waitFor(List.class, "FavoriteRadioStation(1)").getString(0));
    }
}
