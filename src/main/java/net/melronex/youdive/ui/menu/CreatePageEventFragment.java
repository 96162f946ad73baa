/*
 * Lets the user edit one event record of one purchased page item, found through the "extra_index"
 * and "event_index" arguments, with the current user's profile from ServerSync as the source.
 * onCreateView checks both indices. If either is missing or out of range it asks MenuActivity to
 * pop the fragment. Otherwise it binds the title, text, image and three date rows, and their
 * listeners write each change straight into that record. Tapping the image goes through
 * MenuActivity.startActivityWithListener, and the activity hands the result back to
 * onActivityResult, which stores the new image URI on the same record. A published record keeps
 * its title, text and dates read-only, and the layout listener that sizes the image is detached in
 * onDestroyView.
 */
package net.melronex.youdive.ui.menu;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.youdive.R;
import net.melronex.youdive.model.ServerSync;
import net.melronex.youdive.model2.EventRecord;
import net.melronex.youdive.model2.PurchasedItem;
import net.melronex.youdive.model2.UserProfile;
import net.melronex.youdive.ui.activity.MenuActivity;

public class CreatePageEventFragment extends Fragment implements View.OnClickListener, MenuActivity.ActivityResultListener {

    /**
     * The current user's profile from ServerSync, read again on each onCreateView; the edited
     * record comes from its extras list.
     */
    private UserProfile pageData;
    /**
     * The page item picked by "extra_index", or null when either argument is invalid; it stays
     * null on that path, and nothing is bound.
     */
    private PurchasedItem event;
    /**
     * The record's position in event.events, taken from "event_index"; onActivityResult uses it to
     * write the image URI back to the same record.
     */
    private int eventIndex;
    private MenuActivity activity;

