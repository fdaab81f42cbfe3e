// Stand-in for uni-app's UTS runtime (io.dcloud.uts), the host that loads this plug-in and that
// can't be had here. Only what Index.kt and the example call.
package io.dcloud.uts

import android.content.Context

/** The host hands it the Application; the plug-in reads it back with getAppContext(). */
object UTSAndroid {
    private var appContext: Context? = null

    fun setAppContext(context: Context) {
        appContext = context
    }

    fun getAppContext(): Context? = appContext
}
