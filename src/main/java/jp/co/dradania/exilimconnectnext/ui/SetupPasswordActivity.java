/*
 * Lets the user type a new numeric Wi-Fi password for a connected camera and send it to that
 * camera. onCreate gets the camera's manager from the address passed in the intent and sets the
 * field to a masked number keyboard. The send menu item runs checkPassword and, if the length is
 * right, setPasswordToCamera. When the camera accepts, the password is stored through the app and
 * the user returns to MainActivity, with the activities above it cleared. While the screen is
 * resumed, a camera-lost receiver is registered, and a missing Wi-Fi connection sends the user
 * back to the top screen, either at once or after an alert.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.camera.CameraAddressInfo;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimconnectnext.http.JsonHttpURLConnectionTask;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;

import org.json.JSONObject;

public class SetupPasswordActivity extends Activity {

    private static final String TAG = "SetupPasswordActivity";

    /**
     * Intent extra key under which the caller passes the camera's CameraAddressInfo parcel.
     */
    public static final String EXTRA_ADDRESS = "ADDRESS";

    private EditText mPassword;
    private App mApplicationContext;
    /**
     * Stays null when onCreate finds no intent; setPasswordToCamera checks for this and only logs
     * an error.
     */
    private CameraManager mCameraManager;
    private BroadcastReceiverWithFilter mCameraLostReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_password);

        mApplicationContext = App.getApp(this);

        Intent intent = getIntent();
        if (intent != null) {
            CameraAddressInfo address = intent.getParcelableExtra(EXTRA_ADDRESS);
            mCameraManager = mApplicationContext.cameraManagerFromAddress(address);
        }

        mCameraLostReceiver = new CameraLostReceiverReturnToTop(this);
        mPassword = (EditText) findViewById(R.id.setup_password_edit);
        // Number class with the password variation gives a digit keyboard and masked characters.
        mPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregister in onPause, so the receiver is active only while this screen is
        // in front.
        mCameraLostReceiver.register(this);
        App app = App.getApp(this);
        // Checked on every resume, so returning to the app without Wi-Fi leaves this screen.
        if (!app.isWiFiConnected()) {
            returnToTopForEnterForeground(app);
        }
    }

    @Override
    protected void onPause() {
        mCameraLostReceiver.unregister(this);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.setup_password, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Validation comes first: if the length check fails, nothing is sent and the user
            // stays here after a warning.
            case R.id.send_password: // check password, then ...send!!!
                String password = mPassword.getText().toString();
                if (checkPassword(password)) {
                    setPasswordToCamera(password);
                }
                break;

            case android.R.id.home:
                finish();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        // Both handled items consume the event, including a password that was rejected.
        return true;
    }

    private boolean checkPassword(String password) {
        // Logs only the length, not the entered text.
        Log.i(TAG, "checkPassword:(" + password.length() + ")");

        // Exactly eight characters are required. "1234567" (7) and "123456789" (9) show the policy
        // warning and return false; "12345678" passes. Only the length is checked here.
        if (password.length() != 8) {
            AlertUtil.warningAlert(this, R.string.setup_password,
                    R.string.password_policy);
            return false;
        }

        return true;
    }

    private void setPasswordToCamera(final String inPassword) {
        Log.i(TAG, "setPasswordToCamera");

        if (mCameraManager != null) {
            // The request is asynchronous: the handler runs when the camera answers, and it reads
            // the password from the final parameter.
            mCameraManager.getApi().setWiFiPassword(inPassword, new JsonHttpURLConnectionTask.CompletionHandler() {
                @Override
                public void onResponse(HttpURLConnectionResponse aResponse, JSONObject aResult, Exception e) {
                    // On failure the response and exception are only logged, and the user stays on
                    // this screen with no alert.
                    if (HttpURLConnectionResponse.isOK(aResponse)) {
                        // The app's stored password changes only after the camera has accepted the
                        // new one.
                        mApplicationContext.updatePeripheralPassword(inPassword);
                        returnToTop();
                    } else {
                        Log.w(TAG, "Alert: setWiFiPassword fail");
                    }
                }
            });
        } else {
            Log.e(TAG, "cameraService is null");
        }
    }

    private void returnToTop() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity in the task forward and finishes the
        // activities above it; finish() also ends this one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void returnToTopForEnterForeground(App app) {
        // In the golf app the user returns at once; otherwise the user must first tap through a
        // network-error alert.
        if (app.isGolfApp()) {
            returnToTop();
        } else {
            showNetworkErrorAlertToTop();
        }
    }

    private void showNetworkErrorAlertToTop() {
        // The only listener given returns to the top screen when the dialog button is tapped.
        AlertUtil.showAlert(
                this,
                0,
                R.string.network_error,
                R.string.fail_to_connect_via_wi_fi,
                R.string.ok,
                0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        returnToTop();
                    }
                });
    }
}
