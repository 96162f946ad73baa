/*
 * Shows one user profile, taken from ServerSync.guestUser, as a scrolling page: header image and
 * icon, title, description, like counter, picture and video galleries, an address pager linked to
 * a map, opening times and contact buttons. onCreate builds the whole page once, and three inner
 * PagerAdapters read the activity's parallel URL/date lists and the profile's locations. A
 * global-layout listener then sizes the image, map and galleries from measured widths. Clicks open
 * the picture slider, play a video in an overlay, share through a temporary MediaStore image, or
 * hand the chosen address index back through ServerSync.lastIndex; the MapView receives every
 * lifecycle call forwarded from here.
 */
package net.melronex.youdive.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.melronex.appcore.ui.activity.PictureSliderActivity;
import net.melronex.appcore.ui.view.CustomVideoView;
import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.youdive.R;
import net.melronex.youdive.model.ServerSync;
import net.melronex.youdive.model2.AddressRecord;
import net.melronex.youdive.model2.EventRecord;
import net.melronex.youdive.model2.PoiRecord;
import net.melronex.youdive.model2.PurchasedItem;
import net.melronex.youdive.model2.UserProfile;
import net.melronex.youdive.ui.view.LoadingView;

/**
 * The screen's state lives in fields filled by onCreate; when there is no profile it closes at
 * once and most of those fields stay null.
 */
public class UserActivity extends BaseActivity {

    /**
     * Profile being shown; read once in onCreate from ServerSync.guestUser and then used by every
     * handler and adapter.
     */
    private UserProfile place;

    private LinearLayout holderLayout;
    private LoadingView loadingView;
    /**
     * Display density, used by the layout listener to turn dp sizes into pixels.
     */
    private float density;

