/*
 * Lists the current user's video items as blocks, each with a thumbnail, a play marker and a
 * caption built from the quantity and the validThrough date. Each thumbnail's tag is its item's
 * position in extras. onClick reads the tag to find the item and passes it as the request code, so
 * onActivityResult can find both the item and, through findViewWithTag, its image view. Depending
 * on the item's state, a tap reports a deleted video, offers to pick or capture one, offers to
 * remove or replace a local one, or asks twice before marking a remote video deleted. One layout
 * listener per block sizes the thumbnails and is removed in onDestroyView.
 */
package net.melronex.youdive.ui.menu;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;

import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.youdive.R;
import net.melronex.youdive.model.ServerSync;
import net.melronex.youdive.model2.PurchasedItem;
import net.melronex.youdive.model2.UserProfile;
import net.melronex.youdive.ui.activity.MenuActivity;

public class CreatePageVideoGalleryFragment extends Fragment implements View.OnClickListener, MenuActivity.ActivityResultListener {

    /**
     * The current user's profile from ServerSync; picked videos and deletions are written into its
     * extras items.
     */
    private UserProfile pageData;
    private MenuActivity activity;

    /**
     * Holds the inflated blocks; onActivityResult searches it for the image view tagged with the
     * request code.
     */
    private LinearLayout contentHolder;
    /**
     * One listener per video block. The list is created once per fragment instance, so it is
     * cleared whenever the view is destroyed.
     */
    private ArrayList<ViewTreeObserver.OnGlobalLayoutListener> layoutListeners = new ArrayList<>();

