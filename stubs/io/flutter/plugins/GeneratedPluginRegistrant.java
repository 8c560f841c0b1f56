// Stand-in for the file that Flutter's build generates: it registers the plugins on the class
// path with the engine, and there are none here.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
