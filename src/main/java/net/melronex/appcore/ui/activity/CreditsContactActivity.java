/*
 * Collects a contact form and posts it through the shared Connector to "gateway.php" as a POST.
 * The form holds name, phone, email, subject and message, and the request adds app and device
 * details. Subject and message are required, and name, phone and email are optional; a non-empty
 * email must match Patterns.EMAIL_ADDRESS. Success opens the confirmation screen and finishes this
 * one, so going back from there skips the filled form. A failure shows the returned error text in
 * a dialog and leaves the form as it was.
 */
package net.melronex.appcore.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.HashMap;

import net.melronex.appcore.R;
import net.melronex.appcore.connector.Connector;
import net.melronex.appcore.image.ImageLoader;

import org.json.JSONObject;

public class CreditsContactActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits_contact);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Background
        ImageLoader.getInstance().load(this, R.drawable.credits_background, R.drawable.credits_background_thumbnail,
                findViewById(R.id.background));
    }

    public void onBackClick (View view) {
        finish();
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one dialog ever shows.
     * For example, an empty subject plus a malformed email reports only the missing subject.
     */
    public void onSubmitClick (View view) {
        // Hide soft keyboard
        View focusedView = getCurrentFocus();
        // getCurrentFocus() returns null when no view holds focus, and then there is no keyboard
        // to hide.
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

        // Validate
        String name = ((EditText) findViewById(R.id.credits_form_name)).getText().toString();
        String phone = ((EditText) findViewById(R.id.credits_form_phone)).getText().toString();
        String email = ((EditText) findViewById(R.id.credits_form_email)).getText().toString();
        String subject = ((EditText) findViewById(R.id.credits_form_subject)).getText().toString();
        String message = ((EditText) findViewById(R.id.credits_form_message)).getText().toString();

        if (subject.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.credits_form_enterSubject)
                    .setNeutralButton(R.string.label_ok, null)
                    .show();
        } else if (message.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.credits_form_enterMessage)
                    .setNeutralButton(R.string.label_ok, null)
                    .show();
        } else if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.credits_form_enterValidEmail)
                    .setNeutralButton(R.string.label_ok, null)
                    .show();
        } else {
            // Submit
            String appVersion = null;
            // versionName and versionCode are combined, e.g. "1.4 (14)". If the package lookup
            // throws, appVersion stays null and that null is still put under "app_version".
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                appVersion = pInfo.versionName + " (" + pInfo.versionCode + ")";
            } catch (PackageManager.NameNotFoundException e) {}

            // These keys are sent on every submit, whatever the user filled in.
            HashMap<String, String> parameters = new HashMap<String, String> ();
            parameters.put("app", getString(R.string.app_name));
            parameters.put("app_version", appVersion);
            parameters.put("cmd", "credits_request");
            parameters.put("subject", subject);
            parameters.put("message", message);
            parameters.put("device", Build.DEVICE);
            parameters.put("model", Build.MODEL);
            parameters.put("manufacturer", Build.MANUFACTURER);
            parameters.put("version", Build.VERSION.RELEASE);

            // Empty optional fields are left out of the map entirely rather than sent as empty
            // strings.
            if (name.length() > 0) {
                parameters.put("name", name);
            }
            if (email.length() > 0) {
                parameters.put("email", email);
            }
            if (phone.length() > 0) {
                parameters.put("phone", phone);
            }

            // The progress dialog has an empty title and stays up until the response callback
            // dismisses it.
            final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.credits_form_submitting));

            Connector.getInstance().request(
                    this,
                    Connector.HttpMethod.POST,
                    "gateway.php",
                    parameters,
                    new Connector.JsonCallback() {
                        @Override
                        public void onResponse(final String error, JSONObject response) {
                            // Dismissing dialogs, showing new ones and starting activities must
                            // happen on the main thread, and runOnUiThread moves the work there
                            // whichever thread delivers the response.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    // A non-null error string is the only failure signal; the JSON
                                    // response body is not read.
                                    if (error != null) {
                                        new AlertDialog.Builder(CreditsContactActivity.this)
                                                .setTitle(R.string.app_name)
                                                .setMessage(error)
                                                .setNeutralButton(R.string.label_ok, null)
                                                .show();
                                    } else {
                                        // Show confirmation view
                                        startActivity(new Intent(CreditsContactActivity.this, CreditsContactConfirmationActivity.class));
                                        // Finishing after starting the confirmation removes the
                                        // form from the back stack.
                                        finish();
                                    }
                                }
                            });
                        }
                    }
            );
        }
    }
}