    /**
     * Set only when a valid record is shown; onActivityResult draws the picked image into it.
     */
    private LoadingImageView imageView;
    /**
     * Kept so that onDestroyView can detach the same listener instance that onCreateView
     * registered.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public CreatePageEventFragment() {
        // Required empty public constructor
    }

    @Override
    public void onDestroyView() {
        // The listener sits on the window's observer, which outlives this view.
        getView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDestroyView();
    }

    /**
     * Handles the results of the pick and capture requests from onClick. A camera that returns
     * only a thumbnail has it stored in MediaStore; results with neither are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The URI is saved as a string on the record being edited. onCreateView later treats any
        // value without an "http" prefix as a local URI and decodes it with loadBitmap instead of
        // loading it remotely.
        Uri imageUri = activity.resultImage(resultCode, intent);
        if (imageUri != null) {
            event.events.get(eventIndex).imageUrl = imageUri.toString();
            imageView.setImageDrawable(new BitmapDrawable(getResources(),
                    ServerSync.getInstance().loadBitmap(activity, imageUri, imageView.getMeasuredWidth())));
        }
    }

    @Override
    public void onClick(View v) {
        // Both choices use request code 1. onActivityResult does not look at the code, so any
        // successful result with data or a thumbnail replaces the image.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.dialog_takeOrPickPhoto)
                .setNegativeButton(R.string.dialog_pickPhoto, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // ACTION_PICK on the external images collection lets the user choose an
                        // existing photo from a gallery app.
                        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        activity.startActivityWithListener(i, 1, CreatePageEventFragment.this);
                    }
                })
                .setPositiveButton(R.string.dialog_takePhoto, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // No output location is given in the intent, so the camera app returns its
                        // result in the returned intent, which resultImage then handles.
                        Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
                        activity.startActivityWithListener(i, 1, CreatePageEventFragment.this);
                    }
                })
                .show();
    }

    /**
     * Builds the editor and resolves the item and record from the arguments. When they are
     * invalid, it pops itself but still returns the inflated view with nothing bound.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_menu_create_page_event, container, false);

        final ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.page_scrollView);
        this.activity = (MenuActivity) getActivity();

        // The record is edited inside this shared profile object, so its changes are visible to
        // other code that reads currentUser.
        this.pageData = ServerSync.getInstance().currentUser;
        Bundle arguments = getArguments();
        // Stays -1 when arguments are null, and -1 also stands for a missing "extra_index".
        int index = -1;

        // The assignment inside the condition reads "extra_index" only when arguments exist. For
        // example, with 3 extras an index of 3 fails the size check and event becomes null.
        if (arguments != null && (index = arguments.getInt("extra_index", -1)) != -1
                && index < pageData.extras.size()) {
            this.event = pageData.extras.get(index);
        } else {
            this.event = null;
        }
        // arguments cannot be null here, because event is non-null only when the first check
        // passed. For example, if the item has 2 events, an "event_index" of 2 sets event back to
        // null.
        if (event != null && (eventIndex = arguments.getInt("event_index", -1)) != -1) {
            if (eventIndex >= event.events.size()) {
                event = null;
            }
        } else {
            event = null;
        }
        // All binding below assumes both indices were valid.
        if (event != null) {
            // Captured by every listener below, so each edit is written straight into this record
            // and there is no separate save step.
            final EventRecord record = event.events.get(eventIndex);
            final TextView textLabel = (TextView) rootView.findViewById(R.id.event_text_label);
            final EditText eventText = (EditText) rootView.findViewById(R.id.event_text);
            final EditText eventTitle = (EditText) rootView.findViewById(R.id.event_title);
            // Copies each change of the title field into record.title.
            eventTitle.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    record.title = s.toString();
                }
            });
            // Copies each change into record.text and colours the label white when the text is
            // non-empty and red when it is empty.
            eventText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    record.text = s.toString();
                    textLabel.setTextColor(record.text.length() > 0 ? Color.WHITE : Color.RED);
                }
            });

            // The watchers are attached before setText, so setting the text fires them once. That
            // turns a null text or title into "" on the record and sets the label colour right
            // away.
            eventText.setText(record.text == null ? "" : record.text);
            eventTitle.setText(record.title == null ? "" : record.title);
            // A published record keeps its watchers, but the fields can no longer take focus, so
            // the user cannot type into them.
            if (record.published) {
                eventText.setFocusable(false);
                eventText.setFocusableInTouchMode(false);
                eventTitle.setFocusable(false);
                eventTitle.setFocusableInTouchMode(false);
            }

            // The image stays clickable whether or not the record is published, so its picture can
            // be replaced in both cases.
            this.imageView = (LoadingImageView) rootView.findViewById(R.id.event_image);
            imageView.setOnClickListener(this);
            // There are three cases. An "http" URL is loaded remotely together with lastModified.
            // Any other non-empty string is parsed as the local URI that onActivityResult stored.
            // Null or empty shows the no_image placeholder.
            if (record.imageUrl != null && record.imageUrl.length() > 0) {
                if (record.imageUrl.startsWith("http")) {
                    imageView.loadImage(record.imageUrl, record.lastModified);
                } else {
                    imageView.setImageDrawable(new BitmapDrawable(getResources(),
                            ServerSync.getInstance().loadBitmap(this.activity, Uri.parse(record.imageUrl), imageView.getMeasuredWidth())));
                }
            } else {
                imageView.setImageDrawable(ContextCompat.getDrawable(this.activity, R.drawable.no_image));
            }
            // This cast requires the image to sit directly in a LinearLayout in this layout;
            // otherwise it throws ClassCastException.
            final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            // Runs on every global layout pass of the window, so it must stay cheap, and it is
            // stored in the field for removal.
            imageView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // width / 5 * 2 uses integer division, so the remainder is dropped before the
                    // multiply. For example, a width of 1083 gives 216 * 2 = 432; with a scroll
                    // view height of 1600 the cap is 800, so the height becomes 432.
                    int maxHeight = (int) Math.min(imageView.getMeasuredWidth() / 5 * 2, (scrollView.getMeasuredHeight() * 0.5));
                    // The layout is requested only when the height differs. Without this check,
                    // each pass would request another layout and the passes would never stop.
                    if (imageView.getMeasuredHeight() != maxHeight) {
                        layoutParams.height = maxHeight;
                        imageView.requestLayout();
                    }
                }
            });

            // One DatePicker is shared by all three date dialogs, so each click handler first
            // detaches it from the dialog that last showed it.
            final DatePicker picker = (DatePicker) LayoutInflater.from(this.activity).inflate(R.layout.view_datepicker, null);
            // The latest date that can be picked is the item's validThrough. No earliest date is
            // set.
            picker.setMaxDate(event.validThrough.getTime());
            // Dates are shown in the default locale's date style.
            final DateFormat df = DateFormat.getDateInstance();

            final TextView dateViewPublish = (TextView) rootView.findViewById(R.id.event_date_publish);
            final TextView dateLabelPublish = (TextView) rootView.findViewById(R.id.event_date_publish_label);
            // The click listeners go on the parent row, so tapping either the label or the value
            // opens the picker.
            final ViewGroup parentPublish = (ViewGroup) dateViewPublish.getParent();

            final TextView dateViewStart = (TextView) rootView.findViewById(R.id.event_date_start);
            final TextView dateLabelStart = (TextView) rootView.findViewById(R.id.event_date_start_label);
            final ViewGroup parentStart = (ViewGroup) dateViewStart.getParent();

            final TextView dateViewEnd = (TextView) rootView.findViewById(R.id.event_date_end);
            final TextView dateLabelEnd = (TextView) rootView.findViewById(R.id.event_date_end_label);
            final ViewGroup parentEnd = (ViewGroup) dateViewEnd.getParent();

            // A label turns white only when a date is already stored; otherwise it keeps the
            // colour set by the layout.
            if (record.publishDate != null) {
                dateViewPublish.setText(df.format(record.publishDate));
                dateLabelPublish.setTextColor(Color.WHITE);
            }
            if (record.startDate != null) {
                dateViewStart.setText(df.format(record.startDate));
                dateLabelStart.setTextColor(Color.WHITE);
            }
            if (record.endDate != null) {
                dateViewEnd.setText(df.format(record.endDate));
                dateLabelEnd.setTextColor(Color.WHITE);
            }
            // Date rows get click listeners only while the record is unpublished, so published
            // dates are read-only.
            if (!record.published) {
                parentPublish.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A view can have only one parent. Without this removal, setView on the
                        // second dialog would fail because the picker is still attached to the
                        // first one.
                        if (picker.getParent() != null) {
                            ((ViewGroup) picker.getParent()).removeView(picker);
                        }

                        // The picker opens on the stored publish date, or on today when none is
                        // set.
                        final Calendar calendar = Calendar.getInstance();
                        if (record.publishDate != null) {
                            calendar.setTime(record.publishDate);
                        } else {
                            calendar.setTime(new Date());
                        }
                        picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                        new AlertDialog.Builder(CreatePageEventFragment.this.activity)
                                .setTitle(R.string.app_name)
                                .setView(picker)
                                .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        calendar.set(Calendar.YEAR, picker.getYear());
                                        calendar.set(Calendar.MONTH, picker.getMonth());
                                        calendar.set(Calendar.DAY_OF_MONTH, picker.getDayOfMonth());
                                        // Hours, minutes, seconds and milliseconds are zeroed so
                                        // the stored date marks the start of the chosen day.
                                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                                        calendar.set(Calendar.MINUTE, 0);
                                        calendar.set(Calendar.SECOND, 0);
                                        calendar.set(Calendar.MILLISECOND, 0);
                                        // Stored as midnight of the chosen day in the default time
                                        // zone.
                                        record.publishDate = calendar.getTime();
                                        dateViewPublish.setText(df.format(record.publishDate));
                                        dateLabelPublish.setTextColor(Color.WHITE);
                                    }
                                })
                                .setNegativeButton(R.string.label_cancel, null)
                                .show();
                    }
                });
                parentStart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (picker.getParent() != null) {
                            ((ViewGroup) picker.getParent()).removeView(picker);
                        }
                        // Unlike the publish row, the picker is moved only when a start date
                        // exists. Otherwise it keeps whatever date it last showed, for example a
                        // publish date picked just before.
                        final Calendar calendar = Calendar.getInstance();
                        if (record.startDate != null) {
                            calendar.setTime(record.startDate);
                            picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                        }
                        new AlertDialog.Builder(CreatePageEventFragment.this.activity)
                                .setTitle(R.string.app_name)
                                .setView(picker)
                                .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        calendar.set(Calendar.YEAR, picker.getYear());
                                        calendar.set(Calendar.MONTH, picker.getMonth());
                                        calendar.set(Calendar.DAY_OF_MONTH, picker.getDayOfMonth());
                                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                                        calendar.set(Calendar.MINUTE, 0);
                                        calendar.set(Calendar.SECOND, 0);
                                        calendar.set(Calendar.MILLISECOND, 0);
                                        record.startDate = calendar.getTime();
                                        dateViewStart.setText(df.format(record.startDate));
                                        dateLabelStart.setTextColor(Color.WHITE);
                                    }
                                })
                                .setNegativeButton(R.string.label_cancel, null)
                                .show();
                    }
                });
                parentEnd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (picker.getParent() != null) {
                            ((ViewGroup) picker.getParent()).removeView(picker);
                        }
                        final Calendar calendar = Calendar.getInstance();
                        // The picker opens on the end date if it is not before the start date,
                        // otherwise on the start date, otherwise on today. For example, start 5
                        // May and end 1 May open it on 5 May. This only sets the initial position;
                        // the confirmed date is stored as picked.
                        if (record.endDate != null && (record.startDate == null || record.endDate.getTime() >= record.startDate.getTime())) {
                            calendar.setTime(record.endDate);
                        } else if (record.startDate != null) {
                            calendar.setTime(record.startDate);
                        }
                        picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                        new AlertDialog.Builder(CreatePageEventFragment.this.activity)
                                .setTitle(R.string.app_name)
                                .setView(picker)
                                .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        calendar.set(Calendar.YEAR, picker.getYear());
                                        calendar.set(Calendar.MONTH, picker.getMonth());
                                        calendar.set(Calendar.DAY_OF_MONTH, picker.getDayOfMonth());
                                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                                        calendar.set(Calendar.MINUTE, 0);
                                        calendar.set(Calendar.SECOND, 0);
                                        calendar.set(Calendar.MILLISECOND, 0);
                                        record.endDate = calendar.getTime();
                                        dateViewEnd.setText(df.format(record.endDate));
                                        dateLabelEnd.setTextColor(Color.WHITE);
                                    }
                                })
                                .setNegativeButton(R.string.label_cancel, null)
                                .show();
                    }
                });
            }
        } else {
            // There is no valid record to edit, so the fragment asks the activity to remove it
            // from the stack.
            this.activity.popFragment();
        }

        return rootView;
    }
}
