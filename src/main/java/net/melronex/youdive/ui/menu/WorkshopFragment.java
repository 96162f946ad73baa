/*
 * Shows the workshop held in ServerSync.getInstance().workshop: its text, its dates, a circular
 * image and a button that opens ContactFragment. When no workshop is loaded, onCreateView returns
 * null instead of a view. The image comes from the Connector file cache when an entry for its URL
 * and lastModified exists; otherwise it is downloaded and set on the UI thread once the download
 * completes.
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
import net.melronex.youdive.model2.Workshop;
import net.melronex.youdive.ui.activity.MenuActivity;

public class WorkshopFragment extends Fragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_menu_workshop, container, false);

        if (ServerSync.getInstance().workshop != null) {
            // Read once into a final local so the rest of the method and the download callback all
            // use the same object.
            final Workshop workshop = ServerSync.getInstance().workshop;

            final JustifiedTextView textView = (JustifiedTextView)view.findViewById(R.id.activity_text);
            // A null text is shown as an empty string.
            textView.setText(workshop.text == null ? "" : workshop.text);

            // Dates are set only when present and non-empty; otherwise the layout's own text
            // stays.
            if (workshop.dates != null && !workshop.dates.isEmpty()) {
                ((TextView)view.findViewById(R.id.activity_dates)).setText(workshop.dates);
            }

            final Context context = getActivity();
            // Converts 450dp to pixels for both decoding and the circle; e.g. density 3.0 gives
            // 1350px.
            final int size = (int)(450 * context.getResources().getDisplayMetrics().density);

            // The button is wired only when a workshop exists, since the null branch returns no
            // view at all.
            view.findViewById(R.id.activity_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MenuActivity)getActivity()).showFragment(new ContactFragment());
                }
            });

            if (workshop.imageUrl != null && !workshop.imageUrl.isEmpty()) {
                if (Connector.getInstance().isCached(context, workshop.imageUrl, workshop.lastModified)) {

                    ((ImageView)view.findViewById(R.id.activity_image)).setImageBitmap(
                            ServerSync.toCircle(size, ServerSync.getInstance().loadBitmapFromFile(context,
                                    Connector.getInstance().getCachedFileName(context, workshop.imageUrl, workshop.lastModified),
                                    size)));

                } else {
                    // The completion handler loads whatever file the cache maps to this URL and
                    // lastModified, on the UI thread.
                    Connector.getInstance().reloadFile(context, workshop.imageUrl, workshop.lastModified, new Connector.FileCallback() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onComplete(String error, String fileName) {

                            ((Activity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((ImageView)view.findViewById(R.id.activity_image)).setImageBitmap(
                                            ServerSync.toCircle(size, ServerSync.getInstance().loadBitmapFromFile(context,
                                                    Connector.getInstance().getCachedFileName(context, workshop.imageUrl, workshop.lastModified),
                                                    size)));
                                }
                            });
                        }
                    });
                }
            } else {
                ((ImageView)view.findViewById(R.id.activity_image)).setImageResource(R.drawable.logo);
            }

        } else {
            // Returning null gives the fragment no view when ServerSync holds no workshop.
            return null;
        }

        return view;
    }
}
