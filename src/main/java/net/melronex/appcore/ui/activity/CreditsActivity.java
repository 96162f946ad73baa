/*
 * Shows the credits screen with a background image and three tap handlers. One closes the screen
 * with a slide-out animation. One asks for confirmation before opening a fixed web link in a
 * browser. One opens the contact form screen.
 */
package net.melronex.appcore.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import net.melronex.appcore.R;
import net.melronex.appcore.image.ImageLoader;

public class CreditsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credits);
	}

	@Override
	public void onResume() {
		// The background is loaded in onResume rather than onCreate, so it is requested again each
		// time the screen comes back to the front; a thumbnail resource is passed alongside the
		// full image.
		super.onResume();

		// Background
        ImageLoader.getInstance().load(this, R.drawable.credits_background, R.drawable.credits_background_thumbnail,
                findViewById(R.id.background));
	}

	public void onClick (View view) {
		// Close credits screen
	    finish();
	    // Called right after finish() so this exit uses the slide-out animation instead of the
	    // default transition.
	    overridePendingTransition(R.anim.none, R.anim.slide_out);
	}


	public void onWebsiteClick (View view) {
        final String link = "www.studio.example";

        new AlertDialog.Builder(this)
        .setMessage(String.format(getString(R.string.dialog_openLink_web), link))
        .setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
        .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setData(Uri.parse(link.startsWith("http") ? link :
                    String.format("http://%s", link)));
                startActivity(viewIntent);
            }
        })
        .show();
	}

	public void onContactClick (View view) {
	    startActivity(new Intent(this, CreditsContactActivity.class));
	}
}
