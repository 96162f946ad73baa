/*
 * Shows a fixed informational page in the menu by inflating its layout; it reads no data and wires
 * no listeners.
 */
package net.melronex.youdive.ui.menu;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.melronex.youdive.R;

public class InfoFragment extends Fragment {
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_menu_info, container, false);
	}
}
