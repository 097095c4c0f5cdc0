/*
 * Bridges the page's JavaScript to native features. The exposed methods start and stop freight
 * waybill reporting through FreightReportUtil, store or clear page cache data in
 * SharedPreferences, report app and device info, read the GPS position and turn it into an address
 * string, take a one-shot AMap fix, and launch a QR scanner. Results reach the page either as the
 * return value of the JS call or, for the AMap fix, by loading a javascript: URL that calls
 * getAMapLocationCallback. Permission results must be passed into onRequestPermissionsResult
 * before onPermissionsGranted and onPermissionsDenied can run, and onDestroy removes the GPS
 * listener that checkNativeGpsStatus leaves registered.
 */
package com.zenvetra.freight.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.hdgq.locationlib.entity.ShippingNoteInfo;
import com.zenvetra.freight.BuildConfig;
import com.zenvetra.freight.activity.ScanActivity;
import com.zenvetra.freight.entity.DeviceInfoEntity;
import com.zenvetra.freight.entity.H5CachedEntity;
import com.zenvetra.freight.entity.TaxSitAreaEnum;
import com.zenvetra.freight.utils.FreightReportUtil;
import com.zenvetra.freight.utils.PackageUtils;
import com.zenvetra.freight.utils.SharedPreferencesUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Also acts as the EasyPermissions callback target for the camera request made by scanQrCode.
 */
public class X5WebJSInterface implements EasyPermissions.PermissionCallbacks {
  /**
   * Held as an Activity and not a plain Context because permission requests,
   * startActivityForResult and runOnUiThread all need one.
   */
  Activity context;
  X5WebView webView;

  public X5WebJSInterface(Activity context, X5WebView x5WebView) {
    this.context = context;
    this.webView = x5WebView;
  }

  @JavascriptInterface
  public void startInterfaceToDJ(String jsonArray, String taxSiteArea) {
    Log.i("app", "运单开启" + jsonArray + "税源地标识" + taxSiteArea);
    // The argument is parsed as a JSON array of ShippingNoteInfo objects and then copied into a
    // sized array, because FreightReportUtil takes an array.
    List<ShippingNoteInfo> shippingNoteList = JSONArray.parseArray(jsonArray, ShippingNoteInfo.class);
    ShippingNoteInfo[] shippingNoteInfos = new ShippingNoteInfo[shippingNoteList.size()];
    shippingNoteList.toArray(shippingNoteInfos);
    //未传标识时使用默认税源地
    String tax = StringUtils.defaultString(taxSiteArea,TaxSitAreaEnum.TAX_FQ.getCode());
    // Reporting is re-initialized for the chosen tax area before every start. A blank but non-null
    // taxSiteArea passes through unchanged, because defaultString only replaces null.
    FreightReportUtil.initFreightInterface(context, tax);

    FreightReportUtil.startInterfaceToDJ(context, shippingNoteInfos, webView);
  }

  /**
   * Mirrors startInterfaceToDJ: the same parsing and the same tax-area default, followed by the
   * stop call instead of the start call.
   */
  @JavascriptInterface
  public void stopInterfaceToDJ(String jsonArray, String taxSiteArea) {
    Log.i("app", "运单结束" + jsonArray + "税源地标识" + taxSiteArea);
    List<ShippingNoteInfo> shippingNoteList = JSONArray.parseArray(jsonArray, ShippingNoteInfo.class);
    ShippingNoteInfo[] shippingNoteInfos = new ShippingNoteInfo[shippingNoteList.size()];
    shippingNoteList.toArray(shippingNoteInfos);
    //未传标识时使用默认税源地
    String tax = StringUtils.defaultString(taxSiteArea,TaxSitAreaEnum.TAX_FQ.getCode());

    FreightReportUtil.initFreightInterface(context, tax);
    FreightReportUtil.stopInterfaceToDJ(context, shippingNoteInfos, webView);
  }


  @JavascriptInterface
  public void toast(String content) {
    Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
  }

  /** 接收Token */
  @JavascriptInterface
  public void receiveH5Token(String h5Cached) {


    // Parses the page's JSON into H5CachedEntity and persists it in the "SP_TOKEN" preference
    // store.
    H5CachedEntity h5CachedEntity =
        JSONObject.parseObject(h5Cached, H5CachedEntity.class);

    SharedPreferencesUtil sharedPreferencesUtil = new SharedPreferencesUtil(context, "SP_TOKEN");
    sharedPreferencesUtil.saveH5Cache(h5CachedEntity);
  }

  @JavascriptInterface
  public void removeH5Cache() {
    // Clears the data that receiveH5Token saved, working on the same "SP_TOKEN" store.
    SharedPreferencesUtil sharedPreferencesUtil = new SharedPreferencesUtil(context, "SP_TOKEN");
    sharedPreferencesUtil.removeH5Cache(true);
  }

