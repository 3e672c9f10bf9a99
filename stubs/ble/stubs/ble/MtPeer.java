/*
 * Stand-in for the golf motion tracker (MT), a BLE device these machines lack, on Robolectric's
 * Bluetooth shadows (see BlePeer). GATT layout and byte layouts: ble/mt/MTGattAttributes and
 * ble/mt/MTDecoder; commands as ui/MTRemoteCaptureActivity writes them to MT_GOLF_CONTROL_POINT.
 *
 * - Advertises "CMT..." and, once a phone has enabled its notifications (paired), "CMT... " with a
 *   trailing space, which the app requires to reconnect.
 * - Reads answer from its state: battery, firmware revision, auto power off, volume, calibration
 *   status. Writes are kept: volume, APO, time, golf configuration (handedness), WLAN SSID and
 *   password of the camera's access point.
 * - Control point commands get [cmd, value] responses and the events the app waits for:
 *   [1,m] mode (0 idle, 1 realtime: waist angles at 20 Hz from the swing played in a loop,
 *   2 one-shot with camera, 3/5/6 calibration steps: event (2,0) when the measurement ends, then
 *   (3,0) and the status bits, or (3,1) and the step again; 7 one-shot); modes 1, 2 and 7 need
 *   the body calibration (0x01), else 8. [2] starts detection: when a swing is queued (or
 *   autoSwing is on) the golfer addresses (event 1,0) and swings; after the finish the MT has the
 *   data (event 5,0; in mode 2 first the WLAN sync: the running CameraStub of the SSID written
 *   records the swing, and with none the sync fails, 5,3). [3] stops it
 *   (event 5,4). [4,0] sends the five point packets, [4,1] the swing blob in notifications of
 *   MTU - 3 bytes (the first carries the total length). [5,1] cancels a transfer.
 * - The swing data are computed from the SwingMotion it is given (key poses interpolated into
 *   200 Hz samples).
 */
package stubs.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.dradania.exilimconnectnext.ble.mt.MTGattAttributes;
import stubs.camera.CameraStub;

public class MtPeer extends BlePeer {

    // Commands
    public static final int CMD_SWITCH_MODE = 1;
    public static final int CMD_START_ONESHOT = 2;
    public static final int CMD_STOP_ONESHOT = 3;
    public static final int CMD_DATA_TRANSFER = 4;
    public static final int CMD_CANCEL_TRANSFER = 5;

    public static final int MODE_IDLE = 0;
    public static final int MODE_REALTIME = 1;
    public static final int MODE_ONESHOT_WITH_CAMERA = 2;
    public static final int MODE_CALIBRATION_RELAX = 3;
    public static final int MODE_CALIBRATION_GEOMAGNETIC = 5;
    public static final int MODE_CALIBRATION_ADDRESS = 6;
    public static final int MODE_ONESHOT = 7;

    public static final int RESPONSE_OK = 1;
    public static final int RESPONSE_REFUSED = 2;
    public static final int RESPONSE_NOT_CALIBRATED = 8;

    // Events
    public static final int EVENT_ADDRESS = 1;
    public static final int EVENT_CALIBRATION_END = 2;
    public static final int EVENT_CALIBRATION_RESULT = 3;
    public static final int EVENT_ONESHOT = 5;

    public static final int STATUS_OK = 0;
    public static final int STATUS_CALIBRATION_FAILED = 1;
    public static final int STATUS_WLAN_SYNC_FAILED = 3;
    public static final int STATUS_INTERRUPTED = 4;
    public static final int STATUS_ADDRESS_TIMEOUT = 5;
    public static final int STATUS_SWING_NOT_DETECTED = 6;

    // Calibration status bits
    public static final int CALIBRATION_BODY = 0x01;
    public static final int CALIBRATION_RELAX = 0x02;
    public static final int CALIBRATION_GEOMAGNETIC = 0x04;
    public static final int CALIBRATION_VALID = 0x08;
    public static final int CALIBRATION_ALL = 0x0F;

    // MT status
    public static final int MT_STATUS_LOW_BATTERY = 0;
    public static final int MT_STATUS_OVERHEAT = 1;

