/*
 * Runs as a started service that keeps a location client reporting the device's position every two
 * minutes, with background location tied to an ongoing notification. onCreate reads the device id
 * and configures the client, and each onStartCommand sets needSendLoc and starts locating. Every
 * listener callback, even a failed fix, builds a LocModel and posts it. The first post after a
 * start goes to upline, which on success clears needSendLoc and broadcasts LOC_ACTION; later posts
 * go to bkOnline. An auth error from either call triggers a refresh-token request that saves the
 * new access token, and onDestroy tears the client down.
 */
package com.elvario.taoanwang.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.elvario.taoanwang.R;
import com.elvario.taoanwang.callbacks.NoContentCallback;
import com.elvario.taoanwang.callbacks.RefreshTokenCallback;
import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.models.AccessTokenModel;
import com.elvario.taoanwang.models.LocModel;
import com.elvario.taoanwang.models.RefreshModel;
import com.elvario.taoanwang.tools.ApiTool;
import com.elvario.taoanwang.tools.DeviceIdUtil;
import com.elvario.taoanwang.tools.InfoTool;
import com.elvario.taoanwang.tools.SharedPreferenceTool;

import java.util.HashMap;

/**
 * 定位服务
 */

public class LocService extends Service {

    /**
     * 2 * 60 * 1000 = 120000 ms, the interval passed to setInterval, so one fix roughly every two
     * minutes.
     */
    private static final int TIME_GAP = 2 * 60 * 1000;
    /**
     * Static and read by the listener for every LocModel; it is set again on each onCreate.
     */
    private static String deviceNo;
    private AMapLocationClient locationClient = null;// 声明mLocationClient对象
    private AMapLocationClientOption locationOption = null;
    /**
     * True from startLocation until upline succeeds; it decides which endpoint the next fix is
     * sent to.
     */
    private boolean needSendLoc = false;
    private NotificationManager notificationManager = null;
    private static final String NOTIFICATION_CHANNEL_NAME = "淘安锁匠后台定位";
    /**
     * Makes buildNotification create the notification channel only once per service instance.
     */
    boolean isCreateChannel = false;


    @Override
    public void onCreate() {
        super.onCreate();
        deviceNo = DeviceIdUtil.getDeviceId(getApplicationContext());
        initLocation();
        Log.e("start Loc", "coming");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startLocation();
        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // then runs again and sets needSendLoc, so the next fix goes to upline.
        return START_STICKY;
    }

    /**
     * 开始定位
     */
    private void startLocation() {
        needSendLoc = true;
        // locationClient is created in onCreate, so it is non-null here unless destroyLocation has
        // already run.
        locationClient.startLocation();
    }

    /**
     * 初始化定位
     */
    private void initLocation() {
        //初始化client
        locationClient = new AMapLocationClient(this.getApplicationContext());
        //设置定位参数
        locationOption = getDefaultOption();
        locationClient.setLocationOption(locationOption);
        // 设置定位监听
        locationClient.setLocationListener(locationListener);
        // Background mode is switched on once at creation with the notification from
        // buildNotification; the listener switches it on again for error code 12.
        locationClient.enableBackgroundLocation(2001, buildNotification());
    }

    /**
     * 默认的定位参数
     */
    private AMapLocationClientOption getDefaultOption() {
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        // Only GPS priority and the interval are changed; all other options keep the library
        // defaults.
        mOption.setGpsFirst(true);//可选，设置是否gps优先
        mOption.setInterval(TIME_GAP);//可选，设置定位间隔
        return mOption;
    }

    /**
     * 定位监听
     */
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            // These defaults, zero coordinates and a null address plus the device number, are what
            // get posted when the location is null or the fix failed.
            LocModel locModel = new LocModel();
            locModel.setLat(0.0);
            locModel.setLng(0.0);
            locModel.setAddress(null);
            locModel.setDeviceNo(deviceNo);

            if (null != location) {
                StringBuffer sb = new StringBuffer();
                //errCode等于0代表定位成功，其他的为定位失败
                if (location.getErrorCode() == 0) {
                    locModel.setLat(location.getLatitude());
                    locModel.setLng(location.getLongitude());
                    locModel.setAddress(location.getAddress());
                    locModel.setDeviceNo(deviceNo);
                    // Only successful fixes are stored in InfoTool, so it keeps the last good
                    // position across failures.
                    InfoTool.setLocModel(locModel);

                    sb.append("定位成功" + "\n");
                    sb.append("经    度    : " + location.getLongitude() + "\n");
                    sb.append("纬    度    : " + location.getLatitude() + "\n");
                    sb.append("速    度    : " + location.getSpeed() + "米/秒" + "\n");
                } else {
                    sb.append("定位失败" + "\n");
                    sb.append("错误码:" + location.getErrorCode() + "\n");
                    sb.append("错误信息:" + location.getErrorInfo() + "\n");
                    sb.append("错误描述:" + location.getLocationDetail() + "\n");

                    // For error code 12, background mode is re-enabled with a freshly built
                    // notification; the null check skips this once destroyLocation has cleared the
                    // client.
                    if (location.getErrorCode() == 12) {
                        if (locationClient != null) {
                            locationClient.enableBackgroundLocation(2001, buildNotification());
                        }
                    }
                }
                sb.append("****************").append("\n");
                Log.e("成功定位", sb.toString());
            } else {
                Log.e("定位失败", "loc is null");
            }


