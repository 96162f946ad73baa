/*
 * Shows the message that follows a sent contact form. It reloads the shared credits background on
 * each resume and closes on a button tap. Closing returns to the screen beneath, because the form
 * activity has already finished itself.
 */
package net.melronex.appcore.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import net.melronex.appcore.R;
import net.melronex.appcore.image.ImageLoader;

public class CreditsContactConfirmationActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits_contact_confirmation);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Background
        ImageLoader.getInstance().load(this, R.drawable.credits_background, R.drawable.credits_background_thumbnail,
                findViewById(R.id.background));
    }


    public void onCloseClick (View view) {
        finish();
    }

}
