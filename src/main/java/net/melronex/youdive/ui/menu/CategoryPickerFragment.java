/*
 * Makes a sorted copy of the categories when the view is created, and the adapter reads that copy
 * by position when it binds rows. A row click writes the chosen record's uid into the shared
 * current user and pops the fragment. The adapter reads the same uid to mark the selected row. Row
 * images come from a file cache, and an image that is not cached is downloaded first and then set
 * on the UI thread.
 */
package net.melronex.youdive.ui.menu;

import android.app.Fragment;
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
import net.melronex.youdive.ui.activity.MenuActivity;

/**
 * Lists the categories from ServerSync's categories map. Tapping one sets it as the category of the
 * page being edited (ServerSync's current user) and returns to the page form, which shows the
 * category picture when it is rebuilt.
 */
public class CategoryPickerFragment extends Fragment implements CustomRecyclerView.OnItemClickListener {

    /**
     * Sorted by PoiRecord's own ordering, as on the categories screen.
     */
    private ArrayList<PoiRecord> categories;

    public CategoryPickerFragment() {
        super();
    }

    @Override
    public void onItemClick(View view, int position) {
        // The choice is written straight into the shared current user, and no result is handed
        // back to the page form.
        ServerSync.getInstance().currentUser.categoryId = categories.get(position).uid;
        ((MenuActivity) getActivity()).popFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The copy is rebuilt each time the view is created, so changes to the map show up the
        // next time the list opens, not while it is open.
        categories = new ArrayList<>(ServerSync.getInstance().categories.values());
        Collections.sort(categories);

        View view = inflater.inflate(R.layout.fragment_menu_category_picker, container, false);
        CustomRecyclerView list = (CustomRecyclerView) view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(new CategoryAdapter());
        list.setOnItemClickListener(this);
        return view;
    }

    /**
     * One category row per record; the page's current category is shown selected.
     */
    public class CategoryAdapter extends CustomRecyclerView.HeaderFooterAdapter {
        private LayoutInflater inflater = LayoutInflater.from(getActivity());

        @Override
        public int getItemCount() {
            // The row count is the base adapter's count plus one per category, while
            // onBindViewHolder indexes categories with the position as given.
            return super.getItemCount() + categories.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CustomRecyclerView.SimpleViewHolder(inflater.inflate(R.layout.view_categories_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final PoiRecord category = categories.get(position);
            // The image size is 60 dp in pixels, for example 120 at density 2.0, and it is passed
            // to loadBitmapFromFile for decoding.
            final int size = (int) (60 * getResources().getDisplayMetrics().density);
            holder.itemView.setSelected(category.uid.equals(ServerSync.getInstance().currentUser.categoryId));
            ((TextView) holder.itemView.findViewById(R.id.categories_list_title)).setText(category.name);
            // There are three cases: an empty or null URL shows the placeholder, a cached file is
            // decoded at once, and anything else is fetched before it is shown.
            if (category.imageUrl == null || category.imageUrl.isEmpty()) {
                ((ImageView) holder.itemView.findViewById(R.id.categories_list_image)).setImageResource(R.drawable.no_image);
            } else if (Connector.getInstance().isCached(getActivity(), category.imageUrl, category.lastModified)) {
                ((ImageView) holder.itemView.findViewById(R.id.categories_list_image)).setImageBitmap(ServerSync.getInstance().loadBitmapFromFile(getActivity(), Connector.getInstance().getCachedFileName(getActivity(), category.imageUrl, category.lastModified), size));
            } else {
                // Not cached yet: download the image and show it once it is there
                Connector.getInstance().reloadFile(getActivity(), category.imageUrl, category.lastModified, new Connector.FileCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onComplete(String error, String fileName) {
                        // The list may have been left (a pick closes it) before the download ends.
                        if (getActivity() == null)
                            return;
                        // The image is set through runOnUiThread, and the cached file name is
                        // worked out again from the URL and lastModified instead of being taken
                        // from the fileName argument.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ImageView) holder.itemView.findViewById(R.id.categories_list_image)).setImageBitmap(ServerSync.getInstance().loadBitmapFromFile(getActivity(), Connector.getInstance().getCachedFileName(getActivity(), category.imageUrl, category.lastModified), size));
                            }
                        });
                    }
                });
            }
        }
    }
}
