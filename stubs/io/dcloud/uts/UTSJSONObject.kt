// Stand-in for uni-app's UTS runtime (io.dcloud.uts): the object a page passes to the plug-in.
package io.dcloud.uts

class UTSJSONObject {
    private val fields = Map<String, Any>()

    operator fun set(key: String, value: Any) {
        fields[key] = value
    }

    fun toMap(): Map<String, Any> = fields
}
