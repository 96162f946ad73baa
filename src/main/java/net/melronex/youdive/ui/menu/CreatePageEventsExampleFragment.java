/*
 * Shows a fixed example layout with two images. On every global layout pass it gives both images
 * the same height: 16:9 of the first image's width, capped at 40% of the root view's height. The
 * listener is kept in a field so that onDestroyView can detach it.
 */
package net.melronex.youdive.ui.menu;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.melronex.youdive.R;

public class CreatePageEventsExampleFragment extends Fragment {

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public CreatePageEventsExampleFragment() {
        // Required empty public constructor
    }

    @Override
    public void onDestroyView() {
        // The listener sits on the window's observer, which outlives this view.
        getView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_menu_create_page_events_example, container, false);
        final ImageView imageView1 = (ImageView) rootView.findViewById(R.id.events_example_image_1);
        final LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) imageView1.getLayoutParams();
        final ImageView imageView2 = (ImageView) rootView.findViewById(R.id.events_example_image_2);
        final LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) imageView2.getLayoutParams();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // This uses floating-point division and truncates only at the cast. For example, a
                // width of 1080 gives 607.5, and a root height of 1500 caps it at 600.0, so the
                // height becomes 600.
                int maxHeight = (int) Math.min(imageView1.getMeasuredWidth() / 16.0 * 9.0, rootView.getMeasuredHeight() * 0.4);
                if (imageView1.getMeasuredHeight() != maxHeight) {
                    layoutParams1.height = maxHeight;
                    imageView1.requestLayout();
                }
                // The second image uses the height computed from the first image's width, so the
                // two always match. Each one requests a layout only when its height changes, which
                // keeps the passes from looping.
                if (imageView2.getMeasuredHeight() != maxHeight) {
                    layoutParams2.height = maxHeight;
                    imageView2.requestLayout();
                }
            }
        });
        return rootView;
    }

}
