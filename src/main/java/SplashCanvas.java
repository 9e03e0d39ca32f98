import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The splash canvas displays the splash screen. It switches to the
 * main menu when a key is pressed, the screen is clicked, or
 * after 3 seconds.
 */
public final class SplashCanvas extends Canvas {

    /**
     * The logo.
     */
    public static Image logo = null;

    /**
     * The timer.
     */
    private Timer timer;

    /**
     * The height.
     */
    private int height;

    /**
     * The width.
     */
    private int width;

    /**
     * Constructor.
     *
     * @param display The display (unused).
     */
    public SplashCanvas(final Display display) {
        timer = new Timer();

        setFullScreenMode(true);

    }

    /**
     * If any key is pressed, stop the playing music and start
     * displaying the main menu.
     *
     * @param keyCode The key code.
     */
    protected final void keyPressed(final int keyCode) {
        stopPlayback();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics
     * )
     */
    protected final void paint(final Graphics g) {
        try {
            width = getWidth();
            height = getHeight();
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, width, height);
            logo = Image.createImage("/logo.png");
            g.drawImage(logo, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.setColor(0x00808080); // Gray
            g.drawString("Version 1.5", getWidth() / 2, getHeight() / 2 - 40, Graphics.TOP | Graphics.HCENTER);
            g.drawString("www.streamradio.example", getWidth() / 2, getHeight(), Graphics.BOTTOM | Graphics.HCENTER);

        } catch (IOException e) {
            System.out.println("Can't find logo!\n" + e.toString());
        }
    }

    /**
     * If the pointer is pressed, stop the playing music and start
     * displaying the main menu.
     *
     * @param x The x coordinate.
     * @param y The y coordinate.
     */
    protected final void pointerPressed(final int x, final int y) {
        stopPlayback();
    }

    /**
     * Schedules the switch to the main menu after 3 seconds.
     */
    protected final void showNotify() {
        timer.schedule(new RefreshTask(this), 3 * 1000);
    }

    /**
     * Stops playing music and displays the main menu.
     */
    private void stopPlayback() {
        timer.cancel();
        try {
            iRadio.loadingPlayer.stop();
            iRadio.loadingPlayer.close();
            if (iRadio.stationPlayer != null) {
                iRadio.stationPlayer.stop();
                iRadio.stationPlayer.close();
            }
        } catch (Exception e) {
            // player errors are ignored
        }
        new MainMenuForm(width, height);
    }

    /**
     * Lets RefreshTask stop the music and show the main menu.
     *
     * @param canvas The splash canvas.
     */
    static void stopPlaybackOf(final SplashCanvas canvas) {
        canvas.stopPlayback();
    }

}