    private LoadingImageView mainImage;
    /**
     * Parallel to pictureDates: entry 0 is always place.imageUrl, even when it is empty, so the
     * header image can use tag 0 and the gallery can start at entry 1.
     */
    private ArrayList<String> pictureUrls;
    private ArrayList<Date> pictureDates;
    /**
     * Both the header image and the gallery pages share this listener; each view's Integer tag is
     * its index into pictureUrls, so the slider opens on that picture and also receives the full
     * URL list.
     */
    private View.OnClickListener pictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = (Integer) v.getTag();
            Intent intent = new Intent(UserActivity.this, PictureSliderActivity.class);
            intent.putExtra("index", index);
            // Only the date of the tapped entry is passed, not the whole date list.
            intent.putExtra("last_modified", pictureDates.get(index));
            intent.putExtra("style", PictureSliderActivity.SliderStyle.DARK);
            intent.putExtra("urls", pictureUrls.toArray(new String[0]));
            startActivity(intent);
            UserActivity.this.overridePendingTransition(R.anim.slide_in, R.anim.none);
        }
    };

    private ViewPager pictureGallery;
    /**
     * MediaStore image inserted for the current share; onActivityResult deletes it once the
     * chooser returns.
     */
    private Uri shareUri;


    /**
     * videoUrls, videoThumbUrls and videoDates are filled together in onCreate, so one index
     * always refers to the same video in all three lists.
     */
    private ArrayList<String> videoUrls;
    private ArrayList<String> videoThumbUrls;
    private ArrayList<Date> videoDates;
    /**
     * Plays the tapped video in the full-screen holder; the tag set by VideoAdapter is the video's
     * index. The page content is hidden until back or a playback error brings it back.
     */
    private View.OnClickListener videoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(UserActivity.class.getName(), "Playing video: " + Uri.parse(videoUrls.get((Integer) v.getTag())).toString());
            holderLayout.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            videoHolder.setVisibility(View.VISIBLE);
            // Puts the video surface above the rest of the window so it is not drawn behind the
            // holder's other views.
            videoView.setZOrderOnTop(true);
            videoView.setVideoURI(Uri.parse(videoUrls.get((Integer) v.getTag())));
            // Playback starts only after the media is prepared, because starting before that would
            // fail.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    videoView.start();
                }
            });
        }
    };
    private ViewPager videoGallery;
    private MediaController videoGalleryController;
    private FrameLayout videoHolder;
    /**
     * Looked up only when the profile has at least one video, so it stays null otherwise;
     * onBackPressed and onCloseClick rely on that null check.
     */
    private CustomVideoView videoView;

    private ViewPager addressPager;
    private AddressAdapter addressAdapter;
    private TextView descriptionView;

    private MapView mapView;
    /**
     * Stays null until the Mapbox map is ready, so any camera move made before then is skipped.
     */
    private MapboxMap mapboxMap;

    /**
     * Shows the like counter from place.numLikes. The heart is fully opaque only when someone is
     * logged in and the profile is liked; otherwise it is drawn at half opacity.
     */
    public void updateHeart() {
        findViewById(R.id.user_heartHolder).setVisibility(View.VISIBLE);
        ImageView heart = (ImageView) findViewById(R.id.user_heart);
        TextView counter = (TextView) findViewById(R.id.user_heart_counter);

        counter.setText(String.valueOf(place.numLikes));
        heart.setAlpha((ServerSync.getInstance().currentUser != null && place.liked) ? 1.0f : 0.5f);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 13 is the request code passed with the share chooser in onShareClick; the temporary
        // image is removed whatever result code comes back.
        if (requestCode == 13) { // share
            if (shareUri != null) {
                getContentResolver().delete(shareUri, null, null);
                shareUri = null;
            }
        }
    }

    /**
     * Moves forward one address with animation and does nothing on the last page; onAddressPrev
     * below does the same in the other direction and stops at page 0.
     */
    public void onAddressNext(View v) {
        if (addressPager.getCurrentItem() < addressAdapter.getCount() - 1) {
            addressPager.setCurrentItem(addressPager.getCurrentItem() + 1, true);
        }
    }

    public void onAddressPrev(View v) {
        if (addressPager.getCurrentItem() > 0) {
            addressPager.setCurrentItem(addressPager.getCurrentItem() - 1, true);
        }
    }

    /**
     * While a video is showing, back only closes the player and brings the page content back;
     * otherwise playback is stopped and the activity finishes with the slide-out animation.
     */
    @Override
    public void onBackPressed() {
        if (videoView != null && videoHolder.getVisibility() != View.GONE) {
            videoView.stopPlayback();
            videoView.setVisibility(View.GONE);
            videoHolder.setVisibility(View.GONE);
            holderLayout.setVisibility(View.VISIBLE);
        } else {
            if (videoView != null) {
                videoView.stopPlayback();
            }
            finish();
            overridePendingTransition(R.anim.none, R.anim.slide_out);
        }
    }

    /**
     * Ignores close while the video holder is visible. onCreate also calls it with a null view
     * when there is no profile; videoView is still null then, so the screen finishes.
     */
    public void onCloseClick(View v) {
        if (videoView == null || videoHolder.getVisibility() != View.VISIBLE) {
            finish();
            overridePendingTransition(R.anim.none, R.anim.slide_out);
        }
    }

    /**
     * Each contact button is routed by view id. Phone numbers and links are confirmed in a dialog
     * before anything leaves the app.
     */
    public void onContactClick(View v) {
        if (v.getId() == R.id.user_landline) {
            final String phone = place.phone;
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(String.format(getString(R.string.dialog_confirmPhone), phone))
                    .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // ACTION_DIAL only opens the dialer with the number filled in; the
                            // user still places the call.
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + phone));

                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.label_cancel, null)
                    .show();
        } else if ((v.getId() == R.id.user_facebook)
                || (v.getId() == R.id.user_website)
                || (v.getId() == R.id.user_youtube)) {
            // The Facebook, website and YouTube buttons share one branch, and the link comes from
            // the profile field that matches the tapped id.
            final String link = v.getId() == R.id.user_facebook ? place.facebook : (v.getId() == R.id.user_website ? place.website : place.youtube);
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(String.format(getString(R.string.dialog_confirmWebsite), link))
                    .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);

                            intent.setData(Uri.parse(String.format("%s%s", link.startsWith("http") ? "" : "http://", link)));

                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.label_cancel, null)
                    .show();
        } else if (v.getId() == R.id.user_email) {
            // The email button opens the in-app contact screen instead of a mail client.
            startActivity(new Intent(this, UserContactActivity.class));
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    /**
     * Runs in a fixed order: it reads the profile, fills the header, gathers the picture, video
     * and event extras, sets up the galleries, then the addresses and map, then the opening times
     * and contact buttons, and finally registers the layout listener. The listener depends on the
     * gallery views having been kept or removed by then.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        density = getResources().getDisplayMetrics().density;

        loadingView = (LoadingView) findViewById(R.id.user_loading);

        // The profile is shared through the ServerSync singleton instead of intent extras; if it
        // is null the else branch at the end closes the screen.
        place = ServerSync.getInstance().guestUser;
        if (place != null) {
            holderLayout = (LinearLayout) findViewById(R.id.user_holder);
            FrameLayout.LayoutParams holderParams = (FrameLayout.LayoutParams)holderLayout.getLayoutParams();
            holderParams.topMargin = getTopMargin();

            final ScrollView scrollView = (ScrollView) findViewById(R.id.user_scroll);

            mainImage = (LoadingImageView) findViewById(R.id.user_image);
            final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mainImage.getLayoutParams();
            // Either way the header image gets tag 0 and the picture listener, so tapping it opens
            // the slider on entry 0.
            if (place.imageUrl.length() > 0) {
                mainImage.loadImage(place.imageUrl, place.lastModified);
                mainImage.setOnClickListener(pictureClickListener);
                mainImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mainImage.setTag(0);
            } else {
                mainImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.no_image));
                mainImage.setOnClickListener(pictureClickListener);
                mainImage.setTag(0);
            }

            pictureUrls = new ArrayList<>();
            pictureDates = new ArrayList<>();

            videoUrls = new ArrayList<>();
            videoThumbUrls = new ArrayList<>();
            videoDates = new ArrayList<>();
            // Entry 0 is added even when imageUrl is empty, which keeps picture indices in line
            // with the header's tag 0.
            pictureUrls.add(place.imageUrl);
            pictureDates.add(place.lastModified);

            if (place.imageUrls != null && place.imageUrls.size() > 0) {
                for (String url : place.imageUrls) {
                    pictureUrls.add(url);
                    pictureDates.add(place.lastModified);
                }
            }

            // Category may be null when the profile has no categoryId or the id is not in the
            // categories map; the icon and subtitle below fall back for that case.
            PoiRecord category = (place.categoryId != null) ? ServerSync.getInstance().categories.get(place.categoryId) : null;
            // Icon source in order of preference: the profile's own icon, then the category image,
            // then a plain color drawable.
            if (place.iconUrl.length() > 0) {
                ((LoadingImageView) findViewById(R.id.user_icon)).loadImage(place.iconUrl, place.lastModified);
            } else {
                if ((category == null) || (category.imageUrl == null)) {
                    ((LoadingImageView) findViewById(R.id.user_icon)).setImageDrawable(new ColorDrawable(0xffffff));
                } else {
                    ((LoadingImageView) findViewById(R.id.user_icon)).loadImage(category.imageUrl, category.lastModified);
                }
            }
            ((TextView) findViewById(R.id.user_title)).setText(place.name);
            ((TextView) findViewById(R.id.user_subtitle)).setText((category == null) ? "" : category.name);

            descriptionView = (TextView)findViewById(R.id.user_text);
            descriptionView.setText(place.text);
            updateHeart();

            // Set when at least one EVENT extra holds a published event that is running right now;
            // it decides whether the event icon and button are shown.
            boolean events = false;
            for (PurchasedItem item : place.extras) {
                // Once events is true, further EVENT items fail this test and fall through to the
                // PHOTO and VIDEO checks, which do not match them, so they are skipped.
                if ((item.type == PurchasedItem.ContentType.EVENT) && !events) {
                    // Only the first quantity events are checked, and the inner bound also stops
                    // at the end of item.events. For example, quantity 3 with two events checks
                    // indices 0 and 1.
                    for (int i = 0; i < item.quantity; i++) {
                        if (i < item.events.size()) {
                            EventRecord eventRecord = item.events.get(i);
                            if (eventRecord.published) {
                                // Counts as running when publishDate is already past and endDate
                                // is still ahead; both comparisons are strict.
                                if (eventRecord.publishDate.compareTo(new Date()) < 0 && eventRecord.endDate.compareTo(new Date()) > 0) {
                                    events = true;
                                }
                            }
                        }
                    }
                } else if (item.type == PurchasedItem.ContentType.PHOTO) {
                    // Purchased photos are appended after the profile's own pictures; null or
                    // empty URLs are dropped, so they never turn into blank gallery pages.
                    for (int i = 0; i < item.photoUrls.size(); i++) {
                        String url = item.photoUrls.get(i);
                        if (url != null && !url.isEmpty()) {
                            pictureUrls.add(url);
                            pictureDates.add(item.lastModified);
                        }
                    }
                } else if (item.type == PurchasedItem.ContentType.VIDEO) {
                    // Videos without a URL are skipped completely, so their thumbnails and dates
                    // are never added and the three lists stay the same length.
                    if (item.videoUrl != null && !item.videoUrl.isEmpty()) {
                        videoUrls.add(item.videoUrl);
                        videoThumbUrls.add(item.videoImageUrl);
                        videoDates.add(item.lastModified);
                    }
                }
            }
            findViewById(R.id.user_event_icon).setVisibility(events ? View.VISIBLE : View.GONE);
            findViewById(R.id.user_event_button).setVisibility(events ? View.VISIBLE : View.GONE);

            pictureGallery = (ViewPager)findViewById(R.id.page_gallery);
            final LinearLayout.LayoutParams pictureGalleryParams = (LinearLayout.LayoutParams)pictureGallery.getLayoutParams();
            // More than one entry means there are pictures besides the header image. With only the
            // header the gallery is removed from its parent, and the layout listener later tests
            // getParent() to tell which case applies.
            if (pictureUrls.size() > 1) {
                // Turning off clipping lets neighbouring pages draw into the side padding that the
                // layout listener sets, so the edges of the next pictures show.
                pictureGallery.setClipChildren(false);
                pictureGallery.setClipToPadding(false);
                pictureGallery.setOffscreenPageLimit(2);
                pictureGallery.setAdapter(new PictureAdapter(this));
                pictureGallery.setCurrentItem(0);
                pictureGallery.getAdapter().notifyDataSetChanged();
            } else {
                ((ViewGroup)pictureGallery.getParent()).removeView(pictureGallery);
            }
            videoGallery = (ViewPager)findViewById(R.id.page_video_gallery);
            final LinearLayout.LayoutParams videoGalleryParams = (LinearLayout.LayoutParams)videoGallery.getLayoutParams();
            // Without videos the gallery is removed, and videoHolder and videoView are never
            // looked up.
            if (videoUrls.size() > 0) {
                videoGallery.setClipChildren(false);
                videoGallery.setClipToPadding(false);
                videoGallery.setOffscreenPageLimit(2);
                videoGallery.setAdapter(new VideoAdapter(this));
                videoGallery.setCurrentItem(0);
                videoGallery.getAdapter().notifyDataSetChanged();

                videoHolder = (FrameLayout)findViewById(R.id.user_video_holder);
                videoView = (CustomVideoView)findViewById(R.id.user_video_view);
                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        videoView.setVisibility(View.GONE);
                        videoHolder.setVisibility(View.GONE);
                        holderLayout.setVisibility(View.VISIBLE);
                        return false;
                    }
                });
                videoGalleryController = new MediaController(this);
                videoView.setMediaController(videoGalleryController);
            } else {
                ((ViewGroup)videoGallery.getParent()).removeView(videoGallery);
            }

            final FrameLayout mapHolder = (FrameLayout)findViewById(R.id.user_map_holder);
            final LinearLayout.LayoutParams mapHolderParams = (LinearLayout.LayoutParams)mapHolder.getLayoutParams();

            // The address pager always gets an adapter, even for a single location; only the arrow
            // buttons depend on the count.
            addressAdapter = new AddressAdapter(this);
            addressPager = (ViewPager)findViewById(R.id.user_addresses);
            addressPager.setAdapter(addressAdapter);

            final ImageButton prevButton = (ImageButton)findViewById(R.id.user_address_prev);
            final ImageButton nextButton = (ImageButton)findViewById(R.id.user_address_next);

            addressPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // The arrows are updated only with more than one location, because with one
                    // they were set to GONE below and must stay hidden.
                    if (place.locations.size() > 1) {
                        prevButton.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
                        nextButton.setVisibility(position >= addressAdapter.getCount() - 1 ? View.INVISIBLE : View.VISIBLE);
                    }
                    AddressRecord location = place.locations.get(position);
                    if (mapboxMap != null) {
                        // Centers the map on the selected address at zoom 11; before the map is
                        // ready this is skipped, and onMapReady applies the current page instead.
                        mapboxMap.easeCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.latitude, location.longitude), 11));
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            // lastIndex is the address index that onLocationClick stores; out-of-range values,
            // such as one left from another profile with more addresses, are ignored and the pager
            // stays on page 0.
            int index = ServerSync.getInstance().lastIndex;
            if (index >= 0 && index < place.locations.size()) {
                addressPager.setCurrentItem(index);
            }
            // Arrows are set here explicitly because no page-change event fires when the pager
            // stays on page 0. For example, with 3 locations on page 0 prev is invisible and next
            // is visible.
            if (place.locations.size() > 1) {
                prevButton.setVisibility(addressPager.getCurrentItem() > 0 ? View.VISIBLE : View.INVISIBLE);
                nextButton.setVisibility(addressPager.getCurrentItem() < addressAdapter.getCount() - 1 ? View.VISIBLE : View.INVISIBLE);
            } else {
                prevButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
            }

            mapView = (MapView)findViewById(R.id.user_map);
            // MapView needs the activity's lifecycle calls; this one gets onCreate here, and the
            // overrides below pass on start, resume, pause, stop and destroy.
            mapView.onCreate(savedInstanceState);
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(MapboxMap mapboxMap) {
                    // Uses whatever address page is current when the map becomes ready, which
                    // covers pages chosen before the map existed.
                    AddressRecord location = place.locations.get(addressPager.getCurrentItem());
                    UserActivity.this.mapboxMap = mapboxMap;
                    UserActivity.this.mapboxMap.easeCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.latitude, location.longitude), 11));
                    // Puts the scroll view back at the top once the map has loaded.
                    scrollView.scrollTo(scrollView.getScrollX(), 0);
                }
            });

            Button openingDays = (Button)findViewById(R.id.user_opening_days);
            ViewGroup openingDaysHolder = (ViewGroup)openingDays.getParent();
            // Text in braces is shown plainly, and text outside braces is set in 12sp bold
            // sans-serif. An empty value removes the button from the layout.
            if (place.openingDays.length() > 0) {
                String text = place.openingDays;
                if (text.indexOf('{') != -1) {
                    // The span indices refer to this brace-free copy, while the loop keeps
                    // removing one brace pair at a time from text so that each next '{' lines up
                    // with the same offsets.
                    SpannableString string = new SpannableString(text.replaceAll("\\{", "").replaceAll("\\}", ""));
                    int start = 0;
                    while(true) {
                        int brace = text.indexOf('{');
                        if (brace == -1) {
                            break;
                        }
                        // For example, with "Mon{9-5}Tue{10-4}" the displayed string is
                        // "Mon9-5Tue10-4". The first pass finds brace 3 and the '}' at 7, so
                        // endbrace is 6; it styles 0..3 ("Mon") and sets start to 6. The second
                        // pass finds brace 9 and endbrace 13 and styles 6..9 ("Tue").
                        int endbrace = text.indexOf('}', brace) - 1;
                        string.setSpan(new AbsoluteSizeSpan(12, true), start, brace, 0);
                        string.setSpan(new TypefaceSpan("sans-serif"), start, brace, 0);
                        string.setSpan(new StyleSpan(Typeface.BOLD), start, brace, 0);
                        start = endbrace;
                        text = text.replaceFirst("\\}", "");
                        text = text.replaceFirst("\\{", "");
                    }
                    // Styles any text left after the last closing brace. For "Mon{9-5}Closed"
                    // start ends at 6 and "Closed", 6..12, gets the bold style.
                    if (start < text.length()) {
                        string.setSpan(new AbsoluteSizeSpan(12, true), start, text.length(), 0);
                        string.setSpan(new TypefaceSpan("sans-serif"), start, text.length(), 0);
                        string.setSpan(new StyleSpan(Typeface.BOLD), start, text.length(), 0);
                    }
                    ((Button) findViewById(R.id.user_opening_days)).setText(string);
                } else {
                    ((Button)findViewById(R.id.user_opening_days)).setText(text);
                }
            } else {
                openingDaysHolder.removeView(openingDays);
            }

            Button openingHours = (Button)findViewById(R.id.user_opening_hours);
            ViewGroup openingHoursHolder = (ViewGroup)openingHours.getParent();
            // Opening hours use the same brace markup and styling as the opening days above.
            if (place.openingHours.length() > 0) {
                String text = place.openingHours;
                if (text.indexOf('{') != -1) {
                    SpannableString string = new SpannableString(text.replaceAll("\\{", "").replaceAll("\\}", ""));
                    int start = 0;
                    while(true) {
                        int brace = text.indexOf('{');
                        if (brace == -1) {
                            break;
                        }
                        int endbrace = text.indexOf('}', brace) - 1;
                        string.setSpan(new AbsoluteSizeSpan(12, true), start, brace, 0);
                        string.setSpan(new TypefaceSpan("sans-serif"), start, brace, 0);
                        string.setSpan(new StyleSpan(Typeface.BOLD), start, brace, 0);
                        start = endbrace;
                        text = text.replaceFirst("\\}", "");
                        text = text.replaceFirst("\\{", "");
                    }
                    if (start < text.length()) {
                        string.setSpan(new AbsoluteSizeSpan(12, true), start, text.length(), 0);
                        string.setSpan(new TypefaceSpan("sans-serif"), start, text.length(), 0);
                        string.setSpan(new StyleSpan(Typeface.BOLD), start, text.length(), 0);
                    }
                    ((Button)findViewById(R.id.user_opening_hours)).setText(string);
                } else {
                    openingHours.setText(text);
                }
            } else {
                openingHoursHolder.removeView(openingHours);
            }

            Button landlineButton = (Button)findViewById(R.id.user_landline);
            ViewGroup landlineHolder = (ViewGroup)landlineButton.getParent();
            // Each contact button whose profile field is empty is removed, so onContactClick is
            // only reached for fields that have a value.
            if (place.phone.length() == 0) {
                landlineHolder.removeView(landlineButton);
            }

            Button emailButton = (Button)findViewById(R.id.user_email);
            ViewGroup emailHolder = (ViewGroup)emailButton.getParent();
            if (place.email.length() == 0) {
                emailHolder.removeView(emailButton);
            }

            Button facebookButton = (Button)findViewById(R.id.user_facebook);
            ViewGroup facebookHolder = (ViewGroup)facebookButton.getParent();
            if (place.facebook.length() == 0) {
                facebookHolder.removeView(facebookButton);
            }

            Button websiteButton = (Button)findViewById(R.id.user_website);
            ViewGroup websiteHolder = (ViewGroup)websiteButton.getParent();
            if (place.website.length() == 0) {
                websiteHolder.removeView(websiteButton);
            }

            Button youtubeButton = (Button)findViewById(R.id.user_youtube);
            ViewGroup youtubeHolder = (ViewGroup)youtubeButton.getParent();
            if (place.youtube.length() == 0) {
                youtubeHolder.removeView(youtubeButton);
            }

            findViewById(R.id.user_share).setVisibility(View.VISIBLE);

            // Runs after every layout pass. Each size is applied only when it differs from the
            // measured one, because an unconditional requestLayout would start another pass and
            // repeat without end.
            holderLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Header height follows the image width, limited to 200–300 dp. For example,
                    // at density 2 and width 720 px: max(400, 720) = 720, min(720, 600) = 600 px.
                    final int height = (int)Math.min(Math.max(200 * density, mainImage.getMeasuredWidth()), 300 * density);
                    if (mainImage.getMeasuredHeight() != height) {
                        layoutParams.height = height;
                        mainImage.requestLayout();
                    }

                    if (mapHolderParams != null) {
                        // The map is 16:9 of its width but never taller than 150 dp; the width is
                        // divided by 16 as an int first. For example, 720 px wide gives 45 * 9 =
                        // 405, and at density 2 this is capped to 300 px.
                        final int mapHeight = (int) Math.min(150 * density, (mapHolder.getMeasuredWidth() / 16) * 9);
                        if (mapHolder.getMeasuredHeight() != mapHeight) {
                            mapHolderParams.height = mapHeight;
                            mapHolder.requestLayout();
                        }
                    }
                    // A null parent means onCreate removed this gallery because there was nothing
                    // to show.
                    if (pictureGallery.getParent() != null) {
                        // The side padding lines the pages up with the description's column,
                        // shifted 5 dp further out.
                        final int padding = (int) (((ViewGroup)descriptionView.getParent()).getLeft() - density * 5);
                        if (pictureGallery.getPaddingLeft() != padding) {
                            pictureGallery.setPadding(padding, 0, padding, 0);
                        }
                        // With more than two entries each page is half the width (see
                        // PictureAdapter.getPageWidth), so the 16:9 height uses width/32. The
                        // result is also limited to half of the holder's height.
                        final int pictureSize = (int) Math.min(holderLayout.getMeasuredHeight() * 0.5, ((pictureGallery.getMeasuredWidth() - padding * 2) / ((pictureUrls.size() > 2) ? 32 : 16)) * 9);
                        if (pictureGallery.getMeasuredHeight() != pictureSize) {
                            pictureGalleryParams.height = pictureSize;
                            pictureGallery.requestLayout();
                        }
                    }
                    if (videoGallery.getParent() != null) {
                        final int padding = (int) (((ViewGroup)descriptionView.getParent()).getLeft() - density * 5);
                        if (videoGallery.getPaddingLeft() != padding) {
                            videoGallery.setPadding(padding, 0, padding, 0);
                        }
                        // Video pages are always full width, so their height is plain 16:9 of the
                        // width inside the padding, limited to half of the holder's height.
                        final int pictureSize = (int) Math.min(holderLayout.getMeasuredHeight() * 0.5, ((videoGallery.getMeasuredWidth() - padding * 2) / 16) * 9);
                        if (videoGallery.getMeasuredHeight() != pictureSize) {
                            videoGalleryParams.height = pictureSize;
                            videoGallery.requestLayout();
                        }
                    }
                }
            });
        } else {
            onCloseClick(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without a profile onCreate closed the screen before setting up any views.
        if (place == null)
            return;
        // The map is destroyed and the lists are emptied before the adapters are set again, which
        // makes each pager tear down its current pages so their destroyItem clears the images.
        mapView.onDestroy();
        mainImage.clear();

        pictureUrls.clear();
        videoUrls.clear();
        if ((pictureGallery != null) && (pictureGallery.getAdapter() != null)) {
            pictureGallery.setAdapter(pictureGallery.getAdapter());
        }
        if ((videoGallery != null) && (videoGallery.getAdapter() != null)) {
            videoGallery.setAdapter(videoGallery.getAdapter());
        }
        // Asks the runtime to collect the bitmaps that were just released.
        System.gc();
    }

    public void onDirectionsClick(View v) {
        // Opens Google Maps directions with the current address as destination and no start point,
        // so the maps app picks the start.
        AddressRecord location = place.locations.get(addressPager.getCurrentItem());
        // Locale.ENGLISH keeps a decimal point in the numbers, because the comma is the separator
        // between latitude and longitude. For example, 48.137154 and 11.576124 become
        // "48.137154,11.576124".
        String coordinates = String.format(Locale.ENGLISH, "%f,%f", location.latitude, location.longitude);

        String url = String.format("https://www.google.com/maps/dir//%s/@%s", coordinates, coordinates);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void onEventsClick(View v) {
        startActivity(new Intent(this, UserEventsActivity.class));
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Asks ServerSync to flip the like state while a loading message is shown. The callback may
     * arrive on another thread, so its result is handled on the UI thread.
     */
    public void onHeartClick(View v) {
        UserProfile user = ServerSync.getInstance().currentUser;
        loadingView.showMessage(R.string.user_updating_like);
        ServerSync.getInstance().setLiked(this, place, !place.liked, new ServerSync.Callback<Boolean>() {
            @Override
            public void onResult(final String errorMessage, final Boolean result) {
                UserActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingView.hide();
                        // updateHeart runs only on a clean true result; any other outcome hides
                        // the loader and shows errorMessage in a dialog.
                        if ((errorMessage == null) && (result != null) && result) {
                            updateHeart();
                        } else {
                            new android.support.v7.app.AlertDialog.Builder(UserActivity.this).setTitle(R.string.app_name).setMessage(errorMessage).setNeutralButton(R.string.label_ok, null).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Stores the current address index for the caller and returns result code 100; onCreate reads
     * the same lastIndex the next time this screen opens.
     */
    public void onLocationClick(View v) {
        ServerSync.getInstance().lastIndex = addressPager.getCurrentItem();
        setResult(100);
        finish();
        overridePendingTransition(R.anim.none, R.anim.slide_out);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // 120 is the request code used by onShareClick; after a grant the share starts again with
        // a null view, which onShareClick never reads.
        if (requestCode == 120) { // share
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onShareClick(null);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /**
     * Sharing stores the header image in the MediaStore, so it asks for write-storage permission
     * first, explaining why in a dialog before the system request.
     */
    public void onShareClick(View v) {
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.share_storagePermission)
                    .setNegativeButton(R.string.label_cancel, null)
                    .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            android.support.v4.app.ActivityCompat.requestPermissions(UserActivity.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 120);
                        }
                    })
                    .show();
        } else {
            Intent shareIntent = new Intent();

            shareIntent.setAction(Intent.ACTION_SEND);

            String text = getString(R.string.share_text, place.name);
            // The share link carries the profile uid and the device language code.
            String link = String.format("http://www.placeshare.example/app/qr/?%s&lang=%s", place.uid, Locale.getDefault().getLanguage());
            Bitmap image = null;

            try {
                Drawable mainDrawable = mainImage.getDrawable();
                // A BitmapDrawable gives its bitmap directly. Any other drawable is drawn onto a
                // new bitmap of its intrinsic size, or onto a 1×1 bitmap when it reports no
                // intrinsic size.
                if (mainDrawable instanceof BitmapDrawable) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) mainDrawable;
                    image = (bitmapDrawable.getBitmap() != null) ? bitmapDrawable.getBitmap() : null;
                } else {
                    if ((mainDrawable.getIntrinsicWidth() <= 0) || (mainDrawable.getIntrinsicHeight() <= 0)) {
                        image = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    } else {
                        image = Bitmap.createBitmap(mainDrawable.getIntrinsicWidth(), mainDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    }
                    Canvas canvas = new Canvas(image);
                    mainDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    mainDrawable.draw(canvas);
                }

                if (image != null) {
                    // insertImage returns the new image's URI as a string, with the share text as
                    // title and the link as description. A null result makes Uri.parse throw the
                    // NullPointerException caught below.
                    shareUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), image, text, link));
                    shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                }
            } catch (NullPointerException e) {
                Log.e(UserActivity.class.getName(), "Unable to get bitmap: " + e.toString(), e);
            }
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, text);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text + "\n" + getString(R.string.share_textClick) + "\n" + link);
            shareIntent.setType("text/plain");
            // Lets the chosen app read the attached image URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Request code 13 sends the chooser's return to onActivityResult, which deletes the
            // temporary image.
            startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.share)), 13);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    public void onTextClick(View v) {
        // Toggles the description between three lines and unlimited; any other max-lines value is
        // also set to three.
        descriptionView.setMaxLines((descriptionView.getMaxLines() == 3) ? Integer.MAX_VALUE : 3);
    }

    /**
     * Video gallery pages: each page shows a thumbnail whose tag is the video index that
     * videoClickListener plays.
     */
    public class VideoAdapter extends PagerAdapter {
        private Context context;
        private LayoutInflater inflater;

        public VideoAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public float getPageWidth(int position) {
            return 1.0f;
        }

        @Override
        public int getCount() {
            return videoUrls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.view_create_page_gallery_video, container, false);
            if (view != null) {
                LoadingImageView imageView = (LoadingImageView)view.findViewById(R.id.create_page_video_picture);
                imageView.setOnClickListener(videoClickListener);
                imageView.setTag(position);
                // Entries without a thumbnail URL get an empty image rather than a placeholder.
                if (imageView != null) {
                    String url = videoThumbUrls.get(position);
                    if (!(url == null || url.isEmpty())) {
                        imageView.loadImage(url, videoDates.get(position));
                    } else {
                        imageView.setImageDrawable(null);
                    }
                }
                container.addView(view);
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The image is cleared before the page is removed, so the released page no longer
            // keeps its bitmap.
            if (object instanceof ViewGroup) {
                ViewGroup group = (ViewGroup)object;
                LoadingImageView imageView = (LoadingImageView)group.findViewById(R.id.create_page_video_picture);
                if (imageView != null) {
                    imageView.setImageDrawable(null);
                }
            }
            container.removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Picture gallery pages: they skip entry 0 of pictureUrls, the header image, so page n shows
     * entry n + 1 and tags it with that index for the slider.
     */
    public class PictureAdapter extends PagerAdapter {
        private Context context;
        private LayoutInflater inflater;

        public PictureAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public float getPageWidth(int position) {
            // Two pictures per screen once there are at least two gallery pages, that is, more
            // than two entries including the header; the layout listener's /32 height depends on
            // this.
            return (pictureUrls.size() > 2) ? 0.5f : 1.0f;
        }

        @Override
        public int getCount() {
            // One fewer than the list size because entry 0 is the header image. onCreate attaches
            // this adapter only when the list has more than one entry.
            return pictureUrls.size() - 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.view_create_page_gallery_picture, container, false);
            if (view != null) {
                LoadingImageView imageView = (LoadingImageView)view.findViewById(R.id.create_page_gallery_picture);
                imageView.setOnClickListener(pictureClickListener);
                imageView.setTag(1 + position);
                if (imageView != null) {
                    String url = pictureUrls.get(1 + position);
                    if (!(url == null || url.isEmpty())) {
                        // Anything not starting with "http" is treated as a local URI and decoded
                        // through ServerSync.loadBitmap with 1024, instead of going through the
                        // image loader.
                        if (url.startsWith("http")) {
                            imageView.loadImage(url, pictureDates.get(1 + position));
                        } else {
                            imageView.setImageBitmap(ServerSync.getInstance().loadBitmap(UserActivity.this, Uri.parse(url), 1024));
                        }
                    } else {
                        imageView.setImageDrawable(ContextCompat.getDrawable(UserActivity.this, R.drawable.no_image));
                    }
                }
                container.addView(view);
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof ViewGroup) {
                ViewGroup group = (ViewGroup)object;
                LoadingImageView imageView = (LoadingImageView)group.findViewById(R.id.create_page_gallery_picture);
                if (imageView != null) {
                    imageView.setImageDrawable(null);
                }
            }
            container.removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Address pages, one per profile location; the page index is the same index used for
     * place.locations by the map, directions and lastIndex.
     */
    public class AddressAdapter extends PagerAdapter {
        private Context context;
        private LayoutInflater inflater;

        public AddressAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public float getPageWidth(int position) {
            return 1.0f;
        }

        @Override
        public int getCount() {
            return place.locations.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.view_address, container, false);
            if (view != null) {
                AddressRecord address = place.locations.get(position);
                TextView textView = (TextView)view.findViewById(R.id.user_address_text);
                TextView titleView = (TextView)view.findViewById(R.id.user_address_title);
                // Without address text the page shows the raw coordinates under the coordinates
                // title, formatted with the device locale.
                if ((address == null) || (address.address == null) || (address.address.length() == 0)) {
                    titleView.setText(R.string.user_coordinates);
                    textView.setText(String.format(Locale.getDefault(), "%s: %f\n%s: %f", getString(R.string.user_coordinates_latitude), address.latitude, getString(R.string.user_coordinates_longitude), address.longitude));
                } else {
                    textView.setText(address.address);
                    titleView.setText(R.string.map_address_title);
                }
                container.addView(view);
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
