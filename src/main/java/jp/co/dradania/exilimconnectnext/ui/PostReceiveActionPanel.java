/*
 * Shows a list of follow-up actions once received camera images are ready, and carries out the
 * action the user picks. Helper asks the image-push provider, in the background, for rows in the
 * IMAGE_CLOSE phase. imageItemsFromCursor turns the valid rows into Image objects, and that list
 * goes to the panel's constructor. show builds ActionItemInfo entries whose handlers share to
 * SCENE, preview in SCENE, send to another app or cancel. The handlers report their outcome as an
 * ActionType to the caller's listener on the UI thread. The share and send paths both read the
 * same mImages list.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.camera.ImagePushManager;
import jp.co.dradania.exilimconnectnext.camera.ImagePushProvider;
import jp.co.dradania.exilimconnectnext.scene.SceneAlbumApi;
import jp.co.dradania.exilimconnectnext.scene.SceneLauncher;
import jp.co.dradania.exilimconnectnext.scene.SceneSelectAlbumPanel;
import jp.co.dradania.exilimconnectnext.util.AlertDialogFragment;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.MediaStoreUtil;

/**
 * カメラ画像受信完了後に次に行うアクションを選択させるパネル UI を表示するクラス
 */
public class PostReceiveActionPanel {
	/** ロギング用タグ名 */
	private static final String TAG = "PostReceiveActionPanel";

	/** JPG ファイルに設定する MIME タイプ*/
	private static final String MIME_TYPE_JPEG = "image/jpeg";
	/** 動画ファイルに設定する MIME タイプ*/
	private static final String MIME_TYPE_VIDEO = "video/mp4";

	/**
	 * アクション選択された際に実行されるコールバック定義インターフェース
	 */
	public interface ActionSelectedListener {
		/**
		 * ユーザがアクションを選択した際に呼び出される
		 * @param inActionType 選択されたアクション種別
		 */
		public void onActionSelected(ActionType inActionType);
	}

	/** 
	 * 選択可能なアクション種別列挙型
	 */
	public enum ActionType {
		CANCEL,													// キャンセル（Wi-Fi 切断）
		SHARE_BY_SCENE,											// SCENE にシェア
		PREVIEW_BY_SCENE,										// SCENE で閲覧
		PREVIEW_BY_SCENE_BUT_APP_NOT_FOUND,						// SCENE で閲覧選択したが SCENE アプリが未インストール
		SEND_TO_SNS,											// 外部アプリに送信
	}

	/**
	 * アクションリストの項目情報クラス
	 */
	public static class ActionItemInfo {
		/** 独自アクションハンドラ定義インターフェース */
		public static interface ActionHandler {
			/**
			 * 本インタフェースを利用してアクションを登録した場合に
			 * そのアクションが選択された際に呼び出される
			 * @param inListener アクションコールバック登録先
			 */
			void onAction(ActionSelectedListener inListener);
		}

		/** アクションリストインデックス */
		private int mIndex;
		/** アクションメニューに表示する文字列のリソース ID */
		private int mMenuItemStrResID;
		/** アクションコールバック */
		private ActionHandler mActionHandler;

		/**
		 * コンストラクタ
		 * @param inIndex アクションリストのインデックス
		 * @param inMenuItemStrResID アクションに表示する文字列のリソース ID
		 * @param inActionHandler アクションコールバック
		 */
		public ActionItemInfo(int inIndex, int inMenuItemStrResID, ActionHandler inActionHandler) {
			// The index must match the item's position in the label array built by show, because
			// the click handler finds the item by comparing its index with the clicked position.
			mIndex = inIndex;
			mMenuItemStrResID = inMenuItemStrResID;
			mActionHandler = inActionHandler;
		}

		/**
		 * アクションリストのインデックスを取得する
		 * @return アクションリストのインデックス
		 */
		public int getIndex() {
			return mIndex;
		}

		/**
		 * アクションに表示する文字列のリソース ID を取得する
		 * @return アクションに表示する文字列のリソース ID
		 */
		public int getMenuItemStrResID() {
			return mMenuItemStrResID;
		}

		/**
		 * アクションを実行する
		 * @param inListener アクションコールバック登録先
		 */
		public void performAction(final ActionSelectedListener inListener) {
			// An item without a handler does nothing when it is picked, and the listener is not
			// called.
			if(mActionHandler != null) {
				mActionHandler.onAction(inListener);
			}
		}
	}

