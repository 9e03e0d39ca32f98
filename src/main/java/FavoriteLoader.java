final class FavoriteLoader implements Runnable{

	private final AddStationForm p;


	FavoriteLoader(AddStationForm p) {
		this.p = p;
	}

	final public void run() {
        if( (AddStationForm.validateAndAdd(p)) == 1) {

            new StationScreen("FavoriteRadioStation",AddStationForm.getMainForm(p));
        }
	}
}
