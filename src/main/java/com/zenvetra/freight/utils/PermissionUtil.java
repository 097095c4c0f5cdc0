/*
 * Checks runtime permissions for camera, storage and location use and, when a checked one is
 * missing, opens the system request dialog for a group of them. Each has method returns true only
 * if its checks pass. Otherwise it starts the request and returns false, and the user's answer
 * arrives later in the activity's permission-result callback under request code 100.
 */
package com.zenvetra.freight.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * 功能描述:权限申请
 */
public class PermissionUtil {

    Activity activity;
    /**
     * This field is static, so every instance shares the SDK level written by the latest
     * constructor.
     */
    static int version;

    public PermissionUtil(Activity activity) {
        this.activity = activity;
        version = Build.VERSION.SDK_INT;
    }

    /**
     * @param permission 所需要权限
     * @return true授权，false未授权
     * 权限判断
     */
    private boolean checkPermission(String permission) {
        boolean result = false;
        // 6.0以上使用ContextCompat获取权限 ，低于6.0以下使用系统方法pm.checkPermission
        if (version >= Build.VERSION_CODES.M) {
            // 6.0以上获取权限
            result = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            // 6.0以下获取权限
            PackageManager pm = activity.getPackageManager();
            result = pm.checkPermission(permission, activity.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        }
        return result;
    }

    /**
     * 开始调用系统权限弹窗
     */
    public static final int REQUEST_CODE_ADDRESS = 100;

    /**
     * Both overloads and all three has methods use the same request code, so the result callback
     * cannot tell from the code alone which check asked.
     */
    public static void startRequestPermission(Activity activity, String permission) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE_ADDRESS);
    }


    public static void startRequestPermission(Activity activity, String[] permission) {
        ActivityCompat.requestPermissions(activity, permission, REQUEST_CODE_ADDRESS);
    }

    /**
     * @return true已经全部授权,false未全部授权
     * 拍照权限
     */
    public boolean hasCamera() {
        // The requested list is wider than the checked set. READ_EXTERNAL_STORAGE is requested but
        // not checked, so a missing read grant alone does not trigger a request.
        String[] permissionList = new String[]{
                "android.permission.READ_PHONE_STATE",
                "android.permission.CAMERA",
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
        };
        // 1、判断相机权限是否存在，判断否有 readPhoneState 权限，判断sd卡存储读写权限
        if (checkPermission("android.permission.READ_PHONE_STATE")
                && checkPermission("android.permission.CAMERA")
                && checkPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            return true;
        } else {
            // 2、如果不存在进行权限申请
            startRequestPermission(activity, permissionList);
            return false;
        }
    }

    /**
     * @return true已经全部授权,false未全部授权
     * 判断是否有相册权限
     */
    public boolean hasStorage() {
        // As with the camera check, READ_EXTERNAL_STORAGE is requested but takes no part in the
        // check.
        String[] permissionList = new String[]{
                "android.permission.READ_PHONE_STATE",
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
        };
        // 1、判断否有 readPhoneState 权限，判断sd卡存储写权限
        if (checkPermission("android.permission.READ_PHONE_STATE")
                && checkPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            return true;
        } else {
            // 2、如果不存在进行权限申请
            startRequestPermission(activity, permissionList);
            return false;
        }
    }


    /**
     * 定位所需权限
     *
     * @return true已经全部授权,false未全部授权
     * 判断定位权限
     */

    public boolean hasLocation() {
        // INTERNET is requested alongside the location permissions but not checked, and a missing
        // coarse or fine location grant is enough to trigger the request.
        String[] permissionList = new String[]{
                "android.permission.READ_PHONE_STATE",
                "android.permission.INTERNET",
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION"
        };
        // 1、判断否有 readPhoneState 权限，判断定位权限
        if (checkPermission("android.permission.READ_PHONE_STATE")
                && checkPermission("android.permission.ACCESS_COARSE_LOCATION")
                && checkPermission("android.permission.ACCESS_FINE_LOCATION")) {
            return true;
        } else {
            // 2、如果不存在进行权限申请
            startRequestPermission(activity, permissionList);
            return false;
        }
    }

}
