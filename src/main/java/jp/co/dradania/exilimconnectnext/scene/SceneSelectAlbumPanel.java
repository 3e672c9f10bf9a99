/*
 * Shows a list dialog of scene albums, with an extra first entry for creating a new album, and
 * reports the user's choice through AlbumSelectedListener. Albums come from the application's
 * SceneAlbumApi through loadAlbums. Picking the first entry opens a second dialog with a name
 * field, whose OK button adds the album, reloads the list, finds the album by id and hands it to
 * the listener. Cancelling either dialog reports null, and cancelling the list also brings
 * MainActivity to the front with FLAG_ACTIVITY_CLEAR_TOP. mAlertDialog keeps the list dialog so
 * dismiss() can close it from the new-album flow.
 */
package jp.co.dradania.exilimconnectnext.scene;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.scene.SceneAlbumApi.Album;
import jp.co.dradania.exilimconnectnext.ui.MainActivity;

//AlertDialogを表示させるだけのクラス
public class SceneSelectAlbumPanel {

	private static final String TAG = SceneSelectAlbumPanel.class.getSimpleName();

	// AlertDialog.Builder.setItems()のI/F
	// selected == nullはNewAlbumAlertが閉じた
	public interface AlbumSelectedListener {
		/**
		 * Receives the chosen album, or null when the user backs out of either dialog.
		 */
		void onAlbumSelected(SceneAlbumApi.Album selected);
	}

	/**
	 * The constructor's cast throws ClassCastException if the application object is not an App.
	 */
	private App mApplicationContext;

	private Context mContext;

	/**
	 * Holds the list dialog while it is open and is cleared once an album is picked or dismiss()
	 * runs.
	 */
	private AlertDialog mAlertDialog;

	public SceneSelectAlbumPanel(Context inContext) {
		mContext = inContext;
		mApplicationContext = (App) inContext.getApplicationContext();
	}

	/**
	 * Nothing is shown when loadAlbums returns null. Otherwise the create entry sits at index 0,
	 * so album i appears at index i + 1.
	 */
	public void show(final AlbumSelectedListener inListener) {
		final List<Album> theAlbums = loadAlbums();
		if (theAlbums == null) {
			Log.w(TAG, "show: loadAlbums returns null.");
			return;
		}

		// アルバム名でリストを作成
		List<String> albumNames = new ArrayList<>(theAlbums.size());

		// New!ボタンを追加
		albumNames.add(mContext.getString(R.string.create_new_scene_album));
		for (Album album : theAlbums) {
			albumNames.add(album.name);
		}

		String[] theNames = albumNames.toArray(new String[0]);
		mAlertDialog = new AlertDialog.Builder(mContext).setTitle(R.string.select_album).setItems(theNames, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 閉じる
				dialog.dismiss();

				// Example: with albums [A, B], which == 2 maps to theAlbums.get(1), which is B.
				if (which == 0) {
					// New!ボタンが押された
					showNewAlbumAlert(inListener);
				} else {
					mAlertDialog = null;

					// コールバックを呼び出す
					if (inListener != null) {
						Album theSelected = theAlbums.get(which - 1); // New!ボタン分
						inListener.onAlbumSelected(theSelected);
					}
				}
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancel, such as a back press, first reports null and then brings MainActivity
				// forward, clearing activities above it.
				inListener.onAlbumSelected(null);
				Intent intent = new Intent( mContext , MainActivity.class );
				intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				mContext.startActivity( intent );
			}
		}).show();

	}

	/**
	 * Clearing the field makes a second call do nothing.
	 */
	public void dismiss() {
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
	}

	/**
	 * The positive button gets a null listener at build time, and its real listener is attached
	 * after show(). An empty name then only logs and leaves the dialog open instead of closing it.
	 */
	public void showNewAlbumAlert(final AlbumSelectedListener inListener) {

		GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_k02_1);

		// ダイアログ
		View view = LayoutInflater.from(mContext).inflate(R.layout.new_album_alert, null);
		final EditText theEditText = (EditText) view.findViewById(R.id.album_title);
		final AlertDialog theAlert = new AlertDialog.Builder(mContext).setTitle(R.string.create_new_scene_album).setIcon(android.R.drawable.ic_dialog_info).setView(view).setPositiveButton(R.string.ok, null).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 閉じる
				dialog.dismiss();

				// コールバックを呼び出す
				inListener.onAlbumSelected(null);

				// 全体を閉じる
				dismiss();
			}
		}).show();
		// ダイアログを閉じない変更
		// CreateロジックはPositiveボタン側でおこなう
		Button theButton = theAlert.getButton(AlertDialog.BUTTON_POSITIVE);
		// getButton returns the button only once the dialog has been shown, which is why the
		// listener is attached here.
		if (theButton != null) {
			theButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String theName = theEditText.getText().toString();
					if (!theName.isEmpty()) {
						// When addAlbum returns null, the listener is not called, but both dialogs
						// still close.
						Album theAlbum = addAlbum(theName);
						if (theAlbum != null) {
							// コールバックを呼び出す
							if (inListener != null) {
								inListener.onAlbumSelected(theAlbum);
							}
						}

						// 閉じる
						theAlert.dismiss();

						// 全体を閉じる
						dismiss();
					} else {
						Log.w(TAG, "NewAlbumAlert: album name is empty");
					}
				}
			});
		}
	}

	/**
	 * Adds the album through the API, treating -1 as failure, then reloads and searches the list
	 * by id. It returns null if the API is missing, the add fails or the new id is not found.
	 */
	private Album addAlbum(String inName) {
		Album theNewAlbum = null;

		SceneAlbumApi theApi = mApplicationContext.getSceneAlbumApi();
		if (theApi != null) {
			int theNewAlbumId = theApi.addAlbum(inName);
			if (theNewAlbumId != -1) {
				List<Album> theAlbums = loadAlbums();
				// A failed reload is treated as an empty list, so the result stays null.
				for (Album theAlbum : (theAlbums != null) ? theAlbums : new ArrayList<Album>()) {
					if (theAlbum.id == theNewAlbumId) {
						theNewAlbum = theAlbum;
						break;
					}
				}
			}
		}
		return theNewAlbum;
	}

	private List<Album> loadAlbums() {
		SceneAlbumApi theApi = mApplicationContext.getSceneAlbumApi();
		// Returns the album list only when the API exists and its loadAlbums call reports success;
		// otherwise it returns null.
		return ((theApi != null) && theApi.loadAlbums()) ? theApi.getAlbums() : null;
	}

}
