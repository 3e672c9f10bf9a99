/*
 * Test Application for Robolectric (tests and the start): the app's App on the prepared phone
 * (stubs.start.PhoneApp: storage, media store, sound info) with the phone's Bluetooth side
 * prepared first (BleStubs.prepareApplication: BLE feature, permissions, adapter on, and
 * ble.BluetoothLeService registered for bindService), since App.onCreate binds the service at once;
 * and a fresh LocalBroadcastManager, as Robolectric keeps that library singleton between tests.
 * Use with @Config(application = StubApp.class).
 */
package stubs.ble;

import stubs.start.PhoneApp;

public class StubApp extends PhoneApp {

    @Override
    public void onCreate() {
        BleStubs.resetLocalBroadcastManager();
        BleStubs.prepareApplication(this);
        super.onCreate();
    }
}
