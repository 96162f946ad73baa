/*
 * Builds the main menu screen and hides the workshop entry and its divider when ServerSync has no
 * workshop. A global layout listener keeps the menu content at least 80% as tall as its parent,
 * and onDestroyView removes that listener.
 */
package net.melronex.youdive.ui.menu;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import net.melronex.youdive.R;
import net.melronex.youdive.model.ServerSync;

public class MenuFragment extends Fragment {
	
	/**
	 * Held in a field so onDestroyView can unregister the very instance that was added.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

	@Override
	public void onDestroyView() {
		// The listener sits on the window's observer, which outlives this view.
		getView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
		super.onDestroyView();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_menu, container, false);
	
		final LinearLayout contentHolder = (LinearLayout) rootView.findViewById(R.id.menu_content_holder);
		final ViewGroup parent = (ViewGroup) contentHolder.getParent();

		ServerSync serverSync = ServerSync.getInstance();
		
		if (serverSync.workshop == null) {
			rootView.findViewById(R.id.menu_workshop_divider).setVisibility(View.GONE);
			rootView.findViewById(R.id.menu_workshop).setVisibility(View.GONE);
		}
		
		// keeps the content at least 80% as high as its parent
		contentHolder.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int height = (int) (parent.getMeasuredHeight() * 0.80);
				// Changing only on a difference ends the cycle: requestLayout fires another global
				// layout, which then finds the same height. For example, a parent of 1000 px gives
				// 800 on both passes.
				if (contentHolder.getMinimumHeight() != height) {
					contentHolder.setMinimumHeight(height);
					contentHolder.requestLayout();
				}
			}
		});
		
		return rootView;
	}
}
