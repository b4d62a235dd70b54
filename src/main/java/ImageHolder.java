/*
 * Wraps one Image reference that package code can replace, left null by the no-argument
 * constructor.
 */
import javax.microedition.lcdui.Image;

public final class ImageHolder {
    Image image;

    public ImageHolder(Image aImage) {
        this.image = aImage;
    }

    public ImageHolder() {
    }
}
