package net.melronex.appcore.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import net.melronex.appcore.R;
import net.melronex.appcore.connector.Connector;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * View which displays an image but can load it from an URL and displays a loading screen
 * during image retrieval.
 */
public class LoadingImageView extends FrameLayout
{

    /**
     * LoadingImageView class tag for log messages.
     *
     * @var String
     */
    private static final String TAG = LoadingImageView.class.getName();

    /**
     * Bitmap locally loaded.
     *
     * @var Bitmap
     */
    private Bitmap bitmap;

    /**
     * Local filename of image.
     *
     * @var String
     */
    private String localFilename;

    /**
     * Image URL.
     *
     * @var String
     */
    private String imageUrl;

    /**
     * Image date.
     *
     * @var Date
     */
    private Date imageDate;

    /**
     * Mutex to lock image loading, changes, etc.
     *
     * @var Object
     */
    private final Object lock = new Object();

    /**
     * Apllication context.
     *
     * @var Context
     */
    private Context context;

    /**
     * Actual image view to use.
     *
     * @var ImageView
     */
    private ImageView imageView;

    /**
     * Image ratio.
     * A value of zero or lower means that the image does not have a specific ratio.
     *
     * @var float
     */
    private float ratio;

    /**
     * Force computed dimension to match the exact vertical dimension as given?
     * Force ratio to be horizontal relative to vertical size by default.
     *
     * @var boolean
     */
    private boolean ratioForceVertical;

    /**
     * Progress bar used to display progress.
     *
     * @var ProgressBar
     */
    private ProgressBar progressBar;

    /**
     * Scale type for onscreen display of image.
     *
     * @var ImageView.ScaleType
     */
    private ImageView.ScaleType scaleType;

    /**
     * Creates the layout for the image view.
     *
     * @param context Application context.
     * @param attributes Optional XML attributes.
     */
    public LoadingImageView(Context context, AttributeSet attributes)
    {
        // Default: no ratio, width-driven sizing, and a rounded image view unless XML asks for a
        // plain one.
        this(context, attributes, 0f, false, false, false);
    }

