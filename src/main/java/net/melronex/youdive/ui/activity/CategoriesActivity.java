/*
 * Shows every entry of ServerSync's categories map as a sorted list of toggleable rows and stores
 * each entry's shown flag. onCreate copies the map's values into a local list, which the adapter
 * indexes by position. Tapping a row flips its selected state and writes the new flag to the map
 * entry whose key is the row's tag, the category uid. Select all and select none change only the
 * local list and rebind the rows. onBackClick copies every local flag back into the map before
 * returning RESULT_OK.
 */
package net.melronex.youdive.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import net.melronex.appcore.connector.Connector;
import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.youdive.R;
import net.melronex.youdive.model.ServerSync;
import net.melronex.youdive.model2.PoiRecord;

/**
 * Lets the user pick which categories from ServerSync's categories map are shown. Each toggle writes
 * straight into the shared PoiRecord.
 */
public class CategoriesActivity extends BaseActivity {
    /**
     * Local, sorted copy of the map's values; adapter positions index into it, and onBackClick
     * writes its shown flags back to the map.
     */
    private ArrayList<PoiRecord>     categories;
    private CustomRecyclerView       categoriesList;
    private CategoriesAdapter        adapter;

    public void onBackClick(View v) {
        // Each map entry is looked up by the record's uid, so flags set by select all or select
        // none, which touch only this list, reach the map here.
        for (PoiRecord category : categories)
            ServerSync.getInstance().categories.get(category.uid).shown = category.shown;
        setResult(Activity.RESULT_OK);
        finish();
        // Calling overridePendingTransition right after finish replaces the default exit animation
        // with the slide-out.
        overridePendingTransition(R.anim.none, R.anim.slide_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories);
        categories = new ArrayList<>();
        // Sorting uses PoiRecord's own ordering, so the list order, not the map's iteration order,
        // decides row positions.
        categories.addAll(ServerSync.getInstance().categories.values());
        Collections.sort(categories);
        categoriesList = (CustomRecyclerView) findViewById(R.id.categories_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        categoriesList.setLayoutManager(layoutManager);
        adapter = new CategoriesAdapter();
        categoriesList.setAdapter(adapter);
        categoriesList.setOnItemClickListener(new CustomRecyclerView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The row is toggled first, then the map is looked up by the tag that bindItem set
                // to the category uid, so the flag lands on the category the row shows even after
                // the row view was recycled.
                view.setSelected(!view.isSelected());
                ServerSync.getInstance().categories.get(view.getTag()).shown = view.isSelected();
            }
        });
    }

    public void onSelectAllClick(View v) {
        for (PoiRecord category : categories)
            category.shown = true;
        // Rebinding every row lets bindItem reset each row's selected state from the new flags.
        adapter.notifyDataSetChanged();
    }

    public void onSelectNoneClick(View v) {
        for (PoiRecord category : categories)
            category.shown = false;
        adapter.notifyDataSetChanged();
    }

    public class CategoriesAdapter extends CustomRecyclerView.HeaderFooterAdapter {
        private LayoutInflater inflater = LayoutInflater.from(CategoriesActivity.this);

        @Override
        public int getItemCount() {
            // The base adapter's own count, for its header and footer rows, plus one row per
            // category.
            return super.getItemCount() + categories.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((CustomRecyclerView.SimpleViewHolder) holder, position);
        }

        /**
         * Only positions where getItemViewType(position) is 0 are bound as categories. The same 0 picks the
         * category layout in createItemHolder.
         */
        public void bindItem(CustomRecyclerView.SimpleViewHolder holder, int position) {
            if (getItemViewType(position) == 0) {
                final PoiRecord category = categories.get(position);
                // The uid tag lets the click listener and the download callback tell which
                // category a row currently shows.
                holder.itemView.setTag(category.uid);
                holder.itemView.setSelected(category.shown);
                ((TextView) holder.itemView.findViewById(R.id.categories_list_title)).setText(category.name);
                // There are three image cases. No URL gives the placeholder, a file cached for
                // this URL and lastModified is decoded at once, and anything else is downloaded
                // first. The size passed is 60 dp in pixels, e.g. 60 × 2.0 = 120 at density 2.0.
                if (category.imageUrl == null || category.imageUrl.isEmpty()) {
                    ((ImageView) holder.itemView.findViewById(R.id.categories_list_image)).setImageResource(R.drawable.no_image);
                } else if (Connector.getInstance().isCached(CategoriesActivity.this, category.imageUrl, category.lastModified)) {
                    ((ImageView) holder.itemView.findViewById(R.id.categories_list_image)).setImageBitmap(ServerSync.getInstance().loadBitmapFromFile(CategoriesActivity.this, Connector.getInstance().getCachedFileName(CategoriesActivity.this, category.imageUrl, category.lastModified), (int)(60 * getResources().getDisplayMetrics().density)));
                } else {
                    // Not cached yet: download the image and show it once it is there
                    Connector.getInstance().reloadFile(CategoriesActivity.this, category.imageUrl, category.lastModified, new Connector.FileCallback() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onComplete(String filename, String code) {
                            // The file callback is not assumed to run on the main thread, so the
                            // ImageView update is posted to it. A row recycled meanwhile shows
                            // another category (its tag) and keeps its image.
                            CategoriesActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (category.uid.equals(holder.itemView.getTag()))
                                        ((ImageView) holder.itemView.findViewById(R.id.categories_list_image)).setImageBitmap(ServerSync.getInstance().loadBitmapFromFile(CategoriesActivity.this, Connector.getInstance().getCachedFileName(CategoriesActivity.this, category.imageUrl, category.lastModified), (int)(60 * getResources().getDisplayMetrics().density)));
                                }
                            });
                        }
                    });
                }
            }
        }

        public CustomRecyclerView.SimpleViewHolder createItemHolder(ViewGroup parent, int viewType) {
            // The base adapter builds a holder for every type first. Only type 0, the category
            // type, replaces it with an inflated category row, so other types keep the base
            // holder.
            CustomRecyclerView.SimpleViewHolder holder = (CustomRecyclerView.SimpleViewHolder) super.onCreateViewHolder(parent, viewType);
            if (viewType == 0)
                holder = new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_categories_list_item, parent, false));
            return holder;
        }
    }
}
