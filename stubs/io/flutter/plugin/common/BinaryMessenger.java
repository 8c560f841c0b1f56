// Stand-in for Flutter's engine, which no registry here serves: a call that the Dart side sends on
// a channel by name reaches the handler set for that channel, and the reply goes back through the
// Result. Calls are passed as MethodCall objects, not encoded bytes.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("No handler on channel " + channel);
        }
        handler.onMethodCall(call, reply);
    }
}
