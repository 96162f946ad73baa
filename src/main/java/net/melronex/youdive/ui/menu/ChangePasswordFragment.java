/*
 * Form for changing the current user's password through ServerSync.changePassword. onClick checks
 * in a fixed order: old password empty, new password and confirmation differ, new password empty.
 * It shows the first failing message in a dialog and sends the request only when all checks pass,
 * with MenuActivity showing a loading state. On success ConfirmationActivity is started and the
 * fragment is popped; on failure the error text is shown. With the argument hide_back_button, the
 * old password field and the back button are hidden and null is sent as the old password.
 */
package net.melronex.youdive.ui.menu;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import net.melronex.youdive.R;
import net.melronex.youdive.model.ServerSync;
import net.melronex.youdive.ui.activity.ConfirmationActivity;
import net.melronex.youdive.ui.activity.MenuActivity;

public class ChangePasswordFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onCreateView; onClick and the result callback rely on it.
     */
    private MenuActivity activity;
    private EditText oldPassword;
    private EditText newPassword;
    private EditText confirmPassword;

    @Override
    public void onClick(View view) {
        activity.hideKeyboard();
        // The field is null when it was removed for hide_back_button. In that case the
        // old-password check is skipped and null is passed to changePassword.
        String oldPassword = (this.oldPassword != null ? this.oldPassword.getText().toString() : null);
        String newPassword = this.newPassword.getText().toString();
        String confirmPassword = this.confirmPassword.getText().toString();
        // 0 means every check passed; any other value is a string resource shown in a dialog at
        // the end.
        int messageId = 0;
        if (oldPassword != null && oldPassword.isEmpty())
            messageId = R.string.menu_login_changePassword_enterOldPassword;
        else if (newPassword.compareTo(confirmPassword) != 0)
            messageId = R.string.menu_login_changePassword_notEqual;
        else if (newPassword.isEmpty() || confirmPassword.isEmpty())
            messageId = R.string.menu_login_changePassword_enterNewPassword;
        else {
            activity.setLoading(true, R.string.menu_login_changePassword_changing);
            ServerSync.getInstance().changePassword(activity, oldPassword, newPassword, new ServerSync.Callback<Boolean>() {
                @Override
                public void onResult(final String error, final Boolean result) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.setLoading(false, 0);
                            // An error, a null result or a false result all count as failure. The
                            // dialog shows error, which can be null when only the result is false.
                            if (error != null || result == null || !result) {
                                new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(error).setNeutralButton(R.string.label_ok, null).show();
                            } else {
                                Intent intent = new Intent(activity, ConfirmationActivity.class);
                                // The extra is the int id of a string resource, not the text
                                // itself.
                                intent.putExtra("text", R.string.menu_login_changePassword_confirmation);
                                activity.startActivity(intent);
                                activity.popFragment();
                            }
                        }
                    });
                }
            });
        }
        if (messageId != 0)
            new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(messageId).setNeutralButton(R.string.label_ok, null).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_change_password, container, false);
        activity = (MenuActivity) getActivity();
        Bundle args = getArguments();
        // Without a current user the fragment pops itself at once, though the inflated view is
        // still returned.
        if (ServerSync.getInstance().currentUser != null) {
            oldPassword = (EditText) view.findViewById(R.id.login_old_password);
            newPassword = (EditText) view.findViewById(R.id.login_new_password);
            confirmPassword = (EditText) view.findViewById(R.id.login_new_password_2);
            view.findViewById(R.id.login_change_password_button).setOnClickListener(this);
            // Removes the old password field from its parent and nulls the reference, so onClick
            // treats the old password as absent.
            if (args != null && args.getBoolean("hide_back_button", false)) {
                ((ViewGroup)oldPassword.getParent()).removeView(oldPassword);
                oldPassword = null;
                view.findViewById(R.id.login_change_password_back_button).setVisibility(View.INVISIBLE);
            }
        } else {
            activity.popFragment();
        }
        return view;
    }

}
