/*
 * Application for Robolectric (tests and the start): the app's App started on a phone whose
 * system side is ready as on a device (AndroidHost.preparePhone: external storage mounted, the
 * media store, the sounds' media info). StubApp builds on it with the phone's Bluetooth; a test
 * that needs no Bluetooth uses this one with @Config(application = PhoneApp.class).
 */
package stubs.start;

import jp.co.dradania.exilimconnectnext.app.App;

public class PhoneApp extends App {

    @Override
    public void onCreate() {
        AndroidHost.preparePhone(this);
        super.onCreate();
    }
}
