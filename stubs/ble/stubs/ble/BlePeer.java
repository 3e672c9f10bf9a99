/*
 * Stand-in for the radio side of a BLE peripheral (camera or motion tracker), which these machines
 * lack. It runs on Robolectric's Bluetooth shadows (robolectric 4.18.1):
 * - advertising: while powered on, the peripheral's BluetoothDevice (the adapter's cached one, named
 *   with its advertised name) is offered as a ScanResult to every running and later LE scan whose
 *   filters match (ShadowBluetoothLeScanner);
 * - connecting: ShadowBluetoothDevice's GATT connection interceptor hands over each BluetoothGatt the
 *   app opens with connectGatt; the peripheral gives it its GATT services (fresh objects per link),
 *   allows notifications on its notify/indicate characteristics, wraps the app's callback and
 *   answers the connect a little later (or fails it with status 133 when switched off);
 * - reads: ShadowBluetoothGatt.readCharacteristic delivers the characteristic's value; the wrapped
 *   callback replaces it with the value the peripheral computes at that moment (onRead);
 * - writes: ShadowBluetoothGatt.writeCharacteristic completes the write; the wrapped callback passes
 *   the written bytes to the peripheral's own thread (onWrite), where it answers;
 * - notifications and indications: sent from the peripheral's thread only on characteristics whose
 *   CCCD (0x2902) the app enabled on the current link, at most MTU - 3 bytes each.
 * Subclasses: CameraPeer, MtPeer. Call powerOn() once the test's Application exists (BleStubs
 * prepares the adapter), shutdown() at the end.
 */
