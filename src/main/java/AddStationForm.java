/*
 * Lets the user enter a station name and stream address, checks that the address answers as a
 * stream, stores it among the favorites and can report it to a sharing service. The Add command
 * copies the fields into name, url and shareEnabled, shows statusForm and starts a thread with a
 * FavoriteLoader built on this form. validateAndAdd works on those copied values and calls
 * testUrl, which tries a direct socket request and then a proxy request and leaves its result in
 * radioInfo. It then calls isDuplicate, saveFavorites and submitRadio. Diagnostics from testUrl
 * collect in log and are shown with any failure message.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * One object is the input form and also the command listener for it and for both helper forms, so
 * every command arrives in commandAction and is told apart by identity.
 */
public final class AddStationForm extends Form implements CommandListener, ItemCommandListener
    {
    /**
     * Screen restored by Back, supplied by the caller.
     */
    private Displayable previousScreen;
    /**
     * Progress screen shown while the check runs, also reused for the failure message; its Abort
     * command returns to the input form.
     */
    private Form statusForm;
    private Form mainForm;
    /**
     * Shows the sharing service's reply; its Ok command opens the favorites station screen.
     */
    private Form resultForm;

    private TextField nameField;
    private TextField urlField;

    private String name = "";
    private String url = "";

    private ChoiceGroup shareChoice;
    /**
     * Mirrors the Share box at the moment Add is pressed; starts true because the box is
     * preselected.
     */
    private boolean shareEnabled = true;
    private boolean validated = false;
    /**
     * Passes the result from testUrl to validateAndAdd: on success
     * host:port%path%bitrate%contentType, on failure the text of both exceptions.
     */
    private String radioInfo = "";
	/**
	 * Not cleared between attempts, so a failure message also includes entries from earlier
	 * attempts on the same form.
	 */
	private StringBuffer log = new StringBuffer();

    private Command backCommand  = new Command("Back" , Command.BACK, 1);
    private Command addCommand  = new Command("Add" , Command.ITEM, 2);
    private Command abortCommand = new Command("Abort", Command.OK, 3);
    private Command adLinkCommand = new Command("AdLink", Command.ITEM, 2);
    private Command okCommand = new Command("Ok", Command.OK, 3);

    public AddStationForm(Displayable previous)
        {
        super("Add");
        previousScreen = previous;
        setTitle("AddNewRadioStation");

        this.statusForm = new Form("INFO");
        this.statusForm.addCommand(abortCommand);
        this.statusForm.setCommandListener(this);

        resultForm = new Form("INFO");
        resultForm.addCommand(okCommand);
        resultForm.setCommandListener(this);

        nameField    = new TextField("Input Radio Name:","RadioName",50,TextField.ANY);
        urlField    = new TextField("Input Radio URL:","wbur-sc.streamguys.com:80",50,TextField.ANY);

        // If the icon cannot be loaded the element stays null and the choice is shown without an
        // image.
        Image[] icons = new Image[1];
        try
            {
            icons[0] = Image.createImage("/on.png");
            }
        catch (Exception e)
            {
            }
        String[] shareGroup = new String[1];
        shareGroup[0] = "Share";
        shareChoice = new ChoiceGroup("Share My Radio To Public:", Choice.MULTIPLE, shareGroup, icons);
        shareChoice.setSelectedIndex(0, true);

        mainForm = this;

        // show the ad banner if ad info is available.
        if (iRadio.adInfo != null)
            {
            // Appended before the input fields so the banner sits at the top; selecting it fires
            // adLinkCommand in commandAction(Command, Item).
            ImageItem adImage = new ImageItem(null,iRadio.adInfo.image,ImageItem.LAYOUT_CENTER,null, Item.HYPERLINK);
            adImage.setItemCommandListener(this);
            adImage.setDefaultCommand(adLinkCommand);
            append(adImage);
            }
        this.addCommand(backCommand);
        this.addCommand(addCommand);
        this.setCommandListener(this);
        this.append(nameField);
        this.append(urlField);
        this.append(shareChoice);

        // Constructing the form also makes it the current screen.
        iRadio.display.setCurrent(mainForm);
        }


    // Ad related functions
    public final void commandAction(Command c, Item i)
        {
        // Opens the ad address through the platform and then ends the MIDlet whether or not the
        // request succeeded, since any exception is swallowed.
        if (c == adLinkCommand)
            {
            try
                {
                AdManager.resetTrialCount();
                iRadio.midlet.platformRequest(iRadio.adInfo.url);  // open web page.
                }
            catch (Exception ex){}
            iRadio.midlet.notifyDestroyed();
            }
        }

    public final void commandAction(Command c, Displayable s)
        {
        if ( c == addCommand)
            {
            // The values are copied before the thread starts; validateAndAdd reads these copies,
            // not the text fields.
            name = nameField.getString();
            url = urlField.getString();
            if (shareChoice.isSelected(0))
                shareEnabled = true; // want to share.
            else
                shareEnabled = false;
            statusForm.deleteAll();
            statusForm.append("Validating and Adding, please wait... \n");
            iRadio.display.setCurrent(statusForm);
            // The network work runs on its own thread, so this handler returns at once while the
            // status form is on screen.
            Thread addThread = new Thread(new FavoriteLoader(this));
            addThread.start();
            }
        else if ( c == backCommand)
            {
            iRadio.display.setCurrent(previousScreen);
            }
        else if ( c == abortCommand)
            {
            // Abort only switches the display back to the input form.
            iRadio.display.setCurrent(mainForm);
            }
        else if ( c == okCommand)
            {
            // Ok opens the favorites screen with this form as its previous screen.
            new StationScreen("FavoriteRadioStation", mainForm);
            }
        }


    /**
     * Rewrites all favorites as one record: fields joined by %, each entry ended by #, e.g.
     * name%abc:8000%/live%128#. MainMenuForm.loadFavorites reads the store only when it holds
     * exactly one record.
     */
    private void saveFavorites()
        {
        RecordStore myRecordStore = null;
        try
            {
            // listRecordStores returns null when the MIDlet has no stores; otherwise the old store
            // is deleted so addRecord below leaves a single record instead of appending another. A
            // failed delete, such as when this store does not exist yet, is only logged.
            if(RecordStore.listRecordStores() != null)
                {
                try
                    {
                    RecordStore.deleteRecordStore("MY_FAVORITE");
                    }
                catch (Exception ex)
                    {
                    appendLog(ex.toString());
                    }
                }

            myRecordStore = RecordStore.openRecordStore("MY_FAVORITE", true);

            RadioStation myRadioStation;
            StringBuffer sb = new StringBuffer("");
            for (int i=0; i<StringSplitter.favorites.size(); i++)
                {
                // fields separated by %, record entries by #
                myRadioStation = ((RadioStation)StringSplitter.favorites.elementAt(i));
                
                String record = myRadioStation.name + "%" + myRadioStation.url + "%" + myRadioStation.path + "%" + myRadioStation.bitrate;
                sb.append(record + "#");
                }
            // getBytes uses the platform default encoding, the same one new String(byte[]) uses
            // when loadFavorites reads the record back.
            byte bytes[] = sb.toString().getBytes();
            myRecordStore.addRecord(bytes, 0, bytes.length);

            myRecordStore.closeRecordStore();
            }
        catch(Exception ex)
            {
            try
                {
                myRecordStore.closeRecordStore();
                }
            catch (Exception e1){}
            }
        }
  
    private void appendLog(String msg)
        {
        log.append(msg+"\n");
        }

   private boolean testUrl(String urlStr)
        {
        appendLog(urlStr);

        String host = "";
        int port=80;
        String path="/";
        DataInputStream sis = null;
        DataOutputStream sos = null;
        StreamConnection connection = null;
        try
            {
            int colon = urlStr.indexOf(':',8);
            int slash = urlStr.indexOf('/',8);
            if (colon != -1)
                {
                host = urlStr.substring(7, colon);
                if (slash != -1)
                    {
                    // A non-numeric port throws NumberFormatException, which sends control to the
                    // proxy attempt with host already set.
                    port = Integer.parseInt(urlStr.substring(colon+1, slash));
                    path = urlStr.substring(slash);
                    }
                else
                    {
                    port = Integer.parseInt(urlStr.substring(colon+1));
                    }
                }
            else
                {
                port = 80;
                if (slash != -1)
                    {
                    host = urlStr.substring(7, slash);
                    path = urlStr.substring(slash);
                    }
                else
                    {
                    host = urlStr.substring(7);
                    }
                }

            String server = host + ":" + port;

            String cStr = "socket://" + server;
            // open the connection, set parameters
            connection = (StreamConnection)Connector.open(cStr,Connector.READ_WRITE, true);

            sos = new DataOutputStream(connection.openOutputStream());

            sis = new DataInputStream(connection.openInputStream());
            // HTTP/1.1 request with a Host header built from host:port; the blank line ends the
            // request.
            String request = "GET " + path +" HTTP/1.1\r\n"+ "Host: " + server + "\r\n" + "User-Agent: Profile/MIDP-1.0 Configuration/CLDC-1.0\r\n" + "\r\n";

            sos.write(request.getBytes());
            sos.flush();

            // read the status line to determine how to proceed
            String status[] = readStatusLine(sis);

            // Only the code is checked, not the first word, so both HTTP/1.0 200 OK and ICY 200 OK
            // pass.
            if ("200".equals(status[1]))
                {
                Hashtable headers = readHeaders(sis);
                String br = null;
		String cType = "audio/mpeg";

                // If icy-br is absent br is null and is written into radioInfo as the text null;
                // the content type falls back to audio/mpeg when its header is missing.
                br = (String) headers.get("icy-br");
                headers.get("icy-name");
                headers.get("icy-url");
                if (headers.containsKey("content-type")) cType = (String) headers.get("content-type");

                radioInfo = host + ":" + port + "%" + path + "%" + br + "%" + cType;
                 try
                    {
                    sos.close();
                    sis.close();
                    connection.close();
                    }
                catch (Exception e1){}
                 return true;
                }

            // Any other status becomes an exception so it takes the same fallback path as a
            // connection failure.
            throw new IOException("Response Code = " + status[1]);
            }
        catch (Exception e)
            {
            appendLog("isURLRadioOK socket IOException: "+e.toString());
            try
                {
                connection.close();
                sos.close();
                sis.close();
                }
            catch (Exception e1){}
            // socket check failed, retry through the proxy.
            HttpConnection proxyConnection = null;
            // The proxy gets host, port and path as query parameters and must itself answer 200;
            // the content type then comes from getType and the bitrate from the icy-br header it
            // returns.
            try
                {
                String prefix = "http://www.iradio-home.example:8080/iRadio/sr.php?h=";
                String cStr = prefix + host + "&p=" + port + "&f=" +path;
                appendLog(cStr);
                proxyConnection = (HttpConnection)Connector.open(cStr);

                proxyConnection.setRequestMethod(HttpConnection.GET);
                proxyConnection.setRequestProperty("Connection","Keep-Alive");
                proxyConnection.setRequestProperty("Accept","audio/mpeg");
                proxyConnection.setRequestProperty("User-Agent","Profile/MIDP-2.0 Configuration/CLDC-1.0");     
                sis = new DataInputStream(proxyConnection.openInputStream());

                int responseCode = proxyConnection.getResponseCode();
                appendLog("getResponseCode: " + responseCode);

                String responseMessage = proxyConnection.getResponseMessage();

                long length = proxyConnection.getLength();
                String cType = proxyConnection.getType();
                appendLog("getResponseMessage: " + responseMessage);
                appendLog("getLength: " + length);
                appendLog("Stream Type: " + cType);

                if (responseCode != HttpConnection.HTTP_OK)
                    {
                    throw new IOException("HTTP Response Code = " + responseCode);
                    }
                // Logs only the first five headers; the loop does not affect the result.
                for (int k=0; k<5; k++)
                    {
                    appendLog("getHeaderField["+k+"]: " + proxyConnection.getHeaderFieldKey(k) + " - " + proxyConnection.getHeaderField(k));
                    }

                String br = proxyConnection.getHeaderField("icy-br");
                radioInfo = host + ":" + port + "%" + path + "%" + br + "%" + cType;

                try
                    {
                    sis.close();
                    proxyConnection.close();
                    }
                catch (Exception e1){}
                return true;
                }
            catch (Exception ex)
                {
                appendLog("isURLRadioOK proxy IOException: "+ex.toString());
                try
                    {
                    proxyConnection.close();
                    sis.close();
                    }
                catch (Exception e1){}
                // e is the socket failure and ex the proxy failure; validateAndAdd shows this text
                // as the reason.
                radioInfo = e.toString() + " " + ex.toString();
                return false;
                }
            }
        }

    /**
     * Read a line from the InputStream.
     * @param in InputStream to read from.
     * @return line read, may be ""
     */
    private static String readLine(DataInputStream in) throws IOException
        {
        // A line ends only at LF after a CR has been seen: the first CR switches eol to LF and
        // every CR is dropped, while an LF before any CR is kept as text. End of stream also ends
        // the line, so an exhausted stream yields an empty string.
        StringBuffer sb = new StringBuffer();
        int c;
        char eol = '\r';

        while ((c = in.read()) != -1)
            {
            if (c == '\r')
                {
                eol = '\n';
                continue;
                }
            if (eol == c)
                break;
            sb.append((char) c);
            }
        return sb.toString();
        }

    /**
     * This will read the status line of an HTTP header and split it into its 3
     * parts as an array of Strings.
     * @param sis InputStream to parse
     * @return an array of 3 Strings read from the status line
     */
    private String[] readStatusLine(DataInputStream sis) throws IOException
        {
        // Splits at spaces, so HTTP/1.0 200 OK gives status[0] HTTP/1.0 and status[1] 200. A line
        // with no space leaves every slot null, and the caller's comparison with 200 then fails.
        String status[] = new String[3];

        String s = readLine(sis);

        int p = 0;
        int p2 = s.indexOf(' ');
        int i = 0;

        while (p2 != -1 && i < 3)
            {
            status[i++] = s.substring(p, p2);
            p = p2 + 1;
            p2 = s.indexOf(' ', p);
            }

        return status;
        }

    /**
     * This will read the headers after the status line in an HTTP header.
     * @param sis InputStream to read from.
     * @return header names in lower case and their values as a Hashtable.
     * The names and values are stored as String's.
     */
    private Hashtable readHeaders(DataInputStream sis) throws IOException
        {
        int p;
        // Reads until an empty line, which ends the header block and is also what readLine returns
        // at end of stream. Lines without a colon are skipped, a repeated name keeps its last
        // value, and keys are lowercased, so callers look up icy-br and content-type in lower
        // case.
        Hashtable headers = new Hashtable(10);

        String s = readLine(sis);

        while (!"".equals(s))
            {
            p = s.indexOf(':');
            if (p != -1)
                {
                headers.put(s.substring(0, p).trim().toLowerCase(),
                                          s.substring(p + 1).trim());
                }
            s = readLine(sis);
            }

        return headers;
        }

    // matches when a stored station has the same host:port and path.
    private static boolean isDuplicate(RadioStation rs)
        {
        // The name is not compared, so the same stream under another name still counts as a
        // duplicate; with no favorites the loop does not run and false is returned.
        boolean dup = false;
        RadioStation station;
        for (int i=0; i<StringSplitter.favorites.size(); i++)
            {
            station = (RadioStation)StringSplitter.favorites.elementAt(i);
            if (station.url.equals(rs.url) && station.path.equals(rs.path)) // found.
                {
                dup = true;
                break;
                }
            }

        return dup;
        }

    /**
     * Returns the reply body of the sharing script, or the exception text on failure. Spaces in
     * the name become underscores before sending, e.g. My Radio becomes My_Radio.
     */
    private String submitRadio(String name, String url)
        {
        HttpConnection hc = null;
        DataInputStream is = null;
        String reason = "";
        int rc =0;
        name = name.replace(' ','_');
        String URL = "http://www.iradio-share.example/iRadio/addRadio.php?n=" + name + "&u=" + url;

        try
            {
            hc = (HttpConnection)Connector.open(URL);
            rc = hc.getResponseCode();

            // The reply body is returned as feedback. On any error an alert is shown and the error
            // text is returned.
            if (rc != HttpConnection.HTTP_OK && rc != 100)
                {
                // Codes 200 and 100 are accepted; anything else goes to the catch block like a
                // connection error.
                throw new IOException("HTTP response code: " + rc);
                }
            is = hc.openDataInputStream();
            int ch;
            StringBuffer sb = new StringBuffer();
            // Each byte read becomes one char of the reply.
            while ((ch = is.read()) != -1)
               {
                sb.append((char)ch);
               }
            reason = sb.toString();

            is.close();
            hc.close();
            }

        catch (Exception e)
            {
            reason = e.toString();
            try
                {
                hc.close();
                is.close();
                }
            catch (Exception e1){}
            Alert err = new Alert("Error:", e.toString(), null, AlertType.ERROR);
            err.setTimeout(3000);
            iRadio.display.setCurrent(err);
            }

        return reason;
        }

    /**
     * Normalises url, tests it, stores the station unless already present and shares it if asked.
     * Returns 0 when the test failed, 1 when stored or already present without sharing, 2 when the
     * station was also shared.
     */
    static int validateAndAdd(AddStationForm myAddStationForm)
        {
        int result =0;
        if (myAddStationForm.url.toLowerCase().indexOf("http://") == -1)
            {
            // missing URL prefix, add it automatically
            myAddStationForm.url = "http://" + myAddStationForm.url.trim();
            }
            
        String rstationUrl = myAddStationForm.url.substring(7);
        if (rstationUrl.endsWith("/"))
            {
            rstationUrl = rstationUrl.substring(0,rstationUrl.length()-1);
            }

        boolean validated = myAddStationForm.testUrl(myAddStationForm.url); // check that the url answers as a radio stream
        if (validated)
            {
            String feedback = "";
            String[] parts = StringSplitter.split(myAddStationForm.radioInfo,"%");

            // parts[0] is host:port, parts[1] the path, parts[2] the bitrate; the content type in
            // parts[3] is not stored.
            RadioStation newRadioStation = new RadioStation(myAddStationForm.name, parts[0], parts[1], parts[2]);
            boolean duplicate = AddStationForm.isDuplicate(newRadioStation);
            // A duplicate is neither added nor saved, but the result still counts as success.
            if (!duplicate)
                {
                StringSplitter.favorites.addElement(newRadioStation);
                myAddStationForm.saveFavorites();
                }
            // When sharing is off, this method changes no screen and the status form stays
            // current.
            result = 1;

            // check if user want to share radio info to public.
            if (myAddStationForm.shareEnabled)
                {
                feedback = myAddStationForm.submitRadio(myAddStationForm.name, rstationUrl);
                myAddStationForm.resultForm.deleteAll();
                myAddStationForm.resultForm.append(feedback);
                iRadio.display.setCurrent(myAddStationForm.resultForm);
                result = 2;
                }
            }
        else
            {
            // not a valid radio, display the reason and the log
            myAddStationForm.statusForm.deleteAll();
            // radioInfo here holds the exception texts from testUrl, followed by the whole
            // accumulated log.
            String info = "Radio URL " + rstationUrl + " is not a valid radio! Reason: " + myAddStationForm.radioInfo + " " + myAddStationForm.log.toString();
            myAddStationForm.statusForm.append(info);
            iRadio.display.setCurrent(myAddStationForm.statusForm);
            result = 0;
            }
        return result;
        }

    static Form getMainForm(AddStationForm form)
        {
        // mainForm is this same form.
        return form.mainForm;
        }


    }
