/*
 * Fetches the activity records from ServerSync and lists them in a CustomRecyclerView, with a
 * loading message until the callback arrives and an empty view when it delivers null or no
 * records. Each row shows the title and a circular image, either decoded from Connector's cache or
 * downloaded asynchronously, with the logo when the URL is missing. The image view's tag holds the
 * position the row was last bound to, so a download that finishes late draws only into a row still
 * showing that position. Tapping a row passes the record as JSON to ActivityDetailFragment through
 * MenuActivity.showFragment.
 */
package net.melronex.youdive.ui.menu;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.melronex.appcore.connector.Connector;
import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.youdive.R;
import net.melronex.youdive.model.ServerSync;
import net.melronex.youdive.model2.ActivityRecord;
import net.melronex.youdive.ui.activity.MenuActivity;
import net.melronex.youdive.ui.view.LoadingView;

public class ActivityListFragment extends Fragment implements CustomRecyclerView.OnItemClickListener {

    /**
     * Inner class so that it can read the fragment's activities list and getActivity(). It must
     * only be created after activities has been assigned, because getItemCount reads that list.
     */
    public class ActivityListAdapter extends CustomRecyclerView.HeaderFooterAdapter {

        private LayoutInflater inflater;

        public ActivityListAdapter() {
            super();
            // The inflater comes from the hosting activity, so the adapter has to be built while
            // the fragment is attached.
            inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getItemCount() {
            // Adds the records to the base adapter's own count, while bindActivity uses the
            // position directly as an index into activities.
            return super.getItemCount() + activities.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is passed through unchanged, so every row is inflated from the same item
            // layout.
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindActivity((CustomRecyclerView.SimpleViewHolder) holder, position);
        }

        public void bindActivity(final CustomRecyclerView.SimpleViewHolder holder, final int position) {
            final Context context = getActivity();
            // 80dp converted to pixels, e.g. a density of 1.5 gives 120. The same value is the
            // decode size and the circle size.
            final int size = (int) (80 * context.getResources().getDisplayMetrics().density);
            final ActivityRecord record = activities.get(position);
            ((TextView) holder.itemView.findViewById(R.id.list_title)).setText(record.title);
            if (record.imageUrl != null && !record.imageUrl.isEmpty()) {
                // Stores the position this row now shows. The download callback compares it with
                // the position it was started for.
                holder.itemView.findViewById(R.id.list_image).setTag(Integer.valueOf(position));
                if (Connector.getInstance().isCached(context, record.imageUrl, record.lastModified)) {
                    ((ImageView)holder.itemView.findViewById(R.id.list_image)).setImageBitmap(ServerSync.toCircle(size,
                            ServerSync.getInstance().loadBitmapFromFile(context, Connector.getInstance().
                                    getCachedFileName(context, record.imageUrl, record.lastModified), size)));
                } else {
                    // The callback captures holder, position and record, so it can check the tag
                    // against the position and then decode the file under the same cached name.
                    Connector.getInstance().reloadFile(context, record.imageUrl, record.lastModified, new Connector.FileCallback() {
                        @Override
                        public void onStart() {
                        }
                        @Override
                        public void onComplete(String error, String fileName) {
                            ((Activity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The row may have been recycled for another position in the meantime
                                    if (((Integer)holder.itemView.findViewById(R.id.list_image).getTag()) == position)
                                        ((ImageView)holder.itemView.findViewById(R.id.list_image)).setImageBitmap(ServerSync.toCircle(size,
                                                ServerSync.getInstance().loadBitmapFromFile(context, Connector.getInstance().
                                                getCachedFileName(context, record.imageUrl, record.lastModified), size)));
                                }
                            });
                        }
                    });
                }
            } else {
                // A download still pending for this row's earlier position must not match.
                holder.itemView.findViewById(R.id.list_image).setTag(-1);
                ((ImageView)holder.itemView.findViewById(R.id.list_image)).setImageResource(R.drawable.logo);
            }
        }

        public CustomRecyclerView.SimpleViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            return new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_activities_list_item, parent, false));
        }

    }

    /**
     * Null until the first non-empty ServerSync result is stored on the UI thread. The adapter and
     * the click listener are only installed after that, so they never see null.
     */
    private ArrayList<ActivityRecord> activities;
    private ActivityListAdapter adapter;

    public ActivityListFragment() {
        super();
    }

    @Override
    public void onItemClick(View view, int position) {
        // position is used directly as the index into activities, the same index bindActivity used
        // to draw the row.
        ActivityRecord activity = activities.get(position);
        Fragment fragment = new ActivityDetailFragment();
        Bundle args = new Bundle();
        args.putString("activity", activity.toJson().toString());
        fragment.setArguments(args);
        ((MenuActivity)getActivity()).showFragment(fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_menu_activities, container, false);
        final LoadingView loadingView = (LoadingView) view.findViewById(R.id.loading);
        final CustomRecyclerView list = (CustomRecyclerView) view.findViewById(R.id.list);
        // The message stays until the result callback hides it on the UI thread, whatever the
        // outcome.
        loadingView.showMessage(R.string.menu_activities_loading);
        // The request is started on every onCreateView, so a recreated view fetches the list
        // again.
        ServerSync.getInstance().getActivities(getActivity(), new ServerSync.Callback<ArrayList<ActivityRecord>>() {
            @Override
            public void onResult(String error, final ArrayList<ActivityRecord> activities) {
                // The screen may have been left before the list arrived.
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingView.hide();
                        if (activities != null && activities.size() > 0) {
                            list.setVisibility(View.VISIBLE);
                            view.findViewById(R.id.emptyView).setVisibility(View.GONE);
                            // Stored before the adapter is created, because the adapter's
                            // getItemCount and bindActivity read this field.
                            ActivityListFragment.this.activities = activities;
                            adapter = new ActivityListAdapter();
                            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                            list.setLayoutManager(layoutManager);
                            list.setAdapter(adapter);
                            // The fragment itself handles row taps through onItemClick.
                            list.setOnItemClickListener(ActivityListFragment.this);
                        } else {
                            list.setVisibility(View.GONE);
                            view.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
        return view;
    }

}
