/*
 * Shows the account page of the menu, choosing between a login form and a logged-in panel
 * depending on whether ServerSync holds a current user. The logged-in panel offers password
 * change, logout and account deletion. Logout and a successful login both call reattachFragment on
 * this same fragment, so onCreateView runs again and picks the matching layout. Server calls
 * answer through a Callback, and each callback posts its work to the UI thread, switching the
 * activity's loading overlay off before touching dialogs or views.
 */
package net.melronex.youdive.ui.menu;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import net.melronex.youdive.R;
import net.melronex.youdive.model.ServerSync;
import net.melronex.youdive.model.ServerSync.Callback;
import net.melronex.youdive.model2.UserProfile;
import net.melronex.youdive.ui.activity.ConfirmationActivity;
import net.melronex.youdive.ui.activity.MenuActivity;
import net.melronex.youdive.ui.activity.MenuActivity.ActivityResultListener;

public class LoginFragment extends Fragment implements OnClickListener {

	/**
	 * Kept from onCreateView so the login click handler can reach the hosting menu activity.
	 */
	private MenuActivity activity;
	
	/**
	 * Set only when the login form is inflated; onClick relies on them, which holds because the
	 * login button is the only view wired to this listener.
	 */
	private EditText emailField;
	private EditText passwordField;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final MenuActivity activity = (MenuActivity) getActivity();
		this.activity = activity;
		
		ServerSync serverSync = ServerSync.getInstance();
		UserProfile user = serverSync.currentUser;
		
		View rootView;
		
		// A non-null current user means someone is logged in, so the panel with their name and
		// email is shown instead of the form.
		if (user != null) {
			rootView = inflater.inflate(R.layout.fragment_menu_logged_in, container, false);
			
			TextView loggedInText = (TextView) rootView.findViewById(R.id.logged_in_text);
			loggedInText.setText(getString(R.string.menu_login_logged_in_text, user.name, user.email));
			
			rootView.findViewById(R.id.logged_in_change_password_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.showFragment(new ChangePasswordFragment());
				}
			});
			
			rootView.findViewById(R.id.logged_in_logout_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ServerSync.getInstance().logout(activity);
					// Reattaching makes onCreateView run again, so the layout is chosen anew after
					// the logout.
					activity.reattachFragment(LoginFragment.this);
				}
			});
			
			rootView.findViewById(R.id.logged_in_delete_account_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This dialog must be confirmed before any server call is made; Cancel just
					// closes it.
					new AlertDialog.Builder(activity)
					.setTitle(R.string.app_name)
		            .setMessage(R.string.dialog_deleteAccountConfirm)
		            .setPositiveButton(R.string.dialog_deleteAccount, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.setLoading(true, R.string.dialog_deletingAccount);
							ServerSync.getInstance().deleteAccount(activity, new Callback<Boolean>() {
								@Override
								public void onResult(final String error, Boolean result) {
									activity.runOnUiThread(new Runnable() { @Override public void run() {
										activity.setLoading(false, 0);
										if (error == null) {
											// On success the changed flag is raised and the user
											// is logged out locally. A confirmation screen then
											// shows a text passed as a string resource id, and
											// when it returns, the menu is closed.
											ServerSync.getInstance().changed = true;
											ServerSync.getInstance().logout(activity);
											
											Intent intent = new Intent(activity, ConfirmationActivity.class);
											intent.putExtra("text", R.string.menu_login_logged_in_deleted_account);
											activity.startActivityWithListener(intent, 0, new ActivityResultListener() {
												@Override
												public void onActivityResult(int requestCode, int resultCode,
														Intent data) {
													activity.onCloseClick(null);
												}
											});
										}
										else {
											new AlertDialog.Builder(activity)
											.setTitle(R.string.app_name)
								            .setMessage(error)
								            .setNeutralButton(R.string.label_ok, null)
								            .show();
										}
									}});
								}
							});
						}
		            })
		            .setNegativeButton(R.string.label_cancel, null)
		            .show();
				}
			});
		}
		else {
			rootView = inflater.inflate(R.layout.fragment_menu_login, container, false);
			
			emailField = (EditText) rootView.findViewById(R.id.login_email);
			passwordField = (EditText) rootView.findViewById(R.id.login_password);
			
			// Prefills the email field with the stored address when one exists and is non-empty,
			// so only the password needs typing.
			String userEmail = ServerSync.getInstance().getUserEmail(activity);
			if (userEmail != null && userEmail.length() > 0)
				emailField.setText(userEmail);
			
			rootView.findViewById(R.id.login_button).setOnClickListener(this);
		}
		
		return rootView;
	}

	@Override
	public void onClick(View v) {
		// Sends both fields as typed to ServerSync.login while the loading overlay shows a
		// logging-in message.
		activity.hideKeyboard();
		activity.setLoading(true, R.string.menu_login_loggingIn);
		ServerSync.getInstance().login(activity, emailField.getText().toString(), passwordField.getText().toString(), new Callback<Boolean>() {
			@Override
			public void onResult(final String error, final Boolean result) {
				activity.runOnUiThread(new Runnable() { @Override public void run() {
					activity.setLoading(false, 0);
					// Login counts as successful only with no error and a result of true; any
					// other combination falls to the error dialog.
					if (error == null && result != null && result) {
						activity.reattachFragment(LoginFragment.this);
						
				 		UserProfile user = ServerSync.getInstance().currentUser;
				 		// If the server asks for a new password, the change-password page is
				 		// pushed at once with hide_back_button set to true in its arguments.
				 		if (user != null && user.passwordChangeRequested) {
				 			ChangePasswordFragment fragment = new ChangePasswordFragment();
				 			Bundle fragArgs = new Bundle();
				 			fragArgs.putBoolean("hide_back_button", true);
				 			fragment.setArguments(fragArgs);
							activity.showFragment(fragment);
				 		}
					}
					else {
						new AlertDialog.Builder(activity)
						.setTitle(R.string.app_name)
			            .setMessage(error)
			            .setNeutralButton(R.string.label_ok, null)
			            .show();
					}
				}});
			}
		});
	}
}
