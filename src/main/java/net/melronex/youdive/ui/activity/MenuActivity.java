/*
 * Hosts a stack of menu screens in one container, pushing them with slide animations through
 * showFragment and unwinding them through popFragment, popToRoot and the back handlers. onCreate
 * pushes the root menu entry and keeps its back-stack id so that popToRoot can return to it. The
 * submitting flag and the optional BackGuard decide whether back navigation may pop the top
 * screen. The guard is set when a page-creation screen is shown. Fragments start other activities
 * through startActivityWithListener, and onActivityResult forwards results to the one listener it
 * holds. submitPageRequest uploads a page with progress, then shows a confirmation and closes the
 * activity.
 */
package net.melronex.youdive.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

import net.melronex.appcore.ui.view.MaxWidthLinearLayout;
import net.melronex.youdive.R;
import net.melronex.youdive.model.ServerSync;
import net.melronex.youdive.model2.UserProfile;
import net.melronex.youdive.ui.menu.AccountFragment;
import net.melronex.youdive.ui.menu.ActivityListFragment;
import net.melronex.youdive.ui.menu.ChangePasswordFragment;
import net.melronex.youdive.ui.menu.ContactsFragment;
import net.melronex.youdive.ui.menu.CreatePageFragment;
import net.melronex.youdive.ui.menu.InfoFragment;
import net.melronex.youdive.ui.menu.LoginFragment;
import net.melronex.youdive.ui.menu.MenuFragment;
import net.melronex.youdive.ui.menu.MenuProjectFragment;
import net.melronex.youdive.ui.menu.NewsFragment;
import net.melronex.youdive.ui.menu.OffersFragment;
import net.melronex.youdive.ui.menu.ReserveFragment;
import net.melronex.youdive.ui.menu.SupportFragment;
import net.melronex.youdive.ui.menu.WorkshopFragment;
import net.melronex.youdive.ui.view.LoadingView;

public class MenuActivity extends BaseActivity {
    /**
     * Receives activity results for callers of startActivityWithListener; only the most recently
     * registered listener is kept.
     */
    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Lets the page-creation screen veto back navigation; it is asked only while the top
     * back-stack entry carries CreatePageFragment's class name.
     */
    public interface BackGuard {
        boolean canGoBack();
    }

    private FragmentManager fragmentManager = getFragmentManager();
    private MaxWidthLinearLayout contentLayout;
    /**
     * Id of the root menu's back-stack entry: the commit id on a fresh start, or entry 0's id
     * after recreation; popToRoot pops every entry above it.
     */
    private int rootBackStackId;

    /**
     * Replaced by each startActivityWithListener call and not cleared after a result, so
     * onActivityResult hands it every later result, whatever the request code.
     */
    private ActivityResultListener resultListener;
    /**
     * Set whenever a CreatePageFragment is shown or reattached and not cleared on pop; it only
     * matters while such an entry is on top.
     */
    private BackGuard backGuard;
    /**
     * While true, onBackClick and onBackPressed will not pop a screen. It is set for a page upload
     * and by a password screen shown with hide_back_button, and cleared by popFragment, popToRoot
     * and the upload callback.
     */
    public boolean submitting = false;
    /**
     * True from onStop until onResume. The back stack can't change then (its state may be saved
     * or the activity gone), so the page-submit callback leaves it as it is.
     */
    private boolean stopped;

    /**
     * Pushes fragment under its class name, which the back handlers compare to spot a
     * page-creation screen on top. A ChangePasswordFragment with hide_back_button locks back
     * navigation, and a CreatePageFragment becomes the back guard.
     */
    public void showFragment(Fragment fragment) {
        Bundle arguments = fragment.getArguments();

        if (fragment instanceof ChangePasswordFragment && arguments != null && arguments.getBoolean("hide_back_button"))
            submitting = true;
        else if (fragment instanceof CreatePageFragment)
            backGuard = (CreatePageFragment) fragment;

        // The animators are enter, exit, popEnter and popExit in that order, so a push slides in
        // from the right and a pop plays the reverse.
        fragmentManager.beginTransaction().setCustomAnimations(
                R.animator.slide_in_from_right,
                R.animator.slide_out_to_left,
                R.animator.slide_in_from_left,
                R.animator.slide_out_to_right
        ).replace(R.id.menu_fragment, fragment).addToBackStack(fragment.getClass().getName()).commit();
    }