	/** Preview で受け渡す画像情報クラス */
	public static class Image {
		/** コンテキスト */
		private final Context mContext;
		/** Android Content URI */
		private final Uri mUri;
		/** Android File URI/File path */
		private final String mLocalPath;
		/** ファイル名 */
		private final String mFileName;
		/** 動画か否か */
		private final boolean mIsVideo;

		/**
		 * コンストラクタ
		 * @param inContext コンテキスト
		 * @param inCursor Image の元になる Cursor
		 */
		public Image(Context inContext, Cursor inCursor) {
			// Every value is read here, while the cursor is still open, because Helper closes the
			// cursor as soon as the list is built.
			mContext = inContext;
			// The cursor must contain uri, file_path and mime_type columns; a row should pass
			// isValid first.
			String uri_str = inCursor.getString(inCursor.getColumnIndex("uri"));
			mUri = uri_str != null ? Uri.parse(uri_str) : null;
			mLocalPath = inCursor.getString(inCursor.getColumnIndex("file_path"));
			// The file name is taken from the path alone, so a row with only a uri gets a null
			// file name.
			mFileName = mLocalPath != null ? new File(mLocalPath).getName() : null;
			String mime_type_str = inCursor.getString(inCursor.getColumnIndex("mime_type"));
			mIsVideo = MediaStoreUtil.isVideoType(mime_type_str);
		}

		/**
		 * コンストラクタ
		 * @param inContext コンテキスト
		 * @param inUri Android Content URI
		 * @param inLocalPath Android File URI/File path
		 * @param inFileName ファイル名
		 * @param inIsVideo 動画か否か
		 */
		public Image(Context inContext, final Uri inUri, final String inLocalPath, final String inFileName, boolean inIsVideo) {
			mContext = inContext;
			mUri = inUri;
			mLocalPath = inLocalPath;
			mFileName = inFileName;
			mIsVideo = inIsVideo;
		}

		/**
		 * Image クラスが有効か否かを取得する
		 * @param inCursor Image の元になる Cursor
		 * @return Image クラスが有効な場合は true
		 */
		public static boolean isValid(Cursor inCursor) {
			// A row is usable when it has a uri or a file_path, and it must also have a mime_type.
			// A row with a uri but no mime_type is rejected.
			return (inCursor.getString(inCursor.getColumnIndex("uri")) != null || inCursor.getString(inCursor.getColumnIndex("file_path")) != null) && inCursor.getString(inCursor.getColumnIndex("mime_type")) != null;
		}

		/**
		 * Content URI を取得する
		 * @return Content URI
		 */
		public Uri getUri() {
			return mUri;
		}

		/**
		 * Android File URI/File path を取得する
		 * @return Android File URI/File path
		 */
		public String getLocalPath() {
			// When a content Uri exists, the path is looked up again through MediaStore's DATA
			// column on each call, and the stored file path is ignored.
			if(mUri != null) return MediaStoreUtil.getMediaContentPath(mUri, MediaStore.Images.ImageColumns.DATA, mContext);
			return mLocalPath;
		}
		
		/**
		 * ファイル名を取得する
		 * @return ファイル名
		 */
		public String getFileName() {
			return mFileName;
		}
		
		/**
		 * 動画か否かを取得する
		 * @return 動画の場合は true
		 */
		public boolean isVideo() {
			return mIsVideo;
		}
		
		@Override
		public String toString() {
			return this.getClass().getSimpleName() + "[" + mUri + ", " + mLocalPath + "]";
		}
	}

	/**
	 * 非同期アクセスで Image クラスを初期化する場合に必要なコールバック定義
	 */
	public static interface ItemsPreparedHandler {
		/**
		 * 非同期アクセスで Image クラスの初期化処理が終了した際に呼び出される
		 * @param inImages Image インスタンスのリスト
		 */
		public void onItemsPrepared(List<Image> inImages);
	}
	
	/**
	 * 受信画像の Provider へ非同期で問い合わせを行うクラス
	 */
	public static class Helper extends AsyncQueryHandler {
		private Context mContext = null;
		private ItemsPreparedHandler mItemsPreparedHandler = null;

		/**
		 * AsyncQueryHandler is an Android Handler, so this object must be created on a thread that
		 * has a Looper. onQueryComplete is then delivered on that thread.
		 */
		public Helper(ContentResolver inContentResolver, Context inContext, ItemsPreparedHandler inItemsPreparedHandler) {
			super(inContentResolver);
			mContext = inContext;
			mItemsPreparedHandler = inItemsPreparedHandler;
		}

