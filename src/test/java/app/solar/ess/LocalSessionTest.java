/*
 * Runs the page's Bluetooth calls against a started MainActivity and checks what comes back as
 * javascript: URLs loaded into its WebView. start() turns the shadow adapter on and routes every
 * GATT the app opens on the test device to Inverter.attach, which adds the module's service and
 * puts Inverter between the link and the app's callback. Each frame the app writes is logged and
 * answered at once from a register map that the test fills before connect() starts the scan and
 * the connection. await() pumps the main looper while the session's polling thread runs, and end()
 * sets bend so that thread stops.
 */
package app.solar.ess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import app.solar.ess.local.Kstar120;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 12 to 16: the page's Bluetooth calls, with the data logger module and the inverter behind
 * it played by {@link Inverter} through Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalSessionTest {
    /**
     * The one module address: start() creates the device with it, and connect() broadcasts that
     * device as found and reports the GATT connected to it.
     */
    static final String MAC = "AC:CF:23:12:34:56";

    MainActivity activity;
    WebView webView;
    BluetoothDevice device;
    final Inverter inverter = new Inverter();

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.bIsbegin = true; // the page has loaded: no reloads while the session runs
        webView = activity.findViewById(R.id.Webcontent);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Turned on, so sendLocalSn goes on to scan; failedStartTellsThePage shows that with the
        // adapter off it asks the user instead.
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("HF-LPT270");
        // Every GATT the app opens on this device is handed to inverter.attach, which is how the
        // fake module gets between the link and the app.
        shadowOf(device).setGattConnectionInterceptor(inverter::attach);
    }

    @After
    public void end() {
        // A test that never started a session leaves local null; otherwise bend is set so the
        // polling thread stops writing frames after the test.
        if (activity.local != null) {
            activity.local.bend = true;
        }
    }

    @Test
    public void kstarLiveData() throws Exception {
        // The values sit in three separate register blocks, so the JSON only passes if each
        // block's read was answered and decoded.
        inverter.text(3200, "KSG-120K");
        inverter.put(3205, 0x1715);
        inverter.text(3206, "KS0123456789");
        inverter.put(3014, 2305);      // R voltage, in the 120 block
        inverter.put(3045, 1840);      // low grid voltage, in the other-info block
        inverter.put(3117, 5);         // second address, in other-info block 2
        connect("0");

        // Readings come back scaled: 2305 in register 3014 shows as rvol 230.5, and 1840 as 184.0,
        // one decimal place.
        JSONObject data = localData();
        assertEquals("KS0123456789", data.getString("sn"));
        assertEquals("R3-120K", data.getString("invstyle"));
        assertEquals("V2.3", data.getString("dspver"));
        assertEquals("230.5", data.getString("rvol"));
        assertEquals("184.0", data.getString("gridvollow"));
        assertEquals("5", data.getString("iaddr2"));
        // The first frame the app writes must be exactly this request, CRC included; bytes 2 and 3
        // hold the start register, 0x0C80 or 3200, where the model text begins.
        assertArrayEquals(new byte[]{1, 3, 0x0C, (byte) 0x80, 0, 0x11, (byte) 0x87, 0x7E},
                inverter.written.get(0));
    }

    @Test
    public void renacLiveData() throws Exception {
        startRenac();
        JSONObject data = localData();
        assertEquals("RN0123456789", data.getString("sn"));
        assertEquals("normal", data.getString("status"));
        assertEquals("230.1", data.getString("rvol"));
        assertEquals("360.5", data.getString("pv1vol"));
        // Register 12000 holds 0xFFF6, which read as a signed 16-bit number is -10, so the
        // temperature shows as -1.0.
        assertEquals("-1.0", data.getString("stemp"));
    }

    @Test
    public void renacStorageLiveData() throws Exception {
        inverter.text(10016, "ST0123456789");
        inverter.put(10176, 300);      // inverter master version
        inverter.put(11000, 3500);     // PV1 voltage
        inverter.put(11026, 87);       // state of charge
        inverter.put(11040, 1);        // battery charging
        inverter.put(14000, 0, 12345); // PV energy in all
        connect("2");

        JSONObject data = localData();
        assertEquals("ST0123456789", data.getString("sn"));
        // 300 in register 10176 shows as V3.00, with two decimal places.
        assertEquals("V3.00", data.getString("invm_ver"));
        assertEquals("350.0", data.getString("pv1vol"));
        assertEquals("87", data.getString("soc"));
        assertEquals("Charge", data.getString("batterystatus"));
        // Registers 14000 and 14001 form one 32-bit value, high word first: 0 and 12345 give
        // 12345, shown with one decimal as 1234.5.
        assertEquals("1234.5", data.getString("pvtotalenergy"));
    }

    @Test
    public void failedStartTellsThePage() {
        // With the adapter off, sendLocalSn asks for Bluetooth through startActivityForResult
        // instead of scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        js("sendLocalSn", "SN1", "1");
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());

        // Refusing that request is what sends the page to localError().
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        awaitUrl("javascript:localError()");
    }

    @Test
    public void connectToChosenModule() {
        js("sendLocalSn", "SN1", "1");
        // The ACTION_FOUND receiver shows that the scan has started; only then is the page's
        // chosen address sent.
        await(() -> shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
        // This address never turns up in the scan, so SetDevice falls back to the adapter's
        // getRemoteDevice for it.
        js("sendMacAdr", "AC:CF:23:65:43:21");

        BluetoothDevice chosen = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AC:CF:23:65:43:21");
        // Exactly one GATT is opened on the chosen device, so the session connects once, and to
        // that module.
        assertEquals(1, shadowOf(chosen).getBluetoothGatts().size());
        assertEquals("AC:CF:23:65:43:21", activity.local.mmDevice.getAddress());
    }

    @Test
    public void readSetting() throws Exception {
        startRenac();
        // Waits for live data, so the session is connected and polling before the setting is read.
        localData();
        inverter.put(40000, 1, 2, 3, 4, 2305, 600, 5000, 4750);
        js("ReadValue", "40000");
        // The eight registers come back joined by underscores, each with its field's own scale:
        // 2305 gives 230.5, 600 gives 60.0, 5000 and 4750 give 50.00 and 47.50.
        awaitUrl("javascript:getReadData('1_2_3_4_230.5_60.0_50.00_47.50')");

        inverter.shortReadAt = 40200;  // a reply with fewer registers than asked for
        js("ReadValue", "40200");
        // A reply with fewer registers than asked for gives the page an empty string, not a
        // partial list.
        awaitUrl("javascript:getReadData('')");
    }

    @Test
    public void writeSetting() throws Exception {
        startKstar();
        localData();
        js("setValue", "3300", "2026-12-17 10:20:30");
        awaitUrl("javascript:setSuccess()");
        // The last function 16 frame must match byte for byte: start register 0x0CE4 (3300), seven
        // registers, 14 data bytes, then the CRC.
        assertArrayEquals(new byte[]{0x01, 0x10, 0x0C, (byte) 0xE4, 0x00, 0x07, 0x0E,
                        0x32, 0x36, 0x31, 0x32, 0x31, 0x37, 0x31, 0x30, 0x32, 0x30, 0x33, 0x30, 0x34, 0x30,
                        (byte) 0xDE, 0x5F},
                inverter.lastWrite(0x10));

        // From here every write gets an exception reply, the function with its top bit set and
        // code 4, and the page must be sent to setError().
        inverter.rejectWrites = true;
        js("setValue", "4004", "5");
        awaitUrl("javascript:setError()");
    }

    @Test
    public void endSession() throws Exception {
        startRenac();
        localData();
        // questOver ends the session at once: bend is set and the device and write characteristic
        // are cleared.
        js("questOver");

        assertTrue(activity.local.bend);
        assertNull(activity.local.mmDevice);
        assertNull(activity.local.wchar);
        // The frame count must not grow over 1.5 seconds of waiting, or the polling thread is
        // still writing.
        int frames = inverter.written.size();
        Thread.sleep(1500);
        assertEquals("polling goes on after questOver", frames, inverter.written.size());
    }

    /**
     * Just enough for a style 0 session: model and serial text, with every other register read as
     * zero.
     */
    private void startKstar() {
        inverter.text(3200, "KSG-120K");
        inverter.text(3206, "KS0123456789");
        connect("0");
    }

    /**
     * Seeds a style 1 session with the values that renacLiveData checks.
     */
    private void startRenac() {
        inverter.text(10036, "RN0123456789");
        inverter.put(10500, 2);        // status: normal
        inverter.put(10518, 2301);     // R voltage
        inverter.put(10800, 2);        // PV count
        inverter.put(10801, 3605);     // PV1 voltage
        inverter.put(12000, 0xFFF6);   // temperature -1.0
        connect("1");
    }

    /** The page asks for the inverter; the module shows up in the scan and is connected. */
    private void connect(String style) {
        js("sendLocalSn", "SN1", style);
        // A broadcast sent before the app registers its ACTION_FOUND receiver would be lost, so
        // the scan must have started first.
        await(() -> shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // attach sets gatt once the app connects to the found device; only then can the connection
        // be reported, and Inverter forwards it to the app's callback.
        await(() -> inverter.gatt != null);
        shadowOf(inverter.gatt).notifyConnection(MAC);
    }

    private JSONObject localData() throws Exception {
        // Parses the argument of getLocalData(...) as JSON, from the first '(' to the last ')'.
        String url = awaitUrl("javascript:getLocalData(");
        return new JSONObject(url.substring(url.indexOf('(') + 1, url.lastIndexOf(')')));
    }

    private void js(String name, String... args) {
        Page.js(webView, name, args);
    }

    private String awaitUrl(String prefix) {
        // One-element array, so the lambda can hand back the URL it matched.
        String[] url = new String[1];
        await(() -> {
            url[0] = shadowOf(webView).getLastLoadedUrl();
            return url[0] != null && url[0].startsWith(prefix);
        });
        return url[0];
    }

    /** Runs the main looper one task at a time, so that no page call hides behind a later one. */
    private static void await(BooleanSupplier condition) {
        // The 20-second limit is checked only when the looper is idle, so it is never hit while
        // tasks are still queued.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            if (condition.getAsBoolean()) {
                return;
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                continue;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // With the looper idle, sleeps briefly so the polling thread can post more work or
                // change the condition.
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /**
     * The module and the inverter: a register map answered over Modbus RTU, read functions 3 and 4,
     * the multi-block read 0x65, and writes 6 and 16, which it stores and echoes.
     */
    static class Inverter extends BluetoothGattCallback {
        /**
         * Register number to 16-bit value; a register never set reads as 0.
         */
        final Map<Integer, Integer> registers = new HashMap<>();
        /**
         * Each frame the app wrote, oldest first; the list is synchronized because the test thread
         * reads it while frames come in from the session.
         */
        final List<byte[]> written = Collections.synchronizedList(new ArrayList<>());
        /**
         * Set by the test thread and read in answer(), hence volatile; shortReadAt is the start
         * register whose read gets one register too few, and -1 means none.
         */
        volatile boolean rejectWrites;
        volatile int shortReadAt = -1;
        /**
         * The app's own callback, kept so Inverter can forward events to it after taking its
         * place.
         */
        BluetoothGattCallback app;
        volatile BluetoothGatt gatt;
        BluetoothGattCharacteristic indicate;

        void attach(BluetoothGatt gatt) {
            BluetoothGattService service = new BluetoothGattService(
                    UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            // 8 and 16 are Android's PROPERTY_WRITE and PERMISSION_WRITE: the characteristic the
            // app writes frames to.
            service.addCharacteristic(new BluetoothGattCharacteristic(
                    UUID.fromString("0000fec7-0000-1000-8000-00805f9b34fb"), 8, 16));
            // 32 and 1 are PROPERTY_INDICATE and PERMISSION_READ: replies reach the app through
            // this one.
            indicate = new BluetoothGattCharacteristic(
                    UUID.fromString("0000fec8-0000-1000-8000-00805f9b34fb"), 32, 1);
            service.addCharacteristic(indicate);
            shadowOf(gatt).addDiscoverableService(service);
            // Lets the app turn on notifications for the reply characteristic.
            shadowOf(gatt).allowCharacteristicNotification(indicate);
            // The app's callback must be read before setGattCallback replaces it with this
            // Inverter.
            app = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(this);
            // Set last, so connect() sees gatt only once the service and the callbacks are in
            // place.
            this.gatt = gatt;
        }

        /**
         * Stores the values in consecutive registers, starting at register.
         */
        void put(int register, int... values) {
            for (int value : values) {
                registers.put(register++, value);
            }
        }

        /**
         * Packs text two bytes to a register, first byte high: "KSG-120K" fills 3200 to 3203, and
         * an odd length gets a zero low byte in its last register.
         */
        void text(int register, String text) {
            byte[] chars = text.getBytes();
            for (int i = 0; i < chars.length; i += 2) {
                put(register + i / 2, (chars[i] << 8) | (i + 1 < chars.length ? chars[i + 1] : 0));
            }
        }

        /**
         * Newest frame whose function byte equals function, or null; the lock is needed to iterate
         * a synchronized list.
         */
        byte[] lastWrite(int function) {
            synchronized (written) {
                for (int i = written.size() - 1; i >= 0; i--) {
                    if (written.get(i)[1] == function) {
                        return written.get(i);
                    }
                }
            }
            return null;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            byte[] request = shadowOf(gatt).getLatestWrittenBytes();
            written.add(request);
            indicate.setValue(answer(request));
            app.onCharacteristicChanged(gatt, indicate);
        }

        /**
         * Every reply starts with address 1; functions 3 and 4 echo the function and byte count,
         * then send the registers.
         */
        private byte[] answer(byte[] q) {
            int function = q[1] & 0xff;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(1);
            if (function == 3 || function == 4) {
                int start = word(q, 2);
                // At shortReadAt one register fewer is sent, and the byte count matches what is
                // sent: asking for 8 gives 7 registers and 14 bytes.
                int count = start == shortReadAt ? word(q, 4) - 1 : word(q, 4);
                out.write(function);
                out.write(count * 2);
                registers(out, start, count);
            } else if (function == 0x65) {
                out.write(function);
                out.write(q[2]);
                for (int block = 0; block < q[2]; block++) {
                    int start = word(q, 3 + 4 * block);
                    int count = word(q, 5 + 4 * block);
                    out.write(start >> 8);
                    out.write(start & 0xff);
                    out.write(count * 2);
                    registers(out, start, count);
                }
            } else if (rejectWrites) {
                out.write(function | 0x80);
                out.write(4);
            } else {
                int start = word(q, 2);
                // Function 6 stores the single value at bytes 4-5; function 16 takes its count
                // from bytes 4-5 and its values from byte 7 on, after the byte count at byte 6.
                if (function == 6) {
                    put(start, word(q, 4));
                } else {
                    for (int i = 0; i < word(q, 4); i++) {
                        put(start + i, word(q, 7 + 2 * i));
                    }
                }
                // Echoes bytes 1 to 5 of the request: function, start, and the value or count.
                out.write(q, 1, 5);
            }
            // Two zero bytes hold the CRC's place; crc16 is given the frame length without them.
            out.write(0);
            out.write(0);
            byte[] frame = out.toByteArray();
            Kstar120.crc16(frame.length - 2, frame);
            return frame;
        }

        private void registers(ByteArrayOutputStream out, int start, int count) {
            for (int r = start; r < start + count; r++) {
                // OutputStream.write keeps only the low eight bits, so each value goes out high
                // byte, then low byte.
                int value = registers.getOrDefault(r, 0);
                out.write(value >> 8);
                out.write(value & 0xff);
            }
        }

        /**
         * Big-endian unsigned 16-bit word from q[at] and q[at + 1].
         */
        private static int word(byte[] q, int at) {
            return ((q[at] & 0xff) << 8) | (q[at + 1] & 0xff);
        }
    }
}