    private static final UUID CONTROL_POINT = UUID.fromString(MTGattAttributes.MT_GOLF_CONTROL_POINT);
    private static final UUID GOLF_EVENT = UUID.fromString(MTGattAttributes.MT_GOLF_EVENT);
    private static final UUID WAIST_ANGLE = UUID.fromString(MTGattAttributes.WAIST_ANGLE);
    private static final UUID SWING_DATA = UUID.fromString(MTGattAttributes.SWING_DATA);
    private static final UUID CONFIGURATION = UUID.fromString(MTGattAttributes.MT_GOLF_CONFIGURATION);
    private static final UUID CALIBRATION_STATUS = UUID.fromString(MTGattAttributes.CALIBRATION_STATUS);
    private static final UUID VOLUME_LEVEL = UUID.fromString(MTGattAttributes.VOLUME_LEVEL);
    private static final UUID AUTO_POWER_OFF_TIME = UUID.fromString(MTGattAttributes.AUTO_POWER_OFF_TIME);
    private static final UUID MT_STATUS = UUID.fromString(MTGattAttributes.MT_STATUS);
    private static final UUID BATTERY_LEVEL = UUID.fromString(MTGattAttributes.MT_BATTERY_LEVEL);
    private static final UUID WLAN_SSID = UUID.fromString(MTGattAttributes.WLAN_SSID);
    private static final UUID WLAN_PASSWORD = UUID.fromString(MTGattAttributes.WLAN_PASSWORD);
    private static final UUID FIRMWARE_REVISION = UUID.fromString(MTGattAttributes.MT_FIRMWARE_REVISION);

    private static final long REALTIME_PERIOD_MS = 50L;
    private static final long ANALYSIS_MS = 300L;
    private static final long POINT_PACKET_INTERVAL_MS = 10L;

    private final String mName;
    private volatile boolean mPaired;

    // Settings and readable state
    private volatile int mBatteryLevel = 80;
    private volatile String mFirmwareRevision = "1.00";
    private volatile int mAutoPowerOffMinutes = 10;
    private volatile int mVolume = 2;
    private volatile int mCalibrationStatus = CALIBRATION_ALL;
    private volatile boolean mLeftHanded;
    private volatile String mWlanSsid;
    private volatile String mWlanPassword;

    // Behaviour
    private volatile SwingMotion mSwing = SwingMotion.standard();
    private volatile boolean mAutoSwing;
    private volatile long mAddressDelayMs = 800L;
    private volatile long mCalibrationMeasureMs = 2000L;
    private volatile long mCalibrationResultMs = 800L;
    private volatile long mPacketIntervalMs = 3L;
    private final AtomicInteger mCalibrationFailures = new AtomicInteger();
    /** SwingMotion (a swing) or Integer (an event 5 status without data), used by the next detections. */
    private final LinkedList<Object> mQueue = new LinkedList<>();

    // Device state; changed on the peripheral's thread only
    private volatile int mMode = MODE_IDLE;
    private volatile boolean mDetecting;
    private volatile boolean mTransferring;
    private volatile byte[] mSwingData;
    private volatile SwingMotion mRecordedSwing;
    private long mModeStartMs;
    private ScheduledFuture<?> mRealtimeTask;
    private ScheduledFuture<?> mTransferTask;
    private final List<ScheduledFuture<?>> mStepTasks = new ArrayList<>();

    // Inspection
    private final List<byte[]> mCommands = new ArrayList<>();
    private final AtomicInteger mSwingCount = new AtomicInteger();

    /**
     * @param address Bluetooth address, e.g. "00:11:22:33:44:02"
     * @param name    advertised name without the trailing space, e.g. "CMT01"
     */
    public MtPeer(String address, String name) {
        super(address);
        if (name == null || name.endsWith(" ")) {
            throw new IllegalArgumentException("name must not end with a space: \"" + name + "\"");
        }
        mName = name;
    }

    // =============================================================================================
    // Settings and state
    // =============================================================================================

