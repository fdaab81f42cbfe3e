package uts.sdk.modules.yeefxYeefxsdk

import android.os.Looper

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** What a page hands the plug-in: a UTSJSONObject filled from the pairs. */
internal fun utsJson(vararg pairs: Pair<String, Any>): UTSJSONObject {
    val json = UTSJSONObject()
    pairs.forEach { json[it.first] = it.second }
    return json
}

/** Waits until the SDK's sending thread has nothing left to do. */
internal fun drainSends() {
    for (looper in ShadowLooper.getAllLoopers()) {
        if (looper != Looper.getMainLooper()) {
            shadowOf(looper).idle()
        }
    }
}

/**
 * The start: does uni-app's part and no more, with Robolectric as the Android host. It hands the
 * plug-in the Application, then calls its exported functions as a page would. Its name keeps it
 * out of the test run; start it against the collection stand-in (see README):
 *   mvn -q test -Dtest=ExamplePage -Dappurl=http://127.0.0.1:8800/log
 */
@RunWith(RobolectricTestRunner::class)
class ExamplePage {

    @Test
    fun page() {
        UTSAndroid.setAppContext(RuntimeEnvironment.getApplication())
        registerByJs(utsJson(
            "website" to "example-site",
            "appurl" to System.getProperty("appurl", "http://127.0.0.1:8800/log"),
            "channel" to "应用市场",
            "logflag" to "true"))
        trackPageByJs("pages/index/index", "首页")
        trackEventByJs("button", "click", "buy", utsJson("sku" to "A-100", "price" to 25))
        trackGovByJs("permit", "apply", "2", utsJson("office" to "north"))
        trackContentByJs("pages/news/detail", "node-7", "article-42", "Opening hours", "Li Lei", "2026-12-01")
        trackUserSetByJs(utsJson("userid" to "u-1001", "username" to "韩梅梅"))
        console.log("cookie:", getUserCookieByJs())
        setStopTrackByJs()
        trackPageByJs("pages/hidden/index", "not sent: tracking stopped")
        setStartTrackByJs()
        trackPageByJs("pages/index/index", "sent: tracking started again")

        // Records go out on the SDK's background thread: wait until it has sent them all.
        drainSends()
        console.log("example done")
    }
}
