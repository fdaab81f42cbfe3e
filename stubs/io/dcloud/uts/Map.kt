// Stand-in for uni-app's UTS runtime (io.dcloud.uts): its Map, whose forEach callback takes the
// value before the key, as in JavaScript.
package io.dcloud.uts

open class Map<K, V> : LinkedHashMap<K, V>() {
    fun forEach(callbackfn: (value: V, key: K) -> Unit) {
        for ((key, value) in entries) {
            callbackfn(value, key)
        }
    }
}
