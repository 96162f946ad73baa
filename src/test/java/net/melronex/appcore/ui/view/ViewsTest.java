/*
 * Drives the library's views under Robolectric and checks what they produce. It covers the HTML
 * that JustifiedTextView loads into its web view, and the sizes LoadingImageView and
 * MaxWidthLinearLayout measure to under an AT_MOST bound. It also checks that a LoadingImageView
 * loads its picture again after being detached and reattached. The image test talks to a local
 * HTTP server and relies on Ui.waitUntil, which pumps the main looper while the background load
 * runs.
 */
package net.melronex.appcore.ui.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import net.melronex.youdive.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library's views as the screens use them: justified text, ratio images, the menu's capped layout.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void justifiedTextKeepsItsColourAndShowsItsText() {
        JustifiedTextView text = new JustifiedTextView(context,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.textColor, "#FF123456").build());
        text.setText("depth < 30 m & more");
        String html = shadowOf(text).getLastLoadDataWithBaseURL().data;
        // The ARGB attribute #FF123456 must come out as the six-digit #123456 in the CSS, and
        // #ffffff must not appear.
        assertTrue(html.contains("color : #123456"));
        assertFalse(html.contains("#ffffff"));
        // The < and & in the text must be HTML-escaped so they show literally instead of being
        // read as markup.
        assertTrue(html.contains("depth &lt; 30 m &amp; more"));
    }

    @Test
    public void sizesStayInsideTheBoundTheParentGives() {
        LoadingImageView image = new LoadingImageView(context, null);
        image.setRatio(2f);
        // An exact width of 1000 at ratio 2 would need a height of 500, over the AT_MOST cap of
        // 300. The view instead stays 300 high and narrows to 2 × 300 = 600.
        image.measure(makeMeasureSpec(1000, EXACTLY), makeMeasureSpec(300, AT_MOST));
        assertEquals(600, image.getMeasuredWidth());
        assertEquals(300, image.getMeasuredHeight());

        MaxWidthLinearLayout layout = new MaxWidthLinearLayout(context);
        new FrameLayout(context).addView(layout);
        layout.setMaxHeight(500);
        layout.addView(new View(context), new LinearLayout.LayoutParams(100, 400));
        // Max height 500 and a child 400 high, yet the parent's AT_MOST 300 wins, so the smaller
        // bound is kept.
        layout.measure(makeMeasureSpec(1000, EXACTLY), makeMeasureSpec(300, AT_MOST));
        assertEquals(300, layout.getMeasuredHeight());
    }

    @Test
    public void anImageShowsAgainWhenItsViewComesBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout list = new FrameLayout(activity);
        activity.setContentView(list);
        LoadingImageView image = new LoadingImageView(activity, null);
        list.addView(image);
        String url = "http://127.0.0.1:8765/files/reef.png";
        image.loadImage(url, new Date(0));
        // The first load must have produced a local file before the view is detached.
        Ui.waitUntil(() -> image.getLocalFilename() != null, 20000);

        list.removeView(image);  // scrolled away, then back and bound to the same picture
        list.addView(image);
        // The same URL and date after reattaching must still end with a drawable set and the local
        // filename kept.
        image.loadImage(url, new Date(0));
        Ui.waitUntil(() -> image.getDrawable() != null, 20000);
        assertNotNull(image.getLocalFilename());
    }
}
