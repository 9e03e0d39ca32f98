/**
 * One radio station: its name, the server's host:port, the stream's path (genre) and its bitrate.
 */
public final class RadioStation {

    public String name;
    public String url;
    public String genre;
    public String bitrate;

    public RadioStation(String name, String url, String genre, String bitrate) {
        this.name = name;
        this.url = url;
        this.genre = genre;
        this.bitrate = bitrate;
    }
}
