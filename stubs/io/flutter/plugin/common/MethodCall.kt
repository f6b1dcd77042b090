// Stand-in for Flutter's engine (a host program no registry here serves): a method name and the
// arguments the Dart side sent, read by key from a map.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /**
     * Arguments that are not a map give null here, whereas Flutter's MethodCall throws
     * ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
