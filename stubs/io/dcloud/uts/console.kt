// Stand-in for uni-app's UTS runtime (io.dcloud.uts): console.log writes to standard output.
package io.dcloud.uts

object console {
    fun log(vararg args: Any?) {
        println(args.joinToString(" "))
    }
}
