package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void mainStarts() {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(a);
    }
}
