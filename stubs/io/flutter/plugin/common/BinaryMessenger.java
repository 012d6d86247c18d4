// Stand-in for Flutter's BinaryMessenger (Flutter can't be had here): the Dart side's end of the channels,
// carrying calls and replies as objects in place of encoded bytes.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * A class here, while Flutter's BinaryMessenger is an interface.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final BiConsumer<String, MethodCall> dartSide;

    /** dartSide gets each call that the platform side invokes, with its channel's name. */
    public BinaryMessenger(BiConsumer<String, MethodCall> dartSide) {
        this.dartSide = dartSide;
    }

    /** A Dart call on a channel: it reaches the handler set for that name, which answers through reply. */
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(call, reply);
        }
    }

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    void invokeOnDart(String channel, MethodCall call) {
        dartSide.accept(channel, call);
    }
}
