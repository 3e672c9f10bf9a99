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
 * クラス Calibration1Activityクラスのクラス定義
 *
 */
public class Calibration1Activity extends MTCalibrationCommonActivity {
	/** LOG_TAG */
	private static final String TAG = Calibration1Activity.class.getSimpleName();

	/** Summary of calibration method */
	private TextView mCalibrationInfoTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		setContentView(R.layout.activity_calibration1);
		final ImageView theImageView = (ImageView) findViewById(R.id.calibration1Image);
		ViewTreeObserver vto = theImageView.getViewTreeObserver();
		// Waits for the first layout pass so the image is decoded once the view has been laid out.
		// Removing the listener on its first call makes the decode run only once.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				ViewTreeObserver vto = theImageView.getViewTreeObserver();
				vto.removeOnGlobalLayoutListener(this);
				setDecodeImageFromResource(R.drawable.calibration2, theImageView);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The text view is looked up here, and onCalibrationEnd and onCalibrationSuccess rely on
		// it being set.
		mCalibrationInfoTextView = (TextView) findViewById(R.id.calibrationInfoText);
		mCalibrationInfoTextView.setText(R.string.calibration_relax);
		GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_m02_3);

		String address = getAddress();
		// Sent on every resume, including a return from another screen, with these exact byte
		// values and the 500L argument.
		mApp.writeMTGolfControlPoint(address, (byte) 1, (byte) 3, 500L);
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
