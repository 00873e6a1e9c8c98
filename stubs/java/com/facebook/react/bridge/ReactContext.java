// Stand-in for React Native's ReactContext: the Android context of the app; the host hands it the JavaScript modules
// (such as the event emitter) that its native modules reach through getJSModule.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    private final Map<Class<?>, Object> mJSModules = new ConcurrentHashMap<>();
    private final List<LifecycleEventListener> mLifecycleEventListeners = new CopyOnWriteArrayList<>();

    public ReactContext(Context base) {
        super(base);
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        mLifecycleEventListeners.add(listener);
    }

    public <T> void setJSModule(Class<T> jsInterface, T module) {
        mJSModules.put(jsInterface, module);
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(mJSModules.get(jsInterface));
    }
}
