/*
 * Reuses the shared credits contact screen and changes only its back button's top margin after the
 * base onCreate has built the layout.
 */
package net.melronex.youdive.ui.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.FrameLayout;

import net.melronex.youdive.R;

public class CreditsContactActivity extends net.melronex.appcore.ui.activity.CreditsContactActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Move the back button below the status bar
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // An id of 0 means the platform has no status_bar_height dimension, so the margin is left
        // alone. Otherwise it becomes that height in pixels.
        if (resourceId > 0) {
            Button closeButton = (Button) findViewById(R.id.credits_form_back);
            ((FrameLayout.LayoutParams) closeButton.getLayoutParams()).topMargin = getResources().getDimensionPixelSize(resourceId);
            closeButton.requestLayout();
        }
    }
}
