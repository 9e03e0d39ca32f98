/*
 * Timer task that marks the banner as shown, slides it in, then schedules a fresh copy of itself.
 */
import java.util.Timer;
import java.util.TimerTask;

final class ScrollTask extends TimerTask {
    private final StreamCanvas streamScreen;

    ScrollTask(StreamCanvas streamScreen) {
        this.streamScreen = streamScreen;
    }

    public final void run() {
        StreamCanvas.setLogoShown(this.streamScreen, true);
        StreamCanvas.scrollBanner(this.streamScreen);
        //schedule timer
        Timer timer = StreamCanvas.getTimer(this.streamScreen);
        int delay = StreamCanvas.getDelay(this.streamScreen);
        // A TimerTask cannot be scheduled twice, so each round creates a new task on the canvas's
        // own Timer.
        timer.schedule(new ScrollTask(this.streamScreen), delay);
    }
}
