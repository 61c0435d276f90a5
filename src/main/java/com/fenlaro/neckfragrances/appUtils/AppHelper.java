/*
 * Holds app-wide settings and small helpers. The server host and base URL are static strings, and
 * the image URLs are built from baseUrl once, when the class loads. Most methods get or set values
 * in one private SharedPreferences file, and each setter writes with commit so the value is saved
 * before it returns. Login state combines a stored flag with a stored timestamp: setLoggedIn
 * records the time, and isLoggedIn only trusts the flag while wasLoggedInToday sees the same date.
 * The other methods format dates and numbers, split long log output, and read device, location and
 * network state.
 */
package com.fenlaro.neckfragrances.appUtils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import com.fenlaro.neckfragrances.model.CustomerDetails;

public class AppHelper {
    /**
     * ApiRequests.postRequest probes this host on port 80 before each request.
     */
    public static String host = "shop-api.example";
    public static String baseUrl = "http://shop-api.example/";
    /**
     * Name of the single preferences file that every getter and setter here reads and writes.
     */
    public static String prefsName = "MysharedPref";
    public static String keyLoggedIn = "is_logged_in";
    public static String keyNeedSync = "is_need_sync";
    public static String keySyncStatus = "sync_status";
    public static String keyCode = "code";
    public static String keySalesTarget = "sales_target";
    public static String keyId = "id";
    public static String keyEmpPass = "emp_pass";
    private static String keyActionType = "actiontype";
    private static String keyFcmToken = "myfcmtoken";
    private static String keyLastLoginDate = "lastlogindate";
    /**
     * Computed once when the class loads, so assigning baseUrl later changes neither this URL nor
     * notificationImagesUrl.
     */
    public static String productImagesUrl = baseUrl + "images/product_images/";
    public static String notificationImagesUrl = baseUrl + "images/notification_images/";
    public static boolean openNotificationsOnHome = true;
    public static CustomerDetails selectedNotification;

    /**
     * DecimalFormat rounds half-even by default, so 3.14159 gives 3.14 and 0.125 gives 0.12.
     */
    public static double roundTwoDecimals(double d) {
        // Fixed symbols so the formatted value always parses back, whatever the device locale
        DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        return Double.valueOf(twoDForm.format(d));
    }

