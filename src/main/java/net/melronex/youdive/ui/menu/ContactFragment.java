/*
 * Booking request form for either an activity record passed as JSON under "activity" or, when that
 * argument is absent, the workshop held in ServerSync.workshop. onCreateView wires pickers shown
 * in dialogs: party size, plus either a calendar date for an activity or one of the workshop's
 * newline-separated dates. onClick validates the fields, builds a BookingRecord or a Booking and
 * sends it through ServerSync. When the result arrives it hides the loading view and shows the
 * error, or pops the form and starts ConfirmationActivity. Only one of activity and workshop is
 * ever set, and that choice fixes which checks and which request apply; with neither, or with bad
 * JSON, no view is returned.
 */
package net.melronex.youdive.ui.menu;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.melronex.youdive.R;
import net.melronex.youdive.model.ServerSync;
import net.melronex.youdive.model2.ActivityRecord;
import net.melronex.youdive.model2.Booking;
import net.melronex.youdive.model2.BookingRecord;
import net.melronex.youdive.model2.Workshop;
import net.melronex.youdive.ui.activity.ConfirmationActivity;
import net.melronex.youdive.ui.activity.MenuActivity;
import net.melronex.youdive.ui.view.LoadingView;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactFragment extends Fragment implements View.OnClickListener {

    /**
     * The pickers are kept as fields so the same instances are reused each time their dialog
     * opens, and the OK handlers read their values.
     */
    private NumberPicker paxPicker;
    private DatePicker datePicker;
    private NumberPicker workshopPicker;

    /**
     * Non-null only in activity mode, and then it selects the activity checks and request in
     * onClick.
     */
    private ActivityRecord activity;
    /**
     * Non-null only in workshop mode, taken from ServerSync.workshop when no activity argument was
     * given.
     */
    private Workshop workshop;
    /**
     * Party size from the pax picker. 0 means nothing was chosen or the remove entry was picked,
     * and onClick rejects it.
     */
    private int paxCount;
    /**
     * Set only in activity mode, when the date dialog is confirmed; null until then.
     */
    private Date date;
    /**
     * The chosen line from the workshop's dates, kept verbatim; null until one is picked.
     */
    private String workshopDate;
    private DateFormat dateFormat;
    /**
     * Also the return value of onCreateView, set to null when neither mode applies or the JSON
     * cannot be read.
     */
    private View rootView;

    @Override
    public void onClick(View view) {
        // Hides the soft keyboard of the focused field before a validation dialog or the loading
        // view appears.
        View currentFocus = getActivity().getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
        String name = ((EditText)rootView.findViewById(R.id.contact_name)).getText().toString();
        String phone = ((EditText)rootView.findViewById(R.id.contact_phone)).getText().toString();
        String email = ((EditText)rootView.findViewById(R.id.contact_email)).getText().toString();
        String text = ((EditText)rootView.findViewById(R.id.contact_text)).getText().toString();
        // The date required depends on the mode: an activity needs date, a workshop needs
        // workshopDate. Name, email and a party size above 0 are always required, while phone and
        // notes may be empty.
        if ((activity != null && date == null) || (workshop != null && workshopDate == null) || name.isEmpty() || email.isEmpty() || paxCount == 0) {
            new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name).setMessage(R.string.menu_activities_contact_fillForm).
                    setNeutralButton(R.string.label_ok, null).show();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            // Reached only when all required fields are filled; the email must match Android's
            // Patterns.EMAIL_ADDRESS.
            new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name).setMessage(R.string.credits_form_enterValidEmail).
                    setNeutralButton(R.string.label_ok, null).show();
        } else if (activity != null) {
            // Activity mode sends a BookingRecord with a Date and the activity's uid.
            BookingRecord booking = new BookingRecord();
            booking.activityId = activity.uid;
            booking.name = name;
            booking.phone = phone;
            booking.email = email;
            booking.date = date;
            booking.pax = paxCount;
            booking.notes = text;
            final LoadingView loadingView = (LoadingView) rootView.findViewById(R.id.loading);
            loadingView.showMessage(R.string.message_submittingRequest);
            // Only the error string decides the outcome; the Boolean result is not read.
            ServerSync.getInstance().sendActivityRequest(getActivity(), booking, new ServerSync.Callback<Boolean>() {
                @Override
                public void onResult(final String error, Boolean result) {
                    // The result may arrive off the UI thread, so views are updated on it, unless
                    // the form has been left meanwhile.
                    if (getActivity() == null)
                        return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.hide();
                            if (error != null) {
                                new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name).setMessage(error).
                                        setNeutralButton(R.string.label_ok, null).show();
                            } else {
                                ((MenuActivity)getActivity()).popFragment();
                                // The form is popped before ConfirmationActivity starts.
                                startActivity(new Intent(getActivity(), ConfirmationActivity.class));
                            }
                        }
                    });
                }
            });
        } else if (workshop != null) {
            // Workshop mode sends a Booking whose date is the picked line as text, keyed by the
            // workshop's uid.
            Booking booking = new Booking();
            booking.workshopId = workshop.uid;
            booking.name = name;
            booking.phone = phone;
            booking.email = email;
            booking.date = workshopDate;
            booking.pax = paxCount;
            booking.notes = text;
            final LoadingView loadingView = (LoadingView) rootView.findViewById(R.id.loading);
            loadingView.showMessage(R.string.message_submittingRequest);
            ServerSync.getInstance().sendWorkshopRequest(getActivity(), booking, new ServerSync.Callback<Boolean>() {
                @Override
                public void onResult(final String error, Boolean result) {
                    // The same guard and UI-thread handoff as the activity request.
                    if (getActivity() == null)
                        return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.hide();
                            if (error != null) {
                                new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name).setMessage(error).
                                        setNeutralButton(R.string.label_ok, null).show();
                            } else {
                                ((MenuActivity)getActivity()).popFragment();
                                startActivity(new Intent(getActivity(), ConfirmationActivity.class));
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        rootView = inflater.inflate(R.layout.fragment_menu_activity_contact, container, false);
        final Bundle args = getArguments();
        try  {
            rootView.findViewById(R.id.contact_submit).setOnClickListener(this);
            // 50 entries: index 0 shows the remove label and indices 1 to 49 show their own
            // number, so the picker value equals the party size.
            String[] paxValues = new String[50];
            paxValues[0] = getString(R.string.label_remove);
            for (int c = 1; c < paxValues.length; c++)
                paxValues[c] = String.valueOf(c);
            paxPicker = new NumberPicker(getActivity());
            paxPicker.setDisplayedValues(paxValues);
            // The minimum stays at NumberPicker's default of 0, so the range is 0 to 49.
            paxPicker.setMaxValue(paxValues.length - 1);
            // Blocking descendant focus keeps the picker's text field from taking focus and
            // opening the keyboard.
            paxPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            final TextView paxView = (TextView) rootView.findViewById(R.id.contact_pax);
            paxView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A view can have only one parent, and this picker is reused for each dialog,
                    // so it is detached from the previous dialog before setView.
                    if (paxPicker.getParent() != null)
                        ((ViewGroup)paxPicker.getParent()).removeView(paxPicker);
                    new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name).setView(paxPicker).
                            setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    // Value 1 gives "1" plus the singular person label, 3 gives
                                    // "3" plus the plural label, and 0 clears the text.
                                    paxCount = paxPicker.getValue();
                                    paxView.setText(paxCount == 0 ? "" : String.format(Locale.getDefault(), "%d %s",
                                            paxCount, getString(paxCount == 1 ? R.string.menu_activities_person : R.string.menu_activities_persons)));
                                }
                            }).setNegativeButton(R.string.label_cancel, null).show();
                }
            });
            final TextView dateView = (TextView) rootView.findViewById(R.id.contact_date);
            // Medium-length date format of the default locale, used for the chosen activity date.
            dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
            // The activity argument takes precedence, so ServerSync.workshop is used only when no
            // activity was passed.
            if (args != null && args.containsKey("activity")) {
                activity = ActivityRecord.fromJson(new JSONObject(args.getString("activity")));
                // Inflated without a parent because it is attached later, as the dialog's view.
                datePicker = (DatePicker) inflater.inflate(R.layout.view_datepicker, null);
                datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
                ((TextView)rootView.findViewById(R.id.contact_title)).setText(getActivity().getString(R.string.menu_activities_contact, activity.title));
                dateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (datePicker.getParent() != null)
                            ((ViewGroup)datePicker.getParent()).removeView(datePicker);
                        new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name).setView(datePicker).
                                setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        // Starts from the current time, clears the time fields,
                                        // then sets day, month and year from the picker.
                                        // DatePicker's month is zero-based like Calendar.MONTH, so
                                        // it is passed unchanged.
                                        Calendar cal = Calendar.getInstance();
                                        cal.set(Calendar.MILLISECOND, 0);
                                        cal.set(Calendar.SECOND, 0);
                                        cal.set(Calendar.MINUTE, 0);
                                        cal.set(Calendar.HOUR, 0);
                                        cal.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                                        cal.set(Calendar.MONTH, datePicker.getMonth());
                                        cal.set(Calendar.YEAR, datePicker.getYear());
                                        date = cal.getTime();
                                        dateView.setText(dateFormat.format(date));
                                    }
                                }).setNegativeButton(R.string.label_cancel, null).show();
                    }
                });
            } else  if (ServerSync.getInstance().workshop != null) {
                workshop = ServerSync.getInstance().workshop;
                workshopPicker = new NumberPicker(getActivity());
                // Each line of workshop.dates becomes one picker entry, e.g. "A\nB" gives two
                // entries and index 1 stores "B".
                final String[] dates = workshop.dates.split("\n");
                workshopPicker.setDisplayedValues(dates);
                // The picker's maximum is the last index, so its value can index dates directly in
                // the OK handler.
                workshopPicker.setMaxValue(dates.length - 1);
                workshopPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                ((TextView)rootView.findViewById(R.id.contact_title)).setText(R.string.menu_workshop_contact);
                dateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (workshopPicker.getParent() != null)
                            ((ViewGroup) workshopPicker.getParent()).removeView(workshopPicker);
                        new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name).setView(workshopPicker).
                                setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        // The picker value is used as the index into dates, and
                                        // the line it selects is shown and later sent as is.
                                        workshopDate = dates[workshopPicker.getValue()];
                                        dateView.setText(workshopDate);
                                    }
                                }).setNegativeButton(R.string.label_cancel, null).show();
                    }
                });
            } else
                rootView = null;
        } catch (JSONException exc) {
            // A malformed activity argument is logged and leaves the fragment without a view.
            Log.e(ContactFragment.class.getName(), "Unable to decode object: " + exc.toString(), exc);
            rootView = null;
        }
        return rootView;
    }

}
