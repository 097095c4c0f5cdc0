/*
 * Checks a server for a different app build and hands it to the update dialog library.
 * checkForUpdate posts an empty JSON body on a background thread and parses the reply with
 * fastjson into an UpdateResponse. When the reply succeeds with a version unlike the one passed
 * in, it calls startUpdate, which builds the download and UI settings and a numbered change list.
 * getAppVersionName supplies the installed version name that callers can pass in.
 */
package com.zenvetra.freight.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.zenvetra.freight.BuildConfig;
import com.zenvetra.freight.R;
import com.zenvetra.freight.entity.UpdateData;
import com.zenvetra.freight.entity.UpdateResponse;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import model.UiConfig;
import model.UpdateConfig;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import update.UpdateAppUtils;

public class AppUpdateUtil {

    /**
     * The holder class is loaded only on the first getInstance call, so the instance is created
     * lazily, and class initialisation makes that creation happen once.
     */
    private static class SingletonHolder {
        static final AppUpdateUtil INSTANCE = new AppUpdateUtil();
    }

    public static AppUpdateUtil getInstance() {
        return AppUpdateUtil.SingletonHolder.INSTANCE;
    }

    public void checkForUpdate(String version) {
        // The request runs on its own thread because Android forbids network calls on the main
        // thread, so the caller returns at once and gets no result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "");
                OkHttpClient sClient = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .sslSocketFactory(SSLSocketClient.getSSLSocketFactory())
                        .hostnameVerifier(SSLSocketClient.getHostnameVerifier())
                        .build();

                Request request = new Request.Builder()
                        .url(BuildConfig.APP_CHECKUPDATE_URL)
                        .post(requestBody)
                        .build();
                Response response = null;
                try {
                    response = sClient.newCall(request).execute();//发送请求
                    String respStr = response.body().string();
                    JSONObject jsonObjectTemp = (JSONObject) JSONObject.parse(respStr);
                    UpdateResponse updateResponse = JSONObject.toJavaObject(jsonObjectTemp, UpdateResponse.class);
                    UpdateData updateData = updateResponse.getData();

                    // A failed reply or missing data ends the check silently. Otherwise any
                    // version difference, even to a lower version, starts the update, while
                    // versions that differ only in letter case do not.
                    if (updateResponse.isSuccess() && ObjectUtils.isNotEmpty(updateData)) {
                        // 判断服务器版本是否和当前版本一致
                        if (!StringUtils.equalsIgnoreCase(updateData.getVersion(), version)) {
                            AppUpdateUtil.this.startUpdate(updateResponse.getData());
                        }
                    }

                } catch (IOException | RuntimeException e) {
                    // Network errors and runtime failures such as a missing body or an unexpected
                    // JSON shape are only logged, so no update prompt appears.
                    Log.e("app更新请求",  "更新请求有异常" + e.getMessage());
                    e.printStackTrace();
                }

            }
        }).start();
    }

    public String getAppVersionName(Context ctx) {
        // Falls back to the compiled-in version name if the package lookup fails.
        String currentVersionName = BuildConfig.VERSION_NAME;
        PackageManager manager = ctx.getPackageManager();
        try {
            currentVersionName = manager.getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return currentVersionName;
    }


    public void startUpdate(UpdateData updateData) {
        UpdateConfig updateConfig = new UpdateConfig();
        updateConfig.setCheckWifi(false);
        updateConfig.setNeedCheckMd5(false);
        // A mark of y or Y forces the update, and any other value, including null, leaves it
        // optional.
        updateConfig.setForce(StringUtils.equalsIgnoreCase("y", updateData.getForceUpdateMark()));
        // 下载方式
        updateConfig.setDownloadBy(258);

        UiConfig uiConfig = new UiConfig();
        uiConfig.setUiType("PLENTIFUL");
        uiConfig.setUpdateBtnBgRes(R.color.colorUpdate);
        uiConfig.setUpdateLogoImgRes(R.drawable.ic_update);
        uiConfig.setContentTextColor(R.color.colorUpdateText);

        // The remark must not be null. Splitting on # numbers each part, so a#b becomes 1.a and
        // 2.b on separate lines, and split drops trailing empty parts.
        String[] arr = updateData.getRemark().split("\\#");//按#分割成字符串数组
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            stringBuilder.append((i + 1) + "." + arr[i]);
            stringBuilder.append("\n");
        }

        // 1.apkUrl(BuildConfig.APP_UPDATE_URL) 设置url
        // 2.updateContent("") 设置更新内容
        // 3.uiConfig(UiConfig uiConfig) 设置UI样式
        // 4.updateConfig(UpdateConfig updateConfig) 设置更新配置
        UpdateAppUtils.getInstance()
                .apkUrl(BuildConfig.APP_UPDATE_URL)
                .updateContent(stringBuilder.toString())
                .uiConfig(uiConfig)
                .updateConfig(updateConfig)
                .update();
    }
}
