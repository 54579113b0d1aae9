/*
 * Collects unrelated helpers: a shared LocModel in a static field, date text conversion with
 * SimpleDateFormat, app and device details, a phone number pattern, a money formatter, asset
 * reading and a list of MineTitleModel entries. ID card validation is the largest part.
 * checkIdCard trims the input and widens a 15-character number to 18 through
 * contertToNewCardNumber. validate then checks the digits, the check character from
 * calculateVerifyCode and the embedded birth date.
 */
package com.elvario.taoanwang.tools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.models.LocModel;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InfoTool {
    public static final String LOC_FLAG = "LOC_FLAG";
    public static final String LOC_ACTION = "LOC_ACTION";
    /**
     * Shared by every caller; it starts as an empty LocModel, so getLocModel returns null only
     * after setLocModel is given null.
     */
    private static LocModel locModel = new LocModel();

    public static LocModel getLocModel() {
        return locModel;
    }

    public static void setLocModel(LocModel locModel) {
        InfoTool.locModel = locModel;
    }

    public static String getYearMonthDayHourMinute(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.format(date);
    }

    public static String getYearMonthDay(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
        return sdf.format(date);
    }

    /**
     * text must start with the yyyy-MM-dd HH:mm pattern, since this parse returns null instead of
     * throwing on a mismatch. Parsing and formatting with the same pattern drops anything after
     * the minutes.
     */
    public static String getYearMonthDayHourMinute(String text) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm");
        ParsePosition pos = new ParsePosition(0);
        Date strtodate = simpleDateFormat.parse(text, pos);
        return getYearMonthDayHourMinute(strtodate);
    }

    /**
     * Reads a leading yyyy-MM-dd, ignoring any trailing time text because parsing stops where the
     * pattern ends, and rewrites it in the 年月日 form.
     */
    public static String getYearMonthDay(String text) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd");
        ParsePosition pos = new ParsePosition(0);
        Date strtodate = simpleDateFormat.parse(text, pos);
        return getYearMonthDay(strtodate);
    }

    /**
     * Needs a full yyyy-MM-dd HH:mm:ss timestamp; only hours and minutes are kept.
     */
    public static String getHourMinute(String text){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        ParsePosition pos = new ParsePosition(0);
        Date strtodate = simpleDateFormat.parse(text, pos);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(strtodate);
    }

    public static String getYearMonthDayHourMinuteSecond(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    /**
     * Milliseconds since the epoch, reading the text in the device's default time zone.
     */
    public static long getTimeMillis(String text) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        ParsePosition pos = new ParsePosition(0);
        Date strtodate = simpleDateFormat.parse(text, pos);
        return strtodate.getTime();
    }

    public static String getAppName(Context context) {
        String appName = "";
        try {
            PackageManager pmlManager = context.getPackageManager();
            PackageInfo pkgInfo = pmlManager.getPackageInfo(
                    context.getPackageName(), 0);
            // An app label given as literal text rather than a resource has labelRes 0; getString
            // then throws, and the catch leaves the empty string.
            int labelRes = pkgInfo.applicationInfo.labelRes;
            appName = context.getResources().getString(labelRes);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return appName;
    }

    public static boolean isPhoneNumber(String phoneNumber) {
        // Accepts 11 digits: a listed 3-digit prefix followed by 8 more digits.
        String telRegex = "^((13[0-9])|(14[4-9])|(15[0-35-9])|(16[6-7])|(17[0-8])|(18[0-9])|(19[189]))\\d{8}$";
        Pattern pattern = Pattern.compile(telRegex);
        Matcher ms = pattern.matcher(phoneNumber);

        if (ms.matches())
            return true;
        else
            return false;
    }

    /**
     * 身份证的有效验证
     *
     * @param idCardNumber 身份证号
     * @return 有效：返回true 无效：返回false
     */
    public static boolean checkIdCard(String idCardNumber) {
        if(idCardNumber != null){
            String statisticalCardNumber = idCardNumber.trim();
            int length = statisticalCardNumber.length();

            // Length is taken after trimming: a 15-character number is first widened to 18, and
            // any other length goes to validate unchanged and passes only if it is 18.
            return validate(OLD_CARD_NUMBER_LENGTH == length? contertToNewCardNumber(statisticalCardNumber) : statisticalCardNumber);
        }
        return false;
    }

    private static final int OLD_CARD_NUMBER_LENGTH = 15;

    private static final int NEW_CARD_NUMBER_LENGTH = 18;

    /*
     * 校验码表及前17位的加权因子
     */
    private static final char[] VERIFY_CODE = "10X98765432".toCharArray();

    /**
     * One weight per leading digit, 17 in all; calculateVerifyCode pairs them by position.
     */
    private static final int[] VERIFY_CODE_WEIGHT = new int[]{7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    /**
     * A birth date must fall strictly after this instant and before the current time.
     */
    private static final Date MINIMAL_BIRTH_DATE = new Date(-2209017600000L);
    private static final String BIRTH_DATE_FORMAT = "yyyyMMdd";

    private static boolean validate(String idNumber) {
        boolean valid = false;
        if (((idNumber != null) && (NEW_CARD_NUMBER_LENGTH == idNumber.length()))) {
            boolean allDigitis = true;
            // Only the first 17 characters must be digits; the last is compared with the computed
            // check character, so it may be 'X', but a lowercase 'x' does not match.
            for (int i = 0; ((i < (NEW_CARD_NUMBER_LENGTH - 1)) && allDigitis); i++) {
                char idCharacter = idNumber.charAt(i);
                allDigitis = ((allDigitis) && (('0' <= idCharacter) && ('9' >= idCharacter)));
            }
            boolean verifyCodeIsCorrect = ((allDigitis) && (calculateVerifyCode(idNumber) == idNumber.charAt(NEW_CARD_NUMBER_LENGTH - 1)));
            valid = verifyCodeIsCorrect;
            try {
                final Date birthDay = new SimpleDateFormat(BIRTH_DATE_FORMAT).parse(getBirthDayPart(idNumber));
                valid = ((valid) && (null != birthDay));
                valid = ((valid) && birthDay.before(new Date()));
                valid = ((valid) && birthDay.after(MINIMAL_BIRTH_DATE));
                // SimpleDateFormat is lenient by default, so a month of 13 rolls into the next
                // year instead of failing. Formatting the parsed date back and comparing it with
                // the original eight digits rejects such out-of-range parts.
                final String date = getBirthDayPart(idNumber);
                final String date_str = new SimpleDateFormat(BIRTH_DATE_FORMAT).format(birthDay);
                valid = ((valid) && date.equals(date_str));

            } catch (Exception e) {
                // A birth part that does not parse throws ParseException, which makes the number
                // invalid.
                valid = false;
            }

        }

        return valid;
    }

    private static String getBirthDayPart(String idNumber) {
        // Characters 6 to 13: the eight yyyyMMdd digits of an 18-character number.
        return idNumber.substring(6, 14);
    }

    /**
     * Weighted sum of the first 17 digits, taken mod 11, indexes VERIFY_CODE. For example, a sum
     * of 2 gives 'X' and a sum of 11 gives '1'. A non-digit, which validate rejects, may make the
     * sum negative, so the remainder is brought into 0 to 10.
     */
    private static char calculateVerifyCode(CharSequence idNumber) {
        int sum = 0;
        for (int i = 0; i < NEW_CARD_NUMBER_LENGTH - 1; i++) {
            sum += ((idNumber.charAt(i) - '0') * VERIFY_CODE_WEIGHT[i]);
        }
        return VERIFY_CODE[((sum % 11) + 11) % 11];
    }

    /**
     * 15位 --> 18位身份证转换
     */
    private static String contertToNewCardNumber(final String oldCardNumber) {
        // Puts "19" after the six leading characters to make the year four digits, then appends
        // the check character computed over the 17 characters so far; 6 + 2 + 9 + 1 gives 18.
        final StringBuilder newCardNumber = new StringBuilder(NEW_CARD_NUMBER_LENGTH);
        newCardNumber.append(oldCardNumber.substring(0, 6));
        newCardNumber.append("19");
        newCardNumber.append(oldCardNumber.substring(6));
        newCardNumber.append(calculateVerifyCode(newCardNumber));
        return newCardNumber.toString();
    }

    public static ArrayList<MineTitleModel> getMineLines(){
        // A fresh list on each call, with six entries in this order, each a title paired with its
        // icon.
        ArrayList<MineTitleModel> lines = new ArrayList<>();
        lines.add(new MineTitleModel("历史订单", R.mipmap.mine_orders));
        lines.add(new MineTitleModel("我的钱包", R.mipmap.wallet));
        lines.add(new MineTitleModel("消息", R.mipmap.messages));
        lines.add(new MineTitleModel("隐私政策", R.mipmap.zhen_ce));
        lines.add(new MineTitleModel("用户协议", R.mipmap.xie_yi));
        lines.add(new MineTitleModel("退出登录", R.mipmap.exit));
        return lines;
    }

    /**
     * 获取当前手机品牌和型号
     *
     * @return 手机品牌和型号
     */
    public static String getPhoneModel() {
        return Build.BRAND + " " + Build.MODEL;
    }

    /**
     * 获取当前手机系统版本号
     *
     * @return 系统版本号
     */
    public static String getOS() {
        // No space is placed between "Android" and the release string.
        return "Android"+Build.VERSION.RELEASE;
    }

    /**
     * 获取当前手机分辨率
     *
     * @return 手机分辨率
     */
    public static String getResolution(Activity activity) {
        int[] wh = DisplayUtil.getScreenWidthHeight(activity);
        // Joins the first two values from DisplayUtil with '*'.
        return wh[0] + "*" + wh[1];
    }

    public static String getPaymentString(float payment) {
        // Always two decimals and at least one integer digit, with no grouping separators: 5 gives
        // 5.00 and 0.5 gives 0.50.
        return new DecimalFormat("########0.00").format(payment);
    }

    public static String readAssert(Context context, String filename) {
        InputStream in = null;
        try {
            in = context.getResources().getAssets().open(filename);
            int size = in.available();
            byte[] buffer = new byte[size];
            in.read(buffer);
            return new String(buffer, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        // Returned when the asset cannot be opened or read, so callers parsing JSON get an empty
        // object.
        return "{}";
    }
}
