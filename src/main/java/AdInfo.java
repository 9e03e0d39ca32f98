/*
 * Pairs an ad image that is shown on screen with the url it opens.
 */
import javax.microedition.lcdui.Image;

public final class AdInfo{

    public String url;
    public Image image;

    public AdInfo(String url, Image image){
        this.url = url;
        this.image = image;
    }
}