package stubs.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public abstract class BlePeer {

    /** Client Characteristic Configuration descriptor. */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Default ATT MTU: 20 bytes per notification. */
    public static final int DEFAULT_MTU = 23;
    /** Largest MTU the peripheral accepts. */
    public static final int MAX_MTU = 247;

    /** Status of a link that broke without a reply (Android's GATT_ERROR). */
    public static final int STATUS_GATT_ERROR = 133;
    /** Status of a link lost by supervision timeout (out of range, switched off). */
    public static final int STATUS_CONNECTION_TIMEOUT = 8;
    /** Status of a link the peripheral closed. */
    public static final int STATUS_TERMINATED_BY_PEER = 19;

    protected static final Charset UTF8 = Charset.forName("UTF-8");

    private final String mTag;
    private final String mAddress;
    private final ScheduledExecutorService mExecutor;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private volatile boolean mPoweredOn;
    private volatile int mRssi = -55;
    private volatile long mConnectDelayMs = 100L;
    private volatile long mConnectFailDelayMs = 3000L;
    private volatile BluetoothDevice mDevice;
    private volatile Link mLink;
    private volatile int mLinkCount;

    protected BlePeer(String address) {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            throw new IllegalArgumentException("not a Bluetooth address: " + address);
        }
        mAddress = address;
        mTag = getClass().getSimpleName() + "[" + address + "]";
        mExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, mTag);
                t.setDaemon(true);
                return t;
            }
        });
    }

    // =============================================================================================
    // Subclass side
    // =============================================================================================

    /** Name the peripheral advertises and reports now. */
    public abstract String getAdvertisedName();

    /** GATT services of one link; every readable characteristic needs a non-null value. */
    protected abstract List<BluetoothGattService> createServices();

    /** Value of a read, computed now; null refuses the read. Runs on the reading thread. */
    protected abstract byte[] onRead(UUID characteristic);

    /** Bytes the app wrote (a copy). Runs on the peripheral's thread. */
    protected abstract void onWrite(UUID characteristic, byte[] value);

    /** The link came up. Peripheral's thread. */
    protected void onConnected() {
    }

    /** The link went down. Peripheral's thread. */
    protected void onDisconnected() {
    }

    /** The app switched notifications/indications of a characteristic. Peripheral's thread. */
    protected void onNotificationStateChanged(UUID characteristic, boolean enabled) {
    }

    // =============================================================================================
    // Test side
    // =============================================================================================

    public String getAddress() {
        return mAddress;
    }

    /** The adapter's BluetoothDevice of this address (the one scans report). */
    public BluetoothDevice getDevice() {
        BluetoothDevice device = mDevice;
        if (device == null) {
            device = adapter().getRemoteDevice(mAddress);
            mDevice = device;
        }
        return device;
    }

    /**
     * Switches the peripheral on: it advertises and accepts connections. Needs Bluetooth enabled on
     * the phone (BleStubs.prepareApplication).
     */
    public void powerOn() {
        final BluetoothDevice device = adapter().getRemoteDevice(mAddress);
        mDevice = device;
        ShadowBluetoothDevice shadow = org.robolectric.Shadows.shadowOf(device);
        shadow.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                onNewGatt(gatt);
            }
        });
        mPoweredOn = true;
        Log.i(mTag, "power on as \"" + getAdvertisedName() + "\"");
        updateAdvertisement();
    }

    /** Switches the peripheral off: no more advertising; a connected link is lost (status 8). */
    public void powerOff() {
        mPoweredOn = false;
        Log.i(mTag, "power off");
        runOnMain(new Runnable() {
            @Override
            public void run() {
                removeScanResult();
            }
        });
        execute(new Runnable() {
            @Override
            public void run() {
                loseLink(STATUS_CONNECTION_TIMEOUT);
            }
        });
    }

    public boolean isPoweredOn() {
        return mPoweredOn;
    }

    /** Breaks the current link from the peripheral's side with the given status (e.g. 133, 8, 19). */
    public void dropLink(final int status) {
        execute(new Runnable() {
            @Override
            public void run() {
                loseLink(status);
            }
        });
    }

    /** Stops the peripheral and its thread. */
    public void shutdown() {
        mPoweredOn = false;
        loseLink(STATUS_CONNECTION_TIMEOUT);
        mExecutor.shutdownNow();
    }

    public boolean isConnected() {
        Link link = mLink;
        return link != null && link.connected;
    }

    /** Number of GATT clients the app opened to this peripheral. */
    public int getLinkCount() {
        return mLinkCount;
    }

    /** True when the app enabled notifications/indications of the characteristic on this link. */
    public boolean isNotificationEnabled(UUID characteristic) {
        Link link = mLink;
        return link != null && link.connected && link.enabled.contains(characteristic);
    }

    /** Time after which a connect to the switched-off peripheral fails with status 133. */
    public void setConnectFailDelayMs(long ms) {
        mConnectFailDelayMs = ms;
    }

    // =============================================================================================
    // For subclasses
    // =============================================================================================

    protected String tag() {
        return mTag;
    }

    protected void execute(Runnable task) {
        if (mExecutor.isShutdown()) {
            return;
        }
        mExecutor.execute(guard(task));
    }

    protected ScheduledFuture<?> schedule(Runnable task, long delayMs) {
        if (mExecutor.isShutdown()) {
            return null;
        }
        return mExecutor.schedule(guard(task), delayMs, TimeUnit.MILLISECONDS);
    }

    protected ScheduledFuture<?> scheduleRepeating(Runnable task, long initialDelayMs, long periodMs) {
        if (mExecutor.isShutdown()) {
            return null;
        }
        return mExecutor.scheduleAtFixedRate(guard(task), initialDelayMs, periodMs, TimeUnit.MILLISECONDS);
    }

    /** Payload size of one notification on the current link (MTU - 3). */
    protected int getMaxPayload() {
        Link link = mLink;
        return ((link != null) ? link.mtu : DEFAULT_MTU) - 3;
    }

    /**
     * Sends a notification or indication (whichever the characteristic has).
     *
     * @return false when there is no link or the app has not enabled it
     * @throws IllegalArgumentException when value is longer than MTU - 3
     */
    protected boolean notifyCharacteristic(UUID uuid, byte[] value) {
        Link link = mLink;
        if (link == null || !link.connected || link.shadow.isClosed()) {
            Log.d(mTag, "notify " + uuid + ": not connected");
            return false;
        }
        if (!link.enabled.contains(uuid)) {
            Log.d(mTag, "notify " + uuid + ": not enabled by the app");
            return false;
        }
        if (value.length > link.mtu - 3) {
            throw new IllegalArgumentException("notification of " + value.length + " bytes exceeds MTU " + link.mtu);
        }
        BluetoothGattCharacteristic characteristic = link.characteristics.get(uuid);
        if (characteristic == null) {
            return false;
        }
        byte[] copy = value.clone();
        synchronized (link) {
            characteristic.setValue(copy);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                link.app.onCharacteristicChanged(link.gatt, characteristic, copy);
            } else {
                link.app.onCharacteristicChanged(link.gatt, characteristic);
            }
        }
        return true;
    }

    /** Re-advertises (after a name change). */
    protected void updateAdvertisement() {
        if (!mPoweredOn) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                advertise();
            }
        });
    }

    /** A characteristic with a CCCD when it notifies or indicates, and an empty value when readable. */
    protected static BluetoothGattCharacteristic characteristic(String uuid, int properties) {
        int permissions = 0;
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            permissions |= BluetoothGattCharacteristic.PERMISSION_READ;
        }
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
            permissions |= BluetoothGattCharacteristic.PERMISSION_WRITE;
        }
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, permissions);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
            cccd.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            c.addDescriptor(cccd);
        }
        c.setValue(new byte[0]);
        return c;
    }

    protected static BluetoothGattService service(String uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService s = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) {
            s.addCharacteristic(c);
        }
        return s;
    }

    // =============================================================================================
    // Radio
    // =============================================================================================

    private static BluetoothAdapter adapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new IllegalStateException("no Bluetooth adapter");
        }
        return adapter;
    }

    private void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mMainHandler.post(task);
        }
    }

    private Runnable guard(final Runnable task) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    Log.e(mTag, "peripheral task failed", e);
                }
            }
        };
    }

    private ShadowBluetoothLeScanner scannerShadow() {
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        return (scanner == null) ? null : (ShadowBluetoothLeScanner) Shadow.extract(scanner);
    }

    /** Main thread: offer the current advertisement to running scans and to scans started later. */
    private void advertise() {
        if (!mPoweredOn) {
            return;
        }
        BluetoothDevice device = getDevice();
        String name = getAdvertisedName();
        org.robolectric.Shadows.shadowOf(device).setName(name);
        ShadowBluetoothLeScanner scanner = scannerShadow();
        if (scanner == null) {
            Log.w(mTag, "no LE scanner (Bluetooth off?): not advertising");
            return;
        }
        ScanResult result = new ScanResult(device, scanRecord(name), mRssi, SystemClock.elapsedRealtimeNanos());
        removeScanResult();
        scanner.addScanResult(result);
        List<ShadowBluetoothLeScanner.ScanParams> scans = new ArrayList<>(scanner.getActiveScans());
        for (ShadowBluetoothLeScanner.ScanParams scan : scans) {
            ScanCallback callback = scan.scanCallback();
            if (callback != null && matches(scan.scanFilters(), result)) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Main thread: later scans no longer see this peripheral. */
    private void removeScanResult() {
        ShadowBluetoothLeScanner scanner = scannerShadow();
        if (scanner == null) {
            return;
        }
        Set<ScanResult> results = ReflectionHelpers.getField(scanner, "scanResults");
        Iterator<ScanResult> it = results.iterator();
        while (it.hasNext()) {
            ScanResult r = it.next();
            if (r.getDevice() != null && mAddress.equals(r.getDevice().getAddress())) {
                it.remove();
            }
        }
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** Advertising data: flags and the complete local name. */
    private static ScanRecord scanRecord(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        byte[] nameBytes = name.getBytes(UTF8);
        int length = Math.min(nameBytes.length, 26);
        out.write(length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, length);
        return ScanRecord.parseFromBytes(out.toByteArray());
    }

    // =============================================================================================
    // GATT links
    // =============================================================================================

    /** App thread, inside connectGatt. */
    private void onNewGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = (ShadowBluetoothGatt) Shadow.extract(gatt);
        BluetoothGattCallback appCallback = shadow.getGattCallback();
        final Link link = new Link(gatt, shadow, appCallback);
        for (BluetoothGattService service : createServices()) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                link.characteristics.put(c.getUuid(), c);
                if ((c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                    shadow.allowCharacteristicNotification(c);
                }
            }
        }
        shadow.setGattCallback(link);
        Link old = mLink;
        if (old != null) {
            old.replaced = true;
        }
        mLink = link;
        mLinkCount++;
        Log.d(mTag, "new GATT client #" + mLinkCount);
        schedule(new Runnable() {
            @Override
            public void run() {
                if (mPoweredOn && !link.replaced && !link.shadow.isClosed()) {
                    // Registers the connection and calls back CONNECTED through the link.
                    link.shadow.notifyConnection(mAddress);
                } else {
                    failConnect(link);
                }
            }
        }, mConnectDelayMs);
    }

    /** A connect that gets no answer ends with status 133 after a while. */
    private void failConnect(final Link link) {
        schedule(new Runnable() {
            @Override
            public void run() {
                if (link.connected || link.replaced || link.shadow.isClosed()) {
                    return;
                }
                ReflectionHelpers.setField(link.shadow, "isConnected", false);
                Log.d(mTag, "connect failed (133)");
                synchronized (link) {
                    link.app.onConnectionStateChange(link.gatt, STATUS_GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
                }
            }
        }, mConnectFailDelayMs);
    }

    /** Peripheral's thread or the test's. */
    private void loseLink(int status) {
        Link link = mLink;
        if (link == null || !link.connected) {
            return;
        }
        link.connected = false;
        link.enabled.clear();
        ReflectionHelpers.setField(link.shadow, "isConnected", false);
        unregisterConnection(link.shadow);
        Log.d(mTag, "link lost (" + status + ")");
        synchronized (link) {
            link.app.onConnectionStateChange(link.gatt, status, BluetoothProfile.STATE_DISCONNECTED);
        }
        onDisconnected();
    }

    /** Robolectric's record of connected GATT clients (BluetoothConnectionManager is package-private). */
    private void unregisterConnection(ShadowBluetoothGatt shadow) {
        ReflectionHelpers.callInstanceMethod(shadow.getBluetoothConnectionManager(), "unregisterGattClientConnection",
                ReflectionHelpers.ClassParameter.from(String.class, mAddress));
    }

    /**
     * The app's BluetoothGattCallback as the shadow calls it: passes everything on, and lets the
     * peripheral see connects, reads, writes, CCCD writes and MTU changes first.
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
        final Set<UUID> enabled = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());
        volatile boolean connected;
        volatile boolean replaced;
        volatile int mtu = DEFAULT_MTU;

        Link(BluetoothGatt gatt, ShadowBluetoothGatt shadow, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.shadow = shadow;
            this.app = (app != null) ? app : new BluetoothGattCallback() {
            };
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (!mPoweredOn || replaced) {
                    // connect() on an existing client: nobody answers.
                    ReflectionHelpers.setField(shadow, "isConnected", false);
                    failConnect(this);
                    return;
                }
                boolean wasConnected = connected;
                connected = true;
                mtu = DEFAULT_MTU;
                Log.d(mTag, "connected");
                app.onConnectionStateChange(g, status, newState);
                if (!wasConnected) {
                    execute(new Runnable() {
                        @Override
                        public void run() {
                            onConnected();
                        }
                    });
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                boolean wasConnected = connected;
                connected = false;
                enabled.clear();
                if (wasConnected) {
                    unregisterConnection(shadow);
                }
                Log.d(mTag, "disconnected by the app");
                app.onConnectionStateChange(g, status, newState);
                if (wasConnected) {
                    execute(new Runnable() {
                        @Override
                        public void run() {
                            onDisconnected();
                        }
                    });
                }
            } else {
                app.onConnectionStateChange(g, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            byte[] fresh = read(c);
            if (fresh == null) {
                app.onCharacteristicRead(g, c, new byte[0], BluetoothGatt.GATT_READ_NOT_PERMITTED);
            } else {
                app.onCharacteristicRead(g, c, fresh, status);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] fresh = read(c);
            app.onCharacteristicRead(g, c, (fresh == null) ? BluetoothGatt.GATT_READ_NOT_PERMITTED : status);
        }

        private byte[] read(BluetoothGattCharacteristic c) {
            if (!connected) {
                return null;
            }
            byte[] fresh = onRead(c.getUuid());
            if (fresh != null) {
                fresh = fresh.clone();
                c.setValue(fresh);
            }
            return fresh;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final UUID uuid = c.getUuid();
            byte[] value = c.getValue();
            final byte[] copy = (value == null) ? new byte[0] : value.clone();
            app.onCharacteristicWrite(g, c, status);
            if (connected && status == BluetoothGatt.GATT_SUCCESS) {
                execute(new Runnable() {
                    @Override
                    public void run() {
                        onWrite(uuid, copy);
                    }
                });
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            app.onCharacteristicChanged(g, c, value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && CCCD.equals(d.getUuid()) && d.getCharacteristic() != null) {
                byte[] value = d.getValue();
                final boolean on = value != null && value.length > 0 && (value[0] & 0x03) != 0;
                final UUID uuid = d.getCharacteristic().getUuid();
                if (on) {
                    enabled.add(uuid);
                } else {
                    enabled.remove(uuid);
                }
                execute(new Runnable() {
                    @Override
                    public void run() {
                        onNotificationStateChanged(uuid, on);
                    }
                });
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            app.onDescriptorRead(g, d, status, value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorRead(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int requested, int status) {
            int negotiated = Math.max(DEFAULT_MTU, Math.min(requested, MAX_MTU));
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mtu = negotiated;
            }
            app.onMtuChanged(g, negotiated, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, mRssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            app.onReliableWriteCompleted(g, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            app.onPhyUpdate(g, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            app.onPhyRead(g, txPhy, rxPhy, status);
        }

        @Override
        public void onServiceChanged(BluetoothGatt g) {
            app.onServiceChanged(g);
        }
    }

    /** Hex of bytes, for logs. */
    protected static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
