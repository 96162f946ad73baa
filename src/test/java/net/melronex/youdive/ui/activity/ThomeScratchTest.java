package net.melronex.youdive.ui.activity;

import android.view.View;
import android.widget.EditText;
import net.melronex.youdive.R;
import net.melronex.youdive.Ui;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThomeScratchTest {
    @Test
    public void t() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Ui.waitUntil(() -> home.findViewById(R.id.loading).getVisibility() == View.GONE, 20000);
        EditText field = home.findViewById(R.id.search_field);
        home.findViewById(R.id.search_button).performClick();
        System.out.println("DBG after click: focus=" + home.getCurrentFocus() + " hasFocus=" + field.hasFocus() + " filter=" + home.findViewById(R.id.search_field_filter_holder).getVisibility() + " touchmode=" + field.isInTouchMode() + " focusable=" + field.isFocusable()+ " winfocus=" + home.hasWindowFocus());
        Ui.idle(200);
        System.out.println("DBG after idle: focus=" + home.getCurrentFocus() + " filter=" + home.findViewById(R.id.search_field_filter_holder).getVisibility());
    }
}