		/**
		 * Image クラスを非同期アクセスで初期化する
		 * @param inContentResolver ContentResolver
		 * @param inContext コンテキスト
		 * @param inItemsPreparedHandler Image クラス初期化完了時に呼び出されるコールバック定義
		 */
		public static void prepareItems(ContentResolver inContentResolver, Context inContext, ItemsPreparedHandler inItemsPreparedHandler) {
			// The helper keeps the context and the callback until the query finishes, so the
			// caller does not need to keep a reference to it.
			Helper h = new Helper(inContentResolver, inContext, inItemsPreparedHandler);
			String[] projection = { "file_path", "uri", "mime_type" };
			String sel = "phase=?";
			// Only rows whose phase column equals the IMAGE_CLOSE phase value are returned.
			String[] selArgs = { String.valueOf(ImagePushManager.Phase.IMAGE_CLOSE.intValue()) };
			// Token 0, a null cookie and a null sort order are used, so rows come back in the
			// provider's default order.
			h.startQuery(0, null, ImagePushProvider.ImagePushProviderColumns.CONTENT_URI, projection, sel, selArgs, null);
		}

		@Override
		protected void onQueryComplete(int inToken, Object inCookie, Cursor inCursor) {
            // A null cursor still produces an empty list, so the handler is called even when the
            // query returns nothing.
            List<Image> images = imageItemsFromCursor(mContext, inCursor);
            if(inCursor != null) {
            	inCursor.close();
            }

            if(mItemsPreparedHandler != null) {
	            mItemsPreparedHandler.onItemsPrepared(images);
            }
		}
	}

	/**
	 * Cursor で返ってくる画像選択肢セットを List&lt;Image&gt; に変換するメソッド
	 * @param inContext コンテキスト
	 * @param inCursor 画像選択肢セットの Cursor
	 * @return Image のリスト
	 */
	public static List<Image> imageItemsFromCursor(Context inContext, Cursor inCursor) {
        // With a null cursor the capacity is 0 and the list stays empty. Rows that fail isValid
        // are skipped, so the list can be shorter than getCount.
        List<Image> images = new ArrayList<Image>(inCursor != null ? inCursor.getCount() : 0);
        // moveToFirst returns false on an empty cursor, which skips the loop.
        if(inCursor != null && inCursor.moveToFirst()) {
        	do {
        		if(Image.isValid(inCursor)) {
                    Image item = new Image(inContext, inCursor);
        			images.add(item);
        		}
        	} while(inCursor.moveToNext());
        }
        return images;
	}
	/** Activity */
	private Activity mActivity = null;
	/** アプリケーションコンテキスト */
	private App mApplicationContext = null; 
	/** 受信された画像情報 */
	private List<Image> mImages = null;
	/** Top 画面に戻る場合は true */
	private boolean mIsReturnToTop = false;
	/** Alert ダイアログ */
	private AlertDialog mAlertDialog = null;
	/** アクションリスト */
	private ArrayList<ActionItemInfo> mActionItemInfos = new ArrayList<ActionItemInfo>();

	/**
	 * コンストラクタ
	 * @param inImages Preview で受け渡す画像情報クラス Image のリスト
	 * @param inActivity Activity
	 * @param inReturnToTop Top 画面に戻る場合は true
	 */
	public PostReceiveActionPanel(List<Image> inImages, Activity inActivity, boolean inReturnToTop) {
		mImages = inImages;
		mActivity = inActivity;
		// The application object must be an App instance, or this cast throws ClassCastException.
		mApplicationContext = (App) inActivity.getApplicationContext();
		mIsReturnToTop = inReturnToTop;
	}

