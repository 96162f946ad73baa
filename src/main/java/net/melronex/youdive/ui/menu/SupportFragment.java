/*
 * Shows a contact form and sends it to ServerSync as a ContactRequest. All field references and
 * the submit listener are set up in onCreateView and captured by the listener as final locals, so
 * the fragment holds no fields. On submit all six fields must be non-empty and the email must
 * match Patterns.EMAIL_ADDRESS; otherwise a dialog explains and nothing is sent. A valid request
 * shows a loading state until the callback, which on the UI thread shows the error or opens
 * ConfirmationActivity and pops this fragment.
 */
package net.melronex.youdive.ui.menu;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import net.melronex.youdive.R;
import net.melronex.youdive.model.ServerSync;
import net.melronex.youdive.model2.ContactRequest;
import net.melronex.youdive.ui.activity.ConfirmationActivity;
import net.melronex.youdive.ui.activity.MenuActivity;

public class SupportFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_menu_support, container, false);

        // The cast requires a MenuActivity host; the listener captures it for the keyboard,
        // dialogs and loading state.
        final MenuActivity activity = (MenuActivity)getActivity();
        final EditText nameField = (EditText)view.findViewById(R.id.contact_name);
        final EditText phoneField = (EditText)view.findViewById(R.id.contact_phone);
        final EditText emailField = (EditText)view.findViewById(R.id.contact_email);
        final EditText cityField = (EditText)view.findViewById(R.id.contact_city);
        final EditText subjectField = (EditText)view.findViewById(R.id.contact_subject);
        final EditText textField = (EditText)view.findViewById(R.id.contact_text);
        view.findViewById(R.id.contact_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden first so dialogs are not covered by it.
                activity.hideKeyboard();

                final String name = nameField.getText().toString();
                final String phone = phoneField.getText().toString();
                final String email = emailField.getText().toString();
                final String city = cityField.getText().toString();
                final String subject = subjectField.getText().toString();
                final String text = textField.getText().toString();

                // Empty fields are checked before the email format, so a form missing any field
                // never reaches the format check.
                if (name.isEmpty() || phone.isEmpty() || email.isEmpty() || city.isEmpty() || subject.isEmpty() || text.isEmpty()) {

                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.dialog_fillInAllFields)
                            .setNeutralButton(R.string.label_ok, null)
                            .show();

                } else if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {

                    // Reached only with every field filled but an email that does not match the
                    // address pattern, e.g. "ann@example".
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.credits_form_enterValidEmail)
                            .setNeutralButton(R.string.label_ok, null)
                            .show();

                } else {
                    // The request carries the field texts exactly as typed, without trimming.
                    ContactRequest request = new ContactRequest();
                    request.name = name;
                    request.phone = phone;
                    request.email = email;
                    request.city = city;
                    request.subject = subject;
                    request.text = text;

                    // The loading state stays until the callback clears it on the UI thread.
                    activity.setLoading(true, R.string.message_submittingRequest);

                    // The third argument is passed as null here.
                    ServerSync.getInstance().sendContactRequest(activity, request, null,
                            new ServerSync.Callback<Boolean>() {
                                @Override
                                public void onResult(final String error, Boolean result) {

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.setLoading(false, 0);

                                            // Only the error string decides the outcome; the
                                            // Boolean result is not read, so a callback without an
                                            // error counts as success.
                                            if (error != null) {

                                                new AlertDialog.Builder(activity)
                                                    .setTitle(R.string.app_name)
                                                    .setMessage(error).setNeutralButton(R.string.label_ok, null)
                                                    .show();

                                            } else {
                                                // No "text" extra is passed here, unlike the account
                                                // screens.
                                                activity.startActivity(new Intent(activity, ConfirmationActivity.class));
                                                activity.popFragment();
                                            }
                                        }
                                    });
                                }
                            });

                }
            }
        });

        return view;
    }

}
