package net.melronex.appcore.ui.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * RecyclerView that reports item taps and long presses through its own listeners and offers an
 * adapter base class with an optional header and footer row.
 */
public class CustomRecyclerView extends RecyclerView {

    /**
     * Headers + footers adapter.
     */
    public static abstract class HeaderFooterAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
    
        /**
         * Footer view.
         * 
         * @var T
         */
        private T footerView;
    
        /**
         * Header view.
         * 
         * @var T
         */
        private T headerView;
    
        /**
         * Stable ids are switched on here because the flag must be set before the adapter is
         * attached; with getItemId below, an item's id is simply its position.
         */
        public HeaderFooterAdapter() {
            super();
            setHasStableIds(true);
        }
    
        /**
         * @see android.support.v7.widget.RecyclerView.Adapter#getItemCount()
         */
        @Override
        public int getItemCount() {
            // Counts only the header and footer, so with both set and no other rows this returns
            // 2; subclasses add their own rows on top.
            int count = 0;
            
            // Add header
            if (headerView != null) {
                count++;
            }
            
            // Add footer
            if (footerView != null) {
                count++;
            }
            
            return count;
        }
    
        /**
         * @see android.support.v7.widget.RecyclerView.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            // The id equals the position, so ids move with positions rather than staying with
            // content.
            return position;
        }
    
        /**
         * @see android.support.v7.widget.RecyclerView.Adapter#getItemViewType(int)
         */
        @Override
        public int getItemViewType(int position) {
            // View types: 0 for ordinary rows, 1 for the header, 2 for the footer. If the list has
            // a single row and both are set, position 0 counts as the header.
            int type = 0;
            
            // This position is the header
            if (position == 0 && headerView != null) {
                type = 1;
                
            // Else this position is the footer
            } else if (position == getItemCount() - 1 && footerView != null) {
                type = 2;
            }
            
            return type;
        }
    
        /**
         * Create view holders for header/footer.
         *
         * @see android.support.v7.widget.RecyclerView.Adapter#onCreateViewHolder(android.view.ViewGroup, int)
         */
        @Override
        public T onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // The stored holder instance itself is returned instead of a new one, so each header
            // or footer holder can back only one row. Type 0 yields null, so subclasses have to
            // create holders for their own row types.
            T viewHolder = null;
            
            // Type of view corresponds to header?
            if (viewType == 1) {
                viewHolder = headerView;
                
            // Else corresponds to footer?
            } else if (viewType == 2) {
                viewHolder = footerView;
            }
            