    @Override
    public String getAdvertisedName() {
        return mPaired ? mName + " " : mName;
    }

    public String getName() {
        return mName;
    }

    public boolean isPaired() {
        return mPaired;
    }

    public void setPaired(boolean paired) {
        mPaired = paired;
        updateAdvertisement();
    }

    /** The MT forgets the phone (advertises without the trailing space). */
    public void startPairingMode() {
        setPaired(false);
    }

    public void setBatteryLevel(int percent) {
        mBatteryLevel = percent;
    }

    public void setFirmwareRevision(String revision) {
        mFirmwareRevision = revision;
    }

    /** Auto power off in minutes (APO: 0 off, 5, 10, 15, 30, 60). */
    public void setAutoPowerOff(int minutes) {
        mAutoPowerOffMinutes = minutes;
    }

    public int getAutoPowerOff() {
        return mAutoPowerOffMinutes;
    }

    /** MTVolume: 0 off .. 3 high. */
    public void setVolume(int volume) {
        mVolume = volume;
    }

    public int getVolume() {
        return mVolume;
    }

    /** Calibration bits (CALIBRATION_*); a new MT has 0, the default here is CALIBRATION_ALL. */
    public void setCalibrationStatus(int status) {
        mCalibrationStatus = status & 0xFF;
    }

    public int getCalibrationStatus() {
        return mCalibrationStatus;
    }

    public boolean isLeftHanded() {
        return mLeftHanded;
    }

    public int getMode() {
        return mMode;
    }

    public boolean isDetecting() {
        return mDetecting;
    }

    /** Swings recorded so far. */
    public int getSwingCount() {
        return mSwingCount.get();
    }

    /** Every control point write so far. */
    public List<byte[]> getCommands() {
        synchronized (mCommands) {
            List<byte[]> copy = new ArrayList<>();
            for (byte[] c : mCommands) {
                copy.add(c.clone());
            }
            return copy;
        }
    }

    // =============================================================================================
    // Golfer and device behaviour
    // =============================================================================================

    /** The swing used by autoSwing, queueSwing() and the realtime stream. */
    public void setSwing(SwingMotion swing) {
        mSwing = swing;
    }

    /** True: every detection start is followed by a swing (the default is false: queue them). */
    public void setAutoSwing(boolean autoSwing) {
        mAutoSwing = autoSwing;
        execute(new Runnable() {
            @Override
            public void run() {
                startNextSwingIfWaiting();
            }
        });
    }

    /** The golfer swings the current swing at the next (or the running) detection. */
    public void queueSwing() {
        queueSwing(mSwing);
    }

    public void queueSwing(SwingMotion swing) {
        enqueue(swing);
    }

    /**
     * The next detection ends with event 5 and this status and no data (e.g.
     * STATUS_SWING_NOT_DETECTED); STATUS_ADDRESS_TIMEOUT sends event (1,5) instead and keeps
     * detecting.
     */
    public void queueSwingResult(int eventStatus) {
        enqueue(Integer.valueOf(eventStatus));
    }

    private void enqueue(Object item) {
        synchronized (mQueue) {
            mQueue.add(item);
        }
        execute(new Runnable() {
            @Override
            public void run() {
                startNextSwingIfWaiting();
            }
        });
    }

    /** The next n calibration steps fail (event 3, status 1) and are measured again. */
    public void setCalibrationFailures(int n) {
        mCalibrationFailures.set(n);
    }

    /** Time from a calibration step's start to event 2, and from event 2 to event 3. */
    public void setCalibrationTimes(long measureMs, long resultMs) {
        mCalibrationMeasureMs = measureMs;
        mCalibrationResultMs = resultMs;
    }

    /** Notifies MT_STATUS (MT_STATUS_LOW_BATTERY, MT_STATUS_OVERHEAT). */
    public void sendStatus(final int status) {
        execute(new Runnable() {
            @Override
            public void run() {
                notifyCharacteristic(MT_STATUS, new byte[]{(byte) status});
            }
        });
    }

    // =============================================================================================
    // GATT
    // =============================================================================================