    public static void setActionType(Context mContext, Integer code) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.putInt(keyActionType, code);
        editor.commit();
    }

    public static void setFcmToken(Context mContext, String fcmToken) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.putString(keyFcmToken, fcmToken);
        editor.commit();
    }

    /**
     * Returns null until a token has been stored.
     */
    public static String getFcmToken(Context mContext) {
               return mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(keyFcmToken, null);
    }

    /**
     * Returns -1 when no action type has ever been stored.
     */
    public static Integer getActionType(Context mContext) {
        return mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt(keyActionType, -1);
    }

    /**
     * Pads only single digits: 7 becomes "07", 12 stays "12", and a four-digit year passes through
     * unchanged.
     */
    public static String twoDigit(int i) {
        return i <= 9 ? ("0" + i) : String.valueOf(i);
    }

    /**
     * Formats the time as a yyyy-MM-dd date in the default time zone, parses it back and adds one
     * to Calendar's zero-based month, so a time in March gives "03"; a parse failure gives "0".
     */
    public static String formatMonth(long timemillis) {
        Date d = new Date(timemillis);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = sdf.format(d);
        String month;
        try {
            Date nwd = new SimpleDateFormat("yyyy-MM-dd").parse(dateString);
            Calendar cal = Calendar.getInstance();
            cal.setTime(nwd);
            month = twoDigit(cal.get(Calendar.MONTH) + 1);
        } catch (Exception e) {
            e.printStackTrace();
            month = "0";
        }
        return month;
    }

    /**
     * format is a SimpleDateFormat pattern, and an invalid pattern throws
     * IllegalArgumentException.
     */
    public static String formatDate(long timemillis, String format) {
        Date d = new Date(timemillis);
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(d);
    }

    /**
     * Needs at least one character, since an empty string makes substring(0, 1) throw; only the
     * first character changes, so "hELLO" becomes "HELLO".
     */
    public static String capitalize(String text) {
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /**
     * Makes the same round trip as formatMonth and returns the four-digit year, which twoDigit
     * leaves unchanged, or "0" on a parse failure.
     */
    public static String getYear(long timemillis) {
        Date d = new Date(timemillis);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = sdf.format(d);
        String month;
        String day;
        String year;
        try {
            Date nwd = new SimpleDateFormat("yyyy-MM-dd").parse(dateString);
            Calendar cal = Calendar.getInstance();
            cal.setTime(nwd);
            month = twoDigit(cal.get(Calendar.MONTH) + 1);
            day = twoDigit(cal.get(Calendar.DAY_OF_MONTH));
            year = twoDigit(cal.get(Calendar.YEAR));
        } catch (Exception e) {
            e.printStackTrace();
            year = "0";
        }
        return year;
    }

    public static void setSyncStatus(Context mContext, int syncStatus) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.putInt(keySyncStatus, syncStatus);
        editor.commit();
    }

    // Splits long messages into chunks of 1000 characters
    public static void logLong(String TAG, String message) {
        int maxLogSize = 1000;
        // Runs length/1000 + 1 passes: 2500 characters log as 0-1000, 1000-2000 and 2000-2500, and
        // an empty message still logs one empty line.
        for (int i = 0; i <= message.length() / maxLogSize; i++) {
            int start = i * maxLogSize;
            int end = (i + 1) * maxLogSize;
            end = end > message.length() ? message.length() : end;
            Log.d(TAG, message.substring(start, end));
        }
    }

    /**
     * Only a login refreshes the timestamp; logging out keeps the old time, and isLoggedIn then
     * sees the false flag.
     */
    public static void setLoggedIn(Context mContext, Boolean isLoggedIn) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(keyLoggedIn, isLoggedIn);
        if (isLoggedIn) {
            editor.putLong(keyLastLoginDate, System.currentTimeMillis());
        }
        editor.commit();
    }

    public static void setImei(Context mContext, String imei) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.putString("IMEI", imei);
        editor.commit();
    }

    /**
     * Returns an empty string when nothing is stored; getCode, getId, getEmpPass and
     * getSalesTarget use the same default.
     */
    public static String getImei(Context mContext) {
        return mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString("IMEI", "");
    }

    /**
     * Appends the call name to the web service path, so "login" becomes baseUrl +
     * "index.php/Web_service/login".
     */
    public static String buildApiUrl(String apicall) {
        return baseUrl + "index.php/Web_service/" + apicall;
    }

    public static void setCode(Context mContext, String code) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.putString(keyCode, code);
        editor.commit();
    }

    public static String getCode(Context mContext) {
        return mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(keyCode, "");
    }

    public static void setId(Context mContext, String id) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.putString(keyId, id);
        editor.commit();
    }

    public static String getId(Context mContext) {
        return mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(keyId, "");
    }

    public static void setNeedSync(Context mContext, Boolean isNeedSync) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(keyNeedSync, isNeedSync);

        editor.commit();
    }

    public static void setEmpPass(Context mContext, String emp_pass) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.putString(keyEmpPass, emp_pass);
        editor.commit();
    }

    public static String getEmpPass(Context mContext) {
        return mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(keyEmpPass, "");
    }

    public static void setSalesTarget(Context mContext, String salesTarget) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.putString(keySalesTarget, salesTarget);
        editor.commit();
    }

    // A login only counts on the day it was recorded
    public static Boolean isLoggedIn(Context mContext) {
        // A login from an earlier day returns false even while the stored flag is still true.
        if (!wasLoggedInToday(mContext)) {
            return false;
        } else {
            return mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean(keyLoggedIn, false);
        }
    }

    // A signed-in session has its stored code and PIN checked with the server again when Home opens
    public static Boolean isLoginCheckRequired(Context mContext) {
        return isLoggedIn(mContext);
    }

    /**
     * Returns 0 when no status has been stored.
     */
    public static int getSyncStatus(Context mContext) {
        return mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt(keySyncStatus, 0);
    }


    public static String getSalesTarget(Context mContext) {
        return mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(keySalesTarget, "");
    }


    // Falls back to the serial number when no IMEI is available, also when reading it fails
    @SuppressLint("MissingPermission")
    public static String getDeviceId(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String id;
            // Without READ_PHONE_STATE the result is the fixed string "not_found", not the serial.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                // API 26 and later use getImei; older releases use getDeviceId.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    id = telephonyManager.getImei();
                } else {
                    id = telephonyManager.getDeviceId();
                }
                if (id == null || id.isEmpty()) {
                    id = Build.SERIAL;
                }
                return id;
            } else {
                return "not_found";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return Build.SERIAL;
        }
    }

    /**
     * True when either the GPS or the network provider is on; if checking a provider throws, a
     * Toast shows the message and that provider counts as off.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled;
        boolean network_enabled;

        gps_enabled = false;
        network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            Toast.makeText(context, "" + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            Toast.makeText(context, "" + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }

        if (!gps_enabled && !network_enabled) {
                return false;
            } else{
               return true;
            }

    }

    /**
     * Returns false both when there is no active network and when one exists but is not connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Compares yyyyMMdd strings in the default time zone, so a login made late in the evening
     * stops counting at local midnight; with no stored time, the default of 0 formats as the epoch
     * date and does not match today's date.
     */
    public static boolean wasLoggedInToday(Context context) {
        long referenceDate = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String referenceDateStr =sdf.format(new Date(referenceDate));

        long savedDate = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getLong(keyLastLoginDate, 0);
        String savedDateStr =sdf.format(new Date(savedDate));


        if (referenceDateStr.equals(savedDateStr)) {
            return true;
        } else {
            return false;
        }
    }


}