    /**
     * Creates the layout for the image view.
     * Default parameters dictate most behavior, and XML/attributes can tweak a few.
     *
     * @param context Application context.
     * @param attributes Optional XML attributes.
     * @param defaultRatio Default ratio.
     * @param defaultRatioForceVertical Should vertical dimension be forced by default?
     * @param forceImageView Force using normal image view?
     * @param forceZoomable Force using zoomable image view?
     */
    public LoadingImageView(
        Context context, AttributeSet attributes,
        float defaultRatio, boolean defaultRatioForceVertical,
        boolean forceImageView, boolean forceZoomable)
    {
        // Construct parent
        super(context, attributes);

        // Read styled attributes
        TypedArray styledAttributes = context.obtainStyledAttributes(
            attributes,
            R.styleable.LoadingImageView,
            0,
            0
        );

        // Get size ratio
        float ratio = styledAttributes.getFloat(R.styleable.LoadingImageView_ratio, defaultRatio);

        // Force considering ratio in vertical view?
        boolean forceVertical = styledAttributes.getBoolean(
            R.styleable.LoadingImageView_ratioForceVertical, defaultRatioForceVertical);

        // Force using standard or zoomable image view?
        boolean useImageView = forceImageView || styledAttributes.getBoolean(R.styleable.LoadingImageView_useImageView, false);
        // Zoomable only matters when a plain image view is used; otherwise the rounded view is
        // created whatever this flag says.
        boolean useZoomable = forceZoomable || styledAttributes.getBoolean(R.styleable.LoadingImageView_zoomable, false);

        // Store context
        this.context = context;

        // Create image view
        if (useImageView) {
            this.imageView = useZoomable ? new ZoomableImageView(context) : new ImageView(context, null);

        // Else use rounded image view
        } else {
            // Create image view
            this.imageView = new RoundedImageView(context, null);
        }

        // Use a software layer
        this.imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Set ratio
        this.ratio = ratio;
        this.ratioForceVertical = forceVertical;

        // Create progress bar
        this.progressBar = new ProgressBar(context, null);

        // Set scale type?
        if (useImageView) {
            // Set scale type
            int requestedScaleType = styledAttributes.getInt(
                R.styleable.LoadingImageView_android_scaleType,
                ImageView.ScaleType.CENTER.ordinal()
            );

            // Find correct scale type
            for (ImageView.ScaleType thisScaleType : ImageView.ScaleType.values()) {
                // The XML value is matched against enum ordinals. If none matches, the image view
                // keeps its own scale type and scaleType stays null.
                if (thisScaleType.ordinal() == requestedScaleType) {
                    this.imageView.setScaleType(thisScaleType);
                    this.scaleType = thisScaleType;
                    break;
                }
            }

            // View should adjust to its bounds? (defaults to yes)
            if (attributes != null && attributes.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "adjustViewBounds", true)) {
                // Adjusts bounds when the attribute is absent; with no attribute set at all,
                // bounds adjustment is off.
                this.imageView.setAdjustViewBounds(true);
            } else {
                this.imageView.setAdjustViewBounds(false);
            }

        // Rounded image view?
        } else {
            // Base ImageView on rounded image view
            RoundedImageView imageView = (RoundedImageView) this.imageView;

            // Set rounded corner
            imageView.setCornerRadius(styledAttributes.getDimension(
                R.styleable.LoadingImageView_cornerRadius, 0));

            // Set rounded corners
            imageView.setCornerRadiusBottomLeft(styledAttributes.getDimension(
                R.styleable.LoadingImageView_cornerRadiusBottomLeft, -1));
            // The individual corners default to -1 when absent, while the shared radius above
            // defaults to 0.
            imageView.setCornerRadiusBottomRight(styledAttributes.getDimension(
                R.styleable.LoadingImageView_cornerRadiusBottomRight, -1));
            imageView.setCornerRadiusTopLeft(styledAttributes.getDimension(
                R.styleable.LoadingImageView_cornerRadiusTopLeft, -1));
            imageView.setCornerRadiusTopRight(styledAttributes.getDimension(
                R.styleable.LoadingImageView_cornerRadiusTopRight, -1));
            
            // View should adjust to its bounds? (defaults to yes)
            if (attributes != null && attributes.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "adjustViewBounds", true)) {
                // Same default as the plain image view branch: on when the attribute is absent,
                // off when there are no attributes at all.
                imageView.setAdjustViewBounds(true);
            } else {
                imageView.setAdjustViewBounds(false);
            }
        }

        // Clean up
        styledAttributes.recycle();

        // Set layout parameters
        LayoutParams layoutParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        ;

        // Make sure view is centered and fills the space
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

        // Not rounded image view?
        if (!(imageView instanceof RoundedImageView)
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // setClipToOutline exists only from Lollipop on, hence the version check.
            imageView.setClipToOutline(false);
        }

        // Add image view
        addView(imageView, layoutParams);

        // Set layout parameters
        layoutParams =  new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        ;

        // Make sure view is centered
        layoutParams.gravity = Gravity.CENTER;

        // Add progress bar
        addView(progressBar, layoutParams);
    }

    /**
     * Recycle a bitmap.
     */
    public void recycleBitmap()
    {
        // Have a bitmap to recycle?
        if (bitmap != null) {
            // Recycle
            if (!bitmap.isRecycled()) {
                // The reference is dropped below even if the bitmap was already recycled
                // elsewhere.
                bitmap.recycle();
            }

            // Lose reference
            bitmap = null;

            // Get rid of potentially unreferenced image data
            System.gc();
        }
    }

    /**
     * Set a bitmap to view.
     *
     * @param bitmap Bitmap to display.
     * @param lockNotRequired Is a lock not required?
     */
    protected void setBitmap(Bitmap bitmap, boolean lockNotRequired)
    {
        // Lock not required?
        if (lockNotRequired) {
            // Clear image
            localFilename = null;
            // The new bitmap goes onto the view before the old one is recycled, so the view never
            // draws a recycled bitmap. imageUrl is left as is, so a download still in flight for
            // it can later replace this bitmap.
            imageView.setImageBitmap(bitmap);

            // Recycle old bitmap
            recycleBitmap();

            // Store new bitmap
            this.bitmap = bitmap;

            // Set progress bar invisible if we retrieved a bitmap
            progressBar.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);

        // Lock required
        } else {
            // Same steps as above, run while holding the lock; with a null bitmap the progress bar
            // stays visible.
            synchronized (lock) {
                // Clear image
                localFilename = null;
                imageView.setImageBitmap(bitmap);

                // Recycle old bitmap
                recycleBitmap();

                // Store new bitmap
                this.bitmap = bitmap;

                // Set progress bar invisible if we retrieved a bitmap
                progressBar.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Set a drawable to view.
     * Use false to syncronize object: To synchronize calling entity using object lock.
     * Use true to not synchronize at all since one or more methods at a higher level
     * have done it already.
     *
     * @param drawable Drawable to display.
     * @param lockNotRequired Is a lock held already?
     */
    protected void setDrawable(Drawable drawable, boolean lockNotRequired)
    {
        // Lock not required?
        if (lockNotRequired) {
            // Clear image
            localFilename = null;
            // Clearing imageUrl makes any download in flight fail its URL check, so its result is
            // dropped. The held bitmap is recycled only after the view no longer references it.
            imageView.setImageDrawable(drawable);
            imageUrl = null;
            recycleBitmap();
            imageDate = null;

            // Set progress bar invisible if we retrieved a drawable
            progressBar.setVisibility(drawable == null ? View.VISIBLE : View.GONE);

        // Lock required
        } else {
            // Same steps as above under the lock; a null drawable leaves the progress bar visible.
            synchronized (lock) {
                // Clear image
                localFilename = null;
                imageView.setImageDrawable(drawable);
                imageUrl = null;
                recycleBitmap();
                imageDate = null;

                // Set progress bar invisible if we retrieved a drawable
                progressBar.setVisibility(drawable == null ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Load the specified image.
     *
     * @param imageUrl Url to load.
     * @param imageDate Date of image.
     */
    public void loadImage(String imageUrl, Date imageDate)
    {
        // Takes the lock and passes no callback.
        loadImageWithCallback(imageUrl, imageDate, null, false);
    }

    /**
     * Load the specified image.
     *
     * @param imageUrl Url to load.
     * @param imageDate Date of image.
     * @param callback Callback when file retrieval has finished.
     * @param lockNotRequired Is a lock held already?
     */
    public void loadImageWithCallback(
        final String imageUrl, final Date imageDate, final Connector.FileCallback callback, final boolean lockNotRequired)
    {
        // Remember call or not?
        boolean remember = false;

        // Lock not required?
        if (lockNotRequired) {
            // Has image already been requested?
            if (this.imageUrl == null || imageUrl == null || this.imageUrl.compareTo(imageUrl) != 0) {
                // Clear image
                setImageDrawable(null);
                // Assigned after setImageDrawable(null), which clears imageUrl and imageDate;
                // setting them earlier would have them wiped. If the same non-null URL is already
                // set, nothing happens, no download starts and no callback is called. A null URL
                // clears the view, leaves the progress bar visible and starts nothing.
                localFilename = null;
                this.imageUrl = imageUrl;
                this.imageDate = imageDate;
                remember = true;
            }

        // Lock required
        } else {
            // setImageDrawable locks the same object again inside this block; Java monitors are
            // reentrant, so this does not deadlock.
            synchronized (lock) {
                // Has image already been requested?
                if (this.imageUrl == null || imageUrl == null || this.imageUrl.compareTo(imageUrl) != 0) {
                    // Clear image
                    setImageDrawable(null);
                    localFilename = null;
                    this.imageUrl = imageUrl;
                    this.imageDate = imageDate;
                    remember = true;
                }
            }
        }
        
        // Load only if this is a different image
        if (remember && imageUrl != null) {
            // Load actual file
            Connector.getInstance().reloadFile(context, imageUrl, imageDate, new Connector.FileCallback() {

                /**
                 * Trigger callback after downloading and decoding file.
                 *
                 * @param error Error status.
                 * @param localFile Local filename.
                 */
                @Override
                public void onComplete(final String error, final String localFile)
                {
                    // The outer context is captured once for both decoding passes.
                    final Context context = LoadingImageView.this.context;

                    // Load file
                    if (error == null) {
                        try {
                            // Configure bitmap decoding
                            BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
                            // In this pass the decoder only fills outWidth and outHeight and
                            // returns null, so preparedBitmap is null here and inBitmap below is
                            // null too.
                            onlyBoundsOptions.inJustDecodeBounds = true;

                            // Load file to check bounds of image
                            InputStream boundsStream = context.openFileInput(localFile);
                            Bitmap preparedBitmap = BitmapFactory.decodeStream(boundsStream, null, onlyBoundsOptions);
                            boundsStream.close();

                            // Height / width valid?
                            if (onlyBoundsOptions.outHeight > 0 && onlyBoundsOptions.outWidth > 0) {
                                // Check bitmap size for memory allocation
                                int height = onlyBoundsOptions.outHeight;
                                int width = onlyBoundsOptions.outWidth;

                                // Get view width
                                int requiredWidth = getMeasuredWidth();
                                // Before the first layout the measured width is 0, so the screen
                                // width stands in as the target size.
                                if (requiredWidth == 0) {
                                    Log.d(TAG, "Image view width is zero - using screen dimensions as image size indicator");

                                    // Get window manager
                                    WindowManager manager = (WindowManager) LoadingImageView.this.context.getSystemService(Context.WINDOW_SERVICE);
                                    Point point = new Point();
                                    Display display = manager.getDefaultDisplay();

                                    // Display.getSize exists from HONEYCOMB_MR2 on; older versions
                                    // use getWidth and getHeight.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                                        manager.getDefaultDisplay().getSize(point);
                                    } else {
                                        point.set(display.getWidth(), display.getHeight());
                                    }

                                    // Only the width is used for sizing.
                                    requiredWidth = point.x;
                                }

                                // Image likely is portrait?
                                if (width <= height) {
                                    // Update required width to take actual width into consideration
                                    requiredWidth = (int) (requiredWidth * ((float) width / height));
                                }

                                // Image too large?
                                int limitScale = 1;

                                // Check if we are downloading an image that is too large
                                if (width > requiredWidth) {
                                    // Picks the smallest power of two n with width / n <=
                                    // requiredWidth. Example: width 4000 and requiredWidth 1080
                                    // give log(0.27) / log(0.5) ≈ 1.89, rounded up to 2, so the
                                    // scale is 4 and the decoded width is 1000. For portrait
                                    // images requiredWidth was first scaled by width / height,
                                    // e.g. 1080 * 1000 / 2000 = 540.
                                    limitScale = (int) Math.pow(2, (int) Math.ceil(Math.log((double) requiredWidth / width) / Math.log(0.5f)));
                                }

                                // Reuse options for actual decoding
                                BitmapFactory.Options options = onlyBoundsOptions;
                                // The options object from the bounds pass is reused;
                                // inJustDecodeBounds must go back to false, or this decode would
                                // also return null.
                                options.inBitmap = preparedBitmap;
                                options.inDither = false;
                                options.inJustDecodeBounds = false;
                                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                options.inPurgeable = true;
                                // A power of two, because the decoder rounds other sample sizes
                                // down to one.
                                options.inSampleSize = limitScale;
                                // No density scaling, so the sample size alone sets the decoded
                                // size.
                                options.inScaled = false;

                                // Load the bitmap
                                InputStream bitmapStream = context.openFileInput(localFile);
                                preparedBitmap = BitmapFactory.decodeStream(bitmapStream, null, options);
                                bitmapStream.close();

                                // Hide progress bar
                                progressBar.setVisibility(View.GONE);

                                // Lock for change
                                synchronized (lock) {
                                    // Is this still the url we want?
                                    if (LoadingImageView.this.imageUrl != null && LoadingImageView.this.imageUrl.compareTo(imageUrl) == 0) {
                                        // Assign downloaded image and remember imagefile
                                        setBitmap(preparedBitmap, true);
                                        // Set after setBitmap, which clears localFilename; this
                                        // absolute path is what getLocalFilename returns.
                                        LoadingImageView.this.localFilename = context.getFileStreamPath(localFile).getAbsolutePath();

                                        // Restore scale type
                                        if (scaleType != null) {
                                            // Re-applies the scale type from XML or setScaleType;
                                            // null when neither gave one.
                                            LoadingImageView.this.imageView.setScaleType(scaleType);
                                        }

                                        // Request layout to refit image
                                        LoadingImageView.this.requestLayout();
                                        // Both the container and the inner view are laid out
                                        // again, since the new bitmap can change the measured
                                        // size.
                                        LoadingImageView.this.imageView.requestLayout();

                                        // Have callback to trigger?
                                        if (callback != null) {
                                            // Reached only when the URL still matches. If the view
                                            // moved to another URL or was cleared meanwhile, the
                                            // decoded bitmap is dropped and no callback is called.
                                            callback.onComplete(null, localFile);
                                        }
                                    }
                                }

                            // No bitmap loaded
                            } else {
                                // Hide progress bar
                                progressBar.setVisibility(View.GONE);

                                // Zero or missing dimensions mean the file could not be read as an
                                // image.
                                Log.w(TAG, context.getString(
                                    R.string.connector_fileDownloadError,
                                    "No bitmap dimensions"
                                ));

                                // Trigger callback
                                if (callback != null) {
                                    // On failure the callback gets the formatted message and a
                                    // null file name.
                                    callback.onComplete(context.getString(
                                        R.string.connector_fileDownloadError,
                                        "No bitmap dimensions"
                                    ), null);
                                }
                            }

                        // Failed to load
                        } catch (IOException exception) {
                            // Hide progress bar
                            progressBar.setVisibility(View.GONE);

                            // Thrown by openFileInput when the downloaded file is not in the app's
                            // files directory, or when reading or closing it fails.
                            Log.w(TAG, context.getString(
                                R.string.connector_fileDownloadError,
                                exception.toString()
                            ));

                            // Trigger callback
                            if (callback != null) {
                                callback.onComplete(context.getString(
                                    R.string.connector_fileDownloadError,
                                    exception.toString()
                                ), null);
                            }
                        }

                    // Failed to retrieve file
                    } else {
                        // Hide progress bar
                        progressBar.setVisibility(View.GONE);

                        // The downloader's error text is passed into the same message format.
                        Log.w(TAG, context.getString(
                            R.string.connector_fileDownloadError,
                            error
                        ));

                        // Trigger callback
                        if (callback != null) {
                            callback.onComplete(context.getString(
                                R.string.connector_fileDownloadError,
                                error
                            ), null);
                        }
                    }
                }

                /**
                 * Tell handler that download has started.
                 */
                @Override
                public void onStart()
                {
                    // Run from handler associated with UI thread
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        // Posted to the main looper so the view is changed on the UI thread,
                        // whichever thread reports the start.
                        @Override
                        public void run()
                        {
                            // Get rid of image drawable
                            imageView.setImageDrawable(null);

                            // Show progress bar
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
        }
    }

    /**
     * Load the specified image without a callback.
     *
     * @param imageUrl Url to load.
     * @param imageDate Date of image.
     * @param lockNotRequired Is a lock held already?
     */
    protected void loadImageInternal(String imageUrl, Date imageDate, boolean lockNotRequired)
    {
        // Load actual image
        loadImageWithCallback(imageUrl, imageDate, null, lockNotRequired);
    }

    /**
     * Clear image from view.
     * We require a locking mechanism if called internally, and we don't if called directly.
     *
     * @param lockNotRequired Is a lock held already?
     */
    protected void clearImage(boolean lockNotRequired)
    {
        // Lock required?
        if (!lockNotRequired) {
            // The drawable is removed from the view before the bitmap is recycled, so a recycled
            // bitmap is never drawn.
            synchronized (lock) {
                // Clear imageview
                imageView.setImageDrawable(null);

                // Clear state
                imageUrl = null;
                imageDate = null;
                // With imageUrl cleared, any download in flight is dropped and the next load of
                // any URL counts as new.
                localFilename = null;

                // Recycle old bitmap
                recycleBitmap();
            }

        // Lock not required
        } else {
            // Clear imageview
            imageView.setImageDrawable(null);

            // Clear state
            imageUrl = null;
            imageDate = null;
            // Same clearing as the locked branch, for callers that already hold the lock.
            localFilename = null;

            // Recycle old bitmap
            recycleBitmap();
        }
    }

    /**
     * Clear image.
     * This method takes care to lock synchronize, use clearImage(boolean) internally
     * if locking must not happen during an internal call when syncronized is already
     * guaranteed at higher level
     */
    public void clear()
    {
        // Takes the lock itself.
        clearImage(false);
    }

    /**
     * Get drawable from image view.
     *
     * @return Drawable retrieved from ImageView object.
     */
    public Drawable getDrawable()
    {
        return imageView.getDrawable();
    }

    /**
     * Get image url.
     *
     * @return Image url.
     */
    public String getImageUrl()
    {
        return imageUrl;
    }

    /**
     * Get actual inner image view.
     *
     * @return Image view object.
     */
    public ImageView getImageView()
    {
        return imageView;
    }

    /**
     * Get local filename of image, if any.
     *
     * @return Filename.
     */
    public String getLocalFilename()
    {
        // Null until a download for the current URL has been decoded, and again after any set,
        // clear or new load.
        return localFilename;
    }

    /**
     * Trigger callback when view no longer is part of the view hiearchy.
     *
     * @see android.view.View#onDetachedFromWindow()
     */
    @Override
    public void onDetachedFromWindow()
    {
        // Super method
        super.onDetachedFromWindow();

        // No longer displaying bitmap, get rid of image and recycle
        if (bitmap != null && !bitmap.isRecycled()) {
            // Clear up
            imageView.setImageDrawable(null);
            // imageUrl is cleared too, so a later load of the same URL loads it again.
            imageUrl = null;
            recycleBitmap();
        }
    }

    /**
     * If this view has a defined ratio flag, it computes the size of our ImageView based
     * on the layout bounds given to us.
     *
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Have ratio to work with?
        if (ratio > 0) {
            // Width
            int currentWidth = MeasureSpec.getSize(widthMeasureSpec);

            // Height
            int currentHeight = MeasureSpec.getSize(heightMeasureSpec);

            // Force vertical computation?
            if (ratioForceVertical) {
                // Recompute width to match ratio
                int requiredWidth = (int) (currentHeight * ratio);

                // New width is too large?
                if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && requiredWidth > currentWidth) {
                    // Adjust height to fit ratio
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(currentHeight * currentWidth / requiredWidth, MeasureSpec.EXACTLY);
                } else {
                    // Assign accordingly
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(requiredWidth, MeasureSpec.EXACTLY);
                }

            // Force horizontal computation
            } else {
                // Recompute height to match ratio
                currentHeight = (int) (currentWidth / ratio);

                // New height is too large?
                if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && currentHeight > MeasureSpec.getSize(heightMeasureSpec)) {
                    // Adjust width to fit ratio
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(currentWidth * MeasureSpec.getSize(heightMeasureSpec) / currentHeight, MeasureSpec.EXACTLY);
                } else {
                    // Assign accordingly
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(currentHeight, MeasureSpec.EXACTLY);
                }
            }

            // Assign measured values
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

            // Get view count
            int childCount = getChildCount();

            // Iterate all children
            for (int i = 0; i < childCount; i++) {
                // Get child
                View child = getChildAt(i);

                // Measure
                if (child != progressBar) {
                    // Every child except the progress bar gets the exact ratio-based size.
                    // Example: ratio 1.5 with a width of 300 gives a height of 200 when sizing is
                    // width-driven.
                    child.measure(widthMeasureSpec, heightMeasureSpec);

                // Fix progress bar
                } else {
                    // The progress bar gets at most this height so it wraps its content and stays
                    // centered instead of stretching.
                    child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(currentHeight, MeasureSpec.AT_MOST));
                }
            }

        // Pass through
        } else {
            // There is no ratio, use default behavior
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Trigger callback when view has been resized.
     *
     * @param width Now resized width.
     * @param height Now resized height.
     * @param previousWidth Previous width.
     * @param previousHeight Previous height.
     */
    @Override
    public void onSizeChanged(int width, int height, int previousWidth, int previousHeight)
    {
        // Have image view?
        if (imageView != null) {
            // Re-layout so the image view follows the new size.
            imageView.requestLayout();

            // Lock
            synchronized (lock) {
                // Verify size of image to potentially trigger new reload of bigger image
                Drawable drawable = imageView.getDrawable();
                // Reloads when the drawable is smaller than the view in either dimension, e.g. a
                // 540 px wide decode after the view grows to 1080 px.
                if (imageUrl != null && drawable != null &&
                    (drawable.getIntrinsicWidth() < width || drawable.getIntrinsicHeight() < height)) {
                    // Resize, reload image
                    String imageUrl = this.imageUrl;
                    // Copied first because clearImage nulls both fields. Clearing imageUrl is what
                    // makes the reload count as a new request; the flag true is passed because
                    // this lock is already held.
                    Date imageDate = this.imageDate;
                    clearImage(true);
                    loadImageInternal(imageUrl, imageDate, true);
                }
            }
        }
    }

    /**
     * Set the corner radius of rounded corners.
     *
     * @param radius Radius in pixels.
     */
    public void setCornerRadius(float radius)
    {
        // Actually rounded?
        if (imageView instanceof RoundedImageView) {
            // Set corner radius
            ((RoundedImageView) imageView).setCornerRadius(radius);
        }
    }

    /**
     * Set a bitmap to display.
     *
     * @param bitmap Bitmap.
     */
    public void setImageBitmap(Bitmap bitmap)
    {
        // Takes the lock; imageUrl is kept.
        setBitmap(bitmap, false);
    }

    /**
     * Set a drawable to display.
     *
     * @param drawable Drawable.
     */
    public void setImageDrawable(Drawable drawable)
    {
        // Takes the lock and clears imageUrl, which drops any download in flight.
        setDrawable(drawable, false);
    }

    /**
     * Set the specified URL as the image to show.
     *
     * @param imageUrl Image URL.
     */
    public void setImageUrl(String imageUrl)
    {
        // Loads with no date and no callback.
        loadImageWithCallback(imageUrl, null, null, false);
    }

    /**
     * Set the ratio between horizontal and vertical size of image.
     *
     * @param ratio Ratio between width and height (horizontal/vertical).
     * 0f or lower unsets ratio.
     */
    public void setRatio(float ratio)
    {
        // Store ratio
        this.ratio = ratio;

        // Update view
        requestLayout();
        invalidate();
    }

    /**
     * Set flag to force vertical size computation with
     * layout width/height pre-calculation enabled.
     *
     * @param forceVertical Force vertical?
     */
    public void setRatioForceVertical(boolean forceVertical)
    {
        // Store flag
        this.ratioForceVertical = forceVertical;

        // Update view
        invalidate();
    }

    /**
     * Load a drawable resource with locking.
     *
     * @param resourceId Resources ID number.
     */
    public void setResourceDrawable(int resourceId)
    {
        // Held for the whole swap so a download finishing meanwhile cannot slip in between.
        synchronized (lock) {
            Drawable drawable;

            // Theme-aware lookup on Lollipop and later
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The theme-aware overload exists only from Lollipop on.
                drawable = getResources().getDrawable(resourceId, context.getTheme());

            // Legacy lookup
            } else {
                drawable = getResources().getDrawable(resourceId);
            }

            // Clear image and recycle bitmap
            localFilename = null;
            // Passes true because this lock is already held; setDrawable also clears imageUrl and
            // recycles the held bitmap.
            setDrawable(drawable, true);
            recycleBitmap();
        }
    }

    /**
     * Set scale type.
     * 
     * @param scaleType Scale type.
     */
    public void setScaleType(ImageView.ScaleType scaleType)
    {
        // Stored so it is applied again after each downloaded bitmap is set.
        this.scaleType = scaleType;
        imageView.setScaleType(scaleType);
    }
}
