/*
 * Opens driving directions to a destination in the first supported map app found, trying Gaode,
 * then Baidu, then Tencent. For each app, checkAppInstalled scans the installed packages. An open*
 * method then builds that app's URI-scheme link and wraps it in an ACTION_VIEW intent pinned to
 * the app's package, and isIntentAvailable confirms that an activity resolves it. The first intent
 * that passes is started, while a missing app or a null intent moves on to the next candidate.
 * Baidu coordinates pass through gaoDeToBaidu first, and if no app qualifies a dialog asks the
 * user to install one.
 */
package com.elvario.taoanwang.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

public class MapUtil {
    /**
     * These package names serve both for the installed check and as Intent.setPackage targets, so
     * each must match the app's real package id exactly.
     */
    private final static String PN_GAODE_MAP = "com.autonavi.minimap";// 高德地图包名
    private final static String PN_BAIDU_MAP = "com.baidu.BaiduMap";// 百度地图包名
    private final static String PN_TENCENT_MAP = "com.tencent.map";// 腾讯地图包名

    /**
     * @param context 上下文对象
     * @param destinationLatitude 终点纬度
     * @param destinationLongitude 终点经度
     * @param destinationName 终点名称
     */
    public static void startNav(Context context, double destinationLatitude, double destinationLongitude, String destinationName) {
        // The start point is fixed at zero with no name, and each open* method treats a zero start
        // latitude as absent, so none of the three links carries a start point.
        double lat = 0; //起点维度
        double lng = 0; //起点经度
        String addr = null; //起点名称

        // Order matters here: an app earlier in this chain wins even when a later one is also
        // installed.
        if (checkAppInstalled(context, PN_GAODE_MAP)) {//高德
            Intent intent = openGaoDeNavi(context, lat, lng, addr, destinationLatitude, destinationLongitude, destinationName);
            // A null intent means the app is installed but none of its activities handles the
            // link, so control falls through to the next app instead of returning.
            if (intent != null) {
                context.startActivity(intent);
                return;
            }
        }

        if (checkAppInstalled(context, PN_BAIDU_MAP)) {//百度
            Intent intent = openBaiDuNavi(context, lat, lng, addr, destinationLatitude, destinationLongitude, destinationName);
            if (intent != null) {
                context.startActivity(intent);
                return;
            }
        }

        if (checkAppInstalled(context, PN_TENCENT_MAP)) {
            Intent intent = openTencentMap(context, lat, lng, addr, destinationLatitude, destinationLongitude, destinationName);
            if (intent != null) {
                context.startActivity(intent);
                return;
            }
        }
        // Reached only when all three apps are missing or none can handle its link; the dialog has
        // no buttons and no navigation starts.
        new android.app.AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage("请安装高德,百度,或腾讯地图APP！")
                .show();

    }

    /**
     * 检测地图应用是否安装
     */

