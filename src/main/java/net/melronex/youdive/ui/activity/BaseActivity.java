package net.melronex.youdive.ui.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * The Activity every screen extends: gives the margins that keep content below the status bar.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Height of the status bar, read as CreditsContactActivity does; 0 when the dimen is missing.
     */
    public int getTopInset() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public int getTopMargin() {
        return getTopInset();
    }

    public int getContentMargin() {
        return getTopInset();
    }
}
