package net.melronex.appcore.image;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

/**
 * Shows drawable resources in image views.
 */
public class ImageLoader {

    private static ImageLoader instance;

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * Sets drawable on the image view; thumbnailDrawable, a smaller copy of it, is not needed
     * since the image is small enough to show at once.
     */
    public void load(Context context, int drawable, int thumbnailDrawable, ImageView imageView) {
        imageView.setImageDrawable(ContextCompat.getDrawable(context, drawable));
    }
}
