/*
 * Turns each track call into one analytics record and gets it to the collection URL. A track
 * method names the record's own keys, trackAppView merges in the caller's properties and hands the
 * record to the SDK instance, and sendLogData sends a finished query string as an HTTP GET on the
 * one send thread. A new record that fails is inserted into the SQLite table; timerLogData later
 * re-sends every row with its row id, and a row that goes through is deleted. mCurrContext must be
 * set, by setCurrContext or by an activity resuming, before any track call or timer tick, because
 * the network check and the user preferences read it. The lastTimes and returnCount getters write
 * as they read, so each call counts as a new start.
 */
package com.solnolor.analytics.android.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's internals: the device and visit facts kept in the preferences, the records each track
 * call builds, and their sending. Records go out one at a time on one background thread; one that
 * can't go out is stored, and a timer sends the stored ones.
 */
public class SolnoLorPrivate {
    private static final String TAG = "yeefxlog";
    /**
     * Used for both the connect and the read timeout, so one stalled send can hold the send thread
     * for up to 10 s per phase, and every record queued behind it waits too.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * Null until setCurrContext runs or an activity resumes; a track call made before then fails
     * in the network check, and trackAppView's catch drops that record.
     */
    private static Context mCurrContext;
    /**
     * Created on first use by getSendHandler and kept for the life of the process.
     */
    private static Handler mSendHandler;

    public static void showLogMsg(String msg) {
        // Logs for any value but exactly "false", null included.
        if (!"false".equals(SolnoLorAPI.mShowlog)) {
            Log.d(TAG, msg);
        }
    }

    public static void setCurrContext(Context context) {
        mCurrContext = context;
    }