    @Override
    protected List<BluetoothGattService> createServices() {
        final int read = BluetoothGattCharacteristic.PROPERTY_READ;
        final int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        final int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        List<BluetoothGattService> services = new ArrayList<>();
        services.add(service(MTGattAttributes.SERVICE_MT_GOLF,
                characteristic(MTGattAttributes.MT_GOLF_CONTROL_POINT, write | notify),
                characteristic(MTGattAttributes.MT_GOLF_EVENT, notify),
                characteristic(MTGattAttributes.WAIST_ANGLE, notify),
                characteristic(MTGattAttributes.SWING_DATA, notify),
                characteristic(MTGattAttributes.MT_GOLF_CONFIGURATION, write),
                characteristic(MTGattAttributes.CALIBRATION_STATUS, read)));
        services.add(service(MTGattAttributes.SERVICE_MT_INFO,
                characteristic(MTGattAttributes.VOLUME_LEVEL, read | write),
                characteristic(MTGattAttributes.AUTO_POWER_OFF_TIME, read | write),
                characteristic(MTGattAttributes.MT_TIME, write),
                characteristic(MTGattAttributes.MT_STATUS, notify),
                characteristic(MTGattAttributes.MT_BATTERY_LEVEL, read)));
        services.add(service(MTGattAttributes.SERVICE_MT_WLAN_CONTROL,
                characteristic(MTGattAttributes.WLAN_SSID, write),
                characteristic(MTGattAttributes.WLAN_PASSWORD, write)));
        services.add(service(MTGattAttributes.SERVICE_MT_DEVICE_INFORMATION,
                characteristic(MTGattAttributes.MT_FIRMWARE_REVISION, read)));
        return services;
    }

    @Override
    protected byte[] onRead(UUID uuid) {
        if (BATTERY_LEVEL.equals(uuid)) {
            return new byte[]{(byte) mBatteryLevel};
        } else if (FIRMWARE_REVISION.equals(uuid)) {
            return mFirmwareRevision.getBytes(UTF8);
        } else if (AUTO_POWER_OFF_TIME.equals(uuid)) {
            return new byte[]{(byte) mAutoPowerOffMinutes};
        } else if (VOLUME_LEVEL.equals(uuid)) {
            return new byte[]{(byte) mVolume};
        } else if (CALIBRATION_STATUS.equals(uuid)) {
            return new byte[]{(byte) mCalibrationStatus};
        }
        return null;
    }

    @Override
    protected void onWrite(UUID uuid, byte[] value) {
        if (CONTROL_POINT.equals(uuid)) {
            onCommand(value);
        } else if (VOLUME_LEVEL.equals(uuid)) {
            if (value.length > 0) {
                mVolume = value[0] & 0xFF;
            }
        } else if (AUTO_POWER_OFF_TIME.equals(uuid)) {
            if (value.length > 0) {
                mAutoPowerOffMinutes = value[0] & 0xFF;
            }
        } else if (CONFIGURATION.equals(uuid)) {
            if (value.length > 0) {
                mLeftHanded = value[0] == 1;
            }
        } else if (WLAN_SSID.equals(uuid)) {
            mWlanSsid = new String(value, UTF8);
        } else if (WLAN_PASSWORD.equals(uuid)) {
            mWlanPassword = new String(value, UTF8);
        }
    }

    @Override
    protected void onNotificationStateChanged(UUID characteristic, boolean enabled) {
        if (enabled && !mPaired) {
            Log.i(tag(), "paired");
            setPaired(true);
        }
    }

    @Override
    protected void onDisconnected() {
        stopAll();
        mMode = MODE_IDLE;
    }

    // =============================================================================================
    // Commands (peripheral's thread)
    // =============================================================================================

