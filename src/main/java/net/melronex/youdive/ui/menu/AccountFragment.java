/*
 * Shows either a registration form or a password-recovery form, chosen by the "forgot_password"
 * argument, and submits it through ServerSync. onCreateView inflates the chosen layout, keeps the
 * activity and whichever input fields that layout contains, and makes this fragment the submit
 * button's listener. onClick validates the input in a fixed order, shows a loading state and
 * starts the server call; its callback moves to the UI thread to clear the loading state and
 * either show the error or open ConfirmationActivity and pop this fragment. In register mode a
 * global layout listener keeps the content at least as tall as its scroll view until onDestroyView
 * removes it.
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
import android.view.ViewTreeObserver;
import android.widget.EditText;

import net.melronex.youdive.R;
import net.melronex.youdive.model.ServerSync;
import net.melronex.youdive.ui.activity.ConfirmationActivity;
import net.melronex.youdive.ui.activity.MenuActivity;

public class AccountFragment extends Fragment implements View.OnClickListener {
    private MenuActivity activity;
    /**
     * emailField is read unconditionally in onClick, so both layouts must contain login_email;
     * nameField may be null when the inflated layout has no view with that id, and onClick reads
     * null as "field not shown".
     */
    private EditText emailField, nameField;
    /**
     * Null when the layout lacks these ids; the password checks in onClick only run when both are
     * present.
     */
    private EditText passwordField, confirmPasswordField;
    /**
     * Set once in onCreateView and selects the recovery branch over the register branch in
     * onClick.
     */
    private boolean forgotPassword = false;
    /**
     * Kept so onDestroyView removes the exact instance that onCreateView registered.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    @Override
    public void onDestroyView() {
        // The listener sits on the window's observer, which outlives this view.
        getView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden first so any dialog below is not covered by it.
        activity.hideKeyboard();

        final String email = emailField.getText().toString();
        // A missing field yields null, which skips its check, while a present but empty field
        // yields "" and fails it.
        final String name = nameField == null ? null : nameField.getText().toString();
        final String password = passwordField == null ? null : passwordField.getText().toString();
        final String password2 = confirmPasswordField == null ? null : confirmPasswordField.getText().toString();

        if (name != null && name.isEmpty()) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.menu_login_register_enterName)
                    .setNeutralButton(R.string.label_ok, null)
                    .show();

        } else if (!email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            // Applies only when both password fields exist; either one empty triggers the prompt.
            if (password != null && password2 != null && (password.isEmpty() || password2.isEmpty())) {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.menu_login_register_enterPassword)
                        .setNeutralButton(R.string.label_ok, null)
                        .show();

            } else if (password != null && password2 != null && password.compareTo(password2) != 0) {
                // compareTo returns 0 only for identical strings, so any difference, including
                // letter case, is rejected.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.menu_login_register_passwordsNotEqual)
                        .setNeutralButton(R.string.label_ok, null)
                        .show();

            } else if (forgotPassword) {
                // Recovery needs only the email; the loading state set here is cleared only inside
                // the callback.
                activity.setLoading(true, R.string.menu_login_recover_password_recovering);
                ServerSync.getInstance().recoverPassword(activity, email,
                        new ServerSync.Callback<Boolean>() {
                            @Override
                            public void onResult(final String error, final Boolean success) {

                                // The callback may arrive off the UI thread, and dialogs, the
                                // loading state and activity changes must run on it.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.setLoading(false, 0);

                                        // A non-null error, a missing result or false all count as
                                        // failure.
                                        if (error != null || success == null || !success) {

                                            new AlertDialog.Builder(activity)
                                                    .setTitle(R.string.app_name)
                                                    .setMessage(error)
                                                    .setNeutralButton(R.string.label_ok, null)
                                                    .show();

                                        } else {
                                            // The "text" extra carries a string resource id, not
                                            // the text itself.
                                            final Intent intent = new Intent(activity, ConfirmationActivity.class);
                                            intent.putExtra("text", R.string.menu_login_recover_password_confirmation);
                                            activity.startActivity(intent);
                                            // The form is popped only after the confirmation
                                            // screen has been started.
                                            activity.popFragment();
                                        }
                                    }
                                });

                            }
                        });
            } else {
                activity.setLoading(true, R.string.menu_login_register_registering);
                // Unlike recovery, registration sends the name and password read above.
                ServerSync.getInstance().register(activity, name, email, password,
                    new ServerSync.Callback<Boolean>() {
                        @Override
                        public void onResult(final String error, final Boolean success) {

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.setLoading(false, 0);

                                    if (error != null || success == null || !success) {

                                        new AlertDialog.Builder(activity)
                                                .setTitle(R.string.app_name)
                                                .setMessage(error)
                                                .setNeutralButton(R.string.label_ok, null)
                                                .show();

                                    } else {
                                        final Intent intent = new Intent(activity, ConfirmationActivity.class);
                                        intent.putExtra("text", R.string.menu_login_registration_confirmation);
                                        activity.startActivity(intent);
                                        activity.popFragment();
                                    }
                                }
                            });
                        }
                    });
            }
        } else {

            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.credits_form_enterValidEmail)
                    .setNeutralButton(R.string.label_ok, null)
                    .show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view;

        final Bundle args = getArguments();
        // Missing arguments or a false flag fall through to the register layout.
        if (args != null && args.getBoolean("forgot_password", false)) {
            view = inflater.inflate(R.layout.fragment_menu_forgot_password, container, false);
            forgotPassword = true;
        } else {
            view = inflater.inflate(R.layout.fragment_menu_register, container, false);
        }

        // The cast requires the hosting activity to be a MenuActivity.
        this.activity = (MenuActivity)getActivity();
        emailField = (EditText)view.findViewById(R.id.login_email);
        nameField = (EditText)view.findViewById(R.id.login_name);

        passwordField = (EditText)view.findViewById(R.id.login_password);
        confirmPasswordField = (EditText)view.findViewById(R.id.login_password_2);
        view.findViewById(R.id.login_submit_button).setOnClickListener(this);

        if (!forgotPassword) {
            // If registering, stretch the content to at least the scroll view's height.
            final View scrollView = view.findViewById(R.id.page_scrollView);
            final View contentHolder = view.findViewById(R.id.page_content_holder);
            // The listener is stored in the field in the same expression so onDestroyView can
            // remove it; it fires on every layout pass.
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int scrollHeight = scrollView.getMeasuredHeight();
                    // Growing only when shorter, combined with requestLayout, settles after one
                    // extra pass: once content is at least the scroll height the condition is
                    // false. Example: scroll view 1200px, content 900px gives a minimum height of
                    // 1200px.
                    if (contentHolder.getMeasuredHeight() < scrollHeight) {
                        contentHolder.setMinimumHeight(scrollHeight);
                        contentHolder.requestLayout();
                    }
                }
            });
        }

        return view;
    }
}
