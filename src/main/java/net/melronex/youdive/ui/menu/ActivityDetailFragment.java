/*
 * Shows one record passed as JSON in the fragment arguments under "activity" or "news": its title,
 * its justified text and an image. The image is decoded from Connector's cache when it is already
 * there, fetched through Connector and drawn when the fetch completes otherwise, and replaced by
 * the app logo when the record has no image URL. For "activity" the button opens ContactFragment
 * with the same record re-encoded as JSON; for "news" the button is hidden. Missing arguments or
 * JSON that cannot be parsed make onCreateView return null instead of a layout.
 */
package net.melronex.youdive.ui.menu;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.melronex.appcore.connector.Connector;
import net.melronex.appcore.ui.view.JustifiedTextView;
import net.melronex.youdive.R;
import net.melronex.youdive.model.ServerSync;
import net.melronex.youdive.model2.ActivityRecord;
import net.melronex.youdive.ui.activity.MenuActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDetailFragment extends Fragment {

    public ActivityDetailFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_activity, container, false);
        final Bundle args = getArguments();
        // Either key is enough to show the screen; when both are present, "activity" is the one
        // parsed and the button stays visible.
        if (args != null && (args.containsKey("activity") || args.containsKey("news"))) {
            try {
                final ActivityRecord record = ActivityRecord.fromJson(new JSONObject(args.getString(args.containsKey("activity") ? "activity" : "news")));
                ((TextView)view.findViewById(R.id.activity_title)).setText(record.title == null ? "" : record.title);
                ((JustifiedTextView)view.findViewById(R.id.activity_text)).setText(record.text == null ? "" : record.text);
                final Context context = getActivity();
                // Converts 450 density-independent pixels to pixels, e.g. a density of 2.0 gives
                // 900. The same value is the decode size and the circle size.
                final int size = (int) (450 * context.getResources().getDisplayMetrics().density);
                if (args.containsKey("news")) {
                    // News items cannot be booked, so the button is removed from the layout
                    // instead of getting a listener.
                    view.findViewById(R.id.activity_button).setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.activity_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ContactFragment contact = new ContactFragment();
                            Bundle args = new Bundle();
                            // The record is re-serialised so that ContactFragment can rebuild it
                            // with ActivityRecord.fromJson. This Bundle shadows the outer args.
                            args.putString("activity", record.toJson().toString());
                            contact.setArguments(args);
                            ((MenuActivity)getActivity()).showFragment(contact);
                        }
                    });
                }
                if (record.imageUrl != null && !record.imageUrl.isEmpty()) {
                    // The cache lookup is keyed on both the URL and lastModified, so a record
                    // whose lastModified changes is treated as not cached and fetched again.
                    if (Connector.getInstance().isCached(context, record.imageUrl, record.lastModified)) {
                        ((ImageView)view.findViewById(R.id.activity_image)).setImageBitmap(ServerSync.toCircle(size,
                                ServerSync.getInstance().loadBitmapFromFile(context, Connector.getInstance().
                                        getCachedFileName(context, record.imageUrl, record.lastModified), size)));
                    } else {
                        // view is reassigned in the catch branch, so it is not effectively final
                        // and cannot be captured by the callback; this final copy can.
                        final View rootView = view;
                        // The callback may run off the UI thread, so the bitmap is set through
                        // runOnUiThread. It then reads the file under the same cached name that
                        // the cached branch uses.
                        Connector.getInstance().reloadFile(context, record.imageUrl, record.lastModified, new Connector.FileCallback() {
                            @Override
                            public void onStart() {
                            }
                            @Override
                            public void onComplete(String error, String fileName) {
                                ((Activity)context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((ImageView)rootView.findViewById(R.id.activity_image)).setImageBitmap(ServerSync.toCircle(size,
                                                ServerSync.getInstance().loadBitmapFromFile(context, Connector.getInstance().
                                                getCachedFileName(context, record.imageUrl, record.lastModified), size)));
                                    }
                                });
                            }
                        });
                    }
                } else
                    ((ImageView)view.findViewById(R.id.activity_image)).setImageResource(R.drawable.logo);
            } catch (JSONException exc) {
                // A JSON error leaves the fragment with no view rather than a half-filled layout.
                view = null;
            }
        } else
            view = null;
        return view;
    }

}
