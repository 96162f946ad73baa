/*
 * Lets the user edit a page profile and submit it: the name, text, links, category, image,
 * addresses, opening days and hours, plus galleries built from the page's purchased extras.
 * onCreateView takes the shared current user as the editable draft, fills the views from it, and
 * loads a second copy from the server as the baseline for comparison. Edits go back into the draft
 * in three ways: syncPageFromViews at each checkpoint, text watchers on the address pages, and the
 * day and time picker dialogs. canGoBack and the submit handler both sync first and then compare
 * the draft with the baseline. The submit handler validates before it hands the draft and the
 * indices of changed extras to the activity.
 */
package net.melronex.youdive.ui.menu;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.TimePicker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.youdive.R;
import net.melronex.youdive.model.ServerSync;
import net.melronex.youdive.model.ServerSync.Callback;
import net.melronex.youdive.model2.AddressRecord;
import net.melronex.youdive.model2.PoiRecord;
import net.melronex.youdive.model2.PurchasedItem;
import net.melronex.youdive.model2.PurchasedItem.ContentType;
import net.melronex.youdive.model2.UserProfile;
import net.melronex.youdive.ui.activity.CreatePageLocationActivity;
import net.melronex.youdive.ui.activity.MenuActivity;
import net.melronex.youdive.ui.activity.MenuActivity.ActivityResultListener;
import net.melronex.youdive.ui.activity.TermsActivity;

/**
 * Serves as the back guard for the menu activity, the click handler for the submit button, and the
 * Done-key handler for the single-line link and phone fields.
 */
public class CreatePageFragment extends Fragment implements MenuActivity.BackGuard, OnClickListener, OnEditorActionListener
{
	/**
	 * Set in onCreateView. Every dialog, picker, bitmap load and fragment switch uses it as its
	 * context.
	 */
	private MenuActivity activity;

	/**
	 * Points to the same object as ServerSync's currentUser, so any edit written here is visible
	 * app-wide straight away.
	 */
	private UserProfile draftPage;
	/**
	 * A separately loaded copy of the same user, keyed by the draft's uid. canGoBack and onClick
	 * read it as the unchanged baseline, and the discard path puts it back in place of the draft.
	 */
	private UserProfile originalPage;

	private View rootView;
	private OnGlobalLayoutListener layoutListener;

	/**
	 * Index 0 holds a copy of the page's own address. Later entries are the AddressRecord objects
	 * of the ADDRESS extras themselves, taken by reference, so edits on those pages go straight
	 * into draftPage.extras.
	 */
	private ArrayList<AddressRecord> addresses;
	/**
	 * Both maps are keyed by position in addresses. One gives the index of the extra and the other
	 * the index within that extra's address list, with -1 in both for the main address at position
	 * 0.
	 */
	private SparseIntArray addressSectionIndexes;
	private SparseIntArray addressItemIndexes;

	/**
	 * The three video lists are parallel and read at the same pager position: a thumbnail URL, a
	 * deleted flag and a modification date.
	 */
	private ArrayList<String> videoUrls;
	private ArrayList<Boolean> videoDeleted;
	private ArrayList<Date> videoDates;

	/**
	 * Parallel to photoDeleted and photoDates. PhotoGalleryAdapter reads all three at the same
	 * position.
	 */
	private ArrayList<String> photoUrls;
	private ArrayList<Boolean> photoDeleted;
	private ArrayList<Date> photoDates;

	private OnClickListener addressClickListener;

	/**
	 * Loaded from R.array.weekdays in the user's locale. The day picker runs from 0 to 7, so the
	 * array needs at least eight entries.
	 */
	private String[] weekdays;
	private NumberPicker dayPicker;
	/**
	 * A value of 0 means no day is chosen. syncPageFromViews writes a day only when its index is
	 * above 0.
	 */
	private int fromDayIndex, toDayIndex;

	private TimePicker timePicker;

	/**
	 * A value of -1 marks an unset from-time. The picker dialog clamps it to 0 when it shows the
	 * picker.
	 */
	private int openingFromHour1 = -1;
	private int openingFromHour2 = -1;
	private int openingFromMinute1 = -1;
	private int openingFromMinute2 = -1;

	/**
	 * These start at 0, not -1, so they count as set in syncPageFromViews as soon as the matching
	 * from-hour is set.
	 */
	private int openingToHour1;
	private int openingToHour2;
	private int openingToMinute1;
	private int openingToMinute2;

