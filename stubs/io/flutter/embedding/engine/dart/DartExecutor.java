// Stand-in for the Flutter engine's DartExecutor: no Dart code runs; it gives the messenger on
// which the Dart side's calls arrive.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
