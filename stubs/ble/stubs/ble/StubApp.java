/*
 * Test Application for Robolectric (tests and the start): the app's App with the phone's Bluetooth
 * side prepared first (BleStubs.prepareApplication: BLE feature, permissions, adapter on, and
 * ble.BluetoothLeService registered for bindService), since App.onCreate binds the service at once;
 * the phone's storage, media store and sound info (AndroidHost.preparePhone); and a fresh
 * LocalBroadcastManager, as Robolectric keeps that library singleton between tests.
 * Use with @Config(application = StubApp.class).
 */
package stubs.ble;

import jp.co.dradania.exilimconnectnext.app.App;
import stubs.start.AndroidHost;

public class StubApp extends App {

    @Override
    public void onCreate() {
        BleStubs.resetLocalBroadcastManager();
        BleStubs.prepareApplication(this);
        AndroidHost.preparePhone(this);
        super.onCreate();
    }
}
