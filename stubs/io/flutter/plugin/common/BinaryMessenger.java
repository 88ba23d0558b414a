// Stand-in for the Flutter engine's BinaryMessenger: it keeps each channel's handler, and deliver
// plays the Dart side, handing a call to that handler and returning the Reply it is answered with.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public Reply deliver(String channel, MethodCall call) {
        Reply reply = new Reply();
        // An unregistered channel throws NullPointerException here, whereas Flutter answers such a
        // call with an empty reply.
        handlers.get(channel).onMethodCall(call, reply);
        return reply;
    }

    /** What the Dart side gets back; the platform side may answer it later. */
    public static class Reply implements MethodChannel.Result {
        public boolean answered;
        public boolean notImplemented;
        public Object value;
        public String errorCode;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answered = true;
            this.errorCode = errorCode;
            value = errorMessage;
        }

        @Override
        public void notImplemented() {
            answered = true;
            notImplemented = true;
        }

        @Override
        public String toString() {
            if (!answered) return "no reply";
            if (notImplemented) return "notImplemented";
            return errorCode != null ? "error " + errorCode + ": " + value : "success " + value;
        }
    }
}
