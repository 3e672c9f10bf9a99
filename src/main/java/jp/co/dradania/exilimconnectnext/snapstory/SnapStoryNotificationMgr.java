/*
 * Static helpers that link this app with a separate app whose package is APP_PACKAGE_NAME. They
 * decide whether its menu entry is shown, hand image URIs to it by broadcast, and launch it. When
 * it is not installed, they show an install prompt that opens its store page. The install prompt,
 * the store-page opener and the network-error alert share the static flag
 * sIsCalledDismissListener. The flag keeps the caller's dismiss listener from firing twice when
 * the prompt closes and a network-error alert takes over.
 */
package jp.co.dradania.exilimconnectnext.snapstory;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.util.AlertDialogFragment;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.NetworkUtil;
import jp.co.dradania.exilimconnectnext.util.PackageInfoUtil;

public class SnapStoryNotificationMgr {
	private static final String APP_PACKAGE_NAME = "jp.co.dradania.snapstory";
	/** ダイアログ閉じる時コールバック呼ばれないようにする為の自作ダイアログ制御 */
	private static boolean sIsCalledDismissListener = false;

	private static final String TAG = SnapStoryNotificationMgr.class.getSimpleName();
	/**
	 * The store details page for APP_PACKAGE_NAME, with an "hl" query that asks for a Japanese
	 * interface.
	 */
	private static final Uri INSTALL_SITE_URI = new Uri.Builder().scheme("https").encodedAuthority("play.google.com").appendPath("store").appendPath("apps").appendPath("details").appendQueryParameter("id", APP_PACKAGE_NAME).appendQueryParameter("hl", "ja").build();
	// インテント
	private static final String ACTION = "jp.co.dradania.snapstory.Broadcast.Content";
	private static final String CONTENT_IDENTIFER = "jp.co.dradania.snapstory.Broadcast.CONTENT_URI";

	/**
	 * 「スナップストーリー」の項目を表示するか否か。
	 * システムのロケールが日本で、GOLF・Bizアプリでない場合に表示します。
	 *
	 * @param context
	 * @param app
	 */
	public static boolean isShow(Context context, App app) {
		context.getResources();
		// Reads the device-wide system locale rather than the app's configuration. Both language
		// and country must match Japan: ja_JP passes, en_JP and ja_US do not.
		Locale locale = Resources.getSystem().getConfiguration().locale;
		boolean isIntelligent = locale.getLanguage().equals(Locale.JAPAN.getLanguage())
				&&  locale.getCountry().equals(Locale.JAPAN.getCountry());

		return app.isGolfApp() == false		//[not] Exilim Connect (for Golf)
				&&  app.isBizApp() == false	//[not] Exilim Connect (for Biz)
				&&  isIntelligent
				;
	}

	/**
	 * スナップストーリーにコンテンツをブロードキャストで通知する。
	 *
	 * @param context
	 * @param uris
	 */
	public static void NotifyContent(Context context, ArrayList<Uri> uris) {
		// A null or empty list sends nothing.
		if (uris == null || uris.isEmpty()) {
			return;
		}
		Log.i(TAG, "NotifyContent(" + uris + ")");
		for (Uri uri : uris) {
			Log.i(TAG, "uri=\"" + uri + "\"");
		}
		Log.i(TAG, "NotifyContent will sendBroadcast");
		Intent i = new Intent("jp.co.dradania.snapstory.Broadcast.Content");
		i.setType("image/*");
		// The URIs travel as a Parcelable list extra.
		i.putParcelableArrayListExtra("jp.co.dradania.snapstory.Broadcast.CONTENT_URI",
				uris); // ここに通信したいコンテンツを入れます//
		context.sendBroadcast(i);
		Log.i(TAG, "NotifyContent did sendBroadcast");
	}