  //修改水印
  @JavascriptInterface
  public void updateImageWatter(int type) {

    // Passes the page's type value unchanged to the "SP_TOKEN" store.
    SharedPreferencesUtil sharedPreferencesUtil = new SharedPreferencesUtil(context, "SP_TOKEN");
    sharedPreferencesUtil.updateImageWatter(type);
  }

  //获取APP版本号
  @JavascriptInterface
  public String getVersion() {
    // Stays null when the package lookup fails, so the page receives null instead of a version
    // name.
    String versionName = null;
    PackageManager manager = context.getPackageManager();
    try {
      versionName = manager.getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
    }
    return versionName;
  }

  /**
   * Request code sent with the location permission request in checkNativeGpsStatus.
   */
  private static final int LOCATION_CODE = 103;
  private static final int CAMERA_CODE = 104;
  // checkNativeGpsStatus keeps this one GPS listener registered until onDestroy
  private LocationListener gpsListener;
  //检查是否开启了定位
  @JavascriptInterface
  public String checkNativeGpsStatus()
  {
    // None of its callbacks do anything. Registering it only keeps GPS updates running, and
    // positions are read back through getLastKnownLocation.
    LocationListener locationListener = new LocationListener() {
      // Provider的状态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
      @Override
      public void onStatusChanged(String provider, int status, Bundle extras) {

      }

      // Provider被enable时触发此函数，比如GPS被打开
      @Override
      public void onProviderEnabled(String provider) {
      }

      // Provider被disable时触发此函数，比如GPS被关闭
      @Override
      public void onProviderDisabled(String provider) {
      }

      //当坐标改变时触发此函数，如果Provider传进相同的坐标，它就不会被触发
      @Override
      public void onLocationChanged(Location location) {
      }
    };
    //获取地理位置管理器
    LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    boolean gpsEnabled = false;
    //如果是GPS
    String provider = LocationManager.GPS_PROVIDER;
    // Only the GPS provider is checked. The network provider is never consulted.
    gpsEnabled = mLocationManager.isProviderEnabled(provider);

    // The page compares the returned string, so GPS being off yields this prompt and not "false".
    if(!gpsEnabled) {
      //返回值用于做页面逻辑判断
      return "请打开位置定位";
    }

    // This branch is taken only when fine location is already granted; otherwise control falls to
    // the permission request below.
    if(gpsEnabled && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

        return "false";
      } else {

        //缓存定位
        if (gpsListener == null) {
          gpsListener = locationListener;
          mLocationManager.requestLocationUpdates(provider,1000, 0, locationListener);
        }
        // On the very first call the updates have only just been requested, so the last known fix
        // can still be null and the message below is returned.
        Location location = mLocationManager.getLastKnownLocation(provider);
        if(location == null)
        {
          return "所传上传图片根据监管要求需要有位置信息，当前无法获取位置信息，请确认定位开启和当前位置有定位信号";
        }
        // The resolved address is also cached under AMAP_CURRENT_ADDRESS so native code can read
        // it later.
        String address = getAddress(location.getLatitude(), location.getLongitude());
        new SharedPreferencesUtil(context, BuildConfig.SHARE_DPREFERENCES_NAME).saveString(BuildConfig.AMAP_CURRENT_ADDRESS, address);
        //返回解析后的地址
        return address;
      }
    }
    else
    {
      //缺少定位权限时申请权限
      if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        // Asks for both permissions when either one is missing. The method does not wait for the
        // answer and returns "false" right away.
        ActivityCompat.requestPermissions(context, new String[] { Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION }, LOCATION_CODE);
      }
    }

    //无定位信息
    return "false";
  }
  //高德地图定位 点击上报后重新定位
  @JavascriptInterface
  public void getAMapLocation()
  {
    /**
     * 上报重新定位
     */
    final AMapLocationClient mLocationClient = new AMapLocationClient(context);

    // Builds a map with latitude, longitude and code. On success code is "0" with the real
    // coordinates; on failure both coordinates are "0" and code holds the AMap error code, for
    // example {"latitude":"0","longitude":"0","code":"12"}.
    AMapLocationListener locationListener = new AMapLocationListener() {
      @Override
      public void onLocationChanged(AMapLocation aMapLocation) {
        Map<String, String> locationResult = new HashMap<>();
        if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
          locationResult.put("latitude", String.valueOf(aMapLocation.getLatitude()));
          locationResult.put("longitude", String.valueOf(aMapLocation.getLongitude()));
          locationResult.put("code", "0");
          //活动在主线程中更新UI
          context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // The callback can arrive off the main thread, and WebView calls such as loadUrl
              // must run on the UI thread, so both branches post through runOnUiThread.
              webView.loadUrl("javascript:getAMapLocationCallback(" + JSON.toJSONString(locationResult) + ")");
            }
          });
        } else {
          locationResult.put("latitude", "0");
          locationResult.put("longitude", "0");
          locationResult.put("code", String.valueOf(aMapLocation.getErrorCode()));
          context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              webView.loadUrl("javascript:getAMapLocationCallback(" + JSON.toJSONString(locationResult) + ")");
            }
          });
        }
        // The same JSON is saved under AMAP_CURRENT_INFO. The client is then destroyed, since it
        // was set up for a single fix.
        new SharedPreferencesUtil(context, BuildConfig.SHARE_DPREFERENCES_NAME).saveString(BuildConfig.AMAP_CURRENT_INFO, JSON.toJSONString(locationResult));
        mLocationClient.onDestroy();
      }
    };
    // The listener is attached before the options and startLocation, so the first result is not
    // missed.
    mLocationClient.setLocationListener(locationListener);
    //单次定位
    AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
    //设置定位模式：高精度模式
    mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
    //true表示单次定位，false表示循环定位
    mLocationOption.setOnceLocation(true);
    //单次定位时取最新的定位结果
    mLocationOption.setOnceLocationLatest(true);
    mLocationClient.setLocationOption(mLocationOption);
    mLocationClient.startLocation();
  }

  /**
   * Tries the platform Geocoder first and asks for one result. The non-empty parts are joined with
   * no separator, from country down to feature name, and then a CRLF and the rounded longitude and
   * latitude are appended.
   */
  public String getAddress(double latitude,double longitude){
    Geocoder geocoder = new Geocoder(context, Locale.getDefault());
    List<Address> list = null;
    StringBuilder addres=new StringBuilder();
    try {
      list = geocoder.getFromLocation(latitude,longitude, 1);
      if (list != null && list.size() > 0) {
        Address address = list.get(0);
        if(address.getCountryName()!=null && address.getCountryName().length()>0){
          addres.append(address.getCountryName());
        }
        if(address.getAdminArea()!=null && address.getAdminArea().length()>0){
          addres.append(address.getAdminArea());
        }
        if(address.getLocality()!=null && address.getLocality().length()>0){
          addres.append(address.getLocality());
        }
        if(address.getSubLocality()!=null && address.getSubLocality().length()>0){
          addres.append(address.getSubLocality());
        }
        if(address.getThoroughfare()!=null && address.getThoroughfare().length()>0){
          addres.append(address.getThoroughfare());
        }
        if(address.getFeatureName()!=null && address.getFeatureName().length()>0){
          addres.append(address.getFeatureName());
        }
        // Both coordinates are rounded half-up to 8 decimals, for example 120.123456789 becomes
        // 120.12345679.
        BigDecimal bd = new BigDecimal(longitude);//第一个参数是经度（坐标）
        BigDecimal bd1 = new BigDecimal(latitude);//第二个参数是纬度（坐标）
        double lon = bd.setScale(8, BigDecimal.ROUND_HALF_UP).doubleValue();
        double lat = bd1.setScale(8, BigDecimal.ROUND_HALF_UP).doubleValue();

        addres.append("\r\n");
        addres.append("；经度：" + lon);
        addres.append("；纬度：" + lat);
        System.out.println(addres.toString());

        /* getCountryName()：国家，getAdminArea()：省/直辖市，getLocality()：市，getSubLocality()：区，getThoroughfare()：街道 */
        return addres.toString();
      } else {
        // Reached when Geocoder returns no result. It starts an asynchronous AMap search for a
        // point within 200 m, with GPS coordinates, and this method does not wait for that search.
        LatLonPoint latLonPoint = new LatLonPoint(latitude, longitude);
        GeocodeSearch geocodeSearch = new GeocodeSearch(context);
        geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
          /**
           * 地址解析
           */
          @Override
          public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
            if (rCode == AMapException.CODE_AMAP_SUCCESS) {
              List<GeocodeAddress> geocodeAddressList = geocodeResult.getGeocodeAddressList();
              if (geocodeAddressList.size() > 0) {
                GeocodeAddress geocodeAddress = geocodeAddressList.get(0);
                if (!TextUtils.isEmpty(geocodeAddress.getFormatAddress())) {
                  addres.append(geocodeAddress.getFormatAddress());
                }
                System.out.println(addres.toString());
                Log.d("地址解析", addres.toString());
              }
            }
          }

          @Override
          public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
          }

        });
        /**
         * 参数说明：
         * latLonPoint - 一个包含经纬度的LatLonPoint对象，标明一个位置。
         * radius - 范围半径，单位是米。
         * latLonType - 坐标类型，此处为GPS坐标。
         */
        RegeocodeQuery rQuery = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.GPS);
        /**
         * geocoderSearch - 来设置监听，和调起请求。
         * rQuery - 参数类型为RegeocodeQuery。RegeocodeQuery中包含了经纬度，和地址变换后的类型以及地址名称。
         */
        geocodeSearch.getFromLocationAsyn(rQuery);
      }
    } catch (IOException e) {

      e.printStackTrace();
    }

    // Reached after an IOException or the asynchronous branch. If the builder holds text,
    // coordinates are appended; otherwise the failure text is used, which has no CRLF, for example
    // "手机定位经纬度解析地址失败，无位置信息；经度：120.12345679；纬度：30.12345679".
    BigDecimal bd = new BigDecimal(longitude);//第一个参数是经度（坐标）
    BigDecimal bd1 = new BigDecimal(latitude);//第二个参数是纬度（坐标）
    double lon = bd.setScale(8, BigDecimal.ROUND_HALF_UP).doubleValue();
    double lat = bd1.setScale(8, BigDecimal.ROUND_HALF_UP).doubleValue();
    if(!TextUtils.isEmpty(addres)) {
      addres.append("\r\n");
      addres.append("；经度：" + lon);
      addres.append("；纬度：" + lat);
      Log.d("地址解析", addres.toString());
      return addres.toString();
    } else{
      addres.append("手机定位经纬度解析地址失败，无位置信息");
      addres.append("；经度：" + lon);
      addres.append("；纬度：" + lat);
    }
    return addres.toString();

  }
  //REQUEST_CODE_SCAN 请求码
  public static final int REQUEST_CODE_SCAN = 0x0003;
  /**
   * 扫二维码
   * */
  @JavascriptInterface
  public void scanQrCode()
  {
    // With the camera permission held the scanner opens at once. Otherwise EasyPermissions asks
    // with request code 123, and onPermissionsGranted opens the scanner after the grant.
    if (EasyPermissions.hasPermissions(context, Manifest.permission.CAMERA)) {
      Intent intent = new Intent(context, ScanActivity.class);
      /** 开始扫描*/
      ActivityCompat.startActivityForResult(context, intent, REQUEST_CODE_SCAN, null);
    } else {
      // Ask for one permission
      EasyPermissions.requestPermissions(context,"需要开启相机权限才能进行下一步", 123, Manifest.permission.CAMERA);
    }

  }

  /**
   * 获取app信息
   * */
  @JavascriptInterface
  public String getDeviceInfo()
  {
    // Collects the app name, version name and code, OS version, device, model, MAC address and IP
    // through PackageUtils. The result is returned to the page as a JSON string.
    DeviceInfoEntity deviceInfoEntity = new DeviceInfoEntity(
            PackageUtils.getAppName(context),
            PackageUtils.getVersionName(context),
            PackageUtils.getVersionCode(context),
            PackageUtils.getSystemVersion(),
            PackageUtils.getSystemDevice(),
            PackageUtils.getSystemModel(),
            PackageUtils.getLocalMacAddressFromIp(),
            PackageUtils.getIP(context));
    //设备信息
    String jsonString = JSON.toJSONString(deviceInfoEntity);
    Log.i("setDeviceInfo",jsonString);
    return jsonString;
  }

  @Override
  public void onPermissionsGranted(int requestCode, List<String> perms) {
    // Opens the scanner once scanQrCode's camera request (123) is granted, as scanQrCode does when
    // the camera permission is already held.
    if (requestCode != 123) {
      // Other request codes, such as LOCATION_CODE, are ignored here.
      return;
    }
    Intent intent = new Intent(context, ScanActivity.class);
    /** 开始扫描*/
    ActivityCompat.startActivityForResult(context, intent, REQUEST_CODE_SCAN, null);
  }

  @Override
  public void onPermissionsDenied(int requestCode, List<String> perms) { //用户权限 拒绝 就会执行这个方法
    // The settings dialog is shown only when a denied permission can no longer be requested
    // in-app; an ordinary denial does nothing.
    if (EasyPermissions.somePermissionPermanentlyDenied(context, perms)) {
      new AppSettingsDialog.Builder(context).build().show();
    }
  }

  /**
   * Dispatches back to onPermissionsGranted or onPermissionsDenied on this object.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // EasyPermissions handles the request result.
    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);


  }

  /** Called when the activity is destroyed: stops the GPS updates that checkNativeGpsStatus started. */
  public void onDestroy() {
    if (gpsListener != null) {
      ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(gpsListener);
      // Cleared so that a second onDestroy does nothing, and so that a later checkNativeGpsStatus
      // would register a new listener.
      gpsListener = null;
    }
  }


}