            return viewHolder;
        }
    }

    /**
     * Default view holder.
     */
    public static class SimpleViewHolder extends RecyclerView.ViewHolder {

        /**
         * Creates the view holder for this view.
         *
         * @param view View to hold.
         */
        public SimpleViewHolder(final View view) {
            super(view);
        }
    }

    /**
     * On item click callback.
     */
    public interface OnItemClickListener {

        /**
         * An item was clicked.
         *
         * @param view Touched view.
         * @param position Index of view in list.
         */
        void onItemClick(View view, int position);
    }

    /**
     * On long click item callback.
     */
    public interface OnItemLongClickListener {

        /**
         * An item was long clicked.
         *
         * @param view Touched view.
         * @param position Index of view in list.
         */
        void onItemLongClick(View view, int position);
    }

    /**
     * On item click listener.
     *
     * @var OnItemClickListener
     */
    private OnItemClickListener onItemClickListener;

    /**
     * On item long click listener.
     *
     * @var OnItemLongClickListener
     */
    private OnItemLongClickListener onItemLongClickListener;

    /**
     * Creates the custom recycler view.
     *
     * @param context Application context.
     */
    public CustomRecyclerView(final Context context) {
        // Construct parent
        super(context);
        
        // Set up
        setupTouchListener();
    }

    /**
     * Creates the custom recycler view.
     *
     * @param context Application context.
     * @param attrs Attributes for this view.
     */
    public CustomRecyclerView(final Context context, final AttributeSet attrs) {
        // Construct parent
        super(context, attrs);
        
        // Set up
        setupTouchListener();
    }

    /**
     * Set footer view for this recycler view.
     * 
     * Note: This will only work if this recycler view has a header/footer adapter.
     * 
     * @param view Footer view.
     */
    public void setFooterView(final RecyclerView.ViewHolder view) {
        // Has no effect when the adapter is null or not a HeaderFooterAdapter, so call it after
        // setAdapter. The adapter is not notified here; the new footer shows only once the caller
        // refreshes the adapter.
        final RecyclerView.Adapter adapter = getAdapter();
        
        // Have the correct adapter to set?
        if (adapter instanceof HeaderFooterAdapter) {
            ((HeaderFooterAdapter) adapter).footerView = view;
        }
    }

    /**
     * Set header view for this recycler view.
     * 
     * Note: This will only work if this recycler view has a header/footer adapter.
     * 
     * @param view Header view.
     */
    public void setHeaderView(final RecyclerView.ViewHolder view) {
        // Same rules as setFooterView: it needs a HeaderFooterAdapter already attached, and the
        // caller has to notify the adapter.
        final RecyclerView.Adapter adapter = getAdapter();
        
        // Have the correct adapter to set?
        if (adapter instanceof HeaderFooterAdapter) {
            ((HeaderFooterAdapter) adapter).headerView = view;
        }
    }

    /**
     * Register a callback to be invoked when an item of this recycler view is clicked.
     *
     * @param listener On item click listener.
     */
    public void setOnItemClickListener(final CustomRecyclerView.OnItemClickListener listener) {
        // Passing null stops click callbacks; taps are still fed to the gesture detector.
        onItemClickListener = listener;
    }

    /**
     * Register a callback to be invoked when an item of this recycler view is long clicked.
     *
     * @param listener On item long click listener.
     */
    public void setOnItemLongClickListener(final CustomRecyclerView.OnItemLongClickListener listener) {
        // Passing null stops long-click callbacks.
        onItemLongClickListener = listener;
    }

    /**
     * Set up touch listener.
     */
    public void setupTouchListener() {
        // Add listener
        addOnItemTouchListener(new OnItemTouchListener() {

            /**
             * Gesture listener.
             */
            private GestureListener gestureListener = new GestureListener();

            /**
             * Gesture detector.
             */
            private GestureDetector gestureDetector = new GestureDetector(getContext(), gestureListener);

            /**
             * Intercept parent touches?
             */
            @Override
            public void onRequestDisallowInterceptTouchEvent(final boolean disallowIntercept) {
                // Ignore
            }

            /**
             * Intercept touch.
             */
            @Override
            public boolean onInterceptTouchEvent(final RecyclerView recycler, final MotionEvent event) {
                // This is null when the touch lands outside every child, for example in padding or
                // the gap between rows.
                gestureListener.touchedView = recycler.findChildViewUnder(event.getX(), event.getY());

                // Have touched view?
                if (gestureListener.touchedView != null) {
                    // The item count is captured at touch time. The gesture callbacks compare it
                    // with the current count and drop the event if the adapter changed size
                    // meanwhile, so a position is never reported against a different data set.
                    gestureListener.itemCount = recycler.getAdapter().getItemCount();
                    // The value stored here is what the listeners receive as the position.
                    gestureListener.position = recycler.getChildAdapterPosition(gestureListener.touchedView);
                    // Only events over a child reach the detector, so a gesture that starts on
                    // empty space never produces a click.
                    gestureDetector.onTouchEvent(event);
                }

                // Returning false means this listener never takes over the touch stream. Scrolling
                // and child views still get every event; the detector only observes, and
                // onTouchEvent below is never called.
                return false;
            }

            /**
             * Handle touch.
             */
            @Override
            public void onTouchEvent(final RecyclerView recycler, final MotionEvent event) {
                // Ignore
            }

            /**
             * Private gesture listener class.
             */
            class GestureListener extends GestureDetector.SimpleOnGestureListener {

                /**
                 * Item count.
                 *
                 * @var int
                 */
                private int itemCount;

                /**
                 * Touched item position.
                 *
                 * @var int
                 */
                private int position;

                /**
                 * Touched view.
                 *
                 * @var View
                 */
                private View touchedView;

                /**
                 * Long press detected.
                 */
                @Override
                public void onLongPress(final MotionEvent event) {
                    // Valid?
                    if (itemCount == getAdapter().getItemCount() && onItemLongClickListener != null) {
                        // Skipped when the item count differs from the one captured at touch time.
                        onItemLongClickListener.onItemLongClick(touchedView, position);
                    }
                }

                /**
                 * Single tap detected.
                 */
                @Override
                public boolean onSingleTapUp(final MotionEvent event) {
                    // True tells the detector the tap was consumed. It stays false when no
                    // listener is set or the item count changed.
                    boolean consumed = false;

                    if (itemCount == getAdapter().getItemCount() && onItemClickListener != null) {
                        consumed = true;
                        onItemClickListener.onItemClick(touchedView, position);
                    }

                    return consumed;
                }
            }
        });
    }
}