    private static boolean checkAppInstalled(Context context,
                                             String packagename) {
        // A null or empty package name is rejected before the PackageManager is queried.
        if (TextUtils.isEmpty(packagename))
            return false;

        // Fetches every installed package with no extra flags and compares names one by one, so
        // the cost grows with the number of installed apps; a null or empty list counts as not
        // installed.
        List<PackageInfo> packageInfoList = context.getPackageManager()
                .getInstalledPackages(0);

        if (packageInfoList != null && !packageInfoList.isEmpty()) {
            for (int i = 0; i < packageInfoList.size(); i++) {
                if (packagename.equals(packageInfoList.get(i).packageName)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 百度地图坐标转换成国测局坐标
     * 52.35987755982988 = PI * 3000 / 180
     */
    private static double[] bdToGaoDe(double bd_lon, double bd_lat) {
        // Reverses gaoDeToBaidu by removing the fixed offsets first and then undoing the small
        // radius and angle adjustments in polar form; index 0 holds the first coordinate and index
        // 1 the second. Example: input (0.0065, 0.006) gives x = y = 0, so z = 0 and the result is
        // (0, 0).
        double[] gg_laton = new double[2];
        double x = bd_lon - 0.0065;
        double y = bd_lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * 52.35987755982988);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * 52.35987755982988);
        gg_laton[0] = z * Math.cos(theta);
        gg_laton[1] = z * Math.sin(theta);
        return gg_laton;
    }


    /**
     * 国测局坐标转换成百度坐标
     */
    private static double[] gaoDeToBaidu(double gg_lon, double gg_lat) {
        double[] bd_laton = new double[2];
        // Works in polar form: the radius is nudged by a term driven by the second argument, the
        // angle by a term driven by the first, and then the fixed offsets 0.0065 and 0.006 are
        // added. Example: input (0, 0) gives z = 0 and theta = 0.000003, so the result is (0.0065,
        // 0.006), which bdToGaoDe maps back to (0, 0).
        double z = Math.sqrt(gg_lon * gg_lon + gg_lat * gg_lat) + 0.00002 * Math.sin(gg_lat * 52.35987755982988);
        double theta = Math.atan2(gg_lat, gg_lon) + 0.000003 * Math.cos(gg_lon * 52.35987755982988);
        bd_laton[0] = z * Math.cos(theta) + 0.0065;
        bd_laton[1] = z * Math.sin(theta) + 0.006;
        return bd_laton;
    }


    /**
     * 打开高德地图导航功能
     */

    private static Intent openGaoDeNavi(Context context,
                                        double startLatitude, double startLongitude, String startPoiName,
                                        double endLatitude, double endLongitude, String endPoiName) {

        // The source application is always present, start fields are added only for a non-zero
        // start latitude, and the destination, dev and t fields are always added; names are passed
        // through Uri.encode.
        StringBuilder stringBuilder = new StringBuilder("amapuri://route/plan?sourceApplication=maxuslife");
        if (startLatitude != 0.0) {
            stringBuilder.append("&sname=");
            // Names are encoded, so a name containing '&' or '=' stays one query parameter.
            stringBuilder.append(Uri.encode(startPoiName));
            stringBuilder.append("&slat=");
            stringBuilder.append(startLatitude);
            stringBuilder.append("&slon=");
            stringBuilder.append(startLongitude);
        }

        stringBuilder.append("&dlat=")
                .append(endLatitude)
                .append("&dlon=")
                .append(endLongitude)
                .append("&dname=")
                .append(Uri.encode(endPoiName))
                .append("&dev=")
                .append(0)
                .append("&t=")
                .append(0);

        // Pinning the intent to the Gaode package keeps any other app from handling the link.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage(PN_GAODE_MAP);
        intent.setData(Uri.parse(stringBuilder.toString()));

        // Returning null rather than throwing lets startNav fall back to the next app.
        if (isIntentAvailable(context, intent)) {
            return intent;
        }
        return null;
    }


    /**
     * 打开腾讯地图导航功能
     *
     * @param startLatitude  起始点纬度
     * @param startLongitude 起始点经度
     * @param startPoiName   起始点名 称
     * @param endLatitude    目的地纬度
     * @param endLongitude   目的地经度
     * @param endPoiName     目的地名称
     */
    private static Intent openTencentMap(Context context,
                                         double startLatitude, double startLongitude,
                                         String startPoiName, double endLatitude,
                                         double endLongitude, String endPoiName) {
        // Tencent takes each point as one comma-separated value in fromcoord/tocoord, latitude
        // then longitude as passed in, with the encoded name in from/to.
        StringBuilder stringBuilder = new StringBuilder("qqmap://map/routeplan?type=drive&policy=0&referer=zhongshuo");
        if (startLatitude != 0.0) {
            stringBuilder.append("&from=")
                    .append(Uri.encode(startPoiName))
                    .append("&fromcoord=")
                    .append(startLatitude)
                    .append(",")
                    .append(startLongitude);
        }
        stringBuilder.append("&to=")
                .append(Uri.encode(endPoiName))
                .append("&tocoord=")
                .append(endLatitude)
                .append(",")
                .append(endLongitude);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage(PN_TENCENT_MAP);
        intent.setData(Uri.parse(stringBuilder.toString()));

        if (isIntentAvailable(context, intent)) {
            return intent;
        }
        return null;
    }


    /**
     * 打开百度地图导航功能
     *
     * @param startLatitude  起始点纬度
     * @param startLongitude 起始点经度
     * @param startPoiName   起始点名 称
     * @param endLatitude    目的地纬度
     * @param endLongitude   目的地经度
     * @param endPoiName     目的地名称
     */
    private static Intent openBaiDuNavi(Context context,
                                        double startLatitude, double startLongitude,
                                        String startPoiName, double endLatitude,
                                        double endLongitude, String endPoiName) {
        // The destination is converted with gaoDeToBaidu before the link is built, and the start
        // point is converted the same way only when it is present.
        double[] endPoint = gaoDeToBaidu(endLatitude, endLongitude);
        double endX = endPoint[0];
        double endY = endPoint[1];

        // The base string ends with '&' so an origin clause follows directly, and the destination
        // clause adds its own '&'; each point is written as latlng:<first>,<second>|name:<encoded
        // name>.
        StringBuilder stringBuilder = new StringBuilder("baidumap://map/direction?mode=driving&");
        if (startLatitude != 0.0) {
            double[] startPoint = gaoDeToBaidu(startLatitude, startLongitude);
            double startX = startPoint[0];
            double startY = startPoint[1];

            stringBuilder.append("origin=latlng:")
                    .append(startX)
                    .append(",")
                    .append(startY)
                    .append("|name:")
                    .append(Uri.encode(startPoiName));
        }

        stringBuilder.append("&destination=latlng:")
                .append(endX)
                .append(",")
                .append(endY)
                .append("|name:")
                .append(Uri.encode(endPoiName));

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage(PN_BAIDU_MAP);
        intent.setData(Uri.parse(stringBuilder.toString()));

        if (isIntentAvailable(context, intent)) {
            return intent;
        }
        return null;
    }

    /**
     * MATCH_DEFAULT_ONLY restricts the query to activities declaring the default category, which
     * is the filter startActivity applies to implicit intents.
     */
    private static boolean isIntentAvailable(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }
}
