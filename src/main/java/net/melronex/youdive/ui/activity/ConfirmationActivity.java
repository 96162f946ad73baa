/*
 * Shows a confirmation message whose text comes from an optional "text" extra holding a string
 * resource id; without that extra the layout's own text stays.
 */
package net.melronex.youdive.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.melronex.youdive.R;

public class ConfirmationActivity extends BaseActivity {
    public void onCloseClick(View v) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_contact_confirmation);
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("text")) {
            ((TextView) findViewById(R.id.confirmation_text)).setText(intent.getIntExtra("text", R.string.user_contact_confirmation));
            // Only the registration confirmation text also takes the typeface of the
            // confirmation_youdive view.
            if (intent.getIntExtra("text", R.string.user_contact_confirmation) == R.string.menu_login_registration_confirmation)
                ((TextView) findViewById(R.id.confirmation_text)).setTypeface(((TextView) findViewById(R.id.confirmation_youdive)).getTypeface());
        }
    }
}
