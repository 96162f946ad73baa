/*
 * Shows a swipeable gallery of pictures read from the launching Intent, starting at the "index"
 * extra. The pictures are either remote "urls" with optional last-modified dates, or drawable
 * "resources" ids. A ViewPager backed by the inner PictureAdapter reads the activity's arrays. The
 * activity also listens for page changes and highlights the matching dot in a page-control row
 * built in onCreate. Tapping a picture toggles the shared fullscreen flag, which
 * onWindowFocusChanged turns into hidden or shown system bars and action bar. The DARK style
 * switches to a black background, dark dots and a white close icon.
 */
package net.melronex.appcore.ui.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Date;

import net.melronex.appcore.R;
import net.melronex.appcore.ui.view.LoadingImageView;

public class PictureSliderActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {
	
	public enum SliderStyle {
		LIGHT,
		DARK
	}
	
	/**
	 * Filled only when the Intent has no "urls" extra; urls takes precedence everywhere it is
	 * read.
	 */
	private ArrayList<Integer> resourceIds;
	private String[] urls;	
	private ViewPager pager;
	private int initialIndex;
	/**
	 * Flipped by taps and forced to true whenever the window gains focus.
	 */
	private boolean fullscreen = false;
	private LinearLayout pageControl;
	/**
	 * One date used for every URL, unless lastModifiedList supplies a date per position.
	 */
	private Date lastModified;
	private ArrayList<Date> lastModifiedList;
	
