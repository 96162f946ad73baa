package net.melronex.appcore.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows drawable resources in image views: a small thumbnail at once, the full image once it has
 * been decoded in the background.
 */
public class ImageLoader {

    private static ImageLoader instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * Sets thumbnailDrawable on the image view now, then decodes drawable off the UI thread and
     * replaces the thumbnail with it on the UI thread.
     */
    public void load(final Context context, final int drawable, int thumbnailDrawable, final ImageView imageView) {
        imageView.setImageResource(thumbnailDrawable);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Drawable image = context.getDrawable(drawable);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageDrawable(image);
                    }
                });
            }
        });
    }
}
