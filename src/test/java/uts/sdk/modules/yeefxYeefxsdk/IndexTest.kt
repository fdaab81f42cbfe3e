/*
 * Robolectric tests that call the plug-in's exported functions as a page would and check the
 * records on a CollectionServer bound to a free loopback port. Each request's raw query string
 * goes into records, and next() takes them in arrival order, which matches call order because the
 * SDK sends on one thread. setUp nulls two of the SDK's static fields by reflection, so every test
 * registers a fresh instance. drainSends runs the background loopers until they are idle, so
 * checks that nothing arrived, and row counts, can't pass merely because the work hasn't run yet.
 */
package uts.sdk.modules.yeefxYeefxsdk

import android.content.ContentValues
import android.database.DatabaseUtils
import android.net.ConnectivityManager

import collector.CollectionServer

import com.solnolor.analytics.android.sdk.CrashHandler
import com.solnolor.analytics.android.sdk.MySqlLiteBd
import com.solnolor.analytics.android.sdk.SharedPreferencesUtil
import com.solnolor.analytics.android.sdk.SolnoLorAPI
import com.solnolor.analytics.android.sdk.SolnoLorPrivate
import com.sun.net.httpserver.HttpServer

import io.dcloud.uts.UTSAndroid

import java.io.File
import java.net.URLDecoder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The plug-in's exported functions as a page calls them, records read off a local server. */
@RunWith(RobolectricTestRunner::class)
class IndexTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A blocking queue, because the server adds records on its own thread while the test waits on
     * them with poll.
     */
    private val records = LinkedBlockingQueue<String>()
    private lateinit var server: HttpServer
    private lateinit var appurl: String

    @Before
    fun setUp() {
        // The SDK's static state outlives a test under Robolectric.
        forget(SolnoLorAPI::class.java, "INSTANCE")
        forget(SharedPreferencesUtil::class.java, "sp")
        // Port 0 lets the system pick a port, so appurl is built from the port the server actually
        // got.
        server = CollectionServer.start(0, records::add)
        appurl = "http://127.0.0.1:${server.address.port}/log"
        // The host context must be set before registerByJs, which reads it back.
        UTSAndroid.setAppContext(app)
    }

    @After
    fun tearDown() {
        // The timer test restarts the server into this same field, so the instance running last is
        // the one stopped.
        server.stop(0)
    }

    private fun forget(type: Class<*>, field: String) {
        // The receiver is null because the field is static.
        type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }

    private fun register() {
        // Fixed website and channel values, so the tests can check AWS and ACH.
        registerByJs(utsJson("website" to "site-1", "appurl" to appurl, "channel" to "应用市场", "logflag" to "false"))
    }

    /** The next record to arrive, its values decoded. */
    private fun next(): Map<String, String> {
        // Waits up to 10 s; a missing record fails with a message instead of a null map.
        val query = records.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no record arrived")
        return query.split("&").associate {
            // limit = 2 keeps a value that contains "=" whole; the value is decoded because the
            // server hands over the raw query.
            val (key, value) = it.split("=", limit = 2)
            key to URLDecoder.decode(value, "UTF-8")
        }
    }

    private fun storedRows() = DatabaseUtils.queryNumEntries(SolnoLorAPI.dbrconn, MySqlLiteBd.TABLE)

    @Test
    fun registerThenPageView() {
        register()
        trackPageByJs("pages/index/index", "首页")
        val record = next()
        assertEquals("site-1", record["AWS"])
        assertEquals("应用市场", record["ACH"])
        assertEquals("page", record["ARD"])
        assertEquals("track", record["ARDT"])
        assertEquals("pages/index/index", record["apurl"])
        assertEquals("首页", record["aptitle"])
        assertEquals(getUserCookieByJs(), record["AUC"])
        assertEquals(SolnoLorAPI.SDK_VERSION, record["ASDKV"])
    }

    @Test
    fun eventAndGovEventWithItsStep() {
        register()
        // The event is sent before the government event, so the two next() calls read them in that
        // order.
        trackEventByJs("button", "click", "buy", utsJson("sku" to "A-100"))
        trackGovByJs("permit", "apply", "step-2", utsJson("office" to "north"))
        val event = next()
        // The event's "apage" is "" from the four-argument overload; the government event arrives
        // as an event with category "govevent" and action, name and page shifted along from its
        // arguments.
        assertEquals(listOf("event", "button", "click", "buy", "", "A-100"),
            listOf("ARD", "acate", "aact", "aname", "apage", "sku").map { event[it] })
        val gov = next()
        assertEquals(listOf("event", "govevent", "permit", "apply", "step-2", "north"),
            listOf("ARD", "acate", "aact", "aname", "apage", "office").map { gov[it] })
    }

    @Test
    fun contentValuesLandUnderTheirOwnNames() {
        register()
        trackContentByJs("pages/news/detail", "node-7", "article-42", "Opening hours", "Li Lei", "2026-12-01")
        val record = next()
        // The title is expected twice, under "aptitle" and under "att".
        assertEquals(listOf("pages/news/detail", "Opening hours", "Opening hours", "node-7", "article-42", "Li Lei", "2026-12-01"),
            listOf("apurl", "aptitle", "att", "andid", "actid", "aedt", "apt").map { record[it] })
    }

    @Test
    fun userSetIsCarriedByThisAndLaterRecords() {
        register()
        // The ids are stored before this record is built, so the userset record itself carries
        // them, and so does the page view after it.
        trackUserSetByJs(utsJson("userid" to "u-7", "username" to "韩梅梅"))
        trackPageByJs("pages/me/me", "Me")
        for (record in listOf(next(), next())) {
            assertEquals("u-7", record["AUID"])
            assertEquals("韩梅梅", record["AUN"])
        }
    }

    @Test
    fun aLaterStartKeepsCookieFirstTimeAndUser() {
        register()
        trackUserSetByJs(utsJson("userid" to "u-7"))
        val first = next()
        val cookie = getUserCookieByJs()
        // Dropping the instance stands for a later start while the preferences stay. ALST matches
        // because the first start stored its own time, which the second start then reads back; ARC
        // counts 0 and then 1.
        forget(SolnoLorAPI::class.java, "INSTANCE")
        register()
        trackPageByJs("pages/index/index", "Home")
        val second = next()
        assertEquals(cookie, getUserCookieByJs())
        assertEquals(cookie, second["AUC"])
        assertEquals(first["AFST"], second["AFST"])
        assertEquals(first["ALST"], second["ALST"])
        assertEquals(listOf("0", "1"), listOf(first["ARC"], second["ARC"]))
        assertNotEquals(first["AMID"], second["AMID"])
        assertEquals("u-7", second["AUID"])
    }

    @Test
    fun nothingIsSentWhileTrackingIsStopped() {
        register()
        setStopTrackByJs()
        trackPageByJs("pages/a/a", "stopped")
        setStartTrackByJs()
        trackPageByJs("pages/b/b", "started")
        assertEquals("started", next()["aptitle"])
        // After "started" arrives, draining and finding the queue empty shows that the stopped
        // page view was never sent.
        drainSends()
        assertTrue(records.isEmpty())
    }

    @Test
    fun recordsThatCantGoOutAreStoredAndTheTimerSendsThem() {
        register()
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        // With no active network the check reports "NONE", and the test expects the record as one
        // stored row.
        connectivity.setActiveNetworkInfo(null)
        trackPageByJs("pages/a/a", "no network")
        drainSends()
        assertTrue(records.isEmpty())
        assertEquals(1, storedRows())

        connectivity.setActiveNetworkInfo(network)
        val port = server.address.port
        // With the server stopped the connection fails, the new record isn't sent, and it is
        // stored as a second row.
        server.stop(0)
        trackPageByJs("pages/b/b", "server down")
        drainSends()
        assertEquals(2, storedRows())

        // Restarting on the same port keeps appurl valid.
        server = CollectionServer.start(port, records::add)
        // The timer runs at once, sends the rows oldest first, and deletes each on a 200.
        SolnoLorPrivate.timerLogData(appurl)
        assertEquals(listOf("no network", "server down"), listOf(next()["aptitle"], next()["aptitle"]))
        // The deletes run on the send thread, so it must finish before the rows are counted.
        drainSends()
        assertEquals(0, storedRows())
    }

    @Test
    fun crashFpsAndAbTestRecords() {
        register()
        val sdk = SolnoLorAPI.getInstance()
        sdk.trackCrashLog("java.lang.IllegalStateException: boom|n|at A.b(A.java:1)")
        sdk.trackFPSLog("42")
        sdk.trackAbTestLog(JSONObject().put("abtestid", "t-1").put("group", "B"))
        val crash = next()
        assertEquals("crash", crash["ARD"])
        assertEquals("java.lang.IllegalStateException: boom|n|at A.b(A.java:1)", crash["acrash"])
        assertEquals(listOf("fps", "42"), next().let { listOf(it["ARD"], it["afps"]) })
        assertEquals(listOf("abtest", "t-1", "B"), next().let { listOf(it["ARD"], it["abtestid"], it["group"]) })
        assertEquals("http://ab.test/api?apitype=abtest&acttype=getabtestid&website=site-1&server=s1&uipcode="
                + getUserCookieByJs() + "&userid=u-7&abtestid=t-1&cachetime=60&filteritem=all",
            sdk.getAbTestUrl("http://ab.test/api", "s1", "u-7", "t-1", "60", "all"))
    }

    @Test
    fun aCrashReportLeftByAnEarlierRunIsKeptUntilSentAtInitThenDeleted() {
        val report = File(app.filesDir, "crash-1700000000000.cr")
        // The report is written with escaped colons and a newline and tab; the assertion below
        // expects the colons back plain and the newline and tab turned into "|n|".
        report.writeText("""STACK_TRACE=java.lang.RuntimeException\: boom\n\tat A.b(A.java\:1)""")
        CrashHandler.getInstance().init(app)
        CrashHandler.getInstance().sendPreviousReportsToServer() // no SDK instance to send it yet
        assertTrue(report.exists())
        // Registering creates the instance that sends the left report, and the test expects the
        // file to be gone once the record has arrived.
        register()
        val crash = next()
        assertEquals("crash", crash["ARD"])
        assertEquals("STACK_TRACE=java.lang.RuntimeException: boom|n|at A.b(A.java:1)", crash["acrash"])
        assertFalse(report.exists())
    }

    @Test
    fun storedRecordsKeepOnlyTheNewest1000() {
        val helper = MySqlLiteBd(app)
        val db = helper.writableDatabase
        db.beginTransaction()
        // One transaction inserts ids 1 to 1002 with data r0 to r1001.
        repeat(1002) { db.insert(MySqlLiteBd.TABLE, null, ContentValues().apply { put("data", "r$it") }) }
        db.setTransactionSuccessful()
        db.endTransaction()
        // Keeping the 1000 highest ids leaves ids 3 to 1002, so r0 and r1 are gone and the oldest
        // row left is r2.
        helper.delete1000Sql()
        assertEquals(1000, DatabaseUtils.queryNumEntries(db, MySqlLiteBd.TABLE))
        assertEquals("r2", DatabaseUtils.stringForQuery(db, "SELECT data FROM logdata ORDER BY id LIMIT 1", null))
    }
}
