/*
 * Wraps one named private SharedPreferences file and a single editor that every write reuses.
 * Besides typed get and save helpers, it keeps the web page login cache. saveH5Cache stores the
 * token and phone with an expiry 29 days ahead, getH5Param turns a live cache into a URL query
 * string, and removeH5Cache clears it.
 */
package com.zenvetra.freight.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvetra.freight.BuildConfig;
import com.zenvetra.freight.entity.H5CachedEntity;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class SharedPreferencesUtil {

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    //实例化SharedPreferences对象  参数1：存储节点名称 参数2：存储模式
    public SharedPreferencesUtil(Context context, String name) {
        sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // The editor is created once and shared by all writes, and the apply here has no pending
        // changes to write.
        editor = sharedPreferences.edit();
        //提交当前数据
        editor.apply();

    }

    public void saveString(String key, String data) {
        // apply updates memory at once and writes to disk in the background.
        editor.putString(key, data).apply();
    }

    public String getString(String key, String defaultValue) {

        return sharedPreferences.getString(key, defaultValue);
    }

    public void saveInt(String key, int data) {
        editor.putInt(key, data).apply();
    }

    public int getInt(String key, int defaultValue) {

        return sharedPreferences.getInt(key, defaultValue);
    }

    public void saveLong(String key, Long data) {
        editor.putLong(key, data).apply();
    }

    public long getLong(String key, Long defaultValue) {
        return sharedPreferences.getLong(key, defaultValue);
    }


    public void saveH5Cache(H5CachedEntity h5CachedEntity) {
        Date today = new Date(); //当前时间
        saveString(BuildConfig.H5_TOKEN, StringUtils.defaultIfEmpty(h5CachedEntity.getToken(), ""));
        saveString(BuildConfig.H5_TOKEN_PHONE, StringUtils.defaultIfEmpty(h5CachedEntity.getPhone(), ""));
        // The expiry is stored as epoch milliseconds for now plus 29 days.
        saveLong(BuildConfig.H5_TOKEN_VALIDTIME, DateUtils.addDays(today, 29).getTime());
    }

    public void removeH5Cache(boolean resetH5Cache) {
        if (resetH5Cache) {
            editor.remove(BuildConfig.H5_TOKEN);
            editor.remove(BuildConfig.H5_TOKEN_VALIDTIME);
            editor.remove(BuildConfig.H5_TOKEN_PHONE);
            
        }
        // The rollback URL is always cleared, and commit writes synchronously before returning.
        editor.remove(BuildConfig.H5_ROLLBACK_URL);
        editor.commit();
    }

    public String getH5Param() {

        String urlParam = "";
        long cachedTime = getLong(BuildConfig.H5_TOKEN_VALIDTIME, 0L);// 默认0
        // A missing expiry reads as 0, so a never-saved cache counts as expired and is cleared.
        if (cachedTime < System.currentTimeMillis()) {
            removeH5Cache(true);
            urlParam = "";
        } else {
            String cachedToken = getString(BuildConfig.H5_TOKEN, "");
            if (StringUtils.isEmpty(cachedToken)) {
                urlParam = "";
            } else {     // 1. 未过期 使用存在的token
                String cachedPhone = getString(BuildConfig.H5_TOKEN_PHONE, "");
                String cachedRollBackUrl = getString(BuildConfig.H5_ROLLBACK_URL, "");
                // Values are joined without encoding, so token abc, phone 138 and no rollback URL
                // give ?_token=abc&phone=138&rollBackUrl=.
                urlParam = "?_token=" + cachedToken +
                        "&phone=" + cachedPhone +
                        "&rollBackUrl=" + cachedRollBackUrl;
            }
        }

        return urlParam;
    }

    public void updateImageWatter(int imageWatter) {
        saveInt(BuildConfig.H5_IMG_WATTER, imageWatter);
    }


    public int getImageWatter() {
        return getInt(BuildConfig.H5_IMG_WATTER, 0);// 默认0
    }

}
