/*
 * Lets the user choose between pairing with a camera and pairing with an MT device, and starts the
 * matching pairing activity for a result. When either pairing activity returns, with any result
 * code, this screen finishes too. The return button and the home item simply finish it.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import jp.co.dradania.exilimconnectnext.R;

public class SelectToDeviceActivity extends Activity implements View.OnClickListener {

    private static final String TAG = SelectToDeviceActivity.class.getSimpleName();
    private static final int REQUEST_CODE_PAIRING = 1;
    private static final int REQUEST_CODE_MT_PAIRING = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate");

        setContentView(R.layout.activity_select_to_device);
        ((ImageButton) findViewById(R.id.toCameraButton)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.toMtButton)).setOnClickListener(this);
        ((Button) findViewById(R.id.returnButton)).setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch( v.getId() ) {
            case R.id.toCameraButton:
                // The anonymous Intent subclass sets its target class in an instance initializer.
                // The result is equivalent to new Intent(this, PairingActivity.class).
                startActivityForResult(new Intent() {
                    {
                        setClass(SelectToDeviceActivity.this, PairingActivity.class);
                    }
                }, REQUEST_CODE_PAIRING);
                break;

            case R.id.toMtButton:
                startActivityForResult(new Intent() {
                    {
                        setClass(SelectToDeviceActivity.this, MTPairingActivity.class);
                    }
                }, REQUEST_CODE_MT_PAIRING);
                break;

            case R.id.returnButton:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
        // The result code and data are ignored; only the request code matters. A result for any
        // other request code leaves the screen open.
        switch (requestCode) {
            case REQUEST_CODE_PAIRING:
            case REQUEST_CODE_MT_PAIRING:
                finish();
                break;
        }
    }
}
