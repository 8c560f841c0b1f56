// Stand-in for Flutter's engine, which no registry here serves: it runs no Dart code and only
// carries the executor whose messenger joins the Dart side's channels to the Android side.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
