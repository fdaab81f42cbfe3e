/*
 * Entry point of the analytics SDK. A single instance, built once through init from an Application
 * and a JSON config, gathers device and visit data, opens the local database, installs
 * CrashHandler and starts the timed upload for the app URL. Much of the state sits in static
 * fields that the constructor sets. The track methods pass their arguments to SolnoLorPrivate, and
 * sendLogData turns one record into a &-joined key=value string that it either stores or sends.
 * getInstance returns null until init has run, so instance calls depend on that order.
 */
package com.solnolor.analytics.android.sdk;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class SolnoLorAPI {
    public static boolean IS_START = true;
    public static final String SDK_VERSION = "1.0.1";
    private static final Object mLock = new Object();
    private static SolnoLorAPI INSTANCE = null;
    /**
     * These are static, so they hold the values loaded by the last constructor run, and every log
     * sends them URL-encoded as AUID and AUN.
     */
    public static String mUserId, mUserName;//用户ID 用户名
    private static Map<String, Object> mDeviceInfo;
    public static String mMarkNum;
    /**
     * Loaded once in the constructor and sent as ARC, AFST and ALST.
     */
    private long mReturnCount = 0;//回访用户
    private long mFirstTimes = 0;//首次访问
    private long mLastTimes = 0;//上次访问
    public static long simnetStartTime;
    private int sendCount = 0;
    private String mWebsite;
    private String mAppUrl, mChannel, mDeviceId, mCookieId, mNetWork, mOperators;
    private Context mContext = null;
    private static String TAG = "yeefxlog";
    public static MySqlLiteBd dbHelper;
    public static SQLiteDatabase dbwconn, dbrconn;
    public static long mVisitCookieId;
    public static String mPackage, mShowlog, mCustompage, mStartTime, mAutoClick;
    public static double mAnrTime;

    private SolnoLorAPI(final Application application, JSONObject config) {
        try {
            // A missing website, appurl or channel is logged and sets mShowlog to "". The logflag
            // check below then always assigns mShowlog again, to the config value or "true".
            if (config.has("website")) {
                mWebsite = config.getString("website");
            } else {
                mShowlog = "";
                SolnoLorPrivate.showLogMsg("website未定义");
            }
            if (config.has("appurl")) {
                mAppUrl = config.getString("appurl");
            } else {
                mShowlog = "";
                SolnoLorPrivate.showLogMsg("appurl未定义");
            }
            if (config.has("channel")) {
                mChannel = config.getString("channel");
            } else {
                mShowlog = "";
                SolnoLorPrivate.showLogMsg("channel未定义");
            }
            if (config.has("logflag")) {
                mShowlog = config.getString("logflag");
            } else {
                mShowlog = "true";
                SolnoLorPrivate.showLogMsg("logflag未定义");
            }
            if (config.has("custompage")) {
                mCustompage = config.getString("custompage");
            } else {
                mCustompage = "";
            }
            if (config.has("autoclick")) {
                mAutoClick = config.getString("autoclick");
            } else {
                mAutoClick = "false";
            }
            // anrtime is parsed last, so a non-numeric value such as "abc" throws into the catch
            // only after the other keys are read, and mAnrTime keeps its earlier value.
            if (config.has("anrtime")) {
                mAnrTime = Double.parseDouble(config.getString("anrtime"));
            } else {
                mAnrTime = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The application context feeds every SolnoLorPrivate lookup below and the stop-track
        // check in sendLogData.
        mContext = application.getApplicationContext();
        mPackage = mContext.getPackageName();
        mPackage = mPackage.equals("") ? "default.package" : mPackage;
        mStartTime = "30";
        // Stays fixed for this instance's life and is sent as AMID with every log, while ASENDID
        // takes a fresh time for each log.
        mMarkNum = String.valueOf(System.currentTimeMillis());
        mDeviceId = "123";
        mCookieId = SolnoLorPrivate.getAndroidCookie(mContext);
        mDeviceInfo = SolnoLorPrivate.getDeviceInfo(mContext);
        mReturnCount = SolnoLorPrivate.getAndroidReturnCount(mContext);
        mFirstTimes = SolnoLorPrivate.getAndroidFirstTimes(mContext);
        mLastTimes = SolnoLorPrivate.getAndroidLastTimes(mContext);

        mVisitCookieId = SolnoLorPrivate.getAndroidVisitCookie(mContext);
        mNetWork = SolnoLorPrivate.getAndroidNetWork(mContext);
        mOperators = SolnoLorPrivate.getAndroidOperators(mContext);

        mUserId = SolnoLorPrivate.getAndroidUserId(mContext);
        mUserName = SolnoLorPrivate.getAndroidUserName(mContext);

        SolnoLorPrivate.setCurrContext(mContext);
        SolnoLorPrivate.registerActivityLifecycleCallbacks(application);

        simnetStartTime = System.currentTimeMillis();
        dbHelper = new MySqlLiteBd(mContext);
        dbwconn = dbHelper.getWritableDatabase();
        dbrconn = dbHelper.getReadableDatabase();

        dbHelper.delete1000Sql();

        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(application);

        SolnoLorPrivate.timerLogData(mAppUrl);
    }

    /**
     * Only the first call builds the instance, then sends the crash reports left by earlier runs.
     * Later calls return it and ignore their arguments.
     */
    public static SolnoLorAPI init(Application application, JSONObject config) {
        // The lock makes concurrent first calls build only one instance; getInstance reads the
        // field without it.
        synchronized (mLock) {
            if (null == INSTANCE) {
                INSTANCE = new SolnoLorAPI(application, config);
                // Only now: each report goes out through getInstance().
                CrashHandler.getInstance().sendPreviousReportsToServer();
            }
            return INSTANCE;
        }
    }

    /**
     * Returns null until init has built the instance.
     */
    public static SolnoLorAPI getInstance() {
        return INSTANCE;
    }

    public void sendLogData(String ard, String archive, boolean hasExpired, JSONObject mergeProps) {
        try {
            // A true localStopTrack preference drops the record before anything is built.
            boolean localStopTrack = SharedPreferencesUtil.getBoolean(mContext, "localStopTrack", false);
            if (localStopTrack) {
                SolnoLorPrivate.showLogMsg(" -- logcount yeefx stop track");
                return;
            }
            sendCount = (sendCount >= 10 ? 1 : sendCount);
            String flagStr = "&";
            List<String> paramsList = new ArrayList<String>();
            // AWS, ARD and ARDT go in as given, without encoding, while channel, user id, user
            // name, network and operator are URL-encoded. If any of these is null, the call throws
            // and the catch drops the whole record.
            paramsList.add("AWS=" + mWebsite.toString());
            paramsList.add("ACH=" + URLEncoder.encode(mChannel, "UTF-8"));//中文乱码
            paramsList.add("ARD=" + ard);
            paramsList.add("ARDT=" + archive);
            paramsList.add("AUC=" + mCookieId);
            paramsList.add("AVUC=" + mVisitCookieId);
            paramsList.add("APHOID=");
            paramsList.add("AIMEI=");
            paramsList.add("AUID=" + URLEncoder.encode(mUserId, "utf-8"));
            paramsList.add("AUN=" + URLEncoder.encode(mUserName, "utf-8"));
            paramsList.add("ALG=" + Locale.getDefault().toString());
            paramsList.add("ACL=" + 0);
            paramsList.add("AFST=" + mFirstTimes);
            paramsList.add("ALST=" + mLastTimes);
            paramsList.add("ARC=" + mReturnCount);
            paramsList.add("ACS=" + Charset.defaultCharset().toString());
            paramsList.add("ABR=");
            paramsList.add("AWXBR=");
            paramsList.add("ANET=" + URLEncoder.encode(mNetWork, "utf-8"));
            // mNetWork and mOperators are set only in the constructor, so a later network change
            // does not show up here.
            if (mNetWork.equals("WIFI")) {
                paramsList.add("AOP=");
            } else {
                paramsList.add("AOP=" + URLEncoder.encode(mOperators, "utf-8"));
            }
            // Gives the raw offset in whole hours with the sign flipped, ignoring daylight saving.
            // UTC+8 is 28800000 ms, or 8 hours, so ATZ=-8; UTC+5:30 truncates to 5, so ATZ=-5.
            paramsList.add("ATZ=" + (0 - TimeZone.getDefault().getRawOffset() / 1000 / 60 / 60));
            paramsList.add("ALOGT=");
            JSONObject jsonLog = new JSONObject(mDeviceInfo);
            if (mergeProps != null) {
                SolnoLorPrivate.mergeJSONObject(mergeProps, jsonLog);
            }
            // Each key is appended raw and its value URL-encoded, in the object's iteration order,
            // which JSONObject does not fix.
            Iterator<String> keys = jsonLog.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                paramsList.add(key + "=" + URLEncoder.encode(jsonLog.getString(key), "UTF-8"));
            }
            paramsList.add("AMID=" + mMarkNum);
            paramsList.add("ASENDID=" + System.currentTimeMillis());
            // hasExpired chooses storing through saveLogData over sending now; both receive the
            // same joined string.
            if (hasExpired) {
                SolnoLorPrivate.saveLogData(mAppUrl, String.join(flagStr, paramsList));
            } else {
                SolnoLorPrivate.sendLogData(mAppUrl, "", String.join(flagStr, paramsList));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void trackPageTitle(String pageurl, String pagetitle) {
        SolnoLorPrivate.trackAppViewPage(pageurl, pagetitle, "track", null);
    }

    public void trackEvent(String category, String aact, String actionname) {
        SolnoLorPrivate.trackAppViewEvent(category, aact, actionname, null);
    }

    public void trackEvent(String category, String aact, String actionname, JSONObject j) {
        SolnoLorPrivate.trackAppViewEvent(category, aact, actionname, j);
    }

    public void trackEvent(String category, String aact, String actionname, String actionpage, JSONObject j) {
        SolnoLorPrivate.trackAppViewEvent(category, aact, actionname, actionpage, j);
    }

    /**
     * pagetitle is sent both as the page title and inside the content as att. A null andid, actid,
     * aedt or apt leaves that key out, since JSONObject.put with a null value removes the key.
     */
    public void trackContent(String pageurl, String pagetitle, String andid, String actid, String aedt, String apt) {
        try {
            JSONObject content = new JSONObject();
            content.put("att", pagetitle);
            content.put("andid", andid);
            content.put("actid", actid);
            content.put("aedt", aedt);
            content.put("apt", apt);
            SolnoLorPrivate.trackAppViewPage(pageurl, pagetitle, "track", content);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void trackUserSet(JSONObject userInfo) {
        // The profile goes out as an event whose category, action and name are all "userset", with
        // an empty page.
        SolnoLorPrivate.trackAppViewEvent("userset", "userset", "userset", "", userInfo);
    }

    /**
     * The cookie read once at construction.
     */
    public String getUserCookie() {
        return mCookieId;
    }

    public String getTestValue() {
        return "getTestValue-123456";
    }

    public void setUserStopTrack() {
        SolnoLorPrivate.setAndroidStopTrack(mContext);
    }

    public void setUserStartTrack() {
        SolnoLorPrivate.setAndroidStartTrack(mContext);
    }

    /**
     * Receives each crash report after CrashHandler has folded it to one line.
     */
    public void trackCrashLog(String crashlog) {
        SolnoLorPrivate.trackAppViewCrashLog(crashlog);
    }

    public void trackFPSLog(String fpslog) {
        SolnoLorPrivate.trackAppViewFPSLog(fpslog);
    }

    public String getAbTestUrl(String apiurl, String server, String uid, String abtestid, String cachetime, String filteritem) {
        // The parts are joined without URL encoding, and null arguments appear as the text null,
        // for example "&server=null".
        return apiurl + "?apitype=abtest&acttype=getabtestid&website=" + mWebsite + "&server=" + server + "&uipcode=" + mCookieId + "&userid=" + uid + "&abtestid=" + abtestid + "&cachetime=" + cachetime + "&filteritem=" + filteritem;
    }

    public void trackAbTestLog(JSONObject jsonParams) {
        SolnoLorPrivate.trackAppViewAbTestLog(jsonParams);
    }

}
