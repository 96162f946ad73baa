/*
 * Lets a visitor send a contact message to the profile in ServerSync's guestUser. onCreate closes
 * the screen at once when there is no such profile; otherwise it sets equal top and bottom margins
 * and a title with the user's name. onSubmitClick checks the form, shows the loading overlay and
 * sends a ContactRequest. The callback returns to the UI thread to show an error, or to open the
 * confirmation screen and finish.
 */
package net.melronex.youdive.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.melronex.youdive.R;
import net.melronex.youdive.model.ServerSync;
import net.melronex.youdive.model2.ContactRequest;
import net.melronex.youdive.model2.UserProfile;
import net.melronex.youdive.ui.view.LoadingView;

public class UserContactActivity extends BaseActivity {
    /**
     * Read once in onCreate; the request goes to this profile even if guestUser changes
     * afterwards.
     */
    private UserProfile user;
    /**
     * Stays null when onCreate closed the screen for lack of a guest user.
     */
    private LoadingView loadingView;

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    public void onCloseClick(View v) {
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_contact);

        user = ServerSync.getInstance().guestUser;

        // With nobody to contact, the screen closes before any of its views are set up.
        if(user == null)
            onCloseClick(null);
        else {
            LinearLayout holder = (LinearLayout) findViewById(R.id.contact_holder);

            ((LinearLayout.LayoutParams) holder.getLayoutParams()).bottomMargin = getContentMargin();
            ((LinearLayout.LayoutParams) holder.getLayoutParams()).topMargin = getContentMargin();

            ((TextView) findViewById(R.id.contact_title)).setText(String.format(getString(R.string.user_contact_email_text), user.name));
            loadingView = (LoadingView) findViewById(R.id.loading);
        }
    }

    /**
     * Hides the keyboard, then checks the fields in order: subject required, text required, and an
     * e-mail that may be empty but must match Android's address pattern if given. The first
     * failure shows its dialog and stops the submit. Name and phone are sent unchecked.
     */
    public void onSubmitClick(View v) {
        View focus = getCurrentFocus();

        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }

        String contactName = ((EditText) findViewById(R.id.contact_name)).getText().toString();
        String contactPhone = ((EditText) findViewById(R.id.contact_phone)).getText().toString();
        String contactEmail = ((EditText) findViewById(R.id.contact_email)).getText().toString();
        String contactSubject = ((EditText) findViewById(R.id.contact_subject)).getText().toString();
        String contactText = ((EditText) findViewById(R.id.contact_text)).getText().toString();

        if(contactSubject.isEmpty())
            new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.credits_form_enterSubject).setNeutralButton(R.string.label_ok, null).show();
        else if(contactText.isEmpty())
            new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.credits_form_enterMessage).setNeutralButton(R.string.label_ok, null).show();
        else if(!contactEmail.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(contactEmail).matches())
            new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.credits_form_enterValidEmail).setNeutralButton(R.string.label_ok, null).show();
        else {
            ContactRequest contactRequest = new ContactRequest();
            contactRequest.name = contactName;
            contactRequest.phone = contactPhone;
            contactRequest.email = contactEmail;
            contactRequest.subject = contactSubject;
            contactRequest.text = contactText;

            // The overlay stays up until the callback hides it, on both outcomes.
            loadingView.showMessage(R.string.message_submittingRequest);
            ServerSync.getInstance().sendContactRequest(this, contactRequest, user, new ServerSync.Callback<Boolean>() {
                @Override
                public void onResult(final String error, Boolean success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.hide();

                            if(error != null)
                                new AlertDialog.Builder(UserContactActivity.this).setTitle(R.string.app_name).setMessage(error).setNeutralButton(R.string.label_ok, null).show();
                            else {
                                // No text extra is passed, unlike the confirmation that
                                // MenuActivity starts after a page upload.
                                startActivity(new Intent(UserContactActivity.this, ConfirmationActivity.class));
                                finish();
                            }
                        }
                    });
                }
            });
        }
    }
}
