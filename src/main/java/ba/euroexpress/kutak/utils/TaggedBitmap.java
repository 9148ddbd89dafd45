package ba.euroexpress.kutak.utils;

import android.graphics.Bitmap;

import ba.euroexpress.kutak.client.model.Image;

/**
 * A bitmap together with the url of the image it was fetched from.
 */
public class TaggedBitmap {

    private final String tag;

    /**
     * Null until setBitmap is called. The tag is fixed at construction, from the image's url.
     */
    private Bitmap bitmap;

    public TaggedBitmap(Image image) {
        this.tag = image.getUrl();
    }

    public String getTag() {
        return tag;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
