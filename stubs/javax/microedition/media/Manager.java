/*
 * Device stand-in for the phone's media system (JSR-135 Manager), with the members the app calls.
 * MicroEmulator 2.0.4's own Manager lists no protocols and its MIDI player needs a sound device,
 * which these machines lack. This one comes before the emulator on the classpath and plays nothing
 * aloud: see SilentPlayer.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {

    private static final String[] CONTENT_TYPES = {"audio/mpeg", "audio/midi"};

    public static String[] getSupportedContentTypes(String protocol) {
        return protocol == null || protocol.equals("http") ? CONTENT_TYPES : new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        for (String type : CONTENT_TYPES) {
            if (contentType == null || type.equals(contentType)) {
                return new String[] {"http"};
            }
        }
        return new String[0];
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (getSupportedProtocols(type).length == 0) {
            throw new MediaException("Unsupported content type " + type);
        }
        return new SilentPlayer(stream, type);
    }
}
