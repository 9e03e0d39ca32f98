/*
 * Timer task that, when fired, passes the SplashCanvas it was built with to
 * SplashCanvas.stopPlaybackOf.
 */
import java.util.TimerTask;

final class RefreshTask extends TimerTask
{
    private final SplashCanvas currentCanvas;

    RefreshTask(SplashCanvas currentCanvas)
    {
        this.currentCanvas = currentCanvas;
    }

    public final void run()
    {
        SplashCanvas.stopPlaybackOf(this.currentCanvas);
    }
}
