/*
 * Stand-in for the phone's Wi-Fi settings screen (Settings.ACTION_WIFI_SETTINGS), which
 * AndroidHost registers for that action: it lists the access points in range (the camera
 * stand-ins switched on) and the one the phone is joined to; tapping one joins it as a saved
 * network, the way AndroidHost.joinWiFi does; Back returns to the app.
 */
package stubs.start;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import stubs.camera.CameraStub;

public class WifiSettingsActivity extends Activity {

    private final List<String> mSsids = new ArrayList<String>();
    private ListView mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Wi-Fi");
        mList = new ListView(this);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AndroidHost.join(getApplication(), mSsids.get(position));
                showAccessPoints();
            }
        });
        setContentView(mList);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showAccessPoints();
    }

    private void showAccessPoints() {
        String joined = AndroidHost.joinedSsid(getApplication());
        mSsids.clear();
        mSsids.addAll(CameraStub.accessPoints());
        if (joined != null && !mSsids.contains(joined)) {
            mSsids.add(0, joined);
        }
        List<String> rows = new ArrayList<String>();
        for (String ssid : mSsids) {
            rows.add(ssid.equals(joined) ? ssid + " (Connected)" : ssid);
        }
        mList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }
}