    public static void registerActivityLifecycleCallbacks(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Only this callback acts, so the context always follows the activity that most
            // recently came to the foreground.
            public void onActivityResumed(Activity activity) {
                setCurrContext(activity);
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Made once, at the first start, and kept.
     */
    public static String getAndroidCookie(Context context) {
        // "" means never made. Example: a random UUID's 36-character string loses its 4 dashes,
        // leaving 32 hex characters.
        String cookie = SharedPreferencesUtil.getString(context, "cookie", "");
        if (cookie.equals("")) {
            cookie = UUID.randomUUID().toString().replace("-", "");
            SharedPreferencesUtil.putString(context, "cookie", cookie);
        }
        return cookie;
    }

    public static long getAndroidFirstTimes(Context context) {
        // 0 means not yet stored; the first call stores the current time, so every later call
        // returns that same value.
        long first = SharedPreferencesUtil.getLong(context, "firstTimes", 0);
        if (first == 0) {
            first = System.currentTimeMillis();
            SharedPreferencesUtil.putLong(context, "firstTimes", first);
        }
        return first;
    }

    /**
     * The time of the previous start; at the first start, this one's.
     */
    public static long getAndroidLastTimes(Context context) {
        // The read and the write happen together, so a second call within one start returns the
        // time the first call stored, not the previous start's.
        long now = System.currentTimeMillis();
        long last = SharedPreferencesUtil.getLong(context, "lastTimes", now);
        SharedPreferencesUtil.putLong(context, "lastTimes", now);
        return last;
    }

    /**
     * How many starts came before this one.
     */
    public static long getAndroidReturnCount(Context context) {
        // Example: the first call returns 0 and stores 1, the next returns 1 and stores 2.
        long count = SharedPreferencesUtil.getLong(context, "returnCount", 0);
        SharedPreferencesUtil.putLong(context, "returnCount", count + 1);
        return count;
    }

    /**
     * New at each start.
     */
    public static long getAndroidVisitCookie(Context context) {
        // The context is not used; each call simply reads the clock, so two calls within one start
        // differ.
        return System.currentTimeMillis();
    }

    public static String getAndroidUserId(Context context) {
        return SharedPreferencesUtil.getString(context, "userid", "");
    }

    public static String getAndroidUserName(Context context) {
        return SharedPreferencesUtil.getString(context, "username", "");
    }

    public static Map<String, Object> getDeviceInfo(Context context) {
        Map<String, Object> info = new HashMap<String, Object>();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        String appVersion = "";
        try {
            // If the lookup fails the version stays "", and a null versionName is turned into ""
            // below, so AAPPV is always a string.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        info.put("AOS", "Android " + Build.VERSION.RELEASE);
        info.put("AMAKER", Build.MANUFACTURER);
        info.put("AMODEL", Build.MODEL);
        // The pixel size as it stands in the current orientation, width first, e.g. "1080x2340".
        info.put("ASCR", metrics.widthPixels + "x" + metrics.heightPixels);
        info.put("AAPPV", appVersion == null ? "" : appVersion);
        info.put("ASDKV", SolnoLorAPI.SDK_VERSION);
        return info;
    }

    /**
     * "WIFI", the mobile network's kind (e.g. "LTE", "MOBILE" when unknown) or "NONE" with no
     * connection.
     */
    public static String getAndroidNetWork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return "NONE";
        }
        if (network.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        // Every connected network that isn't Wi-Fi takes this path, ethernet included, and reports
        // its subtype name.
        String kind = network.getSubtypeName();
        return kind == null || kind.equals("") ? "MOBILE" : kind;
    }

    public static String getAndroidOperators(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String name = telephony.getNetworkOperatorName();
        // null becomes "", so the caller always gets a string.
        return name == null ? "" : name;
    }

    public static void trackAppViewPage(String url, String title, String archive, JSONObject content) {
        // Page records pass on the caller's archive, where the other track methods use "track".
        trackAppView("page", archive, content, "apurl", url, "aptitle", title);
    }

    public static void trackAppViewEvent(String category, String action, String name, JSONObject props) {
        // The page is "", so an event record always carries an "apage" key.
        trackAppViewEvent(category, action, name, "", props);
    }

    /**
     * A "userset" event's "userid" and "username" are kept, and this record and later ones carry
     * them.
     */
    public static void trackAppViewEvent(String category, String action, String name, String page, JSONObject props) {
        // Only keys that are present are replaced; a "userset" without "username" keeps the stored
        // name. optString gives a number in its string form, so userid 1001 is kept as "1001".
        if (category.equals("userset") && props != null) {
            if (props.has("userid")) {
                SolnoLorAPI.mUserId = props.optString("userid");
                SharedPreferencesUtil.putString(mCurrContext, "userid", SolnoLorAPI.mUserId);
            }
            if (props.has("username")) {
                SolnoLorAPI.mUserName = props.optString("username");
                SharedPreferencesUtil.putString(mCurrContext, "username", SolnoLorAPI.mUserName);
            }
        }
        // Properties are merged after these pairs, so a property named "acate" would replace the
        // category.
        trackAppView("event", "track", props, "acate", category, "aact", action, "aname", name, "apage", page);
    }

    public static void trackAppViewCrashLog(String crashlog) {
        trackAppView("crash", "track", null, "acrash", crashlog);
    }

    public static void trackAppViewFPSLog(String fpslog) {
        trackAppView("fps", "track", null, "afps", fpslog);
    }

    public static void trackAppViewAbTestLog(JSONObject jsonParams) {
        // With no pairs, the record holds only the caller's keys.
        trackAppView("abtest", "track", jsonParams);
    }

    /**
     * Builds a record from its own key/value pairs and the caller's properties. With no connection
     * now, it is stored for the timer.
     */
    private static void trackAppView(String ard, String archive, JSONObject props, String... pairs) {
        // Every failure below is caught, among them a null context and an odd-length pairs array,
        // so the record is dropped with a stack trace and the caller never sees an exception.
        try {
            JSONObject record = new JSONObject();
            // The pairs alternate key and value. Example: ("apurl", u, "aptitle", t) gives two
            // keys, at i = 0 and i = 2.
            for (int i = 0; i < pairs.length; i += 2) {
                record.put(pairs[i], pairs[i + 1]);
            }
            if (props != null) {
                mergeJSONObject(props, record);
            }
            boolean hasExpired = getAndroidNetWork(mCurrContext).equals("NONE");
            SolnoLorAPI.getInstance().sendLogData(ard, archive, hasExpired, record);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies only the top-level keys; a key already in into is overwritten, and nested objects end
     * up shared between the two records, not copied.
     */
    public static void mergeJSONObject(JSONObject from, JSONObject into) throws JSONException {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            into.put(key, from.get(key));
        }
    }

    /**
     * synchronized so two threads making their first call still create only one thread. Nothing
     * here quits that thread, so every send in the process runs on it, in posting order.
     */
    private static synchronized Handler getSendHandler() {
        if (mSendHandler == null) {
            HandlerThread thread = new HandlerThread("yeefx-send");
            thread.start();
            mSendHandler = new Handler(thread.getLooper());
        }
        return mSendHandler;
    }

    /**
     * Sends one record in the background. A new record (id "") that doesn't go through is stored;
     * a stored one (id: its row) is deleted once it has gone.
     */
    public static void sendLogData(final String url, final String id, final String data) {
        // Posting keeps the network request off the caller's thread, which on Android must not be
        // the main one, and it keeps sends in the order they were made.
        getSendHandler().post(new Runnable() {
            public void run() {
                boolean sent = false;
                try {
                    // data is appended unchanged, so it must already be an encoded query string.
                    HttpURLConnection connection = (HttpURLConnection) new URL(url + "?" + data).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    // Only 200 counts as sent; 204 or 500, for instance, leave sent false.
                    sent = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                    connection.disconnect();
                } catch (Exception e) {
                    showLogMsg("send failed: " + e);
                }
                try {
                    // An id of "" marks a new record; rows sent again by the timer arrive with
                    // their row id.
                    if (id.equals("")) {
                        if (!sent) {
                            // Only new records are inserted, so a stored row that fails again
                            // stays as the same single row and is not duplicated.
                            saveLogData(url, data);
                        }
                    } else if (sent) {
                        // The row is deleted only after a 200; a failed send leaves it for the
                        // next timer tick.
                        SolnoLorAPI.dbwconn.delete(MySqlLiteBd.TABLE, "id = ?", new String[]{id});
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void saveLogData(String url, String data) {
        ContentValues values = new ContentValues();
        values.put("data", data);
        // The time is stored in milliseconds; rows are taken back in order of their autoincrement
        // id, which follows the order in which they were inserted.
        values.put("time", System.currentTimeMillis());
        SolnoLorAPI.dbwconn.insert(MySqlLiteBd.TABLE, null, values);
    }

    /**
     * Sends the stored records at once, then every mStartTime seconds, while there is a connection.
     */
    public static void timerLogData(final String url) {
        // mStartTime holds seconds, e.g. "30" gives 30000 ms. A value that isn't a number throws
        // here, and a period of 0 or less makes Timer.schedule throw.
        long period = Long.parseLong(SolnoLorAPI.mStartTime) * 1000;
        // A daemon timer, so it does not keep the process alive. Each call starts a separate timer
        // thread with its own schedule.
        new Timer("yeefx-timer", true).schedule(new TimerTask() {
            public void run() {
                try {
                    // With no connection the whole tick is skipped and the rows wait.
                    if (getAndroidNetWork(mCurrContext).equals("NONE")) {
                        return;
                    }
                    // Ordered by id, so the oldest rows are posted first and the single send
                    // thread sends them in that order.
                    Cursor cursor = SolnoLorAPI.dbrconn.query(MySqlLiteBd.TABLE, new String[]{"id", "data"},
                            null, null, null, null, "id");
                    while (cursor.moveToNext()) {
                        // Passing the row id means a successful send deletes this row and a
                        // failure leaves it in place.
                        sendLogData(url, cursor.getString(0), cursor.getString(1));
                    }
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, period);
    }

    public static void setAndroidStopTrack(Context context) {
        SharedPreferencesUtil.putBoolean(context, "localStopTrack", true);
    }

    public static void setAndroidStartTrack(Context context) {
        // The key is removed rather than set to false, so after a restart it is absent again.
        SharedPreferencesUtil.removeKey(context, "localStopTrack");
    }
}
