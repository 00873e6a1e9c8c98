// Stand-in for React Native's DeviceEventManagerModule: RCTDeviceEventEmitter is the JavaScript side's DeviceEventEmitter.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {

    /**
     * In React Native this interface extends JavaScriptModule; here it extends nothing.
     */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
