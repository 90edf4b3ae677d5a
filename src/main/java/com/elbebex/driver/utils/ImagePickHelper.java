/*
 * Lets the user take a camera photo or pick gallery images, then hands the resulting file paths to
 * a callback. selectImage or updateImage stores the callback in a static field and shows a choice
 * dialog. setDialog checks permissions through PermissionUtil.CheckPermissions, then launches the
 * camera with request code 101 or a picker chooser with 102. The hosting activity must forward its
 * results to onActivityResult here, which turns the returned file or content URIs into absolute
 * paths. Both static fields are shared by every caller, so only the most recently opened dialog's
 * callback and camera file are in effect.
 */
package com.elbebex.driver.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.elbebex.driver.R;
import com.elbebex.driver.utils.PermissionUtil.CheckPermissions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ImagePickHelper {
    /**
     * Absolute path of the file created for the last camera launch. It is set just before the
     * capture intent starts and read back when request 101 returns, because the camera writes into
     * this file instead of returning data.
     */
    public static String capturedImagePath;
    /**
     * Receiver of the current pick's result; replaced on every selectImage or updateImage call.
     */
    public static ImagePickCallback pickedImage;

    /**
     * Asks the media scanner to index the file at uri so that a captured photo shows up in gallery
     * apps.
     */
    public static void galleryAddPic(Context context, Uri uri) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(uri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Builds an ACTION_GET_CONTENT request for any image type; with isMultipleSelection the picker
     * may return several items through ClipData instead of one data URI.
     */
    public static Intent getIntent(boolean isMultipleSelection) {
        Intent intent = new Intent();
        intent.setType("image/*");
        if (isMultipleSelection) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        intent.setAction(Intent.ACTION_GET_CONTENT);
        return intent;
    }

    //Activity must call method from its onActivityResult
    public static void onActivityResult(Activity context, int requestCode, int resultCode, Intent dataIntent) {
        // Cancelled or failed results skip everything, so the callback is not called at all.
        if (resultCode == Activity.RESULT_OK) {
            ArrayList<String> list = new ArrayList<>();
            // 101 is the camera request started in setDialog; the photo was already written to
            // capturedImagePath.
            if (requestCode == 101) {
                if (capturedImagePath != null) {
                    galleryAddPic(context, Uri.fromFile(new File(capturedImagePath)));
                    list.add(capturedImagePath + "");
                }
            } else if (requestCode == 102 && dataIntent != null) {
                // Multiple selection delivers the URIs in ClipData, while a single pick, or a
                // picker that ignores the multiple flag, uses getData instead.
                if (dataIntent.getClipData() != null) {
                    ClipData mClipData = dataIntent.getClipData();
                    for (int i = 0; i < mClipData.getItemCount(); i++) {
                        ClipData.Item item = mClipData.getItemAt(i);
                        Uri uri = item.getUri();
                        if (uri != null) {
                            File f = new File(new FilePathUtils(context).getPath(uri));
                            list.add(f.getAbsolutePath());
                        }
                    }
                } else {
                    if (dataIntent.getData() != null) {
                        File f = new File(new FilePathUtils(context).getPath(dataIntent.getData()));
                        list.add(f.getAbsolutePath());
                    }
                }
            }
            // The list is empty when nothing usable came back, such as an unknown request code or
            // a null intent, and the callback still receives it.
            if (pickedImage != null) {
                pickedImage.onImagePick(list);
            }
        }
    }

    //Show Dialog for Pick Image take photo from camera and choose from gallery
    public static void selectImage(final Activity activity, final boolean isMultipleSelection, ImagePickCallback pickedImageCallback) {
        pickedImage = pickedImageCallback;
        final String[] items = {activity.getString(R.string.txt_take_photo),
                activity.getString(R.string.txt_choose_gallery),
                activity.getString(android.R.string.cancel)};
        setDialog(activity, items, isMultipleSelection);
    }

    //set Dialog
    public static void setDialog(final Activity activity, final String[] items, final boolean isMultipleSelection) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Options are identified by comparing the tapped label's text with the string resources,
        // so this one handler serves both the three-item and the four-item menu.
        builder.setItems(items, (dialog, item) -> {
            if (items[item].equals(activity.getString(R.string.txt_take_photo))) {
                // Write permission is asked only after camera permission is granted; either
                // refusal ends the flow without starting the camera.
                CheckPermissions.checkCamera(activity, camera -> {
                    if (camera) CheckPermissions.checkWriteSd(activity, storage -> {
                        if (storage) {
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // Ensure that there's a camera activity to handle the intent
                            if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                                // Create the File where the photo should go
                                File photoFile = null;
                                try {
                                    photoFile = ImageHelper.createImageFile(activity);
                                    Log.i("Image Pick", "photo" + photoFile.getPath());

                                } catch (IOException ex) {
                                    // Error occurred while creating the File
                                    ex.printStackTrace();
                                }
                                // Continue only if the File was successfully created
                                if (photoFile != null) {
                                    // The camera app receives a file-provider URI, while the
                                    // absolute path is kept for onActivityResult.
                                    Uri photoURI = Utility.Companion.getUriFromFileProviders(activity, photoFile);
                                    capturedImagePath = photoFile.getAbsolutePath();
                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                    activity.startActivityForResult(takePictureIntent, 101);
                                }
                            }
                        }
                    });
                });
            } else if (items[item].equals(activity.getString(R.string.txt_choose_gallery))) {
                // Gallery picking needs only read permission; code 102 routes the result to the
                // ClipData or getData branch in onActivityResult.
                CheckPermissions.checkReadSd(activity, storage -> {
                    if (storage) {
                        activity.startActivityForResult(
                                Intent.createChooser(getIntent(isMultipleSelection), "Select File"), 102);
                    }
                });

            } else if (items[item].equals(activity.getString(android.R.string.cancel))) {
                dialog.dismiss();
            } else if (items[item].equals(activity.getString(R.string.txt_remove))) {
                // Removal reports null instead of a list, so callbacks can tell it apart from a
                // pick that returned nothing.
                pickedImage.onImagePick(null);
            }
        });
        builder.show();
    }

    //Update image display dialog with option
    public static void updateImage(final Activity activity, ImagePickCallback picledImg) {
        // Same as selectImage, but adds a remove option and always uses single selection.
        pickedImage = picledImg;
        final String[] items = {
                activity.getString(R.string.txt_take_photo),
                activity.getString(R.string.txt_choose_gallery),
                activity.getString(R.string.txt_remove),
                activity.getString(android.R.string.cancel)};
        setDialog(activity, items, false);
    }
}
