/*
 * Fetches a banner ad and keeps a trial counter. fetchAd picks one of three ad networks at random
 * and downloads that server's markup with downloadText. The matching parser cuts the click URL and
 * image URL out of the markup, and loadImage loads the picture; any failure along that path falls
 * back to a fixed ad. checkActivation, saveActivation and resetTrialCount share one record store
 * holding a single "serial:code-count" record, which saveActivation rewrites by deleting and
 * recreating the store. All diagnostics go to one static text buffer through log.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class AdManager {

    /**
     * Diagnostic text built up by log, one line per call; nothing in this class reads it back.
     */
    private static StringBuffer sb = new StringBuffer();
    /**
     * Single generator behind randomInt, so network selection and generated IDs draw from the same
     * sequence.
     */
    private static Random random = new Random();
    private static boolean one = false;

    private static void log(String string) {
        sb.append(string + "\n");
    }

    // / <summary>
    // / Parse Qwapi ad
    // / </summary>
    // / <param name="ResponseXML"></param>
    // / <returns></returns>
    private static AdInfo parseQwapiAd(String ResponseXML) throws Exception {
        String clickURL = null;
        String strImg = null;
        Image image = null;
        try {
            try {
                // Cuts the link out of markup shaped like <a href="LINK"><img: the offset of 6
                // skips href= plus its opening quote, and the -1 drops the closing quote just
                // before "><img". When offsets land out of order or past the end, substring
                // throws, and the catch below turns that into a plain Exception.
                clickURL = ResponseXML.substring(ResponseXML.indexOf("href=") + 6,
                        ResponseXML.indexOf("><img") - 1);
                String ampersand = "&";
                String escapedAmpersand = "&amp;";
                String cl = clickURL;
                StringBuffer nl = new StringBuffer();
                int x = 0;
                int y1 = 0;
                // replace every "&amp;" with "&"
                while ((y1 = cl.indexOf(escapedAmpersand, x)) != -1) {
                    // Copies the text between matches, then resumes the search after the
                    // 5-character entity; e.g. a&amp;b&amp;c becomes a&b&c.
                    nl.append(cl.substring(x, y1) + ampersand);
                    x = y1 + escapedAmpersand.length();
                }
                // Appends whatever follows the last entity, or the whole link when none was found.
                nl.append(cl.substring(x, cl.length()));
                clickURL = nl.toString();
                // Prefers a location= attribute, whose offset of 9 covers exactly the attribute
                // name, while the <img src= branch uses 10 to step over the opening quote; both
                // end one character before " alt".
                if (ResponseXML.indexOf("location=") != -1) {
                    strImg = ResponseXML.substring(ResponseXML.indexOf("location=") + 9,
                            ResponseXML.indexOf(" alt") - 1);
                } else {
                    strImg = ResponseXML.substring(ResponseXML.indexOf("<img src=") + 10,
                            ResponseXML.indexOf(" alt") - 1);
                }
                log("clickURL=" + clickURL);
                log("strImg=" + strImg);
                image = loadImage(strImg);
                return new AdInfo(clickURL, image);

            } catch (StringIndexOutOfBoundsException e) {
                // Carries only the exception's class name, so fetchAd's catch handles a malformed
                // response like a network failure.
                throw new Exception("StringIndexOutOfBoundsException");
            }
        } finally {
            // Runs after the return value has been built, so the returned AdInfo is unaffected;
            // only the locals are cleared.
            clickURL = null;
            strImg = null;
            image = null;
        }
    }

    // / <summary>
    // / Parse Adfonic ad
    // / </summary>
    // / <param name="ResponseXML"></param>
    // / <returns></returns>
    private static AdInfo parseAdfonicAd(String ResponseXML) throws Exception {
        String clickURL = null;
        String strImg = null;
        Image image = null;
        try {
            try {
                clickURL = ResponseXML.substring(ResponseXML.indexOf("href=") + 6,
                        ResponseXML.indexOf("><img") - 1);
                // The image URL starts 5 past the first src=, just after its opening quote, and
                // ends at the next double quote; e.g. src="I.gif" yields I.gif.
                int srcIndex = ResponseXML.indexOf("src=");
                int index1 = srcIndex + 5;
                int index2 = ResponseXML.indexOf("\"", index1 + 1);
                strImg = ResponseXML.substring(index1, index2);

                log("clickURL=" + clickURL);
                log("strImg=" + strImg);
                image = loadImage(strImg);
                return new AdInfo(clickURL, image);

            } catch (StringIndexOutOfBoundsException e) {
                throw new Exception("StringIndexOutOfBoundsException");
            }
        } finally {
            clickURL = null;
            strImg = null;
            image = null;
        }
    }

    // / <summary>
    // / Parse Mojiva ad
    // / </summary>
    // / <param name="ResponseXML"></param>
    // / <returns></returns>
    private static AdInfo parseMojivaAd(String ResponseXML) throws Exception {
        String clickURL = null;
        String strImg = null;
        Image image = null;
        int i = -1;
        int j = -1;
        int k = -1;
        int l = -1;
        try {
            try {
                // i to l live outside the try so the recovery path below can reuse the href
                // position and log all four.
                i = ResponseXML.indexOf("href=");
                j = ResponseXML.indexOf("><img");
                // Here the link stops two characters before "><img", one more than in the other
                // parsers.
                clickURL = ResponseXML.substring(i + 6,
                        j - 2);

                k = ResponseXML.indexOf("src=");
                // The closing quote is searched from k+6, one past the first URL character at k+5.
                l = ResponseXML.indexOf("\"", k + 6);
                strImg = ResponseXML.substring(k + 5, l);

                log("clickURL=" + clickURL);
                log("strImg=" + strImg);
                image = loadImage(strImg);
                return new AdInfo(clickURL, image);

            } catch (StringIndexOutOfBoundsException e) {
                log(i + " " + j + " " + k + " " + l);
                // Recovery needs href= to be present; without it the error is rethrown as a plain
                // Exception.
                if (i == -1) {
                    throw new Exception("StringIndexOutOfBoundsException");
                } else {
                    // The link then runs from just after href=" to the next double quote, and a
                    // fixed fallback image replaces one from the markup.
                    j = ResponseXML.indexOf('\"', i + 6);
                    log("index_2=" + j);
                    clickURL = ResponseXML.substring(i + 6, j);
                    log("clickURL=" + clickURL);
                    strImg = "http://www.streamradio.example/mojiva.gif";
                    image = loadImage(strImg);
                    return new AdInfo(clickURL, image);
                }
            }
        } finally {
            clickURL = null;
            strImg = null;
            image = null;
        }
    }

    // / <summary>
    // / LoadBuzzCityAd
    // / </summary>
    // / <returns></returns>
    private static AdInfo loadBuzzCityAd() {
        // Fallback ad with a fixed link and image address; a failed image load is logged and null
        // is returned, which fetchAd passes on.
        AdInfo adinfo = null;
        String clickURL = "http://click.buzzcity.net/click.php?partnerid=YOUR_BUZZCITY_PARTNER_ID";
        String strImg = "http://ads.buzzcity.net/show.php?partnerid=YOUR_BUZZCITY_PARTNER_ID";
        Image image = null;
        try {
            image = loadImage(strImg);
            adinfo = new AdInfo(clickURL, image);
        } catch (Exception e1) {
            log(e1.toString());
        }
        return adinfo;
    }

    // / <summary>
    // / Load an ad from a randomly chosen ad network, falling back to BuzzCity
    // / </summary>
    // / <param name="slot">unused</param>
    // / <param name="w">unused</param>
    // / <returns></returns>
    public static AdInfo fetchAd(String slot, int w) {
        
        String sPid = null;
        AdInfo adinfo = null;
        // The platform string is sent as the ua parameter to the first and third networks; a
        // missing or empty property becomes "J2ME".
        sPid = System.getProperty("microedition.platform");
        if ((sPid == null) || (sPid.length() == 0)) {
            sPid = "J2ME";
        }

        // The same number later selects the parser, so the switch cases and the if chain below
        // must stay aligned.
        int adSelect = randomInt(1, 3);
        log("adSelect = " + adSelect);
        String pid = "";
        String sid = "";
        String urlName = "";
        String uuid = "";
        switch (adSelect) {
        //Qwapi
            case 1:
                pid = "YOUR_QWAPI_PUBLISHER_ID";
                sid = "YOUR_QWAPI_SITE_ID";
                urlName = "http://ad.qwapi.com/adserver/render?ua=" + sPid
                        + "&pid=" + pid + "&sid=" + sid + "&adm=b";
                break;
            case 2:
            //Adfonic
                uuid = generateRandomId();
                // The second network's request carries a fresh ten-character ID from
                // generateRandomId.
                urlName = "http://adfonic.net/js/YOUR_ADFONIC_SLOT_ID?r.id=" + uuid;
                break;
            case 3:
            //Mojiva
                urlName = "http://www.mojiva.com/adstatic.php?site=YOUR_MOJIVA_SITE_ID&zone=YOUR_MOJIVA_ZONE_ID&adstype=2&ua=" + sPid;
                break;
            default:
                break;
        }

        try {
            String strXml;
            log("urlName = " + urlName);
            strXml = downloadText(urlName);
            log(strXml);

            // An exception from downloading, parsing or image decoding lands in the catch below.
            if (adSelect == 1) {
                adinfo = parseQwapiAd(strXml);
            }
            if (adSelect == 2) {
                adinfo = parseAdfonicAd(strXml);
            }
            if (adSelect == 3) {
                adinfo = parseMojivaAd(strXml);
            }

        } catch (Exception e) {
            log(e.toString());
            log("use BuzzCity");
            // This fallback can itself return null, so callers of fetchAd must handle a null ad.
            adinfo = loadBuzzCityAd();
        }
        return adinfo;
    }

    private static String generateRandomId() {
        // Builds "IR" plus eight letters: alfalist maps index j to character 65 + j (A to Z) and
        // randomInt(0, 25) picks an index. The ten-character result contains no ':' or '-', which
        // keeps the stored activation record splittable.
        char[] alfalist = new char[26];
        char[] randid = new char[8];
        for (int j = 0; j < alfalist.length; j++) {
            alfalist[j] = (char) (j + 65);
        }
        for (int i = 0; i < randid.length; i++) {
            randid[i] = (char) alfalist[(randomInt(0, 25))];
        }
        return "IR" + new String(randid);
    }

    public static String decodeSerial(String keyString) {
        int t1 = 0;
        // Drops the first two characters and maps each remaining one to a digit: (code / 10 + code
        // % 8) modulo 10. 'A' (65) gives 6 + 1 = 7; 'Z' (90) gives 9 + 2 = 11, digit 1; so "IRAZ"
        // yields "71".
        String temp = keyString.substring(2);
        char[] c = temp.toCharArray();
        int[] decodeSerialValue = new int[c.length];
        String actualSerial = "";
        for (int i = 0; i < c.length; i++) {
            decodeSerialValue[i] = (int) ((c[i] / 10) + (c[i] % 8));

            // t1 becomes the value rounded down to a multiple of ten, so the subtraction leaves
            // its last digit.
            t1 = decodeSerialValue[i] / 10;
            t1 = t1 * 10;
            actualSerial = actualSerial + String.valueOf(decodeSerialValue[i] - t1);
        }
        return actualSerial;
    }

    public static String checkActivation(boolean consumeTrial) {

        // Returns "TRIAL" when a use was just consumed, and the serial when the trial is over or
        // no use was consumed. It returns "OK" on first run, when the stored code is not the trial
        // code, or when any step throws.
        RecordStore rs = null;
        byte[] data = new byte[100];
        String serial = "";
        String code = "";
        String ACTIVATION_TYPE = "iRadio";
        String status  ="OK";

        try {
            rs = RecordStore.openRecordStore(ACTIVATION_TYPE, true);

            log("ACTIVATION_TYPE has: " + rs.getNumRecords() + " record");
            // First run stores a new serial with the trial code and a count of 1. The store is
            // closed first because saveActivation deletes it, and MIDP refuses to delete an open
            // record store.
            if (rs.getNumRecords() < 1) {
                serial = generateRandomId();
                code = "########";
                int left = 0;
                rs.closeRecordStore();
                saveActivation(serial, code, 1);
                String realSerial = decodeSerial(serial);
            } else {
                // Only record 1 is read, because saveActivation recreates the store before adding
                // its one record.
                int n = rs.getRecord(1, data, 0);
                String strData = new String(data, 0, n);
                int index = strData.indexOf(":");
                int index2 = strData.indexOf("-");
                serial = strData.substring(0, index);
                code = strData.substring(index + 1, index2);
                // The count is everything after the first '-'; generated serials contain none, so
                // that '-' follows the code.
                int left = Integer.parseInt(strData.substring(index2 + 1));
                rs.closeRecordStore();
                if (code.equals("########")) {
                    // Five counted uses end the trial: with a stored count of 4 and consumeTrial
                    // true, 5 is saved and "TRIAL" returned; the next call sees 5 and returns the
                    // serial.
                    if (left >= 5) {
                        // trial ended
                        status = serial;
                    } else {
                        if (consumeTrial) {
                            left++;
                            saveActivation(serial, code, left);
                            status = "TRIAL";
                        } else {
                            status = serial;
                        }
                    }
                }
            }
        } catch (Exception e) {
            log(e.toString());
        }
        log(status);
        return status;
    }

    public static void saveActivation(String serial, String code, int count) {

        // Deleting and recreating the store makes the new record the only one, so readers can
        // fetch it as record 1.
        RecordStore rs = null;
        String ACTIVATION_TYPE = "iRadio";
        try {
            // listRecordStores returns null when the suite owns no stores, leaving nothing to
            // delete; deletion errors are logged and the write still proceeds.
            if (RecordStore.listRecordStores() != null) {
                try {
                    RecordStore.deleteRecordStore(ACTIVATION_TYPE);
                } catch (Exception e) {
                    log(e.toString());
                }
            }
            rs = RecordStore.openRecordStore("iRadio", true);
            // Written as serial:code-count, e.g. IRABCDEFGH:########-3, the layout the readers
            // split on ':' and the first '-'.
            String s = serial + ":" + code + "-" + count;
            byte[] bytes = s.getBytes();
            rs.addRecord(bytes, 0, bytes.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            log(e.toString());
        }
    }

    public static void resetTrialCount() {
        // Acts only when exactly one record exists and it holds the trial code, rewriting its
        // count to 0 so checkActivation grants trial uses again; errors are logged and ignored.
        RecordStore rs = null;
        byte[] data = new byte[100];
        String serial = "";
        String code = "";
        int count;
        String ACTIVATION_TYPE = "iRadio";
        try {
            rs = RecordStore.openRecordStore(ACTIVATION_TYPE, true);
            if (rs.getNumRecords() == 1) {
                int n = rs.getRecord(1, data, 0);
                String strData = new String(data, 0, n);
                int index = strData.indexOf(":");
                int index2 = strData.indexOf("-");
                serial = strData.substring(0, index);
                code = strData.substring(index + 1, index2);
                count = Integer.parseInt(strData.substring(index2 + 1));
                // Closed before saveActivation, which has to delete this store.
                rs.closeRecordStore();
                if (code.equals("########")) {
                    saveActivation(serial, code, 0);
                }
            }
        } catch (Exception e) {
            log(e.toString());
        }
    }

    // / <summary>
    // / Load image from the given URL
    // / </summary>
    // / <param name="URL"></param>
    // / <returns></returns>
    private static Image loadImage(String URL) throws IOException {

        // Accepts 200 and 302 responses and decodes the body as an image; any other status becomes
        // an IOException that reaches fetchAd's fallback.
        HttpConnection conn = null;
        DataInputStream dis = null;
        try {
            // process the data
            conn = (HttpConnection) Connector.open(URL); //To open the connection
            int status = conn.getResponseCode();
            if (status == HttpConnection.HTTP_OK || status == HttpConnection.HTTP_MOVED_TEMP) {
                int len = (int) conn.getLength();

                String type = conn.getType();
                log("loadImage status=" + status + " type=" + type + " len=" + len);

                dis = conn.openDataInputStream();
                byte[] img = null;
                // A known length is read in full by readBytes; a reported length of 0 or -1 takes
                // the byte-by-byte path.
                if (len > 0) {
                    img = readBytes(dis, len);
                    return Image.createImage(img, 0, img.length);
                } else {
                    // unknown length: read byte by byte until EOF
                    byte ch = 0;
                    boolean run = true;
                    byte[] baos = new byte[5120 * 8];
                    int cnt = 0;
                    while (run) {
                        try {
                            ch = dis.readByte();
                        } catch (EOFException e) {
                            // Clearing run and continuing makes the loop test fail, so EOF ends
                            // reading without storing a byte.
                            run = false;
                            continue;
                        }

                        // Bodies over 40960 bytes (5120 * 8) are refused rather than overrunning
                        // the array.
                        if (cnt >= baos.length) {
                            throw new IOException("Image larger than " + baos.length + " bytes");
                        }
                        baos[cnt++] = ch;
                    }
                    log("count=" + cnt);
                    return Image.createImage(baos, 0, cnt);
                }
            } else {
                throw new IOException("HTTP Response Code = " + status);
            }
        } finally {
            // The stream is closed before its connection, on success and on failure alike.
            if (dis != null) {
                dis.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }

    private static byte[] readBytes(DataInputStream dis, int len) throws IOException {
        // Reads exactly len bytes, starting with at most 4096 and doubling, capped at len,
        // whenever the buffer fills. For len 10000 it grows 4096, 8192, 10000, so the array
        // returned holds exactly len bytes. A stream that ends early raises EOFException.
        byte[] buf = new byte[Math.min(len, 4096)];
        int total = 0;
        while (total < len) {
            if (total == buf.length) {
                byte[] grown = new byte[Math.min(len, buf.length * 2)];
                System.arraycopy(buf, 0, grown, 0, total);
                buf = grown;
            }
            int n = dis.read(buf, total, buf.length - total);
            if (n < 0) {
                throw new EOFException();
            }
            total += n;
        }
        return buf;
    }

    // / <summary>
    // / Download text from Ad server
    // / </summary>
    // / <param name="URL"></param>
    // / <returns></returns>
    private static String downloadText(String URL) throws IOException {
        HttpConnection conn = null;
        InputStreamReader in = null;
        try {

            conn = (HttpConnection) Connector.open(URL);

            //Getting the response code will open the connection,
            //send the request, and read the HTTP response headers.
            //The headers are stored until requested.
            int status;
            // Only a 200 response is read; the body is decoded as UTF-8 one character at a time
            // until read returns -1.
            if ((status = conn.getResponseCode()) == HttpConnection.HTTP_OK) {
                String dataType = conn.getType();
                log("type = " + dataType);

                in = new InputStreamReader(conn.openInputStream(), "UTF-8");

                // This local buffer shadows the static log buffer, so the body collects apart from
                // the log.
                StringBuffer sb = new StringBuffer();
                int ch;
                while ((ch = in.read()) >= 0) {
                    sb.append((char) ch);
                }
                String s = sb.toString();
                log("strLength=" + s.length());
                return s;
            } else {
                throw new IOException("HTTP Response Code = " + status);
            }
        } finally {

            // Reader then connection are closed whether the read succeeded or threw.
            if (in != null) {
                in.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }

    // / <summary>
    // / Get random int
    // / </summary>
    // / <param name="min"></param>
    // / <param name="max"></param>
    // / <returns></returns>
    public static int randomInt(int min, int max) {
        // Takes the absolute value of nextInt, reduces it modulo the range size and adds min; for
        // min 1 and max 3 a draw of 7 gives 7 % 3 + 1 = 2.
        int ret = random.nextInt();
        if (ret < 0) {
            ret = -ret;
        }
        ret = (ret % (max + 1 - min)) + min;
        return ret;
    }
}
