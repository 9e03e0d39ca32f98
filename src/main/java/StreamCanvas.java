/*
 * Plays one radio stream in fixed-size chunks through a pool of one or two MMAPI players, reaching
 * the station either with a raw socket that speaks HTTP/1.1 by hand or through an HTTP relay URL.
 * The constructor draws the first frame into an off-screen image, schedules the banner scroller
 * and starts run() on its own thread. run() picks the connection mode from the saved setting and,
 * if the stream type is playable, calls startLoading, which starts a SpeedTestTask thread. The
 * static accessors at the end expose the buffer, input, counters and player operations to such
 * helper classes. beginPlay starts a player and the next load, and playerUpdate reacts when a
 * chunk ends.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * main canvas - for displaying stream info and play music
 */
public final class StreamCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {
    // Timer for logo scrolling
    private Timer timer = new Timer();
    /**
     * Chooses the banner in paint: when true and an ad is loaded the ad image is drawn, otherwise
     * the app logo; scrollBanner only animates while it is true.
     */
    private boolean logoShown = true;//first show logo
    /**
     * Milliseconds before the first banner scroll and between later rounds, read by ScrollTask
     * through getDelay.
     */
    private int initialDelay = 10000;
    /**
     * Y of the banner's top edge in paint; scrollBanner moves it from minus bannerHeight up to -1.
     */
    private int scrollOffset = 0; //logo y val
    /**
     * Height of the banner image, set in the constructor; it is both the scroll distance and the
     * gap above the info text in drawBlock.
     */
    private int bannerHeight = 0;
    /**
     * Kept within 0..100 in steps of 10 by keyPressed and applied to every player createPlayer
     * builds.
     */
    private int volume = 50;//current player volume
    /**
     * One control per player slot, so a volume change reaches both players in double mode; slots
     * stay null until createPlayer fills them.
     */
    private VolumeControl[] volumeControls = null;

    // Canvas command
    private Command stopCommand = new Command("Stop", Command.EXIT, 1);
    // ad link command
    private Command adLinkCommand = new Command("AdLink", Command.ITEM, 1);

    // Status Color
    private static int stateIdle = 0;
    private static int colorWhite = 0x00FFFFFF;
    private static int colorSky = 0x0066CCFF;
    private static int colorRed = 0x00FF0000;
    private static int colorBlue = 0x003300FF;
    private static int colorCream = 0x00FFFFCC;
    
    //image
    private Image welcomeImage = null, indicatorImage = null;

    //Graphics
    private int canvasWidth, canvasHeight;// width height of the canvas
    /**
     * Every draw goes to this image, which is also the lock object shared by paint and the drawing
     * helpers.
     */
    private Image backBuffer = null; // for Graphics double buffering
    private Graphics bufferGraphics = null;
    private Font font;
    /**
     * Placeholders; the constructor replaces both from the font height and the canvas width.
     */
    private int lineHeight = 20, blocksPerRow = 25;

    //screen to return to
    private Displayable returnScreen;
    private String title, host, resource, bitrate; // link info
    /**
     * run() understands "socket connected", "proxy connected" and "NULL"; openSocketStream sets
     * "NULL" on failure so run() falls through to the relay path.
     */
    private String connectionState = "";// connection state
    /**
     * Shared by both connection paths and handed to helpers through getInput; opening a new stream
     * replaces it.
     */
    private DataInputStream input;
    private DataOutputStream output;
    private HttpConnection httpConnection = null;// connection
    private String contentType; // stream MIME type
    /**
     * Reused for every chunk; createPlayer wraps the whole array, and the stop command drops it.
     */
    private byte[] audioBuffer;// audio data buffer
    //listen mode
    private boolean singlePlayer;
    private int activePlayer = 0; //current player index
    private Player[] players;// player pool

    // Control
    private int chunkCount = 0;// # of chucks have been read
    /**
     * Also chooses which progress block drawBlock fills, wrapping every blocksPerRow chunks.
     */
    private int playCount = 0;// # of chunks started playing
    /**
     * Set through setPrefetched and read through isPrefetched; this class never resets it.
     */
    private boolean prefetched = false;
    /**
     * Written through setLoadRate and only displayed in drawBlock's info text.
     */
    private int loadRateKbps = 0; //total load speed in kbps
    private long bytesLoaded = 0;// total bytes loaded from stream
    private int totalSeconds = 0;// total play seconds from stream
    /**
     * Set by the stop command so playerUpdate no longer restarts or advances players.
     */
    private boolean stopped = false;
    /**
     * When false, END_OF_MEDIA restarts the same player; when true, it moves on through beginPlay.
     */
    private boolean autoAdvance = false;
    private boolean messageShown = false;//current message is show or not.
    private boolean streamOpen = false;//input stream open
    private boolean cancelled = false;
    /**
     * 384 * 128 = 49152 bytes per chunk, which createPlayer treats as 393216 bits when estimating
     * duration.
     */
    private static int bufferSize = 384 * 128;
    /**
     * Collected diagnostics, handed over as text when the user presses the pound key.
     */
    private StringBuffer log = new StringBuffer(); // for log text

