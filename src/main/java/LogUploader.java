/*
 * Posts the bytes in iRadio.uploadBody to iRadio.uploadUrl as a form-encoded HTTP request and
 * shows the server's reply, or the error, on the shared info form. Both static fields must be set
 * before this thread starts, as showLogAndUpload does.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class LogUploader implements Runnable {
	
	LogUploader() {
	}

	final public void run() {
		
		HttpConnection c = null;
		DataInputStream is = null;
		OutputStream os = null;
		try {
			int rc;
			StringBuffer strb = null;
			c = (HttpConnection) Connector.open(iRadio.uploadUrl, Connector.READ_WRITE);
			// Set to POST
			c.setRequestMethod(HttpConnection.POST);
			c.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Length of content to be shipped to the Server
			c.setRequestProperty("Content-Length", String.valueOf(iRadio.uploadBody.length));
			os = c.openOutputStream();
			os.write(iRadio.uploadBody);
			rc = c.getResponseCode();
			// Codes 200, 100 and 302 all count as success and the body is read; any other code
			// becomes an IOException so the catch below reports it on the info form.
			if(rc == HttpConnection.HTTP_OK || rc == 100 || rc == HttpConnection.HTTP_MOVED_TEMP ) { // in case of the server does a redirect	
				is = c.openDataInputStream();
				strb = new StringBuffer();
				int character;
  
				// Reads one byte at a time until end of stream, turning each byte into a char.
				while((character=is.read())!= -1)  
				{ 
					strb.append((char)character); 
				}
				//Server Answer to POST Request
				iRadio.getInfoForm().deleteAll();
				iRadio.getInfoForm().append(strb.toString());
				iRadio.display.setCurrent(iRadio.getInfoForm());	
			}
			else
				throw new IOException("HTTP response code: " + rc);
			if(c != null) c.close();

		} catch (IOException ioe) {  
			iRadio.getInfoForm().deleteAll();
			iRadio.getInfoForm().append("Error - Exception:\n" + ioe.toString());
			iRadio.display.setCurrent(iRadio.getInfoForm());
		} finally {
			// Closes whatever was opened, in reverse order of use; close failures are ignored.
			try {
				if (os != null) os.close();
				if (is != null) is.close();
				if (c != null) c.close();
			} catch (IOException e) {}
		}
	}

}
