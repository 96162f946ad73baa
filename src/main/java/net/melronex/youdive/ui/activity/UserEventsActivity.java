/*
 * Lists the events of the current guest user and opens an event's picture full screen when its row
 * is tapped. onCreate reads the guest user from the ServerSync singleton, keeps only events that
 * are live right now, sorts them, and fills a ListView through the inner EventAdapter. The adapter
 * reads the activity's events list and the eventsList view directly. That list is built once in
 * onCreate and is the only data source for both the adapter and the click handler, so positions in
 * the list match indices in events.
 */
package net.melronex.youdive.ui.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import net.melronex.appcore.ui.activity.PictureSliderActivity;
import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.youdive.R;
import net.melronex.youdive.model.ServerSync;
import net.melronex.youdive.model2.EventRecord;
import net.melronex.youdive.model2.PurchasedItem;
import net.melronex.youdive.model2.UserProfile;

public class UserEventsActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ArrayList<EventRecord> events;
    private UserProfile guide;
    private EventAdapter adapter;
    private ListView eventsList;

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    public void onCloseClick(View view) {
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_events);

        guide = ServerSync.getInstance().guestUser;

        if (guide == null) {

            // With no guest user there is nothing to show, so the activity finishes at once and
            // the list is never set up.
            onCloseClick(null);

        } else {

            events = new ArrayList<>();
            // Only purchased items of type EVENT contribute events, and an item's events are
            // copied only if published, already past their publish date and not yet ended, so both
            // future and expired events are left out.
            for (int i = 0; i < guide.extras.size(); ++i) {
                PurchasedItem item = guide.extras.get(i);
                if (item.type == PurchasedItem.ContentType.EVENT) {
                    for (int j = 0; j < item.events.size(); ++j) {
                        EventRecord e = item.events.get(j);
                        if (e.published && e.publishDate.compareTo(new Date()) < 0 && e.endDate.compareTo(new Date()) > 0)
                            events.add(e);
                    }
                }
            }
            // Orders by EventRecord's own natural ordering.
            Collections.sort(events);

            // Add margin to top
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) findViewById(R.id.events_holder).getLayoutParams();
            // Pushes the list below the area reserved at the top, using the value from
            // getTopMargin.
            lp.topMargin = getTopMargin();

            // Set title
            TextView txt = (TextView) findViewById(R.id.events_title);
            txt.setText(guide.name);

            // Initialize list view
            adapter = new EventAdapter();
            eventsList = (ListView) findViewById(R.id.events_list);
            eventsList.setAdapter(adapter);
            eventsList.setOnItemClickListener(this);

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes events directly, because the adapter's getCount and getItem read
        // the same list.
        EventRecord event = events.get(position);
        // Events without an image URL do nothing when tapped.
        if (event.imageUrl != null && event.imageUrl.length() > 0) {
            Intent i = new Intent(UserEventsActivity.this, PictureSliderActivity.class);
            i.putExtra("index", 0);
            i.putExtra("last_modified", event.lastModified);
            i.putExtra("style", PictureSliderActivity.SliderStyle.DARK);
            i.putExtra("urls", new String[] {event.imageUrl});
            startActivity(i);
            overridePendingTransition(R.anim.slide_in, R.anim.none);
        }
    }

    /**
     * Backed by the activity's events list rather than ArrayAdapter's own storage: getCount and
     * getItem are overridden, and super.getView is used only to inflate or reuse a view_event row.
     */
    public class EventAdapter extends ArrayAdapter {

        private DateFormat dateFormat = DateFormat.getDateInstance();

        public EventAdapter() {
            super(UserEventsActivity.this, R.layout.view_event, R.id.event_title);
        }

        public EventRecord getEvent(int position) {
            return events.get(position);
        }

        @Override
        public int getCount() {
            return events.size();
        }

        @Override
        public Object getItem(int position) {
            return getEvent(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            boolean isNewView = convertView == null;

            // Inflates view_event or reuses the recycled view, and fills event_title with
            // getItem's text, which is overwritten just below.
            View view = super.getView(position, convertView, parent);

            // Set title text
            TextView txt;

            txt = (TextView) view.findViewById(R.id.event_title);
            EventRecord event = getEvent(position);
            txt.setText(event.title);

            txt = (TextView) view.findViewById(R.id.event_text);
            txt.setText(event.text);

            txt = (TextView) view.findViewById(R.id.event_date);
            txt.setVisibility(View.VISIBLE);
            // Builds "start - end". If both dates are null, only the menu_event_new_date text is
            // shown. If the two dates are equal, the result is a single date with no dash. If only
            // the start is null, the placeholder text comes first, followed by " - end".
            txt.setText(String.format(
                    "%s%s%s",
                    event.startDate == null ? getString(R.string.menu_event_new_date) : dateFormat.format(event.startDate),
                    (event.startDate == null && event.endDate == null) || (event.startDate != null && event.startDate.compareTo(event.endDate) == 0) ? "" : " - ",
                    event.startDate == null && event.endDate == null ? "" : (event.endDate == null ? getString(R.string.menu_event_new_date) : dateFormat.format(event.endDate))
            ));

            final LoadingImageView imageView = (LoadingImageView) view.findViewById(R.id.event_image);
            if (event.imageUrl != null && event.imageUrl.length() > 0) {
                // Remote URLs are loaded by the view itself, keyed by lastModified. Any other
                // string is treated as a local Uri and decoded synchronously at the list's
                // measured width.
                if (event.imageUrl.startsWith("http")) {
                    imageView.loadImage(event.imageUrl, event.lastModified);
                } else {
                    Drawable drawable = new BitmapDrawable(
                            getResources(),
                            ServerSync.getInstance().loadBitmap(
                                    UserEventsActivity.this,
                                    Uri.parse(event.imageUrl),
                                    parent.getMeasuredWidth()
                            )
                    );
                    imageView.setImageDrawable(drawable);
                }
            } else {
                // Rows are recycled, so the placeholder must be set explicitly or a previous
                // event's image would remain.
                imageView.setImageDrawable(ContextCompat.getDrawable(UserEventsActivity.this, R.drawable.no_image));
            }

            // Hide icon
            view.findViewById(R.id.event_icon).setVisibility(View.GONE);

            // The layout listener is attached only when the row is first inflated, because
            // recycled views already carry one.
            if (isNewView) {
                // Keep the image at 16:9, but no taller than 40% of the list
                final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // For example, a 1080 px wide image on a 1200 px tall list gives
                        // min(607.5, 480), so h is 480.
                        int h = (int)Math.min(imageView.getMeasuredWidth() / 16.0 * 9.0, eventsList.getMeasuredHeight() * 0.4);
                        // Only changing the height when it differs stops requestLayout from
                        // triggering a new global layout pass on every pass.
                        if (imageView.getMeasuredHeight() != h) {
                            lp.height = h;
                            imageView.requestLayout();
                        }
                    }
                });
            }

            return view;
        }
    }
}