    private void onCommand(byte[] value) {
        synchronized (mCommands) {
            mCommands.add(value.clone());
        }
        if (value.length == 0) {
            return;
        }
        int cmd = value[0] & 0xFF;
        int param = (value.length > 1) ? (value[1] & 0xFF) : -1;
        Log.d(tag(), "command " + hex(value));
        switch (cmd) {
            case CMD_SWITCH_MODE:
                switchMode(param);
                break;
            case CMD_START_ONESHOT:
                startDetection();
                break;
            case CMD_STOP_ONESHOT:
                stopDetection();
                break;
            case CMD_DATA_TRANSFER:
                startTransfer(param);
                break;
            case CMD_CANCEL_TRANSFER:
                cancelTransfer();
                break;
            default:
                respond(cmd, RESPONSE_REFUSED);
                break;
        }
    }

    private void respond(int cmd, int value) {
        notifyCharacteristic(CONTROL_POINT, new byte[]{(byte) cmd, (byte) value});
    }

    private void event(int id, int status) {
        Log.d(tag(), "event (" + id + "," + status + ")");
        notifyCharacteristic(GOLF_EVENT, new byte[]{(byte) id, (byte) status});
    }

    private void switchMode(int mode) {
        stopAll();
        switch (mode) {
            case MODE_IDLE:
                mMode = MODE_IDLE;
                respond(CMD_SWITCH_MODE, RESPONSE_OK);
                break;
            case MODE_REALTIME:
            case MODE_ONESHOT_WITH_CAMERA:
            case MODE_ONESHOT:
                if ((mCalibrationStatus & CALIBRATION_BODY) == 0) {
                    mMode = MODE_IDLE;
                    respond(CMD_SWITCH_MODE, RESPONSE_NOT_CALIBRATED);
                    return;
                }
                mMode = mode;
                mModeStartMs = System.currentTimeMillis();
                respond(CMD_SWITCH_MODE, RESPONSE_OK);
                if (mode == MODE_REALTIME) {
                    startRealtime();
                }
                break;
            case MODE_CALIBRATION_RELAX:
            case MODE_CALIBRATION_GEOMAGNETIC:
            case MODE_CALIBRATION_ADDRESS:
                mMode = mode;
                respond(CMD_SWITCH_MODE, RESPONSE_OK);
                startCalibrationStep(mode);
                break;
            default:
                mMode = MODE_IDLE;
                respond(CMD_SWITCH_MODE, RESPONSE_REFUSED);
                break;
        }
    }

    private void stopAll() {
        if (mRealtimeTask != null) {
            mRealtimeTask.cancel(false);
            mRealtimeTask = null;
        }
        cancelSteps();
        mDetecting = false;
        if (mTransferTask != null) {
            mTransferTask.cancel(false);
            mTransferTask = null;
        }
        mTransferring = false;
    }

    private void cancelSteps() {
        for (ScheduledFuture<?> f : mStepTasks) {
            if (f != null) {
                f.cancel(false);
            }
        }
        mStepTasks.clear();
    }

    private void step(Runnable task, long delayMs) {
        mStepTasks.add(schedule(task, delayMs));
    }

    // ---- realtime ----

    private void startRealtime() {
        mRealtimeTask = scheduleRepeating(new Runnable() {
            @Override
            public void run() {
                if (mMode != MODE_REALTIME) {
                    return;
                }
                long elapsed = System.currentTimeMillis() - mModeStartMs;
                double[] angles = mSwing.getAnglesAtTime(elapsed);
                notifyCharacteristic(WAIST_ANGLE, SwingMotion.waistAnglePacket(0x00, 0, angles, elapsed));
            }
        }, REALTIME_PERIOD_MS, REALTIME_PERIOD_MS);
    }

    // ---- calibration ----

    private void startCalibrationStep(final int mode) {
        int status = mCalibrationStatus;
        if (mode == MODE_CALIBRATION_RELAX) {
            status &= ~(CALIBRATION_BODY | CALIBRATION_RELAX | CALIBRATION_VALID);
        } else if (mode == MODE_CALIBRATION_GEOMAGNETIC) {
            status &= ~(CALIBRATION_GEOMAGNETIC | CALIBRATION_VALID);
        } else {
            status &= ~(CALIBRATION_BODY | CALIBRATION_VALID);
        }
        mCalibrationStatus = status;
        step(new Runnable() {
            @Override
            public void run() {
                if (mMode != mode) {
                    return;
                }
                event(EVENT_CALIBRATION_END, STATUS_OK);
                step(new Runnable() {
                    @Override
                    public void run() {
                        finishCalibrationStep(mode);
                    }
                }, mCalibrationResultMs);
            }
        }, mCalibrationMeasureMs);
    }