    /**
     * Constructor
     */
    public StreamCanvas(Displayable returnScreen, String title, String host, String resource, String bitrate) {
        this.returnScreen = returnScreen;
        this.title = title;
        this.host = host;
        this.resource = resource;
        this.bitrate = bitrate;
        // Sizes are read once; the back buffer and all layout below are computed from them.
        this.canvasWidth = getWidth();
        this.canvasHeight = getHeight();
        this.addCommand(stopCommand);

        // check ads
        String err = AdManager.checkActivation(false);
        // When the activation check does not return the OK literal, an ad is fetched once and
        // cached in iRadio.adInfo for later canvases.
        if (err != "OK") {
            //get ads info
            if (iRadio.adInfo == null) iRadio.adInfo = AdManager.fetchAd(err, 2);

            //show ads
            if (iRadio.adInfo != null) this.addCommand(adLinkCommand);
        }

        //initial calc offset
        this.bannerHeight = SplashCanvas.logo.getHeight();
        // The banner height follows whichever image paint will show, so a loaded ad replaces the
        // logo height.
        if (iRadio.adInfo != null)
            this.bannerHeight = iRadio.adInfo.image.getHeight();
        //schedule timer
        timer.schedule(new ScrollTask(this), initialDelay);
        
        //set canvas command
        this.setCommandListener(this);

        //set listen mode
        singlePlayer = iRadio.singlePlayer;
        // Chooses the connection path in run(): a saved mode skips probing, and "NULL" tries the
        // socket first.
        connectionState = iRadio.savedSetting;

        //init global data structure
        players = new Player[2];
        volumeControls = new VolumeControl[2];
        audioBuffer = new byte[bufferSize];

        //init back image buffer
        backBuffer = Image.createImage(canvasWidth, canvasHeight);
        bufferGraphics = backBuffer.getGraphics();

        //load background image
        try {
            // Picks one of two bundled welcome images depending on AdManager.randomInt(0, 1); load
            // failures are swallowed and leave the image fields null.
            if (AdManager.randomInt(0, 1) == 0) {
                welcomeImage = Image.createImage("/welcome.jpg");
            } else {
                welcomeImage = Image.createImage("/welcome1.jpg");
            }

            indicatorImage = Image.createImage("/H.png");
        } catch (Exception e) {
        }

        //background image
        bufferGraphics.drawImage(welcomeImage, canvasWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
        // logoShown starts true, so with an ad loaded the first frame already carries the ad.
        if (iRadio.adInfo != null && logoShown) {
            bufferGraphics.drawImage(iRadio.adInfo.image, this.getWidth() / 2, 2, Graphics.TOP | Graphics.HCENTER);
        } else {
            bufferGraphics.drawImage(SplashCanvas.logo, this.getWidth() / 2, 2, Graphics.TOP | Graphics.HCENTER);
        }

        //set font height
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
        // Each block takes 7 pixels and 2 pixels are kept beside the indicator: a 176-pixel canvas
        // with a 20-pixel indicator gives (176 - 20 - 2) / 7 = 22 blocks per row.
        blocksPerRow = (canvasWidth - indicatorImage.getWidth() - 2) / 7; // 7 pixels for each block, line width is 2

        //bounding rect
        bufferGraphics.setColor(colorBlue);
        // Two one-pixel blue rows directly above the status bar separate it from the info area;
        // showError and drawBlock redraw them after clearing.
        bufferGraphics.drawLine(0, (canvasHeight - lineHeight - 2), canvasWidth, (canvasHeight - lineHeight - 2));
        bufferGraphics.drawLine(0, (canvasHeight - lineHeight - 1), canvasWidth, (canvasHeight - lineHeight - 1));

        // show status message
        showStatus("connecting...");

        //platform info
        String platform = System.getProperty("microedition.platform");
        appendLog("platform=" + platform);
        appendLog("singlePlayer=" + singlePlayer);

        // link info
        appendLog(title);
        appendLog(host);
        appendLog(resource);
        appendLog(bitrate);

        // screen constants info
        appendLog(canvasWidth + "x" + canvasHeight + " " + lineHeight + " " + blocksPerRow);

        //begin load song
        Thread playerThread = new Thread(this);
        // Started last, after buffers, font and images are ready, since run() and the loading it
        // starts use them.
        playerThread.start();
    }


    /**
     * append a line to the log buffer
     */
    public final void appendLog(String logText) {
        // Each entry ends with a newline so the pound-key dump shows one entry per line.
        log.append(logText + "\n");
    }

    /**
     * Unlike showStatus, this also wipes the info area to white and redraws the dividers and
     * welcome image; messageShown makes the next drawBlock reset the bar.
     */
    private void showError(String msg) {
        // setup message
        fillStatusBar(colorRed);
        messageShown = true;

        synchronized (backBuffer) {
            //cleanup background
            bufferGraphics.setColor(colorWhite);
            bufferGraphics.fillRect(0, 0, canvasWidth, (canvasHeight - lineHeight));

            //bounding rect
            bufferGraphics.setColor(colorBlue);
            bufferGraphics.drawLine(0, (canvasHeight - lineHeight - 2), canvasWidth, (canvasHeight - lineHeight - 2));
            bufferGraphics.drawLine(0, (canvasHeight - lineHeight - 1), canvasWidth, (canvasHeight - lineHeight - 1));

            //background image
            bufferGraphics.drawImage(welcomeImage, canvasWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);

            // show error message
            bufferGraphics.setColor(colorWhite);
            bufferGraphics.drawString(msg, canvasWidth / 2, canvasHeight, Graphics.BOTTOM | Graphics.HCENTER);
        }

        //force to paint clean background
        repaint();
    }


    /**
     * Requests the stream from the relay URL, passing server, port and resource as query
     * parameters. Any earlier connection and input are closed first, a non-200 reply is turned
     * into an exception, and every failure is logged and reported as false rather than thrown.
     * host must contain a colon: without one, substring(0, -1) throws and the method returns
     * false.
     */
    private boolean openHttpStream() {
        try {
            // split host:port
            int split = host.indexOf(":");
            // A host of "station:8000" gives server "station" and port "8000"; only the first
            // colon splits.
            String server = host.substring(0, split);
            String port = host.substring(split + 1);
            // build requesting url
            String request = "http://203.0.113.55/iRadio/iRadio.php?h=" + server +
                    "&p=" + port + "&f=" + resource;

            //close previous connection
            if (httpConnection != null) {
                try {
                    httpConnection.close();
                } catch (Exception e) {
                }
            }

            //create connection
            httpConnection = (HttpConnection) Connector.open(request);
            httpConnection.setRequestMethod(HttpConnection.GET);
            httpConnection.setRequestProperty("Connection", "Keep-Alive");
            httpConnection.setRequestProperty("Accept", "audio/mpeg");
            httpConnection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-" + "1.0");
            // Default in case the response carries no type; getType below overwrites it with one.
            contentType = "audio/mpeg";

            //read connection status
            int responseCode = httpConnection.getResponseCode();
            appendLog("getResponseCode: " + responseCode);
            String responseMessage = httpConnection.getResponseMessage();
            long length = httpConnection.getLength();
            if (httpConnection.getType() != null) contentType = httpConnection.getType();
            appendLog("getResponseMessage: " + responseMessage);
            appendLog("getLength: " + length);
            appendLog("Stream Type: " + contentType);

            //return error
            if (responseCode != HttpConnection.HTTP_OK) {
                // Thrown only to reach the catch below, which logs it and returns false.
                throw new Exception("HTTP Response Code = " + responseCode);
            }

            //close previous inputstream
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                }
            }

            //open input stream
            input = new DataInputStream(httpConnection.openInputStream());
            // Only this path sets streamOpen, so beginPlay reopens the relay request for each
            // chunk, while a socket stream is read continuously.
            streamOpen = true;
            return true;
        } catch (Exception e) {
            appendLog("In initConnProxy(): " + e.toString());
            return false;
        }
    }

    /**
     * Connects straight to host with a socket, writes a minimal HTTP/1.1 GET for resource and
     * parses the reply by hand. A status other than 200 or a header line without a colon ends in
     * the catch, which sets connectionState to "NULL" so run() tries the relay next, and closes
     * the socket. If Connector.open itself failed, connection is null and the close error is
     * swallowed.
     */
    private boolean openSocketStream() {
        StreamConnection connection = null;
        try {
            appendLog(host);
            // The third argument asks the connection to raise timeout exceptions.
            connection = (StreamConnection) Connector.open("socket://" + host, Connector.READ_WRITE, true);
            this.output = new DataOutputStream(connection.openOutputStream());
            this.input = new DataInputStream(connection.openInputStream());

            //write connection requesting
            String request = "GET " + resource + " " + "HTTP/1.1" + "\r\n" + "Host: " + host + "\r\n"
                    + "User-Agent: Profile/MIDP-1.0 Configuration/CLDC-" + "1.0" + "\r\n\r\n";
            output.write(request.getBytes());
            output.flush();

            //check response
            String[] str = readResponseCode();
            // Index 1 holds the status token; it stays null when the status line has fewer than
            // two spaces, which also fails the check.
            String responseCode = str[1];
            if (!"200".equals(responseCode)) {
                throw new Exception("Response Code = " + responseCode);
            }

            //read Headers
            Hashtable headers = readHeaders();
            // Keys were lowercased in readHeaders, so any capitalization matches; without the
            // header contentType is left unchanged.
            if (headers.containsKey("content-type"))
                contentType = (String) headers.get("content-type");
            appendLog("Stream Type: " + contentType);
            return true;
        } catch (Exception e) {
            connectionState = "NULL";
            appendLog("In initConnSocket(): " + e.toString());
            try {
                connection.close();
            } catch (Exception ex) {
            }
            return false;
        }
    }

    /**
     * Reads one line byte by byte, dropping every carriage return. A line feed ends the line only
     * after a carriage return has been seen in this call, so a bare line feed before one is kept
     * as text. At end of stream the characters gathered so far are returned, which is empty for an
     * exhausted stream. Each byte becomes one char, so only single-byte text decodes as sent.
     */
    private String readLine() throws IOException {
        StringBuffer sb = new StringBuffer();
        int chr;
        char curChar;
        // Starts as carriage return, which the first branch always catches, so the break can fire
        // only once eol has switched to line feed.
        int eol = '\r';
        while ((chr = input.read()) != -1) {
            curChar = (char) chr;
            if ('\r' == curChar) {
                eol = '\n';
            } else if (eol == curChar) {
                break;
            } else {
                sb.append(curChar);
            }
        }
        appendLog("In readLine(): " + sb.toString());
        return sb.toString();
    }

    /**
     * Splits the status line into at most three tokens, storing only those that a space follows:
     * "HTTP/1.1 200 OK" yields {"HTTP/1.1", "200", null}, since the reason phrase has no trailing
     * space.
     */
    private String[] readResponseCode() throws IOException {
        appendLog("In readResponseCode -");
        String[] str = new String[3];
        String result = readLine();
        int previous = 0;
        int current = 0;
        int i = 0;
        current = result.indexOf(' ');
        while ((current != -1) && (i < 3)) {
            str[i] = result.substring(previous, current);
            previous = current + 1;
            current = result.indexOf(' ', previous);
            i++;
        }
        return str;
    }

    /**
     * Collects header lines into a map keyed by trimmed, lowercased name until an empty line,
     * which readLine also returns at end of stream. A repeated name keeps its last value, and a
     * line with no colon makes substring(0, -1) throw, which the caller's catch turns into a
     * failed connection.
     */
    private Hashtable readHeaders() throws IOException {
        appendLog("In readHeaders() -");
        Hashtable headers = new Hashtable(10);
        String s = this.readLine();
        while (!"".equals(s)) {
            int index = s.indexOf(':');
            headers.put(s.substring(0, index).trim().toLowerCase(), s.substring(index + 1).trim());
            s = this.readLine();
        }
        return headers;
    }

    /**
     * paint what are drawn in the back buffer
     */
    public final void paint(Graphics g) {
        // draw back buffer to screen
        synchronized (backBuffer) {
            // Holding the back buffer lock keeps paint from copying a frame another thread is
            // halfway through; the banner is drawn on top at scrollOffset, so scrolling never
            // touches the buffer.
            g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            //draw ads
            if (iRadio.adInfo != null && logoShown) {
                g.drawImage(iRadio.adInfo.image, this.getWidth() / 2, scrollOffset, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawImage(SplashCanvas.logo, this.getWidth() / 2, scrollOffset, Graphics.TOP | Graphics.HCENTER);
            }
        }

    }

    /**
     * Fills the bottom lineHeight rows with color and redraws the indicator in the bottom-right
     * corner, since the fill covers it.
     */
    private void fillStatusBar(int color) {
        synchronized (backBuffer) {
            bufferGraphics.setColor(color);
            bufferGraphics.fillRect(0, (canvasHeight - lineHeight), canvasWidth, lineHeight);
            bufferGraphics.drawImage(indicatorImage, canvasWidth, canvasHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Draws msg in white, centred on a red status bar, and sets messageShown so the next drawBlock
     * restores the cream bar first.
     */
    private void showStatus(String msg) {
        // setup message
        fillStatusBar(colorRed);
        messageShown = true;

        // show message
        synchronized (backBuffer) {
            bufferGraphics.setColor(colorWhite);
            bufferGraphics.drawString(msg, canvasWidth / 2, canvasHeight, Graphics.BOTTOM | Graphics.HCENTER);
        }

        //force to paint clean background
        repaint();
    }


    /**
     * Marks one chunk in the status bar and redraws the info area. The slot is playCount modulo
     * blocksPerRow; when it wraps to 0, or a status message is showing, the bar is cleared to
     * cream first. With 22 blocks per row, playCount 23 lands in slot 1 at x = 1 * 7 + 2 = 9.
     */
    public final void drawBlock(int playCount, boolean playing) {
        int row = (playCount % blocksPerRow);
        if (row == 0 || messageShown) {
            fillStatusBar(colorCream);
            messageShown = false;
        }

        // Centres the 6-pixel block: with lineHeight 14 and canvasHeight 208, y = 4 + 194 = 198,
        // so the block spans rows 198 to 203 inside the bar's 194 to 207.
        int y = (lineHeight / 2 - 3) + (canvasHeight - lineHeight);
        int x = row * 7 + 2;

        synchronized (backBuffer) {
            // A started chunk gets a filled red square; otherwise a sky outline of the same
            // 6-pixel size, since drawRect covers width plus one.
            if (playing) {
                bufferGraphics.setColor(colorRed);
                bufferGraphics.fillRect(x, y, 6, 6);
            } else {
                bufferGraphics.setColor(colorSky);
                bufferGraphics.drawRect(x, y, 5, 5);
            }
        }


        //cleanup background
        synchronized (backBuffer) {
            // Clears everything above the status bar to black, which also erases the welcome
            // image, then redraws the dividers and the stats.
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, canvasWidth, (canvasHeight - lineHeight));

            //bounding rect
            bufferGraphics.setColor(colorBlue);
            bufferGraphics.drawLine(0, (canvasHeight - lineHeight - 2), canvasWidth, (canvasHeight - lineHeight - 2));
            bufferGraphics.drawLine(0, (canvasHeight - lineHeight - 1), canvasWidth, (canvasHeight - lineHeight - 1));

            //show information
            bufferGraphics.setFont(font);
            bufferGraphics.setColor(colorRed);
            String row1 = totalSeconds + "sec " + (bytesLoaded / 1024) + "kB";
            String row2 = "Loading " + loadRateKbps + "kbps";
            String row3 = "Playing " + bitrate;
            String row4 = "Single Player";
            if (!singlePlayer) row4 = "Double Player";

            // Text starts 10 pixels below the banner's height so the scrolled-in banner does not
            // cover it; each row then moves down by lineHeight plus 2.
            int currentY = bannerHeight + 10;
            bufferGraphics.drawString(title, (canvasWidth / 2), currentY, Graphics.TOP | Graphics.HCENTER);
            currentY += lineHeight + 2;
            bufferGraphics.drawString(row1, (canvasWidth / 2), currentY, Graphics.TOP | Graphics.HCENTER);
            currentY += lineHeight + 2;
            bufferGraphics.drawString(row3, (canvasWidth / 2), currentY, Graphics.TOP | Graphics.HCENTER);
            currentY += lineHeight + 2;
            bufferGraphics.drawString(row2, (canvasWidth / 2), currentY, Graphics.TOP | Graphics.HCENTER);
            currentY += lineHeight + 2;
            bufferGraphics.drawString(row4, (canvasWidth / 2), currentY, Graphics.TOP | Graphics.HCENTER);
        }

        //force to paint clean background
        repaint();
    }

    /**
     * Implements Runnable
     */
    public final void run() {
        //initial either socket or http connection for reading audio data, which is shared for multiple paster.
        if (connectionState.equals("socket connected") || connectionState.equals("NULL")) {
            // Reached for a saved "socket connected" or for "NULL"; on failure openSocketStream
            // sets the state to "NULL", so the relay block below runs next.
            if (openSocketStream()) {
                appendLog("socket connected");
                // Only a first probe saves the mode that worked, so later canvases go straight to
                // it.
                if (this.connectionState.equals("NULL")) {
                    iRadio.savedSetting = "socket connected";
                    iRadio.saveSettings();
                }

                //display message
                showStatus("socket connected");

                //check protocol
                if (supportsProtocol("http", this.contentType)) {
                    startLoading();
                } else {
                    String err = contentType + " not supported!";
                    showStatus(err);
                    appendLog("Your phone doesn't support stream type " + contentType);
                    //show stream type
                    iRadio.logMediaSupport();
                }
                // Returns whether or not the type is supported, so a connected socket never falls
                // through to the relay.
                return;
            }
        }

        //test proxy and URL connection
        if (connectionState.equals("proxy connected") || connectionState.equals("NULL")) {
            // With a saved "proxy connected" the socket is never tried; any saved value other than
            // the three known ones reaches neither block and ends in No Connection.
            if (openHttpStream()) {
                appendLog("proxy connected");
                if (this.connectionState.equals("NULL")) {
                    iRadio.savedSetting = "proxy connected";
                    iRadio.saveSettings();
                }
                //display message
                showStatus("proxy connected");
                //check protocol
                if (supportsProtocol("http", this.contentType)) {
                    startLoading();
                } else {
                    String err = contentType + " not supported!";
                    showStatus(err);
                    appendLog("Your phone doesn't support stream type " + contentType);
                    //show stream type
                    iRadio.logMediaSupport();
                }
                return;
            }
        }

        showStatus("No Connection");
        appendLog("No Connection");
    }

    /**
     * Asks MMAPI which protocols can deliver streamType and looks for protocol among them,
     * lowercasing each entry, so protocol must be passed in lowercase. Every entry checked is
     * logged, and an empty list gives false.
     */
    private boolean supportsProtocol(String protocol, String streamType) {
        boolean avaliable = false;
        String[] supportedProtocols = Manager.getSupportedProtocols(streamType);
        for (int i = 0; i < supportedProtocols.length; i++) {
            appendLog(i + ": " + supportedProtocols[i]);
            if (supportedProtocols[i].toLowerCase().equals(protocol)) {
                avaliable = true;
                break;
            }
        }
        return avaliable;
    }


    /**
     * Pound hands the log over for upload; key code -1 or 2 raises and -2 or 8 lowers the volume
     * by 10, clamped to 0..100. The new level goes to both player slots, whichever is sounding,
     * and a 2-second alert shows it on a gauge.
     */
    protected final void keyPressed(int keycode) {
        if (keycode == KEY_POUND) {
            iRadio.showLogAndUpload(log.toString());
            return;
        } else if (keycode == -1 || keycode == KEY_NUM2) {
            //volume up
            volume += 10;
            if (volume > 100) volume = 100;
            if (volumeControls[0] != null) volumeControls[0].setLevel(volume);
            if (volumeControls[1] != null) volumeControls[1].setLevel(volume);

            //Display
            Alert alert = new Alert("Info", "Volume: " + volume, null, AlertType.INFO);
            alert.setTimeout(2000);
            alert.setIndicator(new Gauge(null, false, 100, volume));
            // The alert returns to this canvas once its timeout expires.
            iRadio.display.setCurrent(alert);
        } else if (keycode == -2 || keycode == KEY_NUM8) {
            //volume down
            volume -= 10;
            if (volume < 0) volume = 0;
            if (volumeControls[0] != null) volumeControls[0].setLevel(volume);
            if (volumeControls[1] != null) volumeControls[1].setLevel(volume);

            //Display
            Alert alert = new Alert("Info", "Volume: " + volume, null, AlertType.INFO);
            alert.setTimeout(2000);
            alert.setIndicator(new Gauge(null, false, 100, volume));
            iRadio.display.setCurrent(alert);
        }
    }

    /**
     * Builds a player for slot index from the current contents of audioBuffer, closing any player
     * already there. The steps run in a fixed order: create, realize, prefetch, register this
     * canvas as listener, add the estimated duration to totalSeconds, then set the volume. A
     * failing step is rethrown as an Exception with only a fixed message.
     */
    private void createPlayer(int index) throws Exception {
        //create player
        try {
            // ByteArrayInputStream reads audioBuffer in place rather than a copy.
            ByteArrayInputStream stream = new ByteArrayInputStream(audioBuffer);
            if (players[index] != null) {
                players[index].close();
                players[index] = null;
            }
            players[index] = Manager.createPlayer(stream, this.contentType);
        } catch (Exception e) {
            throw new Exception("Can't createPlayer.");
        }

        //realize player
        try {
            players[index].realize();
        } catch (Exception e) {
            throw new Exception("Can't realize.");
        }

        //prefetch player
        try {
            players[index].prefetch();
            players[index].addPlayerListener(this);
        } catch (Exception e) {
            throw new Exception("Can't prefetch.");
        }

        // get duration value
        try {
            // getDuration is in microseconds. An unknown duration (-1) or anything under a second
            // truncates to 0, which makes the rate division in the log line throw; the catch then
            // adds the bitrate estimate on top of the 0 already added.
            int duration = (int) (players[index].getDuration() / 1000000);
            totalSeconds += duration;
            appendLog("duration: " + duration + " sec " + (bufferSize << 3) / duration / 1024 + "kbps");
        } catch (Exception e) {
            // fall back to the station's bitrate
            int bitrate = Integer.parseInt(this.bitrate.substring(0, this.bitrate.length() - 4));
            int duration = (bufferSize << 3) / bitrate / 1024;
            totalSeconds += duration;
            appendLog("Duration: " + duration + "sec " + this.bitrate);
        }

        //set player volume
        try {
            // Stored per slot so keyPressed can change the level of either player.
            volumeControls[index] = (VolumeControl) players[index].getControl("VolumeControl");
            volumeControls[index].setLevel(volume);
        } catch (Exception e) {
            throw new Exception("Can't VolumeControl.");
        }
    }

    /**
     * Starts the chunk that is ready and kicks off loading the next. In double mode the player in
     * slot activePlayer is started as is, so it must already exist; in single mode slot 0 is
     * rebuilt from audioBuffer before loading starts. On the relay path each chunk opens a new
     * request, and a failed reopen sets streamOpen to false so later chunks stop reopening.
     * OutOfMemoryError needs its own catch because it is not an Exception.
     */
    private void beginPlay() {
        try {
            if (!singlePlayer) {// double player
                if (streamOpen) {
                    streamOpen = this.openHttpStream();
                }

                //load rest bytes
                startLoading();
                //start play file
                players[activePlayer].start();
                drawBlock(playCount, true);
                playCount++;
                appendLog("P: " + playCount + " player: " + activePlayer + " is playing ...");
            } else { // single player
                createPlayer(0);

                if (streamOpen) {
                    streamOpen = this.openHttpStream();
                }

                //load rest bytes
                startLoading();

                //start play player 0
                players[0].start();
                drawBlock(playCount, true);
                playCount++;
                appendLog("P: " + playCount + " player: 0" + " is playing ...");
            }
        } catch (Exception e) {
            appendLog("In beginPlay() " + e.toString());
            showError("Error: beginPlay");
        } catch (OutOfMemoryError oe) {
            appendLog("In beginPlay() " + oe.toString());
            showError("OutOfMemoryError");
        }
    }

    /**
     * Each call starts a new SpeedTestTask thread bound to this canvas and returns at once.
     */
    private void startLoading() {
        //load rest bytes
        Thread speedTestTask = new Thread(new SpeedTestTask(this));
        speedTestTask.start();
    }

    /**
     * Only END_OF_MEDIA is handled. Unless stopped, autoAdvance moves on through beginPlay,
     * switching slots first in double mode; with autoAdvance off the finished player is simply
     * restarted. Garbage collection is requested after every chunk end, stopped or not.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == PlayerListener.END_OF_MEDIA) {
            if (!stopped) {
                if (autoAdvance) {
                    // (1 + 0) % 2 = 1 and (1 + 1) % 2 = 0, so the two slots alternate.
                    if (!singlePlayer) activePlayer = (1 + activePlayer) % 2;
                    beginPlay();
                } else {
                    try {
                        player.start();
                    } catch (Exception e) {
                    }
                }
            }
            System.gc();
            Runtime.getRuntime().gc();
        }
    }


    /**
     * Handles user command actions
     */
    public final void commandAction(Command command, Displayable displayable) {
        // Stop sets stopped first so END_OF_MEDIA events arriving during shutdown no longer
        // restart players, and stops each slot in its own try so a null slot does not skip the
        // other.
        if (command == stopCommand) {

            //Turn on stopped
            stopped = true;

            //Stop playing
            try {
                players[0].stop();
            } catch (Exception e) {
            }
            try {
                players[1].stop();
            } catch (Exception e) {
            }

            //Clean-up resources
            try {
                // These closes share one try, so a failure on one skips the rest.
                if (players[0] != null) {
                    players[0].close();
                    players[0] = null;
                }
                if (players[1] != null) {
                    players[1].close();
                    players[1] = null;
                }
                if (input != null) {
                    input.close();
                    input = null;
                }
                if (output != null) {
                    output.close();
                    output = null;
                }
                if (httpConnection != null) {
                    httpConnection.close();
                    httpConnection = null;
                }
            } catch (Exception e) {
            }
            // From here on getAudioBuffer returns null.
            audioBuffer = null;
            System.gc();
            Runtime.getRuntime().gc();

            //Display main menu
            iRadio.display.setCurrent(returnScreen);
        } else if (command == adLinkCommand) {
            try {
                //reset count
                AdManager.resetTrialCount();

                // Opens the ad's URL through the platform; the app then exits whether or not that
                // succeeded.
                iRadio.midlet.platformRequest(iRadio.adInfo.url);
            } catch (Exception e) {
            }

            //quit the app
            iRadio.midlet.notifyDestroyed();
        }
    }

    /**
     * Sets logoShown to true and returns true, whatever b is.
     */
    static boolean setLogoShown(StreamCanvas streamScreen, boolean b) {
        streamScreen.logoShown = true;
        return true;
    }

    /**
     * Runs on the timer thread and steps scrollOffset from -bannerHeight to -1, one pixel every
     * 100 ms, repainting each step; a 40-pixel banner takes about 4 seconds. Nothing happens while
     * logoShown is false.
     */
    static void scrollBanner(StreamCanvas streamScreen) {
        //scroller
        if (streamScreen.logoShown) {
            int bottomY = -streamScreen.bannerHeight;
            for (int i = bottomY; i < 0; i++) {
                streamScreen.scrollOffset = i;
                streamScreen.repaint();
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Static accessors from here on give other classes such as ScrollTask access to private state
     * and operations; none of them locks.
     */
    static int getDelay(StreamCanvas streamScreen) {
        return streamScreen.initialDelay;
    }

    static Timer getTimer(StreamCanvas streamScreen) {
        return streamScreen.timer;
    }

    static boolean setAutoAdvance(StreamCanvas streamScreen, boolean b) {
        streamScreen.autoAdvance = b;
        return b;
    }

    static byte[] getAudioBuffer(StreamCanvas streamScreen) {
        return streamScreen.audioBuffer;
    }

    static DataInputStream getInput(StreamCanvas streamScreen) {
        return streamScreen.input;
    }

    static int getChunkCount(StreamCanvas streamScreen) {
        return streamScreen.chunkCount;
    }

    static int setLoadRate(StreamCanvas streamScreen, int loadRate) {
        streamScreen.loadRateKbps = loadRate;
        return loadRate;
    }

    static int getBufferSize() {
        return bufferSize;
    }

    /**
     * Returns the count before incrementing, so the first call yields 0.
     */
    static int nextChunk(StreamCanvas streamScreen) {
        return streamScreen.chunkCount++;
    }

    /**
     * Returns the running total after adding bytes.
     */
    static long addBytesLoaded(StreamCanvas streamScreen, long bytes) {
        streamScreen.bytesLoaded = streamScreen.bytesLoaded + bytes;
        return streamScreen.bytesLoaded;
    }

    static int getLoadRate(StreamCanvas streamScreen) {
        return streamScreen.loadRateKbps;
    }

    static long getBytesLoaded(StreamCanvas streamScreen) {
        return streamScreen.bytesLoaded;
    }

    static boolean isPrefetched(StreamCanvas streamScreen) {
        return streamScreen.prefetched;
    }

    /**
     * Sets prefetched to true and returns true, whatever b is.
     */
    static boolean setPrefetched(StreamCanvas streamScreen, boolean b) {
        streamScreen.prefetched = true;
        return true;
    }

    static boolean isSinglePlayer(StreamCanvas streamScreen) {
        return streamScreen.singlePlayer;
    }

    /**
     * Runs beginPlay on the caller's thread.
     */
    static void triggerBeginPlay(StreamCanvas streamScreen) {
        streamScreen.beginPlay();
    }

    /**
     * Exposes createPlayer, including its fixed-message exceptions.
     */
    static void createPlayerAt(StreamCanvas streamScreen, int index) throws Exception {
        streamScreen.createPlayer(index);
    }

    static int getActivePlayer(StreamCanvas streamScreen) {
        return streamScreen.activePlayer;
    }

    static void showErrorMessage(StreamCanvas streamScreen, String msg) {
        streamScreen.showError(msg);
    }
}