    /**
     * The listener is stored before the activity starts, so it is already in place when
     * onActivityResult delivers the result.
     */
    public void startActivityWithListener(Intent intent, int requestCode, ActivityResultListener callback) {
        resultListener = callback;
        startActivityForResult(intent, requestCode);
    }

    /**
     * Sends the page through ServerSync with two callbacks: the first streams progress as an
     * error-or-text string and a Float fraction, and the second reports the outcome. Either
     * callback can arrive off the UI thread, so each posts its view work through runOnUiThread.
     */
    public void submitPageRequest(final UserProfile user, final ArrayList<Integer> extraIndexes) {
        final LoadingView loadingView = (LoadingView) findViewById(R.id.loading);

        // Locks back navigation for the whole upload; the outcome callback clears it on failure,
        // and popToRoot clears it on success.
        submitting = true;
        loadingView.showProgress(getString(R.string.message_submittingRequest), 0.0f);

        ServerSync.getInstance().updatePage(this, user, extraIndexes, new ServerSync.Callback<Float>() {
            @Override
            public void onResult(final String error, final Float result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingView.showProgress(error, result);
                    }
                });
            }
        }, new ServerSync.Callback<Boolean>() {
            @Override
            public void onResult(final String error, final Boolean result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        submitting = false;
                        loadingView.hide();

                        // A non-null error, a null result or false all count as failure, and the
                        // dialog shows error as its message.
                        if(error != null || result == null || !result)
                            new AlertDialog.Builder(MenuActivity.this).setTitle(R.string.app_name).setMessage(error).setNeutralButton(R.string.label_ok, null).show();
                        else {
                            // On success, show the confirmation, unwind to the menu (unless
                            // stopped) and close the activity. popToRoot also clears submitting.
                            Intent intent = new Intent(MenuActivity.this, ConfirmationActivity.class);
                            // The extra carries the string resource id as an int, not the resolved
                            // text.
                            intent.putExtra("text", R.string.menu_createPage_confirmation);

                            startActivity(intent);
                            if (!stopped)
                                popToRoot();
                            finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows or hides the shared loading overlay; labelId is used only when enabling.
     */
    public void setLoading(boolean enabled, int labelId) {
        LoadingView loadingView = (LoadingView) findViewById(R.id.loading);

        if(enabled)
            loadingView.showMessage(labelId);
        else loadingView.hide();
    }

    /**
     * Rebuilds fragment's view in place without touching the back stack and registers it again as
     * back guard if it is a page-creation screen.
     */
    public void reattachFragment(Fragment fragment) {
        if(fragment instanceof CreatePageFragment)
            backGuard = (CreatePageFragment) fragment;

        fragmentManager.beginTransaction().detach(fragment).commit();
        // Runs the detach at once, so the view is torn down before the attach transaction is
        // queued.
        fragmentManager.executePendingTransactions();
        fragmentManager.beginTransaction().attach(fragment).commit();
    }

    /**
     * Returns true only when write storage, read storage and camera are all granted. Otherwise it
     * explains in a dialog and returns false. On OK it requests all three under requestCode, and
     * onRequestPermissionsResult resumes the action for codes 1 and 2.
     */
    public boolean ensureStoragePermissions(final int requestCode) {
        if(android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.menu_createPage_storage_permission).setNegativeButton(R.string.label_cancel, null).
                    setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            android.support.v4.app.ActivityCompat.requestPermissions(MenuActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA }, requestCode);
                        }
                    }).show();

            return false;
        } else return true;
    }

    /**
     * Hides the soft keyboard of whichever view has focus, then gives focus to the content
     * container so no input field keeps it.
     */
    public void hideKeyboard() {
        View focus = getCurrentFocus();

        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }

        findViewById(R.id.menu_fragment).requestFocus();
    }

    public void popFragment() {
        // Clearing the flag first releases a lock set by the screen that is leaving.
        submitting = false;
        fragmentManager.popBackStack();
    }

    public void popToRoot() {
        submitting = false;
        // Flag 0 keeps the entry with rootBackStackId and removes everything above it, so the root
        // menu stays shown.
        fragmentManager.popBackStack(rootBackStackId, 0);
    }

    public void onActivitiesClick(View v) {
        showFragment(new ActivityListFragment());
    }

    /**
     * Forwards each result to the last registered listener; with none registered the result is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultListener != null)
            resultListener.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Pops unless an upload is running or the top screen is a page-creation screen whose guard
     * declines. Example: top entry named CreatePageFragment and canGoBack false → nothing happens;
     * the same entry with no guard registered → it pops.
     */
    public void onBackClick(View v) {
        if(!submitting && (fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName().compareTo(CreatePageFragment.class.getName()) != 0 || backGuard == null || backGuard.canGoBack())) {
            hideKeyboard();
            popFragment();
        }
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();

        // With only the root menu left, back closes the activity instead of popping the root,
        // whatever submitting says.
        if(fragmentManager.getBackStackEntryCount() == 1)
            onCloseClick(null);
        else if(!submitting && (fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName().compareTo(CreatePageFragment.class.getName()) != 0 || backGuard == null || backGuard.canGoBack()))
            popFragment();
    }

    /**
     * v is unused, so onBackPressed can call this with null; overridePendingTransition after
     * finish sets the exit slide.
     */
    public void onCloseClick(View v) {
        finish();
        overridePendingTransition(R.anim.none, R.anim.slide_out_to_left);
    }

    public void onContactClick(View v) {
        showFragment(new ContactsFragment());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        contentLayout = (MaxWidthLinearLayout) findViewById(R.id.menu_fragment);

        // The cast relies on activity_menu placing the container directly inside a ScrollView.
        final ScrollView scrollView = (ScrollView) contentLayout.getParent();
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();

        // Keep the content exactly as tall as the surrounding scroll view
        contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Example with a scroll view 1200 tall: content measured at 800 with a different
                // max height gets max and minimum height 1200 and another layout pass. The next
                // pass measures 1200, so no further layouts are requested. The inner check skips
                // the setters when only the measurement lags behind.
                int maxHeight = scrollView.getMeasuredHeight();

                if(contentLayout.getMeasuredHeight() != maxHeight) {
                    if(contentLayout.getMaxHeight() != maxHeight) {
                        contentLayout.setMaxHeight(maxHeight);
                        contentLayout.setMinimumHeight(maxHeight);
                    }

                    contentLayout.requestLayout();
                }
            }
        });

        // commit returns the transaction id. popToRoot unwinds to this id. A recreated activity
        // (e.g. after rotation) gets its back stack back, the root entry first.
        if (savedInstanceState == null)
            rootBackStackId = fragmentManager.beginTransaction().add(R.id.menu_fragment, new MenuFragment()).addToBackStack(MenuFragment.class.getName()).commit();
        else rootBackStackId = fragmentManager.getBackStackEntryAt(0).getId();
    }

    /**
     * The picture a pick or capture request returned: its data URI, or a camera's thumbnail stored
     * in MediaStore. Null for a cancelled request or a result with neither.
     */
    public Uri resultImage(int resultCode, Intent intent) {
        if (resultCode != RESULT_OK || intent == null)
            return null;
        if (intent.getData() != null)
            return intent.getData();
        Object thumbnail = intent.getParcelableExtra("data");
        // A camera capture with no output target returns a small Bitmap under the data extra;
        // inserting it into MediaStore gives callers a URI in both cases.
        return thumbnail instanceof Bitmap ? Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), (Bitmap) thumbnail, null, null)) : null;
    }

    /**
     * Page creation needs a signed-in user and the storage and camera permissions. With request
     * code 1, onRequestPermissionsResult calls this again with null once the request is granted.
     */
    public void onCreateClick(View v) {
        if(ServerSync.getInstance().currentUser == null)
            new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.menu_createPage_login).setNeutralButton(R.string.label_ok, null).show();
        else if(ensureStoragePermissions(1))
            showFragment(new CreatePageFragment());
    }

    public void onCreditsClick(View v) {
        startActivity(new Intent(this, CreditsActivity.class));
        overridePendingTransition(R.anim.slide_in, R.anim.none);
    }

    /**
     * Asks before opening a mail app for the address on the button; spaces are removed from the
     * text before building the mailto URI. Views other than a Button are ignored.
     */
    public void onEmailClick(View v) {
        if(v instanceof Button) {
            final Button button = (Button) v;

            new AlertDialog.Builder(this).setMessage(getString(R.string.dialog_confirmEmail, button.getText().toString())).
                    setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("mailto:" + button.getText().toString().replaceAll(" ", "")));
                            startActivity(intent);
                        }
                    }).setNegativeButton(R.string.label_no, null).show();
        }
    }

    public void onFacebookClick(View v) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://social.example/example-page"));

        // The dialog is shown only if some installed activity can handle the link, so the click
        // does nothing when none can, or when v is not a Button.
        if(getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            if(v instanceof Button) {
                new AlertDialog.Builder(this).setMessage(getString(R.string.dialog_confirmWebsite, "https://social.example/example-page")).
                        setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(intent);
                            }
                        }).setNegativeButton(R.string.label_no, null).show();
            }
        }
    }

    /**
     * Opens the registration screen with the forgot_password argument set.
     */
    public void onForgotPasswordClick(View v) {
        Fragment fragment = new AccountFragment();
        Bundle bundle = new Bundle();

        bundle.putBoolean("forgot_password", true);
        fragment.setArguments(bundle);

        showFragment(fragment);
    }

    public void onInfoClick(View v) {
        showFragment(new InfoFragment());
    }

    public void onLoginClick(View v) {
        showFragment(new LoginFragment());
    }

    public void onNewsClick(View v) {
        showFragment(new NewsFragment());
    }

    @Override
    public void onPause() {
        super.onPause();
        contentLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Same flow as onEmailClick, but ACTION_DIAL only fills in the dialer and places no call, so
     * no call permission is needed.
     */
    public void onPhoneClick(View v) {
        if(v instanceof Button) {
            final Button button = (Button) v;

            new AlertDialog.Builder(this).setMessage(getString(R.string.dialog_confirmPhone, button.getText().toString())).
                    setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + button.getText().toString().replaceAll(" ", "")));
                            startActivity(intent);
                        }
                    }).setNegativeButton(R.string.label_no, null).show();
        }
    }

    public void onProjectClick(View v) {
        showFragment(new MenuProjectFragment());
    }

    public void onPromoteClick(View v) {
        showFragment(new OffersFragment());
    }

    public void onRegisterClick(View v) {
        showFragment(new AccountFragment());
    }

    /**
     * Resumes the action whose permission request was answered: code 1 page creation, code 2 the
     * terms screen. Only the first result is checked; for code 1 that is write storage, the first
     * entry in ensureStoragePermissions' array.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if(requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            onCreateClick(null);
        else if(requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            onTermsClick(null);
    }

    public void onReserveClick(View v) {
        showFragment(new ReserveFragment());
    }

    @Override
    public void onResume() {
        super.onResume();
        stopped = false;
        contentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Opens a share chooser with the app's text and link under request code 13, so its result also
     * goes through onActivityResult to the current listener.
     */
    public void onShareAppClick(View v) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        String shareText = getString(R.string.share_app_text);

        intent.putExtra(Intent.EXTRA_SUBJECT, shareText);
        intent.putExtra(Intent.EXTRA_TEXT, shareText + "\n" + getString(R.string.share_app_textClick) + "\nhttp://www.appmaker.example/qr/sampleapp");
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivityForResult(Intent.createChooser(intent, getString(R.string.share)), 13);
    }

    /**
     * Same share as onShareAppClick, behind a confirmation dialog; its link text differs only by a
     * trailing slash.
     */
    public void onShareClick(View v) {
        new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.dialog_share).setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);

                String shareText = getString(R.string.share_app_text);

                intent.putExtra(Intent.EXTRA_SUBJECT, shareText);
                intent.putExtra(Intent.EXTRA_TEXT, shareText + "\n" + getString(R.string.share_app_textClick) + "\nhttp://www.appmaker.example/qr/sampleapp/");
                intent.setType("text/plain");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivityForResult(Intent.createChooser(intent, getString(R.string.share)), 13);
            }
        }).show();
    }

    /**
     * Marks the activity stopped, so an upload that succeeds now skips popToRoot.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
    }

    public void onSupportClick(View v) {
        showFragment(new SupportFragment());
    }

    public void onTermsClick(View v) {
        startActivity(new Intent(this, TermsActivity.class));
        overridePendingTransition(R.anim.slide_in, R.anim.none);
    }

    public void onWorkshopClick(View v) {
        showFragment(new WorkshopFragment());
    }

    /**
     * Same check-and-confirm flow as onFacebookClick, for the video channel link.
     */
    public void onYoutubeClick(View v) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://video.example/channel/example-channel"));

        if(getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            if(v instanceof Button) {
                new AlertDialog.Builder(this).setMessage(getString(R.string.dialog_confirmWebsite, "https://video.example/channel/example-channel")).
                        setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(intent);
                            }
                        }).setNegativeButton(R.string.label_no, null).show();
            }
        }
    }
}