    private void finishCalibrationStep(int mode) {
        if (mMode != mode) {
            return;
        }
        if (mCalibrationFailures.get() > 0) {
            mCalibrationFailures.decrementAndGet();
            event(EVENT_CALIBRATION_RESULT, STATUS_CALIBRATION_FAILED);
            // The golfer moved: the MT measures the step again.
            cancelSteps();
            startCalibrationStep(mode);
            return;
        }
        int status = mCalibrationStatus;
        if (mode == MODE_CALIBRATION_RELAX) {
            status |= CALIBRATION_RELAX;
        } else if (mode == MODE_CALIBRATION_GEOMAGNETIC) {
            status |= CALIBRATION_GEOMAGNETIC;
        } else if ((status & CALIBRATION_RELAX) != 0) {
            status |= CALIBRATION_BODY;
        }
        if ((status & CALIBRATION_BODY) != 0 && (status & CALIBRATION_GEOMAGNETIC) != 0) {
            status |= CALIBRATION_VALID;
        }
        mCalibrationStatus = status;
        event(EVENT_CALIBRATION_RESULT, STATUS_OK);
    }

    // ---- one-shot detection ----

    private boolean isOneShotMode() {
        return mMode == MODE_ONESHOT || mMode == MODE_ONESHOT_WITH_CAMERA;
    }

    private void startDetection() {
        if (!isOneShotMode() || mTransferring) {
            respond(CMD_START_ONESHOT, RESPONSE_REFUSED);
            return;
        }
        respond(CMD_START_ONESHOT, RESPONSE_OK);
        if (mDetecting) {
            return;
        }
        mDetecting = true;
        startNextSwingIfWaiting();
    }

    /** Detection running and nothing scheduled: take the next queued swing (or the auto swing). */
    private void startNextSwingIfWaiting() {
        if (!mDetecting || !mStepTasks.isEmpty() || !isOneShotMode()) {
            return;
        }
        Object next;
        synchronized (mQueue) {
            next = mQueue.poll();
        }
        if (next == null && mAutoSwing) {
            next = mSwing;
        }
        if (next instanceof SwingMotion) {
            performSwing((SwingMotion) next);
        } else if (next instanceof Integer) {
            performFailure(((Integer) next).intValue());
        }
    }

    private void performSwing(final SwingMotion swing) {
        final int mode = mMode;
        final String ssid = mWlanSsid;
        final String password = mWlanPassword;
        step(new Runnable() {
            @Override
            public void run() {
                if (!mDetecting) {
                    return;
                }
                event(EVENT_ADDRESS, STATUS_OK);
                boolean synced = true;
                if (mode == MODE_ONESHOT_WITH_CAMERA) {
                    // the MT joins the camera's access point with the credentials the app wrote and
                    // has the camera record the swing; no camera of that SSID on: the sync fails
                    CameraStub camera = CameraStub.joinAccessPoint(ssid, password);
                    synced = camera != null;
                    if (synced) {
                        camera.startMTShutter(swing.getDurationMs());
                    }
                }
                final boolean syncOk = synced;
                long swingMs = swing.getTimeMs(Math.max(swing.getPointIndex(SwingMotion.FINISH), 0))
                        - swing.getTimeMs(Math.max(swing.getPointIndex(SwingMotion.ADDRESS), 0));
                step(new Runnable() {
                    @Override
                    public void run() {
                        if (!mDetecting) {
                            return;
                        }
                        mDetecting = false;
                        cancelSteps();
                        if (!syncOk) {
                            event(EVENT_ONESHOT, STATUS_WLAN_SYNC_FAILED);
                            return;
                        }
                        mRecordedSwing = swing;
                        mSwingData = swing.toSwingData(mLeftHanded);
                        mSwingCount.incrementAndGet();
                        Log.i(tag(), "swing recorded: " + swing.getSampleCount() + " samples, " + mSwingData.length + " bytes");
                        event(EVENT_ONESHOT, STATUS_OK);
                    }
                }, Math.max(swingMs, 0L) + ANALYSIS_MS);
            }
        }, mAddressDelayMs);
    }