            // Runs for every callback, failed fixes included, so the server can receive 0.0/0.0
            // coordinates.
            if (needSendLoc) {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));
                ApiTool.upline(headers, locModel, new NoContentCallback() {
                    @Override
                    public void onError(ErrorMessage errorMessage) {
                        // needSendLoc stays true on failure, so the next fix retries upline
                        // instead of bkOnline.
                        sendLocBroadcast(false);
                    }

                    @Override
                    public void onAuthError(String error) {
                        // The current fix is not re-sent after the refresh; the next fix is posted
                        // with whatever token has been saved by then.
                        doRefreshToken();
                    }

                    @Override
                    public void onResponse(String module, int code) {
                        // Cleared before the broadcast, so every later fix in this run goes to
                        // bkOnline until startLocation runs again.
                        needSendLoc = false;
                        sendLocBroadcast(true);
                    }
                });
            } else {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));
                ApiTool.bkOnline(headers, locModel, new NoContentCallback() {
                    @Override
                    public void onError(ErrorMessage errorMessage) {
                        Log.e("bkOnline", errorMessage.getMessage());
                    }

                    @Override
                    public void onAuthError(String error) {
                        doRefreshToken();
                    }

                    @Override
                    public void onResponse(String module, int code) {
                        Log.e("bkOnline", "OK");
                    }
                });
            }
        }
    };

    private void sendLocBroadcast(boolean ok) {
        // Listeners filter on the "LOC_ACTION" action; LOC_FLAG is true only when upline
        // succeeded.
        Intent intent = new Intent("LOC_ACTION");
        intent.putExtra("LOC_FLAG", ok);
        sendBroadcast(intent);
    }

    /**
     * Without a stored refresh token nothing is sent; the access token is replaced only when the
     * response carries data, and failures are only logged.
     */
    private void doRefreshToken() {
        String refreshToken = SharedPreferenceTool.getRefreshToken(getApplicationContext());
        if (refreshToken != null) {
            RefreshModel module = new RefreshModel();
            module.setRefreshToken(refreshToken);
            ApiTool.refreshToken(module, new RefreshTokenCallback() {
                @Override
                public void onError(ErrorMessage errorMessage) {
                    Log.e("refreshToken", errorMessage.getMessage());
                }

                @Override
                public void onAuthError(String error) {
                    Log.e("refreshToken", "refreshToken真的失效了");
                }

                @Override
                public void onResponse(AccessTokenModel response, int code) {
                    if (response.getData() != null) {
                        Log.e("doRefreshToken", "token refreshed");
                        SharedPreferenceTool.saveAccessToken(getApplicationContext(), response.getData());
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyLocation();
        Log.e("stop Loc", "coming");
    }

    /**
     * Disables background mode, stops updates, unregisters the listener and destroys the client;
     * nulling the fields lets later null checks skip the client.
     */
    private void destroyLocation() {
        if (locationClient != null) {
            locationClient.disableBackgroundLocation(true);
            locationClient.stopLocation();
            //移除定位监听
            locationClient.unRegisterLocationListener(locationListener);
            //销毁定位客户端。
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only through start commands.
        return null;
    }

    private Notification buildNotification() {

        Notification.Builder builder = null;
        Notification notification = null;
        // API 26+ requires a channel, whose id here is the package name; on older versions the
        // builder has no channel.
        if (Build.VERSION.SDK_INT >= 26) {
            if (null == notificationManager) {
                notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            String channelId = this.getPackageName();
            if (!isCreateChannel) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId,
                        NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setShowBadge(true); //是否显示此渠道的角标
                notificationManager.createNotificationChannel(notificationChannel);
                isCreateChannel = true;
            }
            builder = new Notification.Builder(getApplicationContext(), channelId);
        } else {
            builder = new Notification.Builder(getApplicationContext());
        }
        builder.setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentTitle(InfoTool.getAppName(this))
                .setContentText("正在后台运行")
                .setWhen(System.currentTimeMillis());

        // builder.build() is used from API 16; older versions fall back to getNotification().
        if (Build.VERSION.SDK_INT >= 16) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }
        return notification;
    }
}
