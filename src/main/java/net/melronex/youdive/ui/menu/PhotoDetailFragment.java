/*
 * onCreateView adds one picture view for each photoUrls entry of every PHOTO item in the user's
 * extras. Each view is tagged with its item and slot indices. onClick reads that tag, remembers
 * the view and picks a dialog; its pick and take buttons start an activity through MenuActivity
 * with this fragment as listener. onActivityResult then writes the returned URI into the
 * remembered slot. Removing a picture either sets a local URL to null or, for an http URL, marks
 * the slot in the item's deleted list.
 */
package net.melronex.youdive.ui.menu;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.youdive.R;
import net.melronex.youdive.model.ServerSync;
import net.melronex.youdive.model2.PurchasedItem;
import net.melronex.youdive.model2.UserProfile;
import net.melronex.youdive.ui.activity.MenuActivity;

/**
 * Shows one picture per photo slot of the PHOTO items in the current user's extras. Tapping a
 * picture opens a dialog that depends on the slot's state, as the video gallery does for videos:
 * deleted, empty, holding a local picture, or holding an http picture.
 */
public class PhotoDetailFragment extends Fragment implements View.OnClickListener, MenuActivity.ActivityResultListener {

    private UserProfile pageData;
    private MenuActivity activity;

    /**
     * The picture whose pick or capture is under way; its tag names the slot.
     */
    private LoadingImageView pendingImageView;

    public PhotoDetailFragment() {
        super();
    }

    /**
     * A camera that returns only a thumbnail has it stored in MediaStore. The URI string does not
     * start with "http", so the page form decodes it locally and ServerSync.updatePage uploads it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Both the pick and take buttons use request code 1, so requestCode is not checked. When
        // resultImage gives null, the slot and its picture stay as they were.
        Uri imageUri = activity.resultImage(resultCode, intent);
        if (imageUri != null) {
            // The tag is read from the view onClick stored, so the result lands in the tapped
            // slot. For example, {2, 0} means the first slot of the third extras item.
            int[] slot = (int[]) pendingImageView.getTag();
            pageData.extras.get(slot[0]).photoUrls.set(slot[1], imageUri.toString());
            // The measured width is used here because the view is already laid out by the time a
            // result comes back.
            pendingImageView.setImageBitmap(ServerSync.getInstance().loadBitmap(activity, imageUri, pendingImageView.getMeasuredWidth()));
        }
    }

    @Override
    public void onClick(final View v) {
        // The tag holds the item's position in the extras list and the slot's position in it.
        final int[] slot = (int[]) v.getTag();
        final PurchasedItem item = pageData.extras.get(slot[0]);
        final String url = item.photoUrls.get(slot[1]);
        // Stored before the dialog opens, because the activity result arrives later and needs to
        // know which view was tapped.
        pendingImageView = (LoadingImageView) v;

        // These two listeners are shared by the empty-slot dialog and the local-picture dialog.
        DialogInterface.OnClickListener pickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                activity.startActivityWithListener(i, 1, PhotoDetailFragment.this);
            }
        };
        DialogInterface.OnClickListener takeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
                activity.startActivityWithListener(i, 1, PhotoDetailFragment.this);
            }
        };

        // deleted can be shorter than photoUrls, and a slot past its end counts as not deleted.
        // For example, with deleted of size 1, slot 3 skips this branch.
        if (slot[1] < item.deleted.size() && item.deleted.get(slot[1])) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.dialog_deletedPhoto)
                    .setNeutralButton(R.string.label_ok, null)
                    .show();
        } else if (url == null || url.isEmpty()) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.dialog_takeOrPickPhoto)
                    .setNeutralButton(R.string.dialog_pickPhoto, pickListener)
                    .setPositiveButton(R.string.dialog_takePhoto, takeListener)
                    .show();
        } else if (!url.startsWith("http")) {
            // A picture not yet uploaded can be removed without confirmation, or replaced.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.dialog_takeOrPickPhoto)
                    .setNegativeButton(R.string.label_remove, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Only the URL is cleared and deleted is untouched, so the next tap
                            // shows the empty-slot dialog.
                            item.photoUrls.set(slot[1], null);
                            ((LoadingImageView) v).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.no_image));
                        }
                    })
                    .setNeutralButton(R.string.dialog_pickPhoto, pickListener)
                    .setPositiveButton(R.string.dialog_takePhoto, takeListener)
                    .show();
        } else {
            // An uploaded picture needs two confirmations because removing it marks the slot
            // deleted for good.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.dialog_deletePhoto)
                    .setPositiveButton(R.string.label_remove, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            new AlertDialog.Builder(activity)
                                    .setTitle(R.string.app_name)
                                    .setMessage(R.string.dialog_deletePhotoConfirm)
                                    .setPositiveButton(R.string.label_remove, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Pads deleted with false up to the slot index so set
                                            // does not throw. For example, size 1 and slot 3 adds
                                            // three entries, giving size 4, and index 3 is then
                                            // set to true.
                                            while (item.deleted.size() <= slot[1])
                                                item.deleted.add(false);
                                            // The http URL stays in photoUrls. Both onCreateView
                                            // and onClick check deleted before the URL, so the
                                            // slot still shows as deleted.
                                            item.deleted.set(slot[1], true);
                                            ((LoadingImageView) v).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.no_image_deleted));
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must be a MenuActivity, or this cast throws.
        this.activity = (MenuActivity) getActivity();
        // The slots edited in onClick belong to ServerSync's current user, so changes land on
        // that shared object without a separate save step.
        this.pageData = ServerSync.getInstance().currentUser;

        final View rootView = inflater.inflate(R.layout.fragment_menu_photo_detail, container, false);
        LinearLayout contentHolder = (LinearLayout) rootView.findViewById(R.id.page_content_holder);
        rootView.findViewById(R.id.page_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit only leaves through the activity's back handling, passing a null view.
                activity.onBackClick(null);
            }
        });

        // i counts over every extras item, not just PHOTO ones, so the tags match positions in
        // extras as onClick reads them.
        for (int i = 0; i < pageData.extras.size(); i++) {
            PurchasedItem item = pageData.extras.get(i);

            if (item.type == PurchasedItem.ContentType.PHOTO) {
                for (int j = 0; j < item.photoUrls.size(); j++) {
                    View view = inflater.inflate(R.layout.view_create_page_gallery_picture, contentHolder, false);
                    LoadingImageView imageView = (LoadingImageView) view.findViewById(R.id.create_page_gallery_picture);
                    String url = item.photoUrls.get(j);

                    // Each picture is shown at a 16:9 ratio.
                    imageView.setRatio(16f / 9f);
                    // This is the same two-element tag format that onClick and onActivityResult
                    // cast and read.
                    imageView.setTag(new int[]{i, j});
                    imageView.setOnClickListener(this);
                    // These checks run in the same order as onClick's: deleted first, then empty,
                    // then http, then a local URI.
                    if (j < item.deleted.size() && item.deleted.get(j))
                        imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.no_image_deleted));
                    else if (url == null || url.isEmpty())
                        imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.no_image));
                    else if (url.startsWith("http"))
                        imageView.loadImage(url, item.lastModified);
                    else
                        imageView.setImageBitmap(ServerSync.getInstance().loadBitmap(activity, Uri.parse(url), 0));
                    // Each picture's layout is added at full width with wrap-content height, in
                    // item then slot order.
                    contentHolder.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
        }
        return rootView;
    }
}
