package net.melronex.youdive.ui.menu;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.youdive.R;
import net.melronex.youdive.model.ServerSync;
import net.melronex.youdive.model2.UserProfile;
import net.melronex.youdive.ui.activity.MenuActivity;

/**
 * Shows the main image of the page being edited (ServerSync's current user). Tapping it picks a
 * picture from the gallery or takes one with the camera, which becomes the page's image.
 */
public class ImagePickerFragment extends Fragment implements View.OnClickListener, MenuActivity.ActivityResultListener {

    private UserProfile pageData;
    private MenuActivity activity;

    private LoadingImageView imageView;

    public ImagePickerFragment() {
        super();
    }

    /**
     * A camera that returns only a thumbnail has it stored in MediaStore; results with neither a
     * data URI nor a thumbnail are ignored. The URI string does not start with "http", so the
     * page form decodes it locally and ServerSync.updatePage uploads it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri imageUri = activity.resultImage(resultCode, intent);
        if (imageUri != null) {
            pageData.imageUrl = imageUri.toString();
            imageView.setImageDrawable(new BitmapDrawable(getResources(),
                    ServerSync.getInstance().loadBitmap(activity, imageUri, imageView.getMeasuredWidth())));
        }
    }

    @Override
    public void onClick(View v) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.dialog_takeOrPickPhoto)
                .setNegativeButton(R.string.dialog_pickPhoto, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        activity.startActivityWithListener(i, 1, ImagePickerFragment.this);
                    }
                })
                .setPositiveButton(R.string.dialog_takePhoto, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
                        activity.startActivityWithListener(i, 1, ImagePickerFragment.this);
                    }
                })
                .show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_menu_image_picker, container, false);

        this.activity = (MenuActivity) getActivity();
        this.pageData = ServerSync.getInstance().currentUser;

        imageView = (LoadingImageView) rootView.findViewById(R.id.page_image);
        imageView.setOnClickListener(this);
        if (pageData.imageUrl != null && pageData.imageUrl.length() > 0) {
            if (pageData.imageUrl.startsWith("http")) {
                imageView.loadImage(pageData.imageUrl, pageData.lastModified);
            } else {
                imageView.setImageDrawable(new BitmapDrawable(getResources(),
                        ServerSync.getInstance().loadBitmap(activity, Uri.parse(pageData.imageUrl), imageView.getMeasuredWidth())));
            }
        } else {
            imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.no_image));
        }

        return rootView;
    }
}
