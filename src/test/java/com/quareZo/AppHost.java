package com.quareZo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

// The host's part: a phone with Bluetooth LE and a SIM, and React Native's JavaScript side, which takes the modules
// of a package by name, calls their @ReactMethods and receives the events they emit
public class AppHost implements DeviceEventManagerModule.RCTDeviceEventEmitter {
    /**
     * A second module with the same name replaces the first.
     */
    public final Map<String, NativeModule> nativeModules = new HashMap<>();
    /**
     * eventNames and eventData run in step: index i of each is one event, added together under the
     * lock on this.
     */
    public final List<String> eventNames = Collections.synchronizedList(new ArrayList<>());
    public final List<Object> eventData = Collections.synchronizedList(new ArrayList<>());
    private final boolean mPrint;
    /**
     * Index of the first event next() has not yet taken; every event before it is used up,
     * including those skipped over.
     */
    private int mNext = 0;

    public AppHost(ReactPackage reactPackage, String simCountry, boolean print) {
        mPrint = print;
        Application app = RuntimeEnvironment.getApplication();
        // Makes Bluetooth LE present, and sets the SIM country that GetCountryFromSim reads ("fr"
        // is answered as "FR").
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso(simCountry);
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        // Makes this the modules' event emitter, so what they emit lands in emit() below.
        reactContext.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, this);
        for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
            nativeModules.put(module.getName(), module);
        }
    }

    @Override
    public void emit(String eventName, Object data) {
        if (mPrint) {
            System.out.println("event " + eventName + " " + data);
        }
        synchronized (this) {
            eventData.add(data);
            eventNames.add(eventName);
        }
    }

    // NativeModules.<module>.<method>(args): React Native reaches the public @ReactMethods only
    public void call(String module, String method, Object... args) throws Exception {
        if (mPrint) {
            System.out.println("call " + module + "." + method);
        }
        // An unknown module name gives null, and getClass() below then throws
        // NullPointerException.
        NativeModule nativeModule = nativeModules.get(module);
        // Only public methods are listed, and the first one with the name wins, so overloads are
        // not told apart. Errors inside the method come back wrapped in InvocationTargetException.
        for (Method m : nativeModule.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(ReactMethod.class)) {
                m.invoke(nativeModule, args);
                return;
            }
        }
        throw new NoSuchMethodException(module + "." + method);
    }

    // Runs the main looper until the next event of that name reaches the JavaScript side, and gives its data
    public Object next(String eventName) throws InterruptedException {
        // waitFor gives up after five seconds; the check below then fails and lists the events
        // seen.
        waitFor(() -> eventNames.subList(mNext, eventNames.size()).contains(eventName));
        synchronized (this) {
            int index = eventNames.subList(mNext, eventNames.size()).indexOf(eventName);
            if (index < 0) {
                throw new AssertionError("no " + eventName + " after " + eventNames.subList(mNext, eventNames.size()));
            }
            // With mNext 2 and later events [eBleStatus, eBleDeviceList], asking for
            // eBleDeviceList gives index 1, mNext 4 and the data at 3.
            mNext += index + 1;
            return eventData.get(mNext - 1);
        }
    }

    // Runs the main looper until done, for five seconds at most
    public void waitFor(BooleanSupplier done) throws InterruptedException {
        // idle() runs only what is already queued, so posts that arrive later from other threads
        // need the retries: 500 × 10 ms is five seconds.
        shadowOf(Looper.getMainLooper()).idle();
        for (int tries = 0; tries < 500 && !done.getAsBoolean(); tries++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
