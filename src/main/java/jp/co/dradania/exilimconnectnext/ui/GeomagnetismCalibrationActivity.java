/*
 * Screen for calibrating the geomagnetic sensor, built on the shared calibration activity. It
 * decodes an instruction image after layout and sets an instruction text on resume. It reports the
 * screen to Google Analytics and writes a control point for the base class's address. The base
 * class's end and success hooks then change the text to a detecting message and to OK.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;

public class GeomagnetismCalibrationActivity extends MTCalibrationCommonActivity {
    private static final String TAG = GeomagnetismCalibrationActivity.class.getSimpleName();

    private TextView mGeomagnetismInfoTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_geomagnetism_calibration);

        final ImageView theImageView = (ImageView)findViewById(R.id.geomagnetismImage);
        // Decodes the image only once the view has been laid out. The listener removes itself
        // first so the decode happens a single time.
        theImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                theImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setDecodeImageFromResource(R.drawable.calibration3, theImageView);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The text view is looked up here rather than in onCreate; the calibration hooks below use
        // it, so they depend on onResume having run.
        mGeomagnetismInfoTextView = (TextView)findViewById(R.id.geomagnetismInfoText);
        mGeomagnetismInfoTextView.setText(R.string.correction_of_the_geomagnetic_sensor);

		/* Google Analytics */
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_m02_2);

        // Runs on every resume, so coming back to this screen writes the control point again.
        mApp.writeMTGolfControlPoint(getAddress(), (byte) 1, (byte) 5, 500L);
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onCalibrationEnd() {
        mGeomagnetismInfoTextView.setText(R.string.calibration_detecting);
        mGeomagnetismInfoTextView.invalidate();
    }

    @Override
    protected void onCalibrationSuccess() {
        mGeomagnetismInfoTextView.setText(R.string.ok);
        mGeomagnetismInfoTextView.invalidate();
    }

}
