/*
 * Loads news records from ServerSync when the view is created and lists them in a
 * CustomRecyclerView; tapping a row opens ActivityDetailFragment with that record. The loading
 * view shows first, and the callback, moved to the UI thread, either fills the list through
 * NewsAdapter or shows the empty message. The items field holds the latest result and is shared by
 * the adapter and the click handler. NewsAdapter draws each row's title and a circular thumbnail,
 * using the cached file when present and otherwise downloading it and applying it only if the row
 * still shows the same position.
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
import net.melronex.appcore.ui.view.CustomRecyclerView.SimpleViewHolder;
import net.melronex.youdive.R;
import net.melronex.youdive.model.ServerSync;
import net.melronex.youdive.model2.ActivityRecord;
import net.melronex.youdive.ui.activity.MenuActivity;
import net.melronex.youdive.ui.view.LoadingView;

public class NewsFragment extends Fragment implements CustomRecyclerView.OnItemClickListener {

    /**
     * Null until a non-empty result arrives; the adapter and click listener are installed only
     * after it is set.
     */
    private ArrayList<ActivityRecord> items;
    private NewsAdapter adapter;

    @Override
    public void onItemClick(View view, final int position) {
        final ActivityRecord record = items.get(position);
        final ActivityDetailFragment fragment = new ActivityDetailFragment();
        Bundle args = new Bundle();
        // The record travels as a JSON string under "news" because the Bundle holds the serialized
        // form, not the object.
        args.putString("news", record.toJson().toString());
        fragment.setArguments(args);
        ((MenuActivity) getActivity()).showFragment(fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_menu_activities, container, false);

        ((TextView)view.findViewById(R.id.title)).setText(R.string.menu_news);

        final LoadingView loadingView = (LoadingView)view.findViewById(R.id.loading);
        final CustomRecyclerView list = (CustomRecyclerView)view.findViewById(R.id.list);
        loadingView.showMessage(R.string.menu_news_loading);
        // getNews returns asynchronously, so the view is returned with only the loading message
        // visible.
        ServerSync.getInstance().getNews(getActivity(), new ServerSync.Callback<ArrayList<ActivityRecord>>() {

            @Override
            public void onResult(String error, final ArrayList<ActivityRecord> records) {
                // The screen may have been left before the result arrived.
                if (getActivity() == null)
                    return;

                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        loadingView.hide();

                        // A null result and an empty list both lead to the empty view.
                        if (records != null && records.size() > 0) {
                            list.setVisibility(View.VISIBLE);
                            view.findViewById(R.id.emptyView).setVisibility(View.GONE);

                            // items must be assigned before the adapter is created, since
                            // getItemCount and bindView read it.
                            items = records;
                            adapter = new NewsAdapter();
                            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                            list.setLayoutManager(layoutManager);
                            list.setAdapter(adapter);

                            // The click listener is attached only when there are rows to click.
                            list.setOnItemClickListener(NewsFragment.this);

                        } else {
                            list.setVisibility(View.GONE);
                            view.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
                            ((TextView)view.findViewById(R.id.emptyView)).setText(R.string.menu_news_empty);
                        }
                    }
                });

            }
        });

        return view;
    }

    /**
     * Inner class so it can read the fragment's items and getActivity directly.
     */
    public class NewsAdapter extends CustomRecyclerView.HeaderFooterAdapter {
        private LayoutInflater inflater;

        public NewsAdapter() {
            this.inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getItemCount() {
            // The total is the header and footer count from the base adapter plus one per record.
            return super.getItemCount() +
                    items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindView((SimpleViewHolder) holder, position);
        }

        public void bindView(final SimpleViewHolder holder, int position) {
            final Context context = getActivity();
            // Converts 80dp to pixels, used both as decode size and circle size; e.g. density 2.0
            // gives 160px.
            final int size = (int)(80 * context.getResources().getDisplayMetrics().density);

            final ActivityRecord record = items.get(position);
            ((TextView)holder.itemView.findViewById(R.id.list_title)).setText(record.title);

            if (record.imageUrl != null && !record.imageUrl.isEmpty()) {
                // The tag records which position this row now shows, so a late download callback
                // can check it.
                holder.itemView.findViewById(R.id.list_image).setTag(Integer.valueOf(position));

                // The cache is keyed by URL and lastModified, so a new lastModified value for the
                // same URL forces a download.
                if (Connector.getInstance().isCached(context, record.imageUrl, record.lastModified)) {

                    ((ImageView)holder.itemView.findViewById(R.id.list_image)).setImageBitmap(
                            ServerSync.toCircle(size, ServerSync.getInstance().loadBitmapFromFile(context,
                                    Connector.getInstance().getCachedFileName(context, record.imageUrl, record.lastModified),
                                    size)));

                } else {
                    // Downloads asynchronously; onStart needs no action, and the image is set only
                    // in onComplete.
                    Connector.getInstance().reloadFile(context, record.imageUrl, record.lastModified, new Connector.FileCallback() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onComplete(String error, String fileName) {

                            // Only set the image if the row still shows this position.
                            ((Activity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Recycled rows can be rebound to another position before the
                                    // download ends; the tag comparison drops such stale results.
                                    if ((int)holder.itemView.findViewById(R.id.list_image).getTag() == position) {
                                        ((ImageView)holder.itemView.findViewById(R.id.list_image)).setImageBitmap(
                                                ServerSync.toCircle(size, ServerSync.getInstance().loadBitmapFromFile(context,
                                                        Connector.getInstance().getCachedFileName(context, record.imageUrl, record.lastModified),
                                                        size)));
                                    }
                                }
                            });
                        }
                    });
                }

            } else {
                // A download still pending for this row's earlier position must not match.
                holder.itemView.findViewById(R.id.list_image).setTag(-1);
                ((ImageView) holder.itemView.findViewById(R.id.list_image)).setImageResource(R.drawable.logo);
            }
        }

        /**
         * Every row uses the same layout; viewType does not change it.
         */
        public SimpleViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            return new SimpleViewHolder(inflater.inflate(R.layout.view_activities_list_item, parent, false));
        }
    }

}