	private View.OnClickListener toggleListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		    // The new value is passed as hasFocus. Toggling on hides the bars, because true also
		    // forces fullscreen there. Toggling off passes false, which leaves the flag off and
		    // shows the bars.
		    fullscreen = !fullscreen;
		    onWindowFocusChanged(fullscreen);
		}
	};

	@Override
	public void onBackPressed() {
	    // Close
	    finish();
	    overridePendingTransition(R.anim.none, R.anim.slide_out);
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
	
	@Override
	public void onPageSelected(int pageIndex) {
		// Dots sit in page order, so the dot at pageIndex becomes opaque and every other dot is
		// dimmed to 0.6.
		for (int i = 0; i < pageControl.getChildCount(); i++) {
			pageControl.getChildAt(i).setAlpha(i == pageIndex ? 1 : 0.6f);
		}
	}
	
	public void onCloseClick (View view) {
	    // Close
	    finish();
	    overridePendingTransition(R.anim.none, R.anim.slide_out);
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		initialIndex = intent.getIntExtra("index", 0);
		if (intent.hasExtra("urls")) {
		    lastModified = intent.hasExtra("last_modified") ?(Date) intent.getSerializableExtra("last_modified") : null;
		    lastModifiedList = intent.hasExtra("last_modified_array") ?(ArrayList<Date>) intent.getSerializableExtra("last_modified_array") : null;
		    urls = intent.hasExtra("urls") ? intent.getStringArrayExtra("urls") : null;
		} else {
		    resourceIds = intent.hasExtra("resources") ? intent.getIntegerArrayListExtra("resources") : null;
		}
		setContentView(R.layout.activity_picture_slider);
		super.onCreate(savedInstanceState);
		
		PictureAdapter adapter = new PictureAdapter(this);
		pager = findViewById(R.id.pager);
		pager.setAdapter(adapter);
		// The initial page is set before the listener is added, so onPageSelected is not called
		// for it; the dot loop below sets the starting alpha instead.
		pager.setCurrentItem(initialIndex);
		pager.addOnPageChangeListener(this);

		// Page control
		pageControl = findViewById(R.id.page_control);
		// Converts dp sizes to pixels; at density 2.0 each dot is 16×16 px with 20 px top and
		// bottom margins.
		float density = getResources().getDisplayMetrics().density;
		int pageControlItemId = R.drawable.page_control_item;
		if (intent.hasExtra("style") && intent.getSerializableExtra("style") == SliderStyle.DARK) {
			pager.setBackgroundColor(Color.BLACK);
			pageControl.setBackgroundColor(0xEE000000); 
			pageControlItemId = R.drawable.page_control_item_dark;
			((ImageButton) findViewById(R.id.close_button)).setImageDrawable(android.support.v4.app.ActivityCompat.getDrawable(this, R.drawable.icon_close_white));
		}
		// The loop counts down and inserts each dot at index 0, so the final row runs 0..n-1 from
		// left to right. For n=3 it adds dot 2, then 1 before it, then 0 before that. Only dot 0
		// has no left gap.
		for (int i = (urls != null ? urls.length : resourceIds.size()) - 1; i >= 0; i--) {
			View item = new View(this);
			item.setBackgroundResource(pageControlItemId);
			item.setAlpha(i == initialIndex ? 1 : 0.6f);	
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (8.f * density), (int) (8.f * density));
			params.bottomMargin = (int) (10.f * density);
			params.leftMargin = (int) ((i == 0 ? 0 : 7.f) * density);
			params.topMargin = params.bottomMargin;
			item.setLayoutParams(params);
			pageControl.addView(item, 0);
		}
		int itemCount = urls != null ? urls.length : resourceIds.size();
		// The dot row is hidden for a single picture or none, and for more than 12 pictures.
		// pageControl still refers to the detached row, so onPageSelected keeps updating it
		// without effect.
		if (itemCount <= 1 || itemCount > 12) {
		    // Remove
		    ((ViewGroup) pageControl.getParent()).removeView(pageControl);
		}
	}
	
	public class PictureAdapter extends PagerAdapter {
		private Context context;
		private LayoutInflater inflater;

		public PictureAdapter(Context context) {
	        super();
	        this.context = context;
	        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

		@Override
		public int getCount() {
			return urls != null ? urls.length : (resourceIds != null ? resourceIds.size() : 0);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is the inflated view itself, as returned by instantiateItem.
			return view == object;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// Inflated without attaching, because instantiateItem must add the view to the
			// container itself.
			View view = inflater.inflate(R.layout.fragment_picture, container, false);
			if (view != null) {
				// The toggle is set on the page, the loading view and its inner image view, so a
				// tap anywhere on the page flips fullscreen.
				view.setOnClickListener(toggleListener);
			    LoadingImageView picture = view.findViewById(R.id.picture_slider_picture);
                if (picture != null) {
                    picture.setOnClickListener(toggleListener);
                    picture.getImageView().setOnClickListener(toggleListener);
                    if (urls != null) {
                        // Uses the per-position date when a list was passed, otherwise the shared
                        // date, which may be null.
                        picture.loadImage(urls[position], lastModifiedList != null ? lastModifiedList.get(position) : lastModified);
                    } else {
                        picture.setResourceDrawable(resourceIds.get(position));
                    }
                }
				container.addView(view);
			}
			return view;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		    // Clearing the drawable of a page leaving the pager drops its reference to the loaded
		    // image.
		    if (object instanceof ViewGroup) {
		        LoadingImageView picture = ((ViewGroup) object).findViewById(R.id.picture_slider_picture);
		        if (picture != null) {
		            picture.setImageDrawable(null);
		        }
		    }
		    container.removeView((View) object);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    
	    // Regaining focus, for example after a dialog or an app switch, always re-enters
	    // fullscreen, even if the user had toggled the bars back on.
	    if (hasFocus) {
	        fullscreen = true;
	    }
	    
	    if (fullscreen) {
	        // Before JELLY_BEAN only the window FLAG_FULLSCREEN is available. From JELLY_BEAN
	        // system UI flags hide the status bar while keeping the layout stable. From KITKAT
	        // sticky immersive mode re-hides bars the user swipes in.
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        }
	        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN :
	                0;
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	            flag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	        }
	        getWindow().getDecorView().setSystemUiVisibility(flag);
	        ActionBar bar = getActionBar();
	        if (bar != null) {
	            bar.hide();
	        }
	    } else {
	        // Visibility 0 clears all system UI flags, so the bars show again.
	        getWindow().getDecorView().setSystemUiVisibility(0);
	        ActionBar bar = getActionBar();
	        if (bar != null) {
	            bar.show();
	        }
	    }
	}
}
