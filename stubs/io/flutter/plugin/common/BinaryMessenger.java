// STAND-IN for the Flutter engine's messenger: the host's (Dart) side of every channel. It keeps
// the handler of a channel, through which it calls the plugin, and receives what the plugin sends.
package io.flutter.plugin.common;

/**
 * Real Flutter sends ByteBuffers, not MethodCalls.
 */
public interface BinaryMessenger {
    /**
     * Keeps the handler of a channel; null removes it.
     */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /**
     * Receives a method call that the plugin sends on a channel.
     */
    void send(String channel, MethodCall call);
}
