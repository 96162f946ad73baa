/*
 * Shows a static reservation page by inflating fragment_menu_reserve without attaching it to the
 * container; it keeps no state and sets no listeners.
 */
package net.melronex.youdive.ui.menu;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.melronex.youdive.R;

public class ReserveFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu_reserve, container, false);
    }

}