    private void performFailure(final int status) {
        step(new Runnable() {
            @Override
            public void run() {
                if (!mDetecting) {
                    return;
                }
                if (status == STATUS_ADDRESS_TIMEOUT) {
                    event(EVENT_ADDRESS, STATUS_ADDRESS_TIMEOUT);
                    cancelSteps();
                    startNextSwingIfWaiting();
                    return;
                }
                event(EVENT_ADDRESS, STATUS_OK);
                step(new Runnable() {
                    @Override
                    public void run() {
                        if (!mDetecting) {
                            return;
                        }
                        mDetecting = false;
                        cancelSteps();
                        event(EVENT_ONESHOT, status);
                    }
                }, mSwing.getDurationMs());
            }
        }, mAddressDelayMs);
    }

    private void stopDetection() {
        if (!isOneShotMode()) {
            respond(CMD_STOP_ONESHOT, RESPONSE_REFUSED);
            return;
        }
        respond(CMD_STOP_ONESHOT, RESPONSE_OK);
        if (mDetecting) {
            mDetecting = false;
            cancelSteps();
            event(EVENT_ONESHOT, STATUS_INTERRUPTED);
        }
    }

    // ---- transfers ----

    private void startTransfer(int what) {
        final byte[] data = mSwingData;
        final SwingMotion swing = mRecordedSwing;
        if (!isOneShotMode() || mTransferring || data == null || swing == null || (what != 0 && what != 1)) {
            respond(CMD_DATA_TRANSFER, RESPONSE_REFUSED);
            return;
        }
        respond(CMD_DATA_TRANSFER, RESPONSE_OK);
        final List<byte[]> packets = (what == 0) ? swing.toPointPackets() : swingPackets(data, getMaxPayload());
        mTransferring = true;
        final int[] next = {0};
        final boolean isSwingData = what == 1;
        mTransferTask = scheduleRepeating(new Runnable() {
            @Override
            public void run() {
                if (!mTransferring) {
                    return;
                }
                if (next[0] >= packets.size()) {
                    finishTransfer();
                    return;
                }
                byte[] packet = packets.get(next[0]++);
                if (isSwingData) {
                    notifyCharacteristic(SWING_DATA, packet);
                } else {
                    notifyCharacteristic(WAIST_ANGLE, packet);
                }
                if (next[0] >= packets.size()) {
                    finishTransfer();
                }
            }
        }, 10L, isSwingData ? mPacketIntervalMs : POINT_PACKET_INTERVAL_MS);
    }

    private void finishTransfer() {
        mTransferring = false;
        if (mTransferTask != null) {
            mTransferTask.cancel(false);
            mTransferTask = null;
        }
    }

    private void cancelTransfer() {
        finishTransfer();
        respond(CMD_CANCEL_TRANSFER, RESPONSE_OK);
    }

    /** SWING_DATA notifications: [flag]([length u32])[payload], at most maxPayload bytes each. */
    static List<byte[]> swingPackets(byte[] data, int maxPayload) {
        List<byte[]> packets = new ArrayList<>();
        int offset = 0;
        boolean first = true;
        while (first || offset < data.length) {
            int header = first ? 5 : 1;
            int length = Math.min(maxPayload - header, data.length - offset);
            boolean last = offset + length >= data.length;
            ByteBuffer b = ByteBuffer.allocate(header + length).order(ByteOrder.LITTLE_ENDIAN);
            int flag = (first ? 0x02 : 0x00) | (last ? 0x01 : 0x00);
            b.put((byte) flag);
            if (first) {
                b.putInt(data.length);
            }
            b.put(data, offset, length);
            packets.add(b.array());
            offset += length;
            first = false;
        }
        return packets;
    }
}
