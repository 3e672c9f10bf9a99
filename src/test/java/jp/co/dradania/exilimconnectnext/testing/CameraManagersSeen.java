package jp.co.dradania.exilimconnectnext.testing;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;

/**
 * The camera managers an app has had, noted while a test waits. When the phone leaves the camera's
 * Wi-Fi the app drops its camera without ending it; endAll() ends it, or its heartbeat would go on
 * failing into a later test and end there with the camera's TERMINATE broadcast.
 */
public final class CameraManagersSeen {

    private final App mApp;
    private final List<CameraManager> mManagers = new ArrayList<CameraManager>();

    public CameraManagersSeen(App app) {
        mApp = app;
    }

    /** The condition, noting the app's camera manager each time it is asked. */
    public Callable<Boolean> noting(final Callable<Boolean> condition) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                CameraManager m = mApp.firstCameraManager();
                if (m != null && !mManagers.contains(m)) {
                    mManagers.add(m);
                }
                return condition.call();
            }
        };
    }

    public void endAll() {
        for (CameraManager m : mManagers) {
            m.cleanup();
        }
    }
}