	/**
	 * スナップストーリーがインストール済なら起動し、未インストールならインストールを促すアラートを表示する。
	 */
	public static void launch(Activity activity, DialogInterface.OnDismissListener onDismiss) {
		// Installation is judged by whether a launch intent exists, so the same intent is looked
		// up again for startActivity.
		if (isInstalled(activity)) {
			activity.startActivity(getLaunchIntent(activity));
		} else {
			showConfirmInstallAlert(activity, onDismiss);
		}
	}

	/**
	 * 「スナップストーリーをインストールする」アラートダイアログを表示する。
	 *
	 * @param activity
	 * @param onDismiss アラートが閉じられるときに呼ばれます。
	 */
	public static void showConfirmInstallAlert(final Activity activity, final DialogInterface.OnDismissListener onDismiss) {
		final Activity inActivity =  activity;
		final DialogInterface.OnDismissListener inOnDismissListener = onDismiss;
		// Reset on each show, so a network error from an earlier prompt does not silence this
		// prompt's dismissal.
		sIsCalledDismissListener = false;
		final AlertDialogFragment alert = AlertDialogFragment.newInstance();
		alert.setTitle( R.string.snap_story_app_needed );
		alert.setMessage( R.string.snap_story_app_needed_message );
		alert.setPositiveButton( R.string.install );
		alert.setNegativeButton( R.string.cancel );
		alert.setPositiveButtonListener(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				// Connectivity is checked when the install button is tapped, not when the prompt
				// opens.
				if ( SnapStoryNotificationMgr.isNetworkAvailable( inActivity ) )	//true:通信可能、false:通信できない
				{
					SnapStoryNotificationMgr.showInstallSite(inActivity, inOnDismissListener);
				}
				else
				{
					SnapStoryNotificationMgr.showNetworkErrorAlert(inActivity, inOnDismissListener);
				}
			}
		} );

		alert.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface dialog)
			{
				if ( sIsCalledDismissListener != true )
				{
					if ( inOnDismissListener != null )
					{
						inOnDismissListener.onDismiss( dialog );
					}
				}
			}
		} );
		alert.showAlert(activity);
		// The analytics screen view is recorded after the prompt is shown.
		GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_b02_14);
	}

	/**
	 * スナップストーリーがインストール済か否か
	 *
	 * @param context
	 * @return
	 */
	public static boolean isInstalled(ContextWrapper context) {
		// True exactly when getLaunchIntent finds a launch intent, which is null for a package
		// that is missing.
		return PackageInfoUtil.isInstalled(context, getLaunchIntent(context));
	}

	private static void showInstallSite(Activity activity, DialogInterface.OnDismissListener onDismiss) {
		// Checks connectivity again, because this can be reached straight from the button handler.
		if (isNetworkAvailable(activity)) {
			Intent intent = new Intent(Intent.ACTION_VIEW, INSTALL_SITE_URI);
			activity.startActivity(intent);
		} else {
			showNetworkErrorAlert(activity, onDismiss);
			return;
		}
	}

	private static boolean isNetworkAvailable(ContextWrapper contextWrapper) {
		App app = (App)contextWrapper.getApplicationContext();
		// The application context must be an App. Counts as available only when NetworkUtil
		// reports a network and App.isUnderCameraWiFi() is false.
		return NetworkUtil.isNetworkAvailable(contextWrapper) && !app.isUnderCameraWiFi();
	}
	private static void showNetworkErrorAlert(Activity activity, final DialogInterface.OnDismissListener inOnDismissListener) {
		//ネットワーク接続できない場合、エラーメッセージを表示する。
		sIsCalledDismissListener = true;
		// Tapping the button passes the error alert's own dialog to the caller's dismiss listener.
		AlertUtil.showAlert(activity, 0, R.string.network_error, R.string.connect_to_network, R.string.try_later, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (inOnDismissListener != null) {
					inOnDismissListener.onDismiss(dialog);
				}
			}
		});
	}

	private static Intent getLaunchIntent(ContextWrapper context) {
		//パッケージが見つからない場合はnullが返る
		return context.getPackageManager().getLaunchIntentForPackage(APP_PACKAGE_NAME);
	}
}