	/**
	 * アクションリストを表示する
	 * @param inIsGeotag ジオタグ有効か否か
	 * @param inListener アクションが選択された際に呼び出されるコールバック登録先
	 */
	public void show(boolean inIsGeotag, final ActionSelectedListener inListener) {
		// Indices are handed out in the order the items are added, so each index equals the item's
		// position in the dialog. With SCENE enabled and the album API available, the items are 0
		// share, 1 preview, 2 send, 3 cancel. With SCENE disabled, they are 0 send, 1 cancel.
		int index = 0;

		// SCENE 連携の設定が有効な場合のみ含める
		if(AppPreferences.getIsLaunchSceneApplication(mActivity)) {
			// The share item is added only when the album API is available. The preview item needs
			// only the preference.
			if(SceneAlbumApi.isAvailable()) {
				mActionItemInfos.add(new ActionItemInfo(index++, R.string.share_photo_in_scene, new ActionItemInfo.ActionHandler() {
					@Override
					public void onAction(ActionSelectedListener inListener) {
						selectedShareByScene(inListener);
					}
				}));
			}
			mActionItemInfos.add(new ActionItemInfo(index++, R.string.preview_photo_in_scene, new ActionItemInfo.ActionHandler() {
				@Override
				public void onAction(ActionSelectedListener inListener) {
					selectedPreviewBySceneApp(inListener);
				}
			}));
		}
		mActionItemInfos.add(new ActionItemInfo(index++, R.string.send_to_sns, new ActionItemInfo.ActionHandler() {
			@Override
			public void onAction(ActionSelectedListener inListener) {
				selectedSnedToSNS(inListener);
			}
		}));
		// The last item says "quit Wi-Fi" when the caller returns to the top screen; in either
		// case it reports CANCEL.
		mActionItemInfos.add(new ActionItemInfo(index++, mIsReturnToTop ? R.string.quit_wi_fi : R.string.cancel, new ActionItemInfo.ActionHandler() {
			@Override
			public void onAction(ActionSelectedListener inListener) {
				selectedCancel(inListener);
			}
		}));

		List<String> labels = new ArrayList<String>();
		for(ActionItemInfo item: mActionItemInfos) {
			labels.add(mActivity.getString(item.getMenuItemStrResID()));
		}

		// With a geotag the title becomes the transfer-complete text followed by the geotag text
		// in parentheses.
		String title = mActivity.getString(R.string.transfer_complete);
		if (inIsGeotag) {
			title += " (" + mActivity.getString(R.string.with_geo_tag) + ")";
		}

		// In the Biz app only an info alert is shown: no action list appears, and inListener is
		// not called from here.
		if(mApplicationContext.isBizApp()){
			AlertUtil.infoAlert(mActivity, R.string.transfer_complete,
					R.string.transfer_complete);
		} else {
			AlertDialogFragment alerts = AlertDialogFragment.newInstance();

			alerts.setTitle(title);
			alerts.setItems(labels.toArray(new String[0]), new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The list dialog is dismissed before the action runs, so follow-up dialogs
					// such as the album picker open on their own.
					dialog.dismiss();
					mAlertDialog = null;
					// which is the clicked position. It is matched against the index given to each
					// item above.
					for(ActionItemInfo item: mActionItemInfos) {
						if(which == item.getIndex()) {
							item.performAction(inListener);
							break;
						}
					}
				}
			});
			alerts.showAlert(mActivity);
		}
	}

	// SCENE にシェア選択押下
	private void selectedShareByScene(final ActionSelectedListener inListener) {
		if(SceneLauncher.isInstalled(mActivity)){
			new SceneSelectAlbumPanel(mActivity).show(new SceneSelectAlbumPanel.AlbumSelectedListener() {
				@Override
				public void onAlbumSelected(SceneAlbumApi.Album inAlbum) {
					// addPhoto does nothing for a null album. A null album is reported as CANCEL,
					// and any chosen album as SHARE_BY_SCENE.
					addPhoto(mImages, inAlbum);
					invokeActionSelectedListener(inListener, inAlbum != null ? ActionType.SHARE_BY_SCENE : ActionType.CANCEL);
				}
			});
		}
		else {
			// When SCENE is not installed, the install prompt is shown. Dismissing it still
			// reports SHARE_BY_SCENE, and no images are added.
			SceneLauncher.showConfirmInstallAlert(true, mActivity, "casio_exc_st", new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface inDialog) {
					invokeActionSelectedListener(inListener, ActionType.SHARE_BY_SCENE);
				}
			});
		}
	}
	
	/** SCENE で閲覧選択押下 */
	private void selectedPreviewBySceneApp(final ActionSelectedListener inListener) {
		// The dismiss listener passed here reports PREVIEW_BY_SCENE_BUT_APP_NOT_FOUND whenever the
		// dialog it is attached to is dismissed.
		SceneLauncher.launchWithReferer(mActivity, "casio_exc_st", new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface inDialog) {
				invokeActionSelectedListener(inListener, ActionType.PREVIEW_BY_SCENE_BUT_APP_NOT_FOUND);
			}
		});

		// PREVIEW_BY_SCENE is reported right after the launch call, and only when the app is
		// installed.
		if(SceneLauncher.isInstalled(mActivity)) {
			invokeActionSelectedListener(inListener, ActionType.PREVIEW_BY_SCENE);
		}
	}

	/** SNS に送信押下 */
	private void selectedSnedToSNS(final ActionSelectedListener inListener) {
		// The chooser is started before the listener hears SEND_TO_SNS.
		sendToOtherApplication(mImages);
		invokeActionSelectedListener(inListener, ActionType.SEND_TO_SNS);
	}

	/** キャンセル押下 */
	private void selectedCancel(final ActionSelectedListener inListener) {
		invokeActionSelectedListener(inListener, ActionType.CANCEL);
	}

	/** アクションコールバック呼び出し */
	private void invokeActionSelectedListener(final ActionSelectedListener inListener, final ActionType inActionType) {
		// The listener always runs on the UI thread, whichever thread the result arrived on.
		// runOnUiThread runs it immediately when already on the UI thread, and posts it otherwise.
		// inListener must not be null.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				inListener.onActionSelected(inActionType);
			}
		});
	}
	
	/**
	 * 選択された SCENE のアルバムに画像を追加する
	 * @param inImages 追加する画像のリスト
	 * @param inAlbum 追加先アルバム
	 */
	private void addPhoto(List<Image> inImages, SceneAlbumApi.Album inAlbum) {
		// Images are added only when an album was chosen and the app has a SceneAlbumApi instance;
		// otherwise nothing happens.
		if(inAlbum != null) {
			SceneAlbumApi sceneAlbumApi = mApplicationContext.getSceneAlbumApi();
			if(sceneAlbumApi != null) {
				for(Image image: inImages) {
					// Each image is added in its own call, using an add URI built from the album
					// id and the file from getLocalPath.
					sceneAlbumApi.addPhoto(SceneAlbumApi.createPhotoAddUri(inAlbum.id), new File(image.getLocalPath()));
					Log.d(TAG, "\"" + image.getLocalPath() + "\" add to \"" + inAlbum.name + "\" (id=" + inAlbum.id + ")");
				}
			}
		}
	}

	/**
	 * 画像を外部アプリに送信する
	 * @param inImages 送信する画像のリスト
	 */
	private void sendToOtherApplication(List<Image> inImages) {
		// A null list sends nothing, and an empty list leaves sendIntent null, so no chooser
		// appears.
		if(inImages != null) {
			Intent sendIntent = null;
			if(inImages.size() == 1) {
				Image image1 = inImages.get(0);
				Log.d(TAG, "sendToOtherApplication: " + image1);
				sendIntent = new Intent(Intent.ACTION_SEND);
				// A single file gets a concrete MIME type: video/mp4 for video, otherwise
				// image/jpeg.
				sendIntent.setType(image1.isVideo() ? MIME_TYPE_VIDEO : MIME_TYPE_JPEG);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, image1.getFileName());
				// The single-file path always sends a file Uri from getLocalPath, even when the
				// image has a content Uri.
				sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(image1.getLocalPath())));
				sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else if(inImages.size() > 1) {
				ArrayList<Uri> uris = new ArrayList<Uri>();
				for(Image image: inImages) {
					String localPath = image.getLocalPath();
					// .MOV は .mp4 のパスとして扱う
					if(localPath.endsWith(".MOV")) {
						localPath = localPath.replace(".MOV", ".mp4");
					}
					Log.i(TAG, "LocalPath=\"" + localPath + "\", Uri=\"" + image.getUri() + "\"");
					// A content Uri is preferred. The rewritten path is used only for images
					// without one.
					uris.add(image.getUri() != null ? image.getUri() : Uri.fromFile(new File(localPath)));
					image.isVideo();
				}
				sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				Log.i(TAG, "MIMEType=\"" + "*/*" + "\"");
				// Several files may mix photos and videos, so a wildcard MIME type is used instead
				// of a per-file type.
				sendIntent.setType("*/*");
				// The subject is the file count, for example "3 files" for three images.
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("%d files", inImages.size()));
				sendIntent.putExtra(Intent.EXTRA_STREAM, uris);
				sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			if(sendIntent != null) {
				// The chooser lets the user pick the receiving app. Its title uses the same text
				// as the send menu item.
				mActivity.startActivity(Intent.createChooser(sendIntent, mActivity.getString(R.string.send_to_sns)));
			}
		}
	}
}
