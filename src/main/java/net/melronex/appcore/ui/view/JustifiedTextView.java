package net.melronex.appcore.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import net.melronex.appcore.R;

/**
 * Text view with text justification.
 */
public class JustifiedTextView extends WebView
{

    /**
     * Font family.
     *
     * @var String
     */
    private String fontFamily = "sans-serif";

    /**
     * Loaded text string.
     *
     * @var String
     */
    private String text;

    /**
     * Text color.
     *
     * @var int
     */
    private int textColor;

    /**
     * Text size.
     *
     * @var float
     */
    private float textSize;

    /**
     * Construct justified text view and parse attributes.
     *
     * @param context Application context.
     * @param attributes Optional attributes.
     */
    public JustifiedTextView(Context context, AttributeSet attributes)
    {
        // Super construct
        super(context, attributes);

        // Read styled attributes
        TypedArray styledAttributes = context.obtainStyledAttributes(
            attributes,
            R.styleable.JustifiedTextView,
            0,
            0
        );

        // Get and set properties
        if (styledAttributes.hasValue(R.styleable.JustifiedTextView_android_fontFamily)) {
            fontFamily = styledAttributes.getString(R.styleable.JustifiedTextView_android_fontFamily);
        }
        // May be null when the attribute is absent; setText maps null to an empty string.
        text = styledAttributes.getString(R.styleable.JustifiedTextView_android_text);
        // Opaque black is used when no text color is given.
        textColor = styledAttributes.getColor(R.styleable.JustifiedTextView_android_textColor, Color.BLACK);
        // In pixels; 0 when absent, and then no default font size is applied in setText.
        textSize = styledAttributes.getDimension(R.styleable.JustifiedTextView_android_textSize, 0);

        // Set minimum height
        setMinimumHeight((int) styledAttributes.getDimension(R.styleable.JustifiedTextView_android_minHeight, 0));

        // Clean up
        styledAttributes.recycle();

        // Assign text
        setText(text);
    }

    /**
     * Set text to display.
     *
     * @param text Text to display.
     */
    public void setText(String text)
    {
        // Get text
        this.text = text == null ? "" : text;

        // The text is escaped as HTML; its line breaks become <br />. A space right after a break
        // becomes &nbsp; so HTML does not collapse it, and one following space is also made
        // non-breaking. "\n " must be replaced
        // before the plain "\n". Example: "a\n  b" gives "a<br />&nbsp; b", then "a<br
        // />&nbsp;&nbsp;b".
        String content = "<html>"
                         + "<head>"
                         + "<style type=\"text/css\"></style>"
                         + "</head>"
                         + "<body style=\"background-color : rgba(0, 0, 0, 0); color : #" + String.format("%06X", 0xFFFFFF & textColor) + ";  margin : 0; text-align : justify; font-family: " + fontFamily + "; \">"
                         + TextUtils.htmlEncode(this.text).replaceAll("\n ", "<br />&nbsp;").replaceAll("&nbsp; ","&nbsp;&nbsp;").replaceAll("\n", "<br />")
                         + "</body></html>";

        // Settings are applied again on every setText call, not only once at construction.
        WebSettings settings = getSettings();
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // No caching, so each call renders the freshly built HTML.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Network images are blocked; images from the asset base URL can still load because
        // automatic loading stays on.
        settings.setBlockNetworkImage(true);
        settings.setLoadsImagesAutomatically(true);

        settings.setGeolocationEnabled(false);
        settings.setNeedInitialFocus(false);

        settings.setSaveFormData(false);

        // textSize is in device pixels while the WebView font size is in CSS pixels, so it is
        // divided by density and truncated. Example: 48 px at density 3 gives 16.
        if (textSize > 0f) {
            float density = this.getContext().getResources().getDisplayMetrics().density;
            Log.d(JustifiedTextView.class.getName(), "Got text size: " + textSize + " (density: " + density + ")");
            settings.setDefaultFontSize((int) (textSize / density));
        }

        // The asset base URL lets relative references in the content resolve against the app's
        // assets.
        loadDataWithBaseURL("file:///android_asset/", content, "text/html", "UTF-8", null);
        // Made transparent so the body's rgba(0, 0, 0, 0) background lets the parent show through.
        setBackgroundColor(Color.TRANSPARENT);

        // Each call replaces the listener. Returning true consumes every touch, so the WebView
        // never scrolls, selects text or follows links.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Ignore touch
                return true;
            }
        });
    }
}
