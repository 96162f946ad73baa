/*
 * Uses the shared credits screen but sends its contact action to this app's own
 * CreditsContactActivity.
 */
package net.melronex.youdive.ui.activity;

import android.content.Intent;
import android.view.View;

public class CreditsActivity extends net.melronex.appcore.ui.activity.CreditsActivity {

    @Override
    public void onContactClick(View view) {
        startActivity(new Intent(this, CreditsContactActivity.class));
    }
}
