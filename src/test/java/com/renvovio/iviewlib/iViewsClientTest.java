/*
 * Tests the iviewlib client in two ways: iViewsClientRN.Start sends each library callback to a
 * lambda, and iViewsClientService turns each callback into a broadcast carrying a CallbackVo,
 * addressed to the app's own package. Both tests send with sendUntilAnswered, because a send gets
 * an answer only after start has set the callback.
 */
package com.renvovio.iviewlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class iViewsClientTest {
    private static final byte[] BYTES = {1, 2, 3, 4, 5};

    private final Context context = RuntimeEnvironment.getApplication();

    // Sends until the library's callback, which the client's start sets, answers
    private static void sendUntilAnswered(List<?> answers) throws InterruptedException {
        for (int tries = 0; tries < 500 && answers.isEmpty(); tries++) {
            Thread.sleep(10);
            // With a length of 3, only the first three of the five bytes go out, so the answer
            // carries {1, 2, 3}.
            iViewsClient.sendData("QZCAM-000123-ABCDE", BYTES, 3);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void clientRNAddsEachCallbackWithDataCutToSize() throws Exception {
        List<Object[]> added = Collections.synchronizedList(new ArrayList<>());
        new iViewsClientRN((uid, type, cmd, data) -> added.add(new Object[]{uid, type, cmd, data})).Start();
        sendUntilAnswered(added);
        // A sendData answer comes back with type 0 and cmd 0.
        assertArrayEquals(new Object[]{"QZCAM-000123-ABCDE", 0, 0, new byte[]{1, 2, 3}}, added.get(0));

        // The retry loop may have queued more answers, so the list is cleared before each check.
        added.clear();
        assertEquals(3, iViewsClient.sendData("QZCAM-000123-ABCDE", BYTES, 3));
        added.clear();
        // searchDevices returns the number of devices found; each one is reported through the
        // callback with type SMARTCONFIG_CALLBAK and null data.
        assertEquals(2, iViewsClient.searchDevices());
        assertArrayEquals(new Object[]{"LSI-000123-ABCDE", iViewsClient.SMARTCONFIG_CALLBAK, 0, null}, added.get(0));
        assertEquals("LSI-000456-FGHIJ", added.get(1)[0]);
    }

    @Test
    public void serviceBroadcastsCallbacksWithItsKeptId() throws Exception {
        List<CallbackVo> broadcasts = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                packages.add(intent.getPackage());
                broadcasts.add((CallbackVo) intent.getSerializableExtra("CallbackVo"));
            }
        }, new IntentFilter(iViewsClientService.ACTION_ON_CLIENT_CALLBACK), Context.RECEIVER_NOT_EXPORTED);
        ServiceController<iViewsClientService> service = Robolectric.buildService(iViewsClientService.class).create();
        assertNotNull(service.get().onBind(new Intent()));
        sendUntilAnswered(broadcasts);
        assertEquals("QZCAM-000123-ABCDE", broadcasts.get(0).getUid());
        assertArrayEquals(new byte[]{1, 2, 3}, broadcasts.get(0).getData());
        // The broadcast names the app's own package, so it is not sent to other apps.
        assertEquals(context.getPackageName(), packages.get(0));

        // The service keeps its id in the "config" preferences under "uuid", 64 characters long.
        String uuid = context.getSharedPreferences("config", Context.MODE_PRIVATE).getString("uuid", null);
        assertEquals(64, uuid.length());
        // Creating a second service 300 ms later leaves the stored id unchanged.
        Robolectric.buildService(iViewsClientService.class).create();
        Thread.sleep(300);
        assertEquals(uuid, context.getSharedPreferences("config", Context.MODE_PRIVATE).getString("uuid", null));
    }
}