    public CreatePageVideoGalleryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onDestroyView() {
        // The listeners sit on the window's observer, which outlives this view.
        for (ViewTreeObserver.OnGlobalLayoutListener listener : layoutListeners)
            getView().getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        // Cleared so that a later onCreateView on this same instance does not try to remove
        // listeners from a view that is gone.
        layoutListeners.clear();
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only an OK result that carries a data URI is used; any other result leaves the item
        // unchanged.
        if (resultCode == MenuActivity.RESULT_OK && intent.getData() != null) {
            // The request code is the item's position in the extras list. ServerSync.updatePage
            // uploads the video and its thumbnail from file paths, so both are stored as paths.
            PurchasedItem item = pageData.extras.get(requestCode);
            // requestCode is autoboxed to an Integer, and findViewWithTag compares tags with
            // equals, so it matches the Integer that onCreateView passed to setTag.
            LoadingImageView imageView = (LoadingImageView) contentHolder.findViewWithTag(requestCode);
            // The value returned by getFilePath is stored as videoUrl and then passed as a path to
            // createVideoThumbnail.
            item.videoUrl = ServerSync.getInstance().getFilePath(activity, intent.getData());
            // Cleared first, so if no thumbnail can be made or saved, the item keeps no thumbnail
            // from the previous video.
            item.videoImageUrl = null;
            // createVideoThumbnail returns null when it cannot read the video. In that case the
            // block keeps its current image and play-marker state.
            Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(item.videoUrl, MediaStore.Images.Thumbnails.MINI_KIND);
            if (thumbnail != null) {
                // Named after the item's uid in the cache directory, so picking again for the same
                // item overwrites the earlier thumbnail file.
                File file = new File(activity.getCacheDir(), "video_" + item.uid + ".jpg");
                // try-with-resources closes the stream. If writing fails, videoImageUrl stays
                // null, but the thumbnail is still shown from memory below.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    item.videoImageUrl = file.getAbsolutePath();
                } catch (IOException e) {
                    Log.w(CreatePageVideoGalleryFragment.class.getName(), "Unable to save video thumbnail: " + e);
                }
                imageView.setImageBitmap(thumbnail);
                ((ViewGroup) imageView.getParent()).findViewById(R.id.create_page_video_play).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer position in extras that onCreateView assigned to this block.
        final int index = (Integer) v.getTag();
        final PurchasedItem item = pageData.extras.get(index);
        // The first entry of deleted marks the video as removed. Once the confirmation dialog
        // below sets it, the block only shows an information dialog.
        if (item.deleted.get(0)) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.dialog_deletedVideo)
                    .setNeutralButton(R.string.label_ok, null)
                    .show();
        } else {
            // With no video yet, the user can only pick or record one, and the item's position
            // goes along as the request code.
            if (item.videoUrl == null || item.videoUrl.isEmpty()) {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.dialog_takeOrPickVideo)
                        .setNeutralButton(R.string.dialog_pickVideo, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                i.setType("video/*");
                                activity.startActivityWithListener(i, index, CreatePageVideoGalleryFragment.this);
                            }
                        })
                        .setPositiveButton(R.string.dialog_takeVideo, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent i = new Intent("android.media.action.VIDEO_CAPTURE");
                                activity.startActivityWithListener(i, index, CreatePageVideoGalleryFragment.this);
                            }
                        })
                        .show();
            } else {
                // A videoUrl without an "http" prefix is a local path stored by onActivityResult,
                // and it can be removed or replaced without confirmation.
                if (!item.videoUrl.startsWith("http")) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.dialog_takeOrPickVideo)
                            .setNegativeButton(R.string.dialog_removeVideo, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Only videoUrl is cleared and the deleted flag is left unset,
                                    // so the next tap offers pick or record again.
                                    item.videoUrl = null;
                                    ((LoadingImageView) v).setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                                }
                            })
                            .setNeutralButton(R.string.dialog_pickVideo, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    i.setType("video/*");
                                    activity.startActivityWithListener(i, index, CreatePageVideoGalleryFragment.this);
                                }
                            })
                            .setPositiveButton(R.string.dialog_takeVideo, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent i = new Intent("android.media.action.VIDEO_CAPTURE");
                                    activity.startActivityWithListener(i, index, CreatePageVideoGalleryFragment.this);
                                }
                            })
                            .show();
                } else {
                    // A remote video needs two confirmations. Removal sets the deleted flag, so
                    // from then on both onClick and onCreateView treat the slot as deleted.
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.dialog_deleteVideo)
                            .setPositiveButton(R.string.dialog_removeVideo, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    new AlertDialog.Builder(activity)
                                            .setTitle(R.string.app_name)
                                            .setMessage(R.string.dialog_deleteVideoConfirm)
                                            .setPositiveButton(R.string.dialog_removeVideo, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    item.deleted.set(0, true);
                                                    item.videoUrl = null;
                                                    item.videoImageUrl = null;
                                                    ((LoadingImageView) v).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.no_image_deleted));
                                                    ((ViewGroup)v.getParent()).findViewById(R.id.create_page_video_play).setVisibility(View.GONE);
                                                }
                                            })
                                            .setNegativeButton(R.string.label_cancel, null)
                                            .show();
                                }
                            })
                            .setNegativeButton(R.string.label_cancel, null)
                            .show();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_menu_create_page_video_gallery, container, false);

        this.activity = (MenuActivity) getActivity();

        this.pageData = ServerSync.getInstance().currentUser;
        rootView.findViewById(R.id.page_submit).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Submitting delegates to the activity's back handling with a null view;
                        // nothing is uploaded here.
                        CreatePageVideoGalleryFragment.this.activity.onBackClick(null);
                    }
                }
        );

        contentHolder = (LinearLayout) rootView.findViewById(R.id.page_content_holder);

        DateFormat df = DateFormat.getDateInstance();
        // The loop walks all extras, but only video items get a block. Because i stays the extras
        // position, tags can skip numbers: for extras [photo, video, video] the tags are 1 and 2.
        for (int i = 0; i < pageData.extras.size(); i++) {
            final PurchasedItem item = pageData.extras.get(i);

            if (item.type == PurchasedItem.ContentType.VIDEO) {
                View view = inflater.inflate(R.layout.view_create_page_video_gallery_block, contentHolder, false);
                TextView textView = (TextView) view.findViewById(R.id.menu_createPage_video_block_text);
                final LoadingImageView imageView = (LoadingImageView) view.findViewById(R.id.menu_createPage_video_block_image);
                final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();

                textView.setText(getString(R.string.menu_createPage_video_block_text, item.quantity, df.format(item.validThrough)));
                imageView.setOnClickListener(this);
                imageView.setTag(i);
                // There are three states: deleted shows no_video_deleted, missing video or
                // thumbnail shows no_video, and anything else shows the thumbnail with the play
                // marker visible.
                if (item.deleted.get(0)) {
                    imageView.setImageDrawable(ContextCompat.getDrawable(this.activity, R.drawable.no_video_deleted));
                    view.findViewById(R.id.create_page_video_play).setVisibility(View.GONE);
                } else {
                    if (item.videoUrl == null || item.videoImageUrl == null || item.videoImageUrl.isEmpty()) {
                        imageView.setImageDrawable(ContextCompat.getDrawable(this.activity, R.drawable.no_video));
                        view.findViewById(R.id.create_page_video_play).setVisibility(View.GONE);
                    } else {
                        view.findViewById(R.id.create_page_video_play).setVisibility(View.VISIBLE);
                        if (item.videoImageUrl.startsWith("http")) {
                            imageView.loadImage(item.videoImageUrl, item.lastModified);
                        } else {
                            // The container's measured width is passed because the block itself
                            // has not been measured yet.
                            imageView.setImageBitmap(ServerSync.getInstance().loadBitmap(activity, Uri.parse("file://" + item.videoImageUrl), container.getMeasuredWidth()));
                        }
                    }
                }
                ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        for (int j = 0; j < contentHolder.getChildCount(); j++) {
                            // Integer division truncates width / 16 before the multiply. For
                            // example, a width of 1080 gives 67 * 9 = 603; with a root height of
                            // 1400 the cap is 700, so the height becomes 603.
                            int maxHeight = (int) Math.min((rootView.getHeight() * 0.5), imageView.getMeasuredWidth() / 16 * 9);
                            // The layout is requested only when the height changes, so the passes
                            // settle instead of looping.
                            if (imageView.getMeasuredHeight() != maxHeight) {
                                layoutParams.height = maxHeight;
                                imageView.requestLayout();
                            }
                        }
                    }
                };
                // Recorded before registration so that onDestroyView can remove every listener
                // added here.
                layoutListeners.add(layoutListener);
                imageView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                // The block is added with MATCH_PARENT width and WRAP_CONTENT height, which
                // replaces the layout parameters it was inflated with.
                contentHolder.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        return rootView;
    }

}
