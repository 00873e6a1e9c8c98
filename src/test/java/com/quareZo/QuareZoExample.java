/*
 * Runs the whole flow once and prints what comes back. It drives RNQuareZoModule through AppHost
 * against a StandInCamera: scan, connect, list and configure Wi-Fi, read the SIM country, then
 * disconnect. It then exercises the iviewlib side twice: first through a bound
 * iViewsClientService, whose callbacks arrive as broadcasts, and then through an iViewsClientRN,
 * whose callbacks arrive in a lambda. Each AppHost.next call runs the main looper until the event
 * it names is emitted, so the order of calls follows the order of events.
 */
package com.quareZo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.renvovio.iviewlib.CallbackVo;
import com.renvovio.iviewlib.iViewsClient;
import com.renvovio.iviewlib.iViewsClientRN;
import com.renvovio.iviewlib.iViewsClientService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.StandInCamera;

import static org.robolectric.Shadows.shadowOf;

// The example: an app's calls in the order it makes them, against the stand-in camera; prints what comes back
@RunWith(RobolectricTestRunner.class)
public class QuareZoExample {

    @Test
    public void run() throws Exception {
        // The SIM country is "fr", and printing is on, so every call and every emitted event shows
        // on standard output.
        AppHost app = new AppHost(new RNQuareZoPackage(), "fr", true);
        // The camera walks keySet in insertion order when it lists networks, so a LinkedHashMap
        // fixes that order: HomeNet first, Garden last.
        Map<String, String> networks = new LinkedHashMap<>();
        networks.put("HomeNet", "home-2024");
        networks.put("Office 5G", "desk#42");
        networks.put("Garden", "roses");
        StandInCamera camera = new StandInCamera("QZ-Camera", "00:11:22:33:44:55", "QZCAM-000123-ABCDE", networks);
        // Adds one scan result at -58 dBm for the phone's next scan to find.
        camera.advertise(-58);

        app.call("RNQuareZo", "Init", (Promise) value -> System.out.println("Init resolved"));
        app.call("RNQuareZo", "startScan");
        // Two eBleDeviceList events are awaited: as the test shows, the first holds an empty list
        // and the second lists the camera.
        app.next("eBleDeviceList");
        app.next("eBleDeviceList");
        app.call("RNQuareZo", "GetAll", (com.facebook.react.bridge.Callback) args ->
                System.out.println("GetAll isScan=" + args[0] + " hits=" + args[1]));
        // Index 0 is the only device found; the eBleStatus awaited next is the connect status.
        app.call("RNQuareZo", "SelectDevice", 0);
        app.next("eBleStatus");
        app.call("RNQuareZo", "requestWifiList");
        // The camera answers with one frame per network, and eWifiEnd comes after the last
        // eWifiList event.
        app.next("eWifiEnd");
        // Index 1 is "Office 5G" in the listed order.
        app.call("RNQuareZo", "SelectWifi", 1);
        // The name and password match the camera's map, so it replies with status 0 and
        // eConfigWifi carries its UID.
        app.call("RNQuareZo", "requestConfigWifi", "Office 5G", "desk#42");
        app.next("eConfigWifi");
        app.call("RNQuareZo", "GetCountryFromSim", (com.facebook.react.bridge.Callback) args ->
                System.out.println("GetCountryFromSim " + args[0]));
        app.call("RNQuareZo", "stopConfigWifi");
        app.call("RNQuareZo", "closeDevice");
        // After closeDevice, this eBleStatus is the disconnect.
        app.next("eBleStatus");

        Context context = RuntimeEnvironment.getApplication();
        // The receiver is registered before the service starts, so callbacks broadcast by the
        // service reach it; RECEIVER_NOT_EXPORTED keeps other apps out.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                CallbackVo vo = (CallbackVo) intent.getSerializableExtra("CallbackVo");
                System.out.println("service broadcast uid=" + vo.getUid() + " type=" + vo.getType() + " cmd=" + vo.getCmd()
                        + " data=" + (vo.getData() == null ? null : new String(vo.getData(), StandardCharsets.UTF_8)));
            }
        }, new IntentFilter(iViewsClientService.ACTION_ON_CLIENT_CALLBACK), Context.RECEIVER_NOT_EXPORTED);
        // Creating and binding the service sets it up to rebroadcast library callbacks as
        // ACTION_ON_CLIENT_CALLBACK intents.
        Robolectric.buildService(iViewsClientService.class).create().bind();
        // A fixed pause before sending, because a send only gets an answer once the library's
        // callback is set; the test retries instead of pausing.
        Thread.sleep(200);
        System.out.println("sendData " + iViewsClient.sendData("QZCAM-000123-ABCDE", "hello".getBytes(StandardCharsets.UTF_8), 5));
        System.out.println("searchDevices " + iViewsClient.searchDevices());
        // Idling the main looper delivers any queued broadcasts to the receiver above.
        shadowOf(Looper.getMainLooper()).idle();

        // From here on, callbacks go straight to this lambda instead of arriving as broadcasts.
        new iViewsClientRN((uid, type, cmd, data) -> System.out.println("AddDevice uid=" + uid + " type=" + type + " cmd=" + cmd
                + " data=" + (data == null ? null : new String(data, StandardCharsets.UTF_8)))).Start();
        Thread.sleep(200);
        // The last argument limits how much data is sent: in the test, a limit of 3 on five bytes
        // makes sendData return 3 and sends back the first three bytes.
        System.out.println("sendData " + iViewsClient.sendData("QZCAM-000123-ABCDE", "ping-pong".getBytes(StandardCharsets.UTF_8), 4));
        System.out.println("searchDevices " + iViewsClient.searchDevices());
    }
}
