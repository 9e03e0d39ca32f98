/**
 * One radio station: its name, the server's host:port, the stream's path and its bitrate.
 */
public final class RadioStation {

    public String name;
    public String url;
    public String path;
    public String bitrate;

    public RadioStation(String name, String url, String path, String bitrate) {
        this.name = name;
        this.url = url;
        this.path = path;
        this.bitrate = bitrate;
    }
}
