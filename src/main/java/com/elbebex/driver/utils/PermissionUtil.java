/*
 * Requests one Android runtime permission at a time and reports the outcome through a boolean
 * callback. checkPermission answers at once when the permission is held; otherwise it records a
 * PermissionReq in a static list and asks the system, first showing a rationale dialog when
 * Android suggests one. The activity must forward onRequestPermissionsResult and onActivityResult
 * to the matching methods here. Those methods look up the pending entry by activity and request
 * code, invoke its callback and remove it. A refusal with a rejected message keeps the entry
 * pending while a dialog offers the app settings screen, whose return is handled by
 * onActivityResult.
 */
package com.elbebex.driver.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elbebex.driver.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {
    /**
     * Pending requests waiting for a system or settings result. Each entry holds its Activity
     * until its callback has fired and it is removed, and lookups take the first match in
     * insertion order.
     */
    public static List<PermissionReq> permissionReqList = new ArrayList<>();

    /**
     * Immutable record of one request: the single permission, the code used both for the system
     * request and for the settings screen, and the two dialog messages.
     */
    public static class PermissionReq {
        public final Activity activity;
        public final String permission;
        public final int requestCode;
        public final CharSequence rationale;
        public final CharSequence rejectedMessage;
        public final ReqPermissionCallback callback;

        public PermissionReq(Activity activity, String permission, int requestCode, CharSequence rationale, CharSequence rejectedMessage, ReqPermissionCallback callback) {
            this.activity = activity;
            this.permission = permission;
            this.requestCode = requestCode;
            this.rationale = rationale;
            this.rejectedMessage = rejectedMessage;
            this.callback = callback;
        }
    }

    public interface ReqPermissionCallback {
        void onResult(boolean success);
    }

    //Main method for check permission
    public static void checkPermission(Activity activity, String permission, int requestCode, CharSequence rationale, CharSequence rejectedMessage, ReqPermissionCallback callback) {
        if (hasPermission(activity, permission)) {
            // Posting to the decor view delays the granted callback until after checkPermission
            // returns, so the callback never runs inside checkPermission itself on either path.
            activity.getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(true);
                }
            });
        } else {
            PermissionReq permissionReq = new PermissionReq(activity, permission, requestCode, rationale, rejectedMessage, callback);
            // True when the user has refused before without blocking further prompts; the
            // rationale dialog then runs first, and its OK button continues to reqPermission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionReq.permission)) {
                showReqReason(permissionReq);
            } else {
                reqPermission(permissionReq);
            }
        }
    }


    //Check permission for single permission
    public static boolean hasPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    //Called this method from your activity onActivityResult
    public static void onActivityResult(Activity activity, int requestCode) {
        // Matches on activity and request code only, since the settings screen returns no
        // permission data. The permission is then read again with hasPermission because the user
        // may have changed it there.
        PermissionReq permissionReq = null;
        for (PermissionReq p : permissionReqList) {
            if (p.activity.equals(activity) && p.requestCode == requestCode) {
                permissionReq = p;
                break;
            }
        }
        if (permissionReq != null) {
            if (hasPermission(permissionReq.activity, permissionReq.permission)) {
                permissionReq.callback.onResult(true);
            } else {
                permissionReq.callback.onResult(false);
            }
            permissionReqList.remove(permissionReq);
        }
    }

    //Called this method from your activity onReqPermissionResult
    public static void onRequestPermissionResult(final Activity activity, final int requestCode, final String[] permissions, int[] grantResults) {
        PermissionReq permissionReq = null;
        for (PermissionReq p : permissionReqList) {
            // Each request carries exactly one permission, so only the first entry is compared. An
            // interrupted request comes back with empty arrays and counts as refused.
            if (p.activity.equals(activity) && p.requestCode == requestCode && (permissions.length == 0 || p.permission.equals(permissions[0]))) {
                permissionReq = p;
                break;
            }
        }
        if (permissionReq != null) {
            // An empty grantResults, from an interrupted request, falls into the refusal branch.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionReq.callback.onResult(true);
                permissionReqList.remove(permissionReq);
            } else {
                //if rejected message is empty call return permission false without show any dialog
                if (TextUtils.isEmpty(permissionReq.rejectedMessage)) {
                    permissionReq.callback.onResult(false);
                    permissionReqList.remove(permissionReq);
                } else {
                    // The entry stays in the list here. For example, a refused checkCamera leaves
                    // the request-203 entry pending; tapping the settings button starts the
                    // settings screen with 203, and on return onActivityResult(activity, 203)
                    // re-checks CAMERA, calls the callback and removes the entry.
                    showRejectedMsg(permissionReq);
                }
            }
        }
    }

    //Do request permission for passed PermissionReq
    public static void reqPermission(PermissionReq permissionReq) {
        // The entry must be in the list before the request is sent, because
        // onRequestPermissionResult can only answer requests it finds there.
        permissionReqList.add(permissionReq);
        ActivityCompat.requestPermissions(permissionReq.activity, new String[]{permissionReq.permission}, permissionReq.requestCode);
    }

    //If permission is rejected than show rejected message over here
    public static void showRejectedMsg(final PermissionReq permissionReq) {
        // Not cancelable, so the user must pick a button; dismissing it any other way would leave
        // the entry pending with no callback.
        new AlertDialog.Builder(permissionReq.activity)
                .setCancelable(false)
                .setMessage(permissionReq.rejectedMessage)
                .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                    permissionReq.callback.onResult(false);
                    permissionReqList.remove(permissionReq);
                })
                .setNegativeButton(R.string.change_setting, (dialogInterface, i) -> {
                    openAppDetailSetting(permissionReq);
                })
                .show();
    }

    //Show rationale for this permission
    public static void showReqReason(final PermissionReq permissionReq) {
        // Also not cancelable, and its only button is OK, so the rationale always leads on to the
        // system request.
        new AlertDialog.Builder(permissionReq.activity)
                .setCancelable(false)
                .setMessage(permissionReq.rationale)
                .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                    reqPermission(permissionReq);
                })
                .show();
    }

    //Open app detail settings if user is rejected permission
    public static void openAppDetailSetting(final PermissionReq permissionReq) {
        Intent appSettingIntent = new Intent();
        appSettingIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appSettingIntent.setData(Uri.fromParts("package", permissionReq.activity.getPackageName(), null));
        // Reusing the request's code lets onActivityResult match the return from the settings
        // screen to the still-pending entry.
        permissionReq.activity.startActivityForResult(appSettingIntent, permissionReq.requestCode);
    }

    /**
     * Fixed permission, request code and message pairs for each permission the app asks for. The
     * codes 200 to 205 differ from each other and from the 101 and 102 image-pick codes, so one
     * onActivityResult can route all of them.
     */
    public static class CheckPermissions {
        public static final int PERMISSION_LOCATION_PERMISSION_REQ_CODE = 200;
        public static final int PERMISSION_WRITE_SD_REQ_CODE = 201;
        public static final int PERMISSION_READ_STORAGE_REQ_CODE = 202;
        public static final int PERMISSION_CAMERA_REQ_CODE = 203;
        public static final int PERMISION_CALL = 204;
        public static final int PERMISSION_LOCATION_BACKGROUND_PERMISSION_REQ_CODE = 205;

        //Check permission for storage (read external)
        public static void checkReadSd(final Activity activity, ReqPermissionCallback reqPermissionCallback) {
            checkPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSION_READ_STORAGE_REQ_CODE, "We need read external storage permission to read your images", "We can't show camera roll images without storage read permission", reqPermissionCallback);
        }

        //Check permission for location
        public static void checkLocation(final Activity activity, ReqPermissionCallback reqPermissionCallback) {
            checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, PERMISSION_LOCATION_PERMISSION_REQ_CODE, "We need location permission to locate your position", "We can't get your location without location permission", reqPermissionCallback);
        }

        //Check permission for background location
        @RequiresApi(api = Build.VERSION_CODES.Q)
        public static void checkLocationInBackground(final Activity activity, ReqPermissionCallback reqPermissionCallback) {
            // ACCESS_BACKGROUND_LOCATION exists only from API 29, hence the API requirement on
            // this method; it reuses the foreground location messages but has its own code, 205.
            checkPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION, PERMISSION_LOCATION_BACKGROUND_PERMISSION_REQ_CODE, "We need location permission to locate your position", "We can't get your location without location permission", reqPermissionCallback);
        }

        //Check permission for write permission (Write external)
        public static void checkWriteSd(final Activity activity, ReqPermissionCallback reqPermissionCallback) {
            checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_WRITE_SD_REQ_CODE, "We need write external storage permission to save your captured image", "We can't save captured image without storage permission", reqPermissionCallback);
        }

        //Check permission for camera
        public static void checkCamera(final Activity activity, ReqPermissionCallback reqPermissionCallback) {
            checkPermission(activity, Manifest.permission.CAMERA, PERMISSION_CAMERA_REQ_CODE, "We need camera permission to capture image", "We can't capture image without camera permission", reqPermissionCallback);
        }

        //Check permission for call
        public static void checkCall(final Activity activity, ReqPermissionCallback reqPermissionCallback) {
            checkPermission(activity, Manifest.permission.CALL_PHONE, PERMISION_CALL, "We need call Permission to make call", "We can't make call without call permission", reqPermissionCallback);
        }
    }
}
