/*
 * Stand-in for the freight platform's reporting SDK (com.hdgq.locationlib, not served here).
 * It keeps the account given to init and the waybills being reported in its own preferences and
 * checks each call against them; it sends nothing to the platform. Listeners run on the main thread.
 */
package com.hdgq.locationlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.hdgq.locationlib.entity.ShippingNoteInfo;
import com.hdgq.locationlib.listener.OnResultListener;

import java.util.HashSet;
import java.util.Set;

public class LocationOpenApi {

    private static final String PREFS = "hdgq_locationlib";
    private static final String KEY_APP_ID = "appId";
    private static final String KEY_RUNNING = "running";

    public static void init(Context context, String appId, String appSecurity, String enterpriseSenderCode,
                            String environment, OnResultListener listener) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSecurity)
                || TextUtils.isEmpty(enterpriseSenderCode) || TextUtils.isEmpty(environment)) {
            fail(listener, "100001", "初始化参数不能为空");
            return;
        }
        // The credentials are saved exactly as given and are never checked against the platform,
        // so wrong but non-empty values still succeed here; the real SDK authenticates them with
        // the platform during init.
        prefs(context).edit().putString(KEY_APP_ID, appId).putString("appSecurity", appSecurity)
                .putString("enterpriseSenderCode", enterpriseSenderCode).putString("environment", environment).apply();
        succeed(listener);
    }

    public static void start(Context context, ShippingNoteInfo[] shippingNoteInfos, OnResultListener listener) {
        SharedPreferences prefs = prefs(context);
        String[] error = check(prefs, shippingNoteInfos);
        if (error != null) {
            fail(listener, error[0], error[1]);
            return;
        }
        Set<String> running = new HashSet<>(prefs.getStringSet(KEY_RUNNING, new HashSet<>()));
        for (ShippingNoteInfo info : shippingNoteInfos) {
            running.add(info.getShippingNoteNumber());
        }
        prefs.edit().putStringSet(KEY_RUNNING, running).apply();
        succeed(listener);
    }

    public static void stop(Context context, ShippingNoteInfo[] shippingNoteInfos, OnResultListener listener) {
        SharedPreferences prefs = prefs(context);
        String[] error = check(prefs, shippingNoteInfos);
        Set<String> running = new HashSet<>(prefs.getStringSet(KEY_RUNNING, new HashSet<>()));
        if (error == null) {
            for (ShippingNoteInfo info : shippingNoteInfos) {
                if (!running.remove(info.getShippingNoteNumber())) {
                    error = new String[]{"100005", "运单未开始定位：" + info.getShippingNoteNumber()};
                }
            }
        }
        if (error != null) {
            fail(listener, error[0], error[1]);
            return;
        }
        prefs.edit().putStringSet(KEY_RUNNING, running).apply();
        succeed(listener);
    }

    // 返回{错误码, 错误信息}，校验通过返回null
    private static String[] check(SharedPreferences prefs, ShippingNoteInfo[] shippingNoteInfos) {
        if (!prefs.contains(KEY_APP_ID)) {
            return new String[]{"100002", "SDK未初始化"};
        }
        if (shippingNoteInfos == null || shippingNoteInfos.length == 0) {
            return new String[]{"100003", "运单不能为空"};
        }
        for (ShippingNoteInfo info : shippingNoteInfos) {
            if (info == null || TextUtils.isEmpty(info.getShippingNoteNumber())) {
                return new String[]{"100004", "运单号不能为空"};
            }
        }
        return null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void succeed(OnResultListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onSuccess);
    }

    private static void fail(OnResultListener listener, String errorCode, String errorMessage) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(errorCode, errorMessage));
    }
}
