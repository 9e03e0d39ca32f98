/**
 * Runs AddStationForm.validateAndAdd off the UI thread and, when it returns 1, opens the favorites
 * station list.
 */
final class FavoriteLoader implements Runnable{

	private final AddStationForm form;


	FavoriteLoader(AddStationForm form) {
		this.form = form;
	}

	final public void run() {
        if( (AddStationForm.validateAndAdd(form)) == 1) {

            new StationScreen("FavoriteRadioStation",AddStationForm.getMainForm(form));
        }
	}
}
