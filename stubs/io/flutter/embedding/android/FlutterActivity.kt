// Stand-in for Flutter's engine (a host program no registry here serves): just the members that
// this app's code calls. It hands its engine to configureFlutterEngine and cleanUpFlutterEngine.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureFlutterEngine(FlutterEngine().also { flutterEngine = it })
    }

    override fun onDestroy() {
        flutterEngine?.let(::cleanUpFlutterEngine)
        flutterEngine = null
        super.onDestroy()
    }

    /**
     * Empty in this stub. Flutter's FlutterActivity registers the generated plugins here by
     * default.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}
}
