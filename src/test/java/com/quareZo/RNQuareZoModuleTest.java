/*
 * Tests RNQuareZoModule through AppHost against a StandInCamera. setUp gives each test a fresh
 * host and a resolved Init. The scan and connect helpers cover the shared steps of startScan and
 * SelectDevice and check the events those emit. Assertions look at events in the order AppHost
 * recorded them, at Robolectric shadows of the adapter, the scanner and the GATT link, and at
 * threads running BleDeviceClient code. AppHost.next and waitFor idle the main looper for at most
 * five seconds, and waitFor does not fail on its own, which is why several waits are followed by
 * the same assertion.
 */
package com.quareZo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.quareZo.BLE.BleDeviceClient;
import com.quareZo.BLE.BleScanService;
import com.quareZo.BLE.DataController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class RNQuareZoModuleTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * This is the toString of the event's map: key is the list index, and id repeats the address.
     */
    private static final String DEVICE_LIST = "{devices=[{name=QZ-Camera, address=00:11:22:33:44:55, id=00:11:22:33:44:55, key=0}]}";

    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
    private AppHost app;
    private StandInCamera camera;
    /**
     * Set only by the promise that Init resolves in setUp.
     */
    private boolean initResolved;

    @Before
    public void setUp() throws Exception {
        app = new AppHost(new RNQuareZoPackage(), "fr", false);
        Map<String, String> networks = new LinkedHashMap<>();
        networks.put("HomeNet", "home-2024");
        networks.put("Office 5G", "desk#42");
        camera = new StandInCamera("QZ-Camera", ADDRESS, "QZCAM-000123-ABCDE", networks);
        // One sighting at -60 dBm; some tests add a second.
        camera.advertise(-60);
        app.call("RNQuareZo", "Init", (Promise) value -> initResolved = true);
    }

    private void scan() throws Exception {
        app.call("RNQuareZo", "startScan");
        // The first event comes before the scan result is delivered, so its list is empty.
        assertEquals("{devices=[]}", app.next("eBleDeviceList").toString());
        assertEquals(DEVICE_LIST, app.next("eBleDeviceList").toString());
    }

    private BluetoothGatt connect() throws Exception {
        scan();
        app.call("RNQuareZo", "SelectDevice", 0);
        // SelectDevice first emits an eBleDeviceList with null data, then the connect status.
        assertNull(app.next("eBleDeviceList"));
        assertEquals("{status=connect}", app.next("eBleStatus").toString());
        // The GATT link the module opened to the camera's address.
        return shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
    }

    // The threads that run BleDeviceClient's code: its request loop lives as long as the link
    private static Set<Thread> clientThreads() {
        Set<Thread> threads = new HashSet<>();
        // Takes a snapshot of all live threads. A thread counts if any of its frames has a class
        // name starting with BleDeviceClient's name, which also matches nested classes such as
        // BleDeviceClient$1.
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(BleDeviceClient.class.getName())) {
                    threads.add(thread);
                }
            }
        });
        return threads;
    }

    private void assertCountdownStopped() throws InterruptedException {
        int events = app.eventNames.size();
        // If any eCountDown is emitted during the 1.2-second pause, the check fails.
        Thread.sleep(1200);
        assertFalse(app.eventNames.subList(events, app.eventNames.size()).contains("eCountDown"));
    }

    @Test
    public void packageGivesModuleNamedRNQuareZo() {
        assertTrue(app.nativeModules.get("RNQuareZo") instanceof RNQuareZoModule);
    }

    @Test
    public void initResolvesAndRegistersReceiver() throws Exception {
        assertTrue(initResolved);
        context.sendBroadcast(new Intent(BleScanService.ACTION_ON_SCAN_STOP));
        assertNull(app.next("eBleDeviceList"));
    }

    @Test
    public void scanListsCameraOnceWhenSeenAgain() throws Exception {
        // Together with setUp's -60 this makes two results for one device; the check that follows
        // expects only the empty list and one list with the camera.
        camera.advertise(-50);
        scan();
        assertEquals(2, Collections.frequency(app.eventNames, "eBleDeviceList"));
    }

    @Test
    public void getAllCountsScanHits() throws Exception {
        camera.advertise(-50);
        scan();
        Object[] answer = new Object[2];
        app.call("RNQuareZo", "GetAll", (Callback) args -> System.arraycopy(args, 0, answer, 0, 2));
        // true means a scan is running, and 2 counts both hits, the -60 and the -50 one.
        assertArrayEquals(new Object[]{true, 2}, answer);
    }

    @Test
    public void stopScanStopsScanner() throws Exception {
        scan();
        app.call("RNQuareZo", "stopScan");
        assertNull(app.next("eBleDeviceList"));
        // An empty set of scanner callbacks means the module unregistered its scan.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void selectDeviceConnectsWithNotificationsAndReportsLoss() throws Exception {
        // Threads already running before this test are excluded, so leftovers from other tests do
        // not count.
        Set<Thread> before = clientThreads();
        BluetoothGatt gatt = connect();
        // Notifications were enabled by writing ENABLE_NOTIFICATION_VALUE to the client config
        // descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        // The camera ends the link with status 8, as a supervision time-out would.
        camera.drop();
        assertEquals("{status=disconnect}", app.next("eBleStatus").toString());
        // Waits until no new BleDeviceClient thread is left; the assertion repeats the check
        // because waitFor just returns after five seconds.
        app.waitFor(() -> before.containsAll(clientThreads()));
        assertTrue(before.containsAll(clientThreads()));
    }

    @Test
    public void selectDevicePastListDoesNothing() throws Exception {
        scan();
        // Index 1 is past a one-entry list, so no connection is attempted.
        app.call("RNQuareZo", "SelectDevice", 1);
        assertNull(app.next("eBleDeviceList"));
        assertFalse(app.eventNames.contains("eBleStatus"));
        assertTrue(shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().isEmpty());
    }

    @Test
    public void wifiListEndsAfterLastNetwork() throws Exception {
        connect();
        app.call("RNQuareZo", "requestWifiList");
        app.next("eWifiEnd");
        List<String> names = app.eventNames;
        // Two networks give two eWifiList events followed by one eWifiEnd.
        assertEquals(Arrays.asList("eWifiList", "eWifiList", "eWifiEnd"), names.subList(names.size() - 3, names.size()));
        // The second eWifiList holds both networks so far, keyed 0 and 1 in the camera's order.
        assertEquals("{wifiList=[{name=HomeNet, key=0}, {name=Office 5G, key=1}]}", app.eventData.get(names.size() - 2).toString());
    }

    @Test
    public void configWifiGivesUidAndStopsCountdown() throws Exception {
        connect();
        app.call("RNQuareZo", "requestConfigWifi", "Office 5G", "desk#42");
        // The countdown starts at 120 once the config request is sent.
        assertEquals("{count=120}", app.next("eCountDown").toString());
        assertEquals("{uid=QZCAM-000123-ABCDE}", app.next("eConfigWifi").toString());
        assertCountdownStopped();
    }

    @Test
    public void refusedConfigFailsAndStopConfigSendsStopFrame() throws Exception {
        BluetoothGatt gatt = connect();
        // The wrong password makes the camera reply with status 1, which reaches JavaScript as
        // uid=fail.
        app.call("RNQuareZo", "requestConfigWifi", "Office 5G", "wrong");
        assertEquals("{uid=fail}", app.next("eConfigWifi").toString());
        app.next("eCountDown");
        app.call("RNQuareZo", "stopConfigWifi");
        // The module writes frames on its own thread, so this waits until the stop frame is the
        // last one written.
        app.waitFor(() -> Arrays.equals(DataController.requestStopConfig(), shadowOf(gatt).getLatestWrittenBytes()));
        assertArrayEquals(DataController.requestStopConfig(), shadowOf(gatt).getLatestWrittenBytes());
        assertCountdownStopped();
    }

    @Test
    public void closeDeviceClosesGatt() throws Exception {
        BluetoothGatt gatt = connect();
        app.call("RNQuareZo", "closeDevice");
        assertEquals("{status=disconnect}", app.next("eBleStatus").toString());
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void pieceOverrunningFrameFailsGroup() throws Exception {
        connect();
        boolean[] failed = new boolean[1];
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                failed[0] = true;
            }
        }, new IntentFilter(BleDeviceClient.ACTION_GROUP_FAILED), Context.RECEIVER_NOT_EXPORTED);
        // The length field 5 covers cmd, two payload bytes and the check, so the frame is 5 + 7 =
        // 12 bytes; 10 arrive here, and the next 20-byte piece runs 18 bytes past the end.
        camera.sendNotification(new byte[]{(byte) 0xAB, (byte) 0xCD, 1, 5, 0, (byte) 0xAA, 1, 2, 3, 4});
        camera.sendNotification(new byte[20]);
        app.waitFor(() -> failed[0]);
        assertTrue(failed[0]);
    }

    @Test
    public void countryFromSimInCapitals() throws Exception {
        Object[] answer = new Object[1];
        app.call("RNQuareZo", "GetCountryFromSim", (Callback) args -> answer[0] = args[0]);
        // setUp set the SIM country to "fr"; the module answers in capitals.
        assertEquals("FR", answer[0]);
    }
}