	/**
	 * Returns true when the page has no unsaved changes; otherwise asks whether to discard them.
	 */
	@Override
	public boolean canGoBack()
	{
		// Syncs first so that text typed since the last checkpoint is included. Each scalar field
		// is compared, and the draft extras are then compared index by index with their JSON text.
		boolean equal = true;


		// sync potential user changes
		syncPageFromViews();

		// compare all other fields
		if ((draftPage.categoryId == null ? originalPage.categoryId != null : !draftPage.categoryId.equals(originalPage.categoryId)) ||
			draftPage.name.compareTo(originalPage.name) != 0 ||
			draftPage.imageUrl.compareTo(originalPage.imageUrl) != 0 ||
			draftPage.text.compareTo(originalPage.text) != 0 ||
			draftPage.latitude != originalPage.latitude ||
			draftPage.longitude != originalPage.longitude ||
			draftPage.address.compareTo(originalPage.address) != 0 ||
			draftPage.city.compareTo(originalPage.city) != 0 ||
			draftPage.country.compareTo(originalPage.country) != 0 ||
			(draftPage.openingDays == null && originalPage.openingDays != null && originalPage.openingDays.length() > 0) ||
			(draftPage.openingDays != null && draftPage.openingDays.length() > 0 && originalPage.openingDays == null) ||
			(draftPage.openingDays != null && originalPage.openingDays != null && draftPage.openingDays.compareTo(originalPage.openingDays) != 0) ||
			(draftPage.openingHours == null && originalPage.openingHours != null && originalPage.openingHours.length() > 0) ||
			(draftPage.openingHours != null && draftPage.openingHours.length() > 0 && originalPage.openingHours == null) ||
			(draftPage.openingHours != null && originalPage.openingHours != null && draftPage.openingHours.compareTo(originalPage.openingHours) != 0) ||
			draftPage.phone.compareTo(originalPage.phone) != 0 ||
			draftPage.facebook.compareTo(originalPage.facebook) != 0 ||
			draftPage.website.compareTo(originalPage.website) != 0 ||
			draftPage.youtube.compareTo(originalPage.youtube) != 0)
			equal = false;

		// compare other extras
		if (equal)
			for (int i = 0; i < draftPage.extras.size(); i++)
			{
				// A draft extra past the end of the baseline's list counts as a change. For
				// example, a draft with 3 extras against a baseline with 2 flags index 2.
				if (i >= originalPage.extras.size() || draftPage.extras.get(i).toJson().toString().compareTo(originalPage.extras.get(i).toJson().toString()) != 0)
				{
					equal = false;
					break;
				}
			}

		// The dialog does not block. This call still returns false, and leaving happens only
		// later, if the user picks discard.
		if (!equal)
		{
			new AlertDialog.Builder(activity)
					.setTitle(R.string.app_name)
					.setMessage(R.string.dialog_discardPageChanges)
					.setPositiveButton(R.string.label_discardChanges, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The draft is the shared currentUser: the loaded copy takes its place.
							ServerSync.getInstance().currentUser = originalPage;
							activity.popFragment();
						}
					})
					.setNegativeButton(R.string.label_cancel, null)
					.show();
		}

		// True lets the activity go back at once. False keeps the fragment until the dialog is
		// answered.
		return equal;
	}

	public CreatePageFragment()
	{
		// The framework re-creates fragments through this no-argument constructor, so any state
		// comes from ServerSync in onCreateView, not from arguments.
		super();
	}

	@Override
	public void onDestroyView()
	{
		// A sub-screen replaces this fragment, and onCreateView refills the views from draftPage.
		syncPageFromViews();
		// The layout listener sits on the window's observer, which outlives this view.
		rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
		super.onDestroyView();
	}

	/**
	 * Copies the text fields and the picker state back into draftPage. Call it before reading the
	 * draft and before the views go away. The address fields are not read here because their text
	 * watchers already write them.
	 */
	public void syncPageFromViews()
	{
		// These finds assume rootView is still the inflated layout. A call after the views are
		// gone has nothing to read from.
		draftPage.name = ((TextView)rootView.findViewById(R.id.page_name)).getText().toString();
		draftPage.text = ((TextView)rootView.findViewById(R.id.page_text)).getText().toString();

		draftPage.facebook = ((TextView)rootView.findViewById(R.id.page_facebook)).getText().toString();
		draftPage.website = ((TextView)rootView.findViewById(R.id.page_website)).getText().toString();
		draftPage.youtube = ((TextView)rootView.findViewById(R.id.page_youtube)).getText().toString();
		draftPage.phone = ((TextView)rootView.findViewById(R.id.page_phone)).getText().toString();

		// for filling page opening days
		if (fromDayIndex > 0 && toDayIndex > 0)
			draftPage.openingDays = String.format("%s\n%s {%s} %s {%s}", getString(R.string.menu_createPage_openingDays), getString(R.string.menu_createPage_openingDays_from), weekdays[fromDayIndex], getString(R.string.menu_createPage_openingDays_to), weekdays[toDayIndex]);
		else if ((fromDayIndex > 0 || toDayIndex > 0))
			draftPage.openingDays = String.format("%s\n{%s}", getString(R.string.menu_createPage_openingDays), weekdays[fromDayIndex > 0 ? fromDayIndex : toDayIndex]);
		else
			draftPage.openingDays = null;

		// for filling page opening hours
		if ((openingFromHour1 > -1 && openingToHour1 > -1) || (openingFromHour2 > -1 && openingToHour2 > -1))
		{
			// Each part is "FromLabel {time} ToLabel {time}". The braced times are what
			// onCreateView parses back into the four hour slots, in the order from1, to1, from2,
			// to2.
			String part1 = null;
			String part2 = null;

			// The calendar is used only to turn an hour and minute into a Date for the formatter,
			// so the date fields it keeps do not affect the output.
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.format_time), Locale.getDefault());

			if (openingFromHour1 > -1 && openingToHour1 > -1)
			{
				calendar.set(Calendar.HOUR_OF_DAY, openingFromHour1);
				calendar.set(Calendar.MINUTE, openingFromMinute1);
				String from = dateFormat.format(calendar.getTime());

				calendar.set(Calendar.HOUR_OF_DAY, openingToHour1);
				calendar.set(Calendar.MINUTE, openingToMinute1);
				String to = dateFormat.format(calendar.getTime());

				part1 = String.format("%s {%s} %s {%s}", getString(R.string.menu_createPage_openingHours_from), from, getString(R.string.menu_createPage_openingHours_to), to);
			}

			if (openingFromHour2 > -1 && openingToHour2 > -1)
			{
				calendar.set(Calendar.HOUR_OF_DAY, openingFromHour2);
				calendar.set(Calendar.MINUTE, openingFromMinute2);
				String from = dateFormat.format(calendar.getTime());

				calendar.set(Calendar.HOUR_OF_DAY, openingToHour2);
				calendar.set(Calendar.MINUTE, openingToMinute2);
				String to = dateFormat.format(calendar.getTime());

				part2 = String.format("%s {%s} %s {%s}", getString(R.string.menu_createPage_openingHours_from), from, getString(R.string.menu_createPage_openingHours_to), to);
			}

			// Joins whichever parts exist. With only part1 the result is "Label\npart1", with both
			// it is "Label\npart1\npart2", and with only part2 it is "Label\npart2", because the
			// third slot stays empty whenever part1 is null.
			draftPage.openingHours = String.format("%s\n%s%s%s", getString(R.string.menu_createPage_openingHours), part1 != null ? part1 : part2, part1 != null && part2 != null ? "\n" : "", part1 == null || part2 == null ? "" : part2);
		}
		else
			draftPage.openingHours = null;
	}

	/**
	 * Validates the page and submits it.
	 */
	@Override
	public void onClick(View v)
	{
		// Collects at most one error message. The first failing check in the chain below decides
		// the message, so the order of the checks sets which problem the user sees first.
		activity.hideKeyboard();
		int errMsgId = 0;

		// sync all except extras
		syncPageFromViews();

		// check the addresses of the extras
		boolean invalidAddress = false;
		// An extra address with non-zero coordinates must also have a city and a country. A null
		// record, or one at 0,0, is not checked here.
		for (PurchasedItem item : draftPage.extras)
		{
			if (item.type == ContentType.ADDRESS && item.addresses != null)
			{
				for (AddressRecord address : item.addresses)
				{
					if (address != null &&
						(address.latitude != 0 || address.longitude != 0) &&
						(address.city == null || address.city.isEmpty() || address.country == null || address.country.isEmpty())
					   )
					{
						invalidAddress = true;
						break;
					}
				}
			}
		}
		// The checks run in order: category, name, image, main coordinates or an invalid extra
		// address, privacy box, terms box. The two boxes are views whose selected state the toggle
		// listeners in onCreateView flip.
		if (draftPage.categoryId == null)
			errMsgId = R.string.page_errorCategory;
		else if (draftPage.name == null || draftPage.name.isEmpty())
			errMsgId = R.string.page_errorName;
		else if (draftPage.imageUrl == null || draftPage.imageUrl.isEmpty())
			errMsgId = R.string.page_errorImage;
		else if (draftPage.latitude == 0 && draftPage.longitude == 0 || invalidAddress)
			errMsgId = R.string.page_errorAddress;
		else if (!rootView.findViewById(R.id.page_privacy).isSelected())
			errMsgId = R.string.page_errorPrivacy;
		else if (!rootView.findViewById(R.id.page_terms).isSelected())
			errMsgId = R.string.page_errorTerms;

		// The changed indices are worked out the same way canGoBack does it: by JSON text at the
		// same index, with extras past the baseline's end counted as changed.
		if (errMsgId == 0)
		{
			// find nonequal extras
			ArrayList<Integer> changedExtraIndices = new ArrayList<Integer>();

			for (int i = 0; i < draftPage.extras.size(); i++)
				if (i >= originalPage.extras.size() || draftPage.extras.get(i).toJson().toString().compareTo(originalPage.extras.get(i).toJson().toString()) != 0)
					changedExtraIndices.add(i);

			activity.submitPageRequest(draftPage, changedExtraIndices);
		}

		// Reached only when validation failed, so a successful submit shows no dialog here.
		if (errMsgId != 0)
		{
			new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(errMsgId)
					.setNeutralButton(R.string.label_ok, null)
					.show();
		}
	}

	/**
	 * Shows one page per photo from the fragment's photo lists. A tap on any page opens the photo
	 * detail screen.
	 */
	public class PhotoGalleryAdapter extends PagerAdapter
	{
		private Context context;
		private LayoutInflater inflater;

		public PhotoGalleryAdapter(Context context)
		{
			super();
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			// Reads the outer fragment's list, so a change to photoUrls needs notifyDataSetChanged
			// before the pager shows it.
			return photoUrls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position)
		{
			View view = inflater.inflate(R.layout.view_create_page_gallery_picture, container, false);
			// The view is added to the container and also returned as its own key, which is why
			// isViewFromObject compares by identity.
			if (view != null)
			{
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v)
					{
						activity.showFragment(new PhotoDetailFragment());
					}
				});

				LoadingImageView imageView = (LoadingImageView)view.findViewById(R.id.create_page_gallery_picture);

				if (imageView != null)
				{
					String url = photoUrls.get(position);
					// A deleted flag wins over the URL. An http URL loads remotely with its date.
					// Any other non-empty string is treated as a local URI and decoded to the
					// container's measured width. An empty or null URL shows the placeholder.
					if (photoDeleted.get(position))
						imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.no_image_deleted));
					else
					if (url != null && !url.isEmpty())
					{
						if (url.startsWith("http"))
							imageView.loadImage(url, photoDates.get(position));
						else
							imageView.setImageBitmap(ServerSync.getInstance().loadBitmap(activity, Uri.parse(url), container.getMeasuredWidth()));
					}
					else
						imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.no_image));
				}

				container.addView(view);
			}
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view)
		{
			// Clearing the drawable before removal lets the bitmap be released while the pager
			// keeps other pages.
			if (view instanceof ViewGroup)
			{
				LoadingImageView imageView = (LoadingImageView) (((ViewGroup) view).findViewById(R.id.create_page_gallery_picture));
				if (imageView != null)
					imageView.setImageDrawable(null);
			}
			container.removeView((View) view);
		}

		@Override
		public float getPageWidth(int pos)
		{
			// With two or more photos each page takes half the pager width, so two show side by
			// side. A single photo fills the whole width.
			return photoUrls.size() > 1 ? 0.5f : 1.0f;
		}
	}

	/**
	 * Video gallery adapter
	 */
	public class VideoGalleryAdapter extends PagerAdapter
	{
		private Context context;
		private LayoutInflater inflater;

		public VideoGalleryAdapter(Context context)
		{
			super();
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return videoUrls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position)
		{
			View view = inflater.inflate(R.layout.view_create_page_gallery_video, container, false);
			if (view != null)
			{
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v)
					{
						activity.showFragment(new CreatePageVideoGalleryFragment());
					}
				});

				LoadingImageView imageView = (LoadingImageView)view.findViewById(R.id.create_page_video_picture);

				if (imageView != null)
				{
					String url = videoUrls.get(position);
					// The play overlay shows only for a live video with a URL. Deleted or empty
					// entries hide it and show a placeholder instead.
					if (videoDeleted.get(position))
					{
						imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.no_video_deleted));
						view.findViewById(R.id.create_page_video_play).setVisibility(View.GONE);
					}
					else
					if (url == null || url.isEmpty())
					{
						imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.no_video));
						view.findViewById(R.id.create_page_video_play).setVisibility(View.GONE);
					}
					else
					{
						view.findViewById(R.id.create_page_video_play).setVisibility(View.VISIBLE);
						if (url.startsWith("http"))
							imageView.loadImage(url, videoDates.get(position));
						else
							imageView.setImageBitmap(ServerSync.getInstance().loadBitmap(activity, Uri.parse("file:///" + url), container.getMeasuredWidth()));
					}
				}

				container.addView(view);
			}
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view)
		{
			if (view instanceof ViewGroup)
			{
				LoadingImageView imageView = (LoadingImageView) (((ViewGroup) view).findViewById(R.id.create_page_video_picture));
				if (imageView != null)
					imageView.setImageDrawable(null);
			}
			container.removeView((View) view);
		}

		@Override
		public float getPageWidth(int pos)
		{
			return 1.0f;
		}
	}

	/**
	 * Address pager adapter
	 */
	public class AddressPagerAdapter extends PagerAdapter
	{
		/**
		 * addressList adapter
		 */
		private Context context;
		private LayoutInflater inflater;

		public AddressPagerAdapter(Context context)
		{
			super();
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return addresses.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position)
		{
			View view = inflater.inflate(R.layout.view_create_page_address, container, false);
			if (view != null)
			{
				// Captured for this page. The watchers below look the entry up again by position,
				// which gives the same object as long as the list is unchanged.
				final AddressRecord address = addresses.get(position);

				EditText addressText = ((EditText) view.findViewById(R.id.page_address_field));
				EditText cityText = ((EditText) view.findViewById(R.id.page_city_field));
				EditText countryText = ((EditText) view.findViewById(R.id.page_country_field));

				// Picks one of three states: a typed address, coordinates only, or nothing. Only
				// the last state makes the fields open the location picker on tap instead of
				// taking keyboard input.
				if (address.address != null && address.address.length() > 0)
				{
					// address is given
					addressText.setOnClickListener(null);
					addressText.setFocusable(true);
					addressText.setFocusableInTouchMode(true);
					// The hint shows the coordinates through the placeholder format, so they stay
					// visible when the address text is cleared.
					addressText.setHint(String.format(activity.getString(R.string.page_coordinatesPlaceholder), address.latitude, address.longitude));
					addressText.setHintTextColor(Color.WHITE);
					addressText.setText(address.address);

					cityText.setOnClickListener(null);
					cityText.setFocusable(true);
					cityText.setFocusableInTouchMode(true);
					cityText.setText(address.city);

					countryText.setOnClickListener(null);
					countryText.setFocusable(true);
					countryText.setFocusableInTouchMode(true);
					countryText.setText(address.country);
				}
				else
				if (address.latitude != 0 && address.longitude != 0)
				{
					// only geo-coordinates are given
					addressText.setOnClickListener(null);
					addressText.setFocusable(true);
					addressText.setFocusableInTouchMode(true);
					addressText.setHint(String.format(activity.getString(R.string.page_coordinatesPlaceholder), address.latitude, address.longitude));
					addressText.setHintTextColor(Color.WHITE);
					addressText.setText("");

					cityText.setOnClickListener(null);
					cityText.setFocusable(true);
					cityText.setFocusableInTouchMode(true);
					cityText.setText(address.city);

					countryText.setOnClickListener(null);
					countryText.setFocusable(true);
					countryText.setFocusableInTouchMode(true);
					countryText.setText(address.country);
				}
				else
				{
					// nothing is given
					addressText.setOnClickListener(addressClickListener);
					addressText.setFocusable(false);
					addressText.setFocusableInTouchMode(false);
					addressText.setHint(R.string.page_addressPlaceholder);
					addressText.setHintTextColor(Color.RED);
					addressText.setText("");

					cityText.setOnClickListener(addressClickListener);
					cityText.setFocusable(false);
					cityText.setFocusableInTouchMode(false);
					cityText.setText("");

					countryText.setOnClickListener(addressClickListener);
					countryText.setFocusable(false);
					countryText.setFocusableInTouchMode(false);
					countryText.setText("");
				}

				// The watchers are attached after the fields are filled, so the setText calls
				// above do not write back. Only later edits change the record.
				addressText.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{ /* nothing */ }

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{ /* nothing */ }

					@Override
					public void afterTextChanged(Editable s)
					{
						// Writes into the shared AddressRecord. For extras this edits
						// draftPage.extras directly. Page 0 also updates the draft's own address
						// fields, because entry 0 is a copy.
						addresses.get(position).address = s.toString();
						if (position == 0)
							draftPage.address = s.toString();
					}
				});

				cityText.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{ /* nothing */ }

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{ /* nothing */ }

					@Override
					public void afterTextChanged(Editable s)
					{
						addresses.get(position).city = s.toString();
						if (position == 0)
							draftPage.city = s.toString();
					}
				});

				countryText.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{ /* nothing */ }

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{ /* nothing */ }

					@Override
					public void afterTextChanged(Editable s)
					{
						addresses.get(position).country = s.toString();
						if (position == 0)
							draftPage.country = s.toString();
					}
				});

				// Done hides the keyboard and consumes the action. Other actions return false and
				// keep the default handling.
				OnEditorActionListener editorListener = new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
					{
						boolean editorResult = false;

						if (actionId == EditorInfo.IME_ACTION_DONE)
						{
							activity.hideKeyboard();
							editorResult = true;
						}

						return editorResult;
					}
				};
				cityText.setOnEditorActionListener(editorListener);
				countryText.setOnEditorActionListener(editorListener);

				container.addView(view);
			}

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view)
		{
			// The watchers stay on the removed view, which is discarded. A recreated page gets
			// fresh views and fresh watchers.
			container.removeView((View) view);
		}

		@Override
		public float getPageWidth(int pos)
		{
			return 1.0f;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		final View rootView = inflater.inflate(R.layout.fragment_menu_create_page, container, false);

		this.activity = (MenuActivity)getActivity();
		// The draft is the live shared object, not a copy, and so is every field written through
		// it below.
		this.draftPage = ServerSync.getInstance().currentUser;

		// The callback only stores the result. Nothing here waits for it, and canGoBack and
		// onClick read originalPage whenever they run.
		ServerSync.getInstance().loadUser(activity, draftPage.uid, new Callback<UserProfile>() {
			@Override
			public void onResult(String error, UserProfile result)
			{
				originalPage = result;
			}
		});

		this.rootView = rootView;

		// description text
		((TextView)rootView.findViewById(R.id.page_title)).setText(R.string.menu_createPage_title);

		TextView descriptionView = (TextView)rootView.findViewById(R.id.page_description);
		String description = getString(R.string.menu_createPage_subtitle);
		SpannableString span = new SpannableString(description);
		// Colours the second sentence red, from just after the first period through the second
		// period. For "A. B. C." the periods sit at 1 and 4, so characters 2 to 4, " B.", are
		// coloured. Without two periods the text set in the layout stays.
		int firstPeriodIndex = description.indexOf(".");
		int secondPeriodIndex = description.indexOf(".", firstPeriodIndex + 1);
		if (firstPeriodIndex != -1 && secondPeriodIndex != -1)
		{
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
			span.setSpan(colorSpan, firstPeriodIndex + 1, secondPeriodIndex + 1, 0); // color the second sentence red
			descriptionView.setText(span);
		}

		// fill the fields of texts
		((TextView) rootView.findViewById(R.id.page_name)).setText(draftPage.name);

		((TextView) rootView.findViewById(R.id.page_text)).setText(draftPage.text == null ? "" : draftPage.text);

		((TextView) rootView.findViewById(R.id.page_phone)).setText(draftPage.phone == null ? "" : draftPage.phone);

		((TextView) rootView.findViewById(R.id.page_facebook)).setText(draftPage.facebook == null ? "" : draftPage.facebook);

		((TextView) rootView.findViewById(R.id.page_website)).setText(draftPage.website == null ? "" : draftPage.website);

		((TextView) rootView.findViewById(R.id.page_youtube)).setText(draftPage.youtube == null ? "" : draftPage.youtube);

		((TextView) rootView.findViewById(R.id.page_phone)).setOnEditorActionListener(this);
		((TextView) rootView.findViewById(R.id.page_facebook)).setOnEditorActionListener(this);
		((TextView) rootView.findViewById(R.id.page_website)).setOnEditorActionListener(this);
		((TextView) rootView.findViewById(R.id.page_youtube)).setOnEditorActionListener(this);

		final LinearLayout contentHolderView = (LinearLayout)rootView.findViewById(R.id.page_content_holder);

		// initialize first and main tab fields (category)
		final LoadingImageView categoryImageView = (LoadingImageView)rootView.findViewById(R.id.page_categoryImage);
		final Button categoryButton = (Button)rootView.findViewById(R.id.page_categoryButton);
		// initialize category picture
		if (draftPage.categoryId != null && ServerSync.getInstance().categories.containsKey(draftPage.categoryId))
		{
			PoiRecord category = ServerSync.getInstance().categories.get(draftPage.categoryId);
			categoryImageView.loadImage(category.imageUrl, category.lastModified);
			categoryButton.setVisibility(View.GONE);
			categoryImageView.setBackgroundColor(0x00FFFFFF);
		}
		else
		{
			categoryImageView.setImageDrawable(new ColorDrawable(0x00FFFFFF));
			categoryImageView.setBackgroundColor(0x80FFFFFF);
		}

		OnClickListener categoryClickListener = new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				activity.showFragment(new CategoryPickerFragment());
			}
		};
		categoryImageView.setOnClickListener(categoryClickListener);
		categoryButton.setOnClickListener(categoryClickListener);

		// initialize image
		final FrameLayout imageHolderView = (FrameLayout)rootView.findViewById(R.id.page_imageHolder);
		final LoadingImageView imageView = (LoadingImageView)rootView.findViewById(R.id.page_image);
		Button imageButton = (Button)rootView.findViewById(R.id.page_imageButton);
		// Remote images load by URL and lastModified. Local ones are decoded through ServerSync
		// with 2048 as the size argument. Either way the image then fills and crops its holder.
		if (draftPage.imageUrl != null && draftPage.imageUrl.length() != 0)
		{
			imageButton.setVisibility(View.GONE);
			if (draftPage.imageUrl.startsWith("http"))
				imageView.loadImage(draftPage.imageUrl, draftPage.lastModified);
			else
			{
				Bitmap bitmap = ServerSync.getInstance().loadBitmap(activity, Uri.parse(draftPage.imageUrl), 2048);
				imageView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
			}
			imageView.setScaleType(ScaleType.CENTER_CROP);
		}
		else
		{
			imageView.setImageDrawable(new ColorDrawable(0x00FFFFFF));
			imageView.setScaleType(ScaleType.CENTER_INSIDE);
		}
		imageHolderView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				activity.showFragment(new ImagePickerFragment());
			}
		});

		// initialize geo-coordinates
		addresses = new ArrayList<AddressRecord>();
		addressSectionIndexes = new SparseIntArray();
		addressItemIndexes = new SparseIntArray();

		// main addressList data copied to conform the addresses structure
		AddressRecord mainAddress = new AddressRecord();
		mainAddress.longitude = draftPage.longitude;
		mainAddress.latitude = draftPage.latitude;
		mainAddress.address = draftPage.address;
		mainAddress.city = draftPage.city;
		mainAddress.country = draftPage.country;
		addresses.add(mainAddress);
		addressSectionIndexes.put(0, -1);
		addressItemIndexes.put(0, -1);

		photoUrls = new ArrayList<String>();
		photoDeleted = new ArrayList<Boolean>();
		photoDates = new ArrayList<Date>();

		videoUrls = new ArrayList<String>();
		videoDates = new ArrayList<Date>();
		videoDeleted = new ArrayList<Boolean>();


		boolean hasEvents = false;
		// Sorts the extras into the shared lists: address extras extend the address pager, photo
		// extras add every URL with the extra's date repeated once per photo, video extras add one
		// thumbnail, and events only show the events button.
		for (int i = 0; i < draftPage.extras.size(); i++)
		{
			PurchasedItem extra = draftPage.extras.get(i);

			if (extra.type == ContentType.ADDRESS)
				for (int j = 0; j < extra.addresses.size(); j++)
				{
					addresses.add(extra.addresses.get(j));
					addressSectionIndexes.put(addresses.size() - 1, i);
					addressItemIndexes.put(addresses.size() - 1, j);
				}
			else
			if (extra.type == ContentType.EVENT)
			{
				hasEvents = true;
			}
			else
			{
				if (extra.type == ContentType.PHOTO)
				{
					photoUrls.addAll(extra.photoUrls);
					photoDeleted.addAll(extra.deleted);
					for (int j = 0; j < extra.photoUrls.size(); j++)
						photoDates.add(extra.lastModified);
				}
				else
				if (extra.type == ContentType.VIDEO)
				{
					videoUrls.add(extra.videoImageUrl);
					videoDates.add(extra.lastModified);
					videoDeleted.addAll(extra.deleted);
				}
			}
		}

		// initialize the photo gallery
		final ViewPager galleryPager = (ViewPager)rootView.findViewById(R.id.page_gallery);
		final LayoutParams galleryPagerLayoutParams = (LayoutParams) galleryPager.getLayoutParams();
		// Offscreen limit 2 and disabled clipping let neighbouring pages draw into the padding
		// that the layout listener sets later. An empty gallery is removed from the layout, and
		// the listener checks getParent to skip it.
		if (photoUrls.size() > 0)
		{
			galleryPager.setClipChildren(false);
			galleryPager.setClipToPadding(false);
			galleryPager.setOffscreenPageLimit(2);

			galleryPager.setAdapter(new PhotoGalleryAdapter(activity));
			galleryPager.setCurrentItem(0);
			galleryPager.getAdapter().notifyDataSetChanged();
		}
		else
			((ViewGroup)galleryPager.getParent()).removeView(galleryPager); // remove the gallery

		// initialize the video gallery
		final ViewPager videoPager = (ViewPager)rootView.findViewById(R.id.page_videos);
		final LayoutParams videoPagerLayoutParams = (LayoutParams) videoPager.getLayoutParams();
		if (videoUrls.size() > 0)
		{
			videoPager.setClipChildren(false);
			videoPager.setClipToPadding(false);
			videoPager.setOffscreenPageLimit(2);

			videoPager.setAdapter(new VideoGalleryAdapter(activity));
			videoPager.setCurrentItem(0);
			videoPager.getAdapter().notifyDataSetChanged();
		}
		else
			((ViewGroup)videoPager.getParent()).removeView(videoPager); // remove the gallery

		// initialize events button
		Button eventsButton = (Button)rootView.findViewById(R.id.page_eventsButton);
		if (hasEvents)
			eventsButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v)
				{
					activity.showFragment(new PageEventsFragment());
				}
			});
		else
			((ViewGroup)eventsButton.getParent()).removeView(eventsButton); // remove the events button

		// initialize address pager
		final Button revealAddressButton = (Button)rootView.findViewById(R.id.page_reveal_address_button);
		final ViewPager addressPager = (ViewPager)rootView.findViewById(R.id.page_address);

		// Tells the location activity which address to edit, through the extra and item indices of
		// the current page. Page 0 sends -1 for both.
		addressClickListener = new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				activity.hideKeyboard();
				final Intent intent = new Intent(activity, CreatePageLocationActivity.class);
				intent.putExtra("extra_index", addressSectionIndexes.get(addressPager.getCurrentItem()));
				intent.putExtra("address_index", addressItemIndexes.get(addressPager.getCurrentItem()));

				activity.startActivityWithListener(intent, 0, new ActivityResultListener() {
					@Override
					public void onActivityResult(int requestCode, int resultCode, Intent data)
					{
						// After the location activity returns, page 0 takes its values from
						// draftPage, so the result is taken to have been written there. Setting
						// the same adapter again rebuilds the pages so the new values show, and
						// then the old position is restored.
						int oldPosition = addressPager.getCurrentItem();
						// main address changed
						if (oldPosition == 0)
						{
							AddressRecord mainAddress = addresses.get(0);
							mainAddress.latitude = draftPage.latitude;
							mainAddress.longitude = draftPage.longitude;
							mainAddress.address = draftPage.address;
							mainAddress.city = draftPage.city;
							mainAddress.country = draftPage.country;

							revealAddressButton.setTextColor(addressPager.getCurrentItem() > 0 || draftPage.latitude != 0 || draftPage.longitude != 0 ? Color.WHITE : 0xFFEE000D);
						}

						// recreate addressList adapter
						addressPager.setAdapter(addressPager.getAdapter());
						addressPager.setCurrentItem(oldPosition);
					}
				});

				activity.overridePendingTransition(R.anim.slide_in, R.anim.none);
			}
		};

		final ImageButton prevAddressButton = (ImageButton)rootView.findViewById(R.id.page_address_prev);
		final ImageButton nextAddressButton = (ImageButton)rootView.findViewById(R.id.page_address_next);

		prevAddressButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (addressPager.getCurrentItem() > 0)
					addressPager.setCurrentItem(addressPager.getCurrentItem() - 1, true);
			}
		});

		nextAddressButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// The prev and next buttons move one page and stop at the ends. onPageSelected
				// hides whichever arrow has no page left in its direction.
				if (addressPager.getCurrentItem() < addressPager.getAdapter().getCount() - 1)
					addressPager.setCurrentItem(addressPager.getCurrentItem() + 1, true);
			}
		});

		addressPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int oldState)
			{}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position)
			{
				prevAddressButton.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
				nextAddressButton.setVisibility(position < addressPager.getAdapter().getCount() - 1 ? View.VISIBLE : View.INVISIBLE);
				// The reveal button is shown white on any extra page, or on the main page once it
				// has coordinates. Otherwise it keeps the other colour as a prompt.
				revealAddressButton.setTextColor(position > 0 || draftPage.latitude != 0 || draftPage.longitude != 0 ? Color.WHITE : 0xFFEE000D);
			}
		});
		// A new pager starts at item 0. The three lines after this one set the same state that
		// onPageSelected would, since no selection event fires for the first page.
		addressPager.setAdapter(new AddressPagerAdapter(activity));
		prevAddressButton.setVisibility(addressPager.getCurrentItem() > 0 ? View.VISIBLE : View.INVISIBLE);
		nextAddressButton.setVisibility(addressPager.getCurrentItem() < addressPager.getAdapter().getCount() - 1 ? View.VISIBLE : View.INVISIBLE);
		revealAddressButton.setTextColor(addressPager.getCurrentItem() > 0 || draftPage.latitude != 0 || draftPage.longitude != 0 ? Color.WHITE : 0xFFEE000D);
		revealAddressButton.setOnClickListener(addressClickListener);

		// initialize opening days fields
		weekdays = getResources().getStringArray(R.array.weekdays);

		dayPicker = new NumberPicker(activity);
		NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
			@Override
			public String format(int value)
			{
				return weekdays[value];
			}
		};
		// Blocks its child views from taking focus, so the wheel can't be edited as text. The
		// formatter shows the weekday name for each index from 0 to 7.
		dayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS); // disable keyboard entry
		dayPicker.setFormatter(formatter);
		dayPicker.setMaxValue(7);
		dayPicker.setMinValue(0);
		dayPicker.setWrapSelectorWheel(false);

		// step the picker once through its internal changeValueByOne method
		try { //try to call an internal method
			// Calls NumberPicker's private changeValueByOne through reflection with true as the
			// argument. Any reflection failure is printed and ignored, leaving the picker as
			// configured above.
			Method method = dayPicker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
			method.setAccessible(true);
			method.invoke(dayPicker, true);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		OnClickListener dayClickListener = new OnClickListener() {
			@Override
			public void onClick(final View v)
			{
				activity.hideKeyboard();

				// The one picker instance is reused by every dialog. A View can have only one
				// parent, so it is detached from the last dialog before setView.
				if (dayPicker.getParent() != null)
					((ViewGroup)dayPicker.getParent()).removeView(dayPicker);

				if (v.getId() == R.id.page_openingDays_to)
					dayPicker.setValue(toDayIndex);
				else
					dayPicker.setValue(fromDayIndex);

				new AlertDialog.Builder(activity).setTitle(R.string.menu_createPage_openingDays_choose).setView(dayPicker)
						.setNegativeButton(R.string.label_cancel, null)
						.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// The v captured here is the button that opened the dialog, so one
								// listener serves both the from and to buttons.
								int weekdayIndex = dayPicker.getValue();
								if (v.getId() == R.id.page_openingDays_from)
									fromDayIndex = weekdayIndex;
								else
									toDayIndex = weekdayIndex;
								((Button)v).setText(weekdays[weekdayIndex]);
							}
						})
						.show();
			}
		};

		rootView.findViewById(R.id.page_openingDays_from).setOnClickListener(dayClickListener);
		rootView.findViewById(R.id.page_openingDays_to).setOnClickListener(dayClickListener);

		// parse existing opening days data
		if (draftPage.openingDays != null && !draftPage.openingDays.isEmpty())
		{
			// Finds each braced day name and matches it against the weekday arrays of every
			// available locale, so a string written in another language still maps to an index.
			// Matches from later locales overwrite earlier ones.
			final String openingDaysString = draftPage.openingDays;

			// try every available locale when parsing openingDays
			for (Locale locale : Locale.getAvailableLocales())
			{
				// set locale for required resources
				Configuration configuration = new Configuration(getResources().getConfiguration());
				// A copy, so the fragment's own resources keep the user's locale.
				configuration.setLocale(locale);

				// parse opening days using current locale
				String[] weekdays = activity.createConfigurationContext(configuration).getResources().getStringArray(R.array.weekdays);

				int index = -1;
				int counter = 0;
				while (true)
				{
					// The pre-increment starts the search just past the last brace found. A brace
					// at position 0 also ends the loop, which the label in front of the first day
					// prevents.
					int startIndex = openingDaysString.indexOf('{', ++index);
					if (startIndex <= 0)
						break;
					index = startIndex;

					int endIndex = openingDaysString.indexOf('}', startIndex);
					if (endIndex != -1)
					{
						String weekday = openingDaysString.substring(startIndex + 1, endIndex);

						for (int i = 0; i < weekdays.length; i++)
						{
							if (weekdays[i].compareTo(weekday) == 0)
							{
								// Position in the string sets the slot: the first braced name is
								// the from-day and the second the to-day. The single-day form
								// fills only the from-day. The counter advances even when no
								// locale matches.
								switch (counter)
								{
									case 0:
										fromDayIndex = i;
										((Button)rootView.findViewById(R.id.page_openingDays_from)).setText(this.weekdays[fromDayIndex]);
										break;
									case 1:
										toDayIndex = i;
										((Button)rootView.findViewById(R.id.page_openingDays_to)).setText(this.weekdays[toDayIndex]);
										break;
								}
								break;
							}
						}

						counter++;
					}
				}
			}
		}

		// initialize time picker
		timePicker = new TimePicker(activity);
		// The same pattern as the day picker: one TimePicker reused across dialogs, with the
		// clicked button's id choosing which of the four hour and minute pairs it reads and
		// writes.
		OnClickListener timeClickListener = new OnClickListener() {
			@Override
			public void onClick(final View v)
			{
				activity.hideKeyboard();

				if (timePicker.getParent() != null)
					((ViewGroup)timePicker.getParent()).removeView(timePicker);

				int hour = 0;
				int minute = 0;

				if (v.getId() == R.id.page_openingHours_from_1)
				{
					hour = openingFromHour1;
					minute = openingFromMinute1;
				}
				else if (v.getId() == R.id.page_openingHours_from_2)
				{
					hour = openingFromHour2;
					minute = openingFromMinute2;
				}
				else if (v.getId() == R.id.page_openingHours_to_1)
				{
					hour = openingToHour1;
					minute = openingToMinute1;
				}
				else if (v.getId() == R.id.page_openingHours_to_2)
				{
					hour = openingToHour2;
					minute = openingToMinute2;
				}

				// setHour and setMinute exist from API 23 (M). Older versions use the deprecated
				// current-hour methods. Math.max turns the unset -1 into 0.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
				{
					timePicker.setCurrentHour(Math.max(0, hour));
					timePicker.setCurrentMinute(Math.max(0, minute));
				}
				else
				{
					timePicker.setHour(Math.max(0, hour));
					timePicker.setMinute(Math.max(0, minute));
				}

				new AlertDialog.Builder(activity).setTitle(R.string.menu_createPage_openingHours_choose).setView(timePicker)
						.setNegativeButton(R.string.label_cancel, null)
						.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								int hour, minute;
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
									hour = timePicker.getCurrentHour();
								else
									hour = timePicker.getHour();
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
									minute = timePicker.getCurrentMinute();
								else
									minute = timePicker.getMinute();

								if (v.getId() == R.id.page_openingHours_from_1)
								{
									openingFromHour1 = hour;
									openingFromMinute1 = minute;
								}
								else if (v.getId() == R.id.page_openingHours_from_2)
								{
									openingFromHour2 = hour;
									openingFromMinute2 = minute;
								}
								else if (v.getId() == R.id.page_openingHours_to_1)
								{
									openingToHour1 = hour;
									openingToMinute1 = minute;
								}
								else if (v.getId() == R.id.page_openingHours_to_2)
								{
									openingToHour2 = hour;
									openingToMinute2 = minute;
								}

								// The button shows the chosen time in the R.string.format_time
								// pattern. The parser below reads that text back through its
								// hour:minute split.
								SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.format_time), Locale.getDefault());
								Calendar calendar = Calendar.getInstance();
								calendar.set(Calendar.HOUR_OF_DAY, hour);
								calendar.set(Calendar.MINUTE, minute);

								((Button)v).setText(dateFormat.format(calendar.getTime()));
							}
						})
						.show();
			}
		};

		rootView.findViewById(R.id.page_openingHours_from_1).setOnClickListener(timeClickListener);
		rootView.findViewById(R.id.page_openingHours_from_2).setOnClickListener(timeClickListener);
		rootView.findViewById(R.id.page_openingHours_to_1).setOnClickListener(timeClickListener);
		rootView.findViewById(R.id.page_openingHours_to_2).setOnClickListener(timeClickListener);

		// parse existing opening hours data
		if (draftPage.openingHours != null && !draftPage.openingHours.isEmpty())
		{
			// Reads the braced times written by syncPageFromViews, in the order from1, to1, from2,
			// to2. For example, "{9:00}" then "{17:30}" fills slot 1 only, while slot 2 keeps its
			// from-hour at -1.
			int index = -1;
			final String openingHoursString = draftPage.openingHours;

			int counter = 0;
			while (true)
			{
				int startIndex = openingHoursString.indexOf('{', ++index);
				if (startIndex <= 0)
					break;
				index = startIndex;

				int endIndex = openingHoursString.indexOf('}', startIndex);
				if (endIndex != -1)
				{
					String time = openingHoursString.substring(startIndex + 1, endIndex);
					String[] tokens = time.split(":");
					// Only text that splits into exactly two colon parts counts toward the slot
					// counter. Other braced text is skipped without moving to the next slot.
					if (tokens.length == 2)
					{
						int timeHour = Integer.valueOf(tokens[0]);
						int timeMinute;

						// A 12-hour suffix is stripped before parsing. 12 a.m./AM gives hour 0,
						// and the p.m./PM forms add 12 except to 12: "9:30 PM" gives hour 21,
						// minute 30. A minute part that is still not a plain number makes
						// Integer.valueOf throw NumberFormatException, which is not caught here.
						int pos = tokens[1].indexOf(" a.m.");
						if (pos != -1)
						{
							tokens[1] = tokens[1].substring(0, pos);
							timeHour %= 12;
						}
						else
						{
							pos = tokens[1].indexOf(" p.m.");
							if (pos != -1)
							{
								tokens[1] = tokens[1].substring(0, pos);
								timeHour = timeHour % 12 + 12;
							}
							else
							{
								pos = tokens[1].indexOf(" AM");
								if (pos != -1)
								{
									tokens[1] = tokens[1].substring(0, pos);
									timeHour %= 12;
								}
								else
								{
									pos = tokens[1].indexOf(" PM");
									if (pos != -1)
									{
										tokens[1] = tokens[1].substring(0, pos);
										timeHour = timeHour % 12 + 12;
									}
								}
							}
						}

						timeMinute = Integer.valueOf(tokens[1]);


						SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.format_time), Locale.getDefault());
						Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.HOUR_OF_DAY, timeHour);
						calendar.set(Calendar.MINUTE, timeMinute);


						switch (counter)
						{
							case 0:
								openingFromHour1 = timeHour;
								openingFromMinute1 = timeMinute;
								((Button)rootView.findViewById(R.id.page_openingHours_from_1)).setText(dateFormat.format(calendar.getTime()));
								break;
							case 1:
								openingToHour1 = timeHour;
								openingToMinute1 = timeMinute;
								((Button)rootView.findViewById(R.id.page_openingHours_to_1)).setText(dateFormat.format(calendar.getTime()));
								break;
							case 2:
								openingFromHour2 = timeHour;
								openingFromMinute2 = timeMinute;
								((Button)rootView.findViewById(R.id.page_openingHours_from_2)).setText(dateFormat.format(calendar.getTime()));
								break;
							case 3:
								openingToHour2 = timeHour;
								openingToMinute2 = timeMinute;
								((Button)rootView.findViewById(R.id.page_openingHours_to_2)).setText(dateFormat.format(calendar.getTime()));
								break;
						}

						counter++;
					}
				}
			}
		}

		// The terms and privacy views act as checkboxes through their selected state, which
		// onClick reads during validation.
		rootView.findViewById(R.id.page_terms_link).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				activity.hideKeyboard();
				activity.startActivity(new Intent(activity, TermsActivity.class));
				activity.overridePendingTransition(R.anim.slide_in, R.anim.none);
			}
		});
		rootView.findViewById(R.id.page_terms).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				v.setSelected(!v.isSelected());
			}
		});
		rootView.findViewById(R.id.page_privacy).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				v.setSelected(!v.isSelected());
			}
		});
		rootView.findViewById(R.id.page_submit).setOnClickListener(this);




		// initialize pictures based on calculated measures
		final float density = activity.getResources().getDisplayMetrics().density;

		// add listener to change layout params of the view
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout()
			{
				// measure the root view
				int height;
				height = rootView.getMeasuredHeight();

				// image height follows a 16:10 ratio, at most 70% of the view height
				int imageHeight = (int)Math.min(imageHolderView.getMeasuredWidth()/16*10, height*0.7);
				if (imageHolderView.getMeasuredHeight() != imageHeight)
				{
					imageHolderView.getLayoutParams().height = imageHeight;
					imageHolderView.requestLayout();
				}

				// gallery spans the full width, its height is at most half of the view height
				if (galleryPager.getParent() != null)
				{
					// Negative margins equal to the content holder's left offset stretch the pager
					// to the screen edges. Padding of that offset minus 5dp lets neighbouring
					// pages peek in. For example, a left of 48 at density 3 gives 48 minus 15,
					// which is 33.
					int padding = (int)(contentHolderView.getLeft() - density * 5);
					if (galleryPager.getLeft() != -contentHolderView.getLeft())
					{
						galleryPagerLayoutParams.leftMargin = -contentHolderView.getLeft();
						galleryPagerLayoutParams.rightMargin = -contentHolderView.getLeft();

						galleryPager.requestLayout();
						galleryPager.getAdapter().notifyDataSetChanged();
						galleryPager.setPadding(padding, 0, padding, 0);
					}

					// With a width of 1080 and padding of 33, (1080 minus 66) / 32 * 9 gives 31
					// times 9, which is 279, capped at half the root height. The 32:9 band suits
					// the two half-width pages.
					int galleryPagerHeight = (int)Math.min(0.5 * height,(galleryPager.getMeasuredWidth() - padding * 2)/32*9);

					if (galleryPager.getMeasuredHeight() != galleryPagerHeight)
					{
						galleryPagerLayoutParams.height = galleryPagerHeight;
						galleryPager.requestLayout();
					}
				}

				// video gallery spans the full width, its height is at most half of the view height
				if (videoPager.getParent() != null)
				{
					int padding = (int)(contentHolderView.getLeft() - density * 5);
					if (videoPager.getLeft() != -contentHolderView.getLeft())
					{
						videoPagerLayoutParams.leftMargin = -contentHolderView.getLeft();
						videoPagerLayoutParams.rightMargin = -contentHolderView.getLeft();

						videoPager.requestLayout();
						videoPager.getAdapter().notifyDataSetChanged();
						videoPager.setPadding(padding, 0, padding, 0);
					}

					// Single video pages use 16:9. With the same numbers, 1014 / 16 * 9 gives 63
					// times 9, which is 567, also capped at half the root height.
					int videoPagerHeight = (int)Math.min(0.5 * height,(videoPager.getMeasuredWidth() - padding * 2)/16*9);

					if (videoPager.getMeasuredHeight() != videoPagerHeight)
					{
						videoPagerLayoutParams.height = videoPagerHeight;
						videoPager.requestLayout();
					}
				}

			}
        });

		return rootView;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		// Used by the phone and link fields: Done hides the keyboard and consumes the action.
		// Other actions return false so the default handling runs.
		boolean result = false;

		if (actionId == EditorInfo.IME_ACTION_DONE)
		{
			activity.hideKeyboard();
			result = true;
		}

		return result;
	}
}
