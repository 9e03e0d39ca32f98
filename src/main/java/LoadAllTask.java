/*
 * Fetches the shared station list with one HTTP GET, splits the body on CRLF and turns each line
 * into a station through StationScreen.parseStation. Each station is appended to
 * StringSplitter.allStations, and then parent.showAllStations is called. The response code, the
 * line count and any error go to parent.log.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Downloads every shared station into StringSplitter.allStations, then asks the parent screen to
 * show them. Errors are shown on the parent's info form.
 */
final class LoadAllTask implements Runnable
    {
    /**
     * Supplies logging, line parsing, the info form used for errors and the final display.
     */
    private final StationScreen parent;
    
    LoadAllTask(StationScreen parent)
        {
        this.parent = parent;
        }

    public final void run()
        {
        // The old list is cleared before the request, so a failed download leaves the list
        // empty.
        if (StringSplitter.allStations != null) StringSplitter.allStations.removeAllElements();
        String url = "http://www.iradio-share.example/iRadio/getRadio.php";    // get all shared radio.
        HttpConnection c = null;
        DataInputStream is = null;
        try
            {
            c = (HttpConnection)Connector.open(url);
            int rc = c.getResponseCode();

            parent.log("loadAllRadioStation responseCode: " + rc );
            // Codes 200 and 100 count as success; any other code becomes an exception handled in
            // the catch block.
            if (rc != HttpConnection.HTTP_OK && rc != 100)
                {
                throw new IOException("HTTP response code: " + rc);
                }
            else
                {
                is = c.openDataInputStream();
                int ch;
                StringBuffer sb = new StringBuffer();
                while ((ch = is.read()) != -1)
                   {
                    sb.append((char)ch);
                   }
                String lns = sb.toString();

                String thesettings[] = StringSplitter.split(lns,"\r\n");
                // The count includes the last split element, which the loop below skips.
                parent.log("Total Radio Station: "+thesettings.length);

                // The last element is never parsed: with 3 elements only indexes 0 and 1 become
                // stations, and null elements are skipped.
                for (int i=0; i<(thesettings.length-1); i++)
                    {
                    if (thesettings[i] != null)
                        {
                        RadioStation tmp = StationScreen.parseStation(parent, thesettings[i]);
                        StringSplitter.allStations.addElement(tmp);
                        }
                    }
                is.close();
                c.close();
                // Called only after the whole list is built; on failure the info form is shown
                // instead.
                parent.showAllStations();
                }
            }
        catch (Exception ex)
            {
            parent.log("loadAllRadioStation:"+ex.toString());
            try
                {
                if (is != null) is.close();
                if (c != null) c.close();
                }
            catch (Exception e) {}
            // The info form is cleared and then shows only the exception text.
            StationScreen.getInfoForm(parent).deleteAll();
            StationScreen.getInfoForm(parent).append(ex.toString());
            iRadio.display.setCurrent(StationScreen.getInfoForm(parent));
            }
        }
    }
