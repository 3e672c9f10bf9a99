/*
 * One calibration screen built on MTCalibrationCommonActivity. It shows an instruction image and
 * text, and each time it resumes it sends a control-point write through mApp to the device at
 * getAddress(). It updates the text when the base class reports calibration end or success.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;

/**
 * クラス Calibration3Activityクラスのクラス定義
 *
 */
public class Calibration3Activity extends MTCalibrationCommonActivity {
	/** LOG_TAG */
	private static final String TAG = Calibration3Activity.class.getSimpleName();

	/** Summary of calibration method */
	private TextView mCalibrationInfoTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		setContentView(R.layout.activity_calibration3);
		final ImageView theImageView = (ImageView) findViewById(R.id.calibration3Image);
		ViewTreeObserver vto = theImageView.getViewTreeObserver();
		// Waits for the first layout pass so the image is decoded once the view has been laid out.
		// Removing the listener on its first call makes the decode run only once.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				ViewTreeObserver vto = theImageView.getViewTreeObserver();
				vto.removeOnGlobalLayoutListener(this);
				setDecodeImageFromResource(R.drawable.calibration4, theImageView);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The text view is looked up here, and onCalibrationEnd and onCalibrationSuccess rely on
		// it being set.
		mCalibrationInfoTextView = (TextView) findViewById(R.id.calibrationInfoText);
		mCalibrationInfoTextView.setText(R.string.calibration_address);
		GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_m02_4);

		String address = getAddress();
		// Sent on every resume with these exact byte values and the 500L argument; the second byte
		// differs from Calibration1Activity's write.
		mApp.writeMTGolfControlPoint(address, (byte) 1, (byte) 6, 500L);
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onCalibrationEnd() {
		mCalibrationInfoTextView.setText(R.string.calibration_detecting);
		mCalibrationInfoTextView.invalidate();
	}

	@Override
	protected void onCalibrationSuccess() {
		mCalibrationInfoTextView.setText(R.string.ok);
		mCalibrationInfoTextView.invalidate();
	}
}
