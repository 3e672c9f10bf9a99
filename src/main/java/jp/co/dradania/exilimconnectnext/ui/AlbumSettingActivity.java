/*
 * Settings screen for automatic sorting into a scene album. A switch turns sorting on or off, and
 * a single-choice list, loaded by a CursorLoader from SceneAlbumApi.ALBUMS_URI, picks the target
 * album. Both choices are written to AppPreferences as soon as the user acts, and the list is
 * disabled while sorting is off. The activity is its own ViewBinder, loader callbacks, switch
 * listener and reload-button listener. The list and loader are set up only when the album API
 * authorizes and is available; otherwise the empty view shows an error, and later reloads do
 * nothing because no adapter exists.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.ActionBar;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Switch;
import android.widget.TextView;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.scene.SceneAlbumApi;
import jp.co.dradania.exilimconnectnext.scene.SceneSelectAlbumPanel;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;

/** シーンアルバム自動振り分けの設定画面 */
public class AlbumSettingActivity extends ListActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, SimpleCursorAdapter.ViewBinder, LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = AlbumSettingActivity.class.getSimpleName();
	private Switch mSwitch;				//自動振り分けSW
	/**
	 * Set in onCreate; onCheckedChanged uses it to read the Bluetooth LE connection states.
	 */
	private App mApplicationContext;	//アプリ情報こんてきすと

	/********************************
	 ライフサイクル＋上位抽象メソッド
	 ********************************/
	/** 画面が生成された */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_setting);

		ActionBar actionBar=getActionBar();
		if(actionBar != null) {
			//アクションバーに 「戻る」ボタンを出す
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		//アプリ情報こんてきすとをアサイン
		mApplicationContext = App.getApp(this);

		//画面部品のセットアップ
		mSwitch = (Switch)findViewById(R.id.sceneAutoSortingSwitch);
		// The saved state is applied before the listener is attached, so restoring it does not run
		// onCheckedChanged.
		mSwitch.setChecked(AppPreferences.getAutoSortingToSceneAlbumID(this));
		mSwitch.setOnCheckedChangeListener(this);

		View reloadButtom = findViewById(R.id.reloadlButton);
		// Availability at creation enables the button and also decides, below, whether the list is
		// set up at all.
		reloadButtom.setEnabled(SceneAlbumApi.isAvailable());
		reloadButtom.setOnClickListener(this);

		//アルバム情報が取れるかどうかを判定。取れなければエラーを表示
		if (mApplicationContext.getSceneAlbumApi().ensureAuthorized() && reloadButtom.isEnabled()) {
			//リストをセットアップ
			String[] from = {"_id", "_display_name"};
			// Both columns bind to the same TextView: setViewValue gives _id the text colour and
			// _display_name the text.
			int[] to = {R.id.albumNameTextView, R.id.albumNameTextView};
			// The cursor starts null and is swapped in by onLoadFinished.
			SimpleCursorAdapter albumsCursorAdapter = new SimpleCursorAdapter(this, R.layout.album_item, null, from, to, 0);
			albumsCursorAdapter.setViewBinder(this);
			setListAdapter(albumsCursorAdapter);
			// Single-choice mode lets setItemChecked in onLoadFinished show one row as the
			// selected album.
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			//アルバムリストを読み込む
			getLoaderManager().initLoader(0, null, this);
		} else {
			setupEmptyView("アルバム情報を取得できません。");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_k01_1);
	}

	/**
	 * オプションメニューを作るー
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		getMenuInflater().inflate(R.menu.status, menu );
		return true;
	}

	/*
	 * オプションメニューの状態を更新するー
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		MenuItem newAlbumMenuItem = menu.findItem( R.id.create_new_scene_album );
		if ( newAlbumMenuItem != null )
		{
			// Evaluated again whenever invalidateOptionsMenu runs, for example after each load.
			newAlbumMenuItem.setEnabled( SceneAlbumApi.isAvailable() );	//アルバムアプリとの接続状態に依存
		}
		return true;
	}

	/**
	 * オプションメニューの選択時の処理
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch ( item.getItemId() )
		{
			case android.R.id.home:
				finish();
				return true;
			case R.id.create_new_scene_album:
				showNewSceneAlbumAlert();
				return true;
			default:
				return super.onOptionsItemSelected( item );
		}
	}

	/********************************************
	 SimpleCursorAdapter.ViewBinder 実装メソッドー
	 ********************************************/
	/**
	 * "_id" カラムではSWの状態に応じて文字色を、"_display_name" カラムではアルバム名を設定する。
	 */
	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		//カラムに応じて、
		String colmunName = cursor.getColumnName(columnIndex);
		switch (colmunName) {
			case "_id":
				((TextView) view).setTextColor(mSwitch.isChecked() ? Color.BLACK : Color.LTGRAY);
				return true;
			case "_display_name":
				((TextView) view).setText(cursor.getString(columnIndex));
				return true;
		}
		// Any other column falls back to the adapter's default binding.
		return false;
	}

	/********************
	 LoaderCallbacks 実装
	 ********************/
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Queries all columns with no selection and no sort order.
		return new CursorLoader(this, SceneAlbumApi.ALBUMS_URI, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		((SimpleCursorAdapter) getListAdapter()).swapCursor(data);
		// Whether the list can be used follows the saved switch state, not the switch widget.
		getListView().setEnabled(AppPreferences.getAutoSortingToSceneAlbumID(this));
		// Rebuilds the menu, so the new-album item picks up the current API availability.
		invalidateOptionsMenu();

		// Redraw selected entry
		long selectedAlbumID = AppPreferences.getSelectedAlbumID(this);
		// -1 means no album has been saved yet.
		if (selectedAlbumID != -1) {
			// If saved entry is checked, redraw row as checked.
			final int curSelectedRow = positionWithAlbumID(selectedAlbumID);
			getListView().setItemChecked(curSelectedRow, true);
		}

		// When no albums come back, the empty view's text is cleared.
		if (data.getCount() == 0) {
			setupEmptyView("");
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		((SimpleCursorAdapter) getListAdapter()).swapCursor(null);
		// The loader's cursor is no longer usable, so the adapter drops it.
		getListView().setEnabled(AppPreferences.getAutoSortingToSceneAlbumID(this));
	}

	/*************************
	 リスト上の項目がタップされた
	 *************************/
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A row whose id is Long.MIN_VALUE is not saved; any other tap saves the id at once.
		if (id!=Long.MIN_VALUE) {
			AppPreferences.setSelectedAlbumID(id, this);
		}
	}


	/**********************
	 CompoundButton.OnCheckedChangeListener 実装メソッド
	 Switchの状態
	 **********************/
	/**
	 * シーンアルバム自動振り分けSWを操作した
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Turning sorting on needs at least one address in getBleAddressList whose state is
		// CONNECTED.
		if ( isChecked ){
			//接続中のカメラがあるか調べる
			boolean connected = false;
			for (String eachCompare : mApplicationContext.getBleAddressList() ) {
				if ( mApplicationContext.getConnectionState(eachCompare) == BluetoothLeClient.ConnectionState.CONNECTED ) {
					connected = true;
					break;
				}
			}
			boolean ranSetting = true;
			if (connected) {
				//振り分け先アルバムが未選択なら選択を促す
				if ( AppPreferences.getSelectedAlbumID(this) == -1 ) {
					// With a camera connected but no album chosen, the user is warned, but sorting
					// still turns on.
					AlertUtil.warningAlert(this, R.string.scene_settings, R.string.select_album_for_auto_sorting);
				}
			} else {
				AlertUtil.warningAlert(this, R.string.scene_settings, R.string.make_paring_with_camera);
				// With no camera connected, the warning is shown and the request is turned into
				// "off".
				ranSetting = false;
			}
			//カメラと接続されていなければSWは上がらせなかったことにする
			isChecked = ranSetting;
		}

		// Moves the switch back. Because it is currently on, setChecked(false) calls this listener
		// again with false, which only stores false again.
		if ( !isChecked ) {
			buttonView.setChecked( isChecked );
		}

		//設定を確定
		AppPreferences.setAutoSortingToSceneAlbumID(isChecked, this);

		// Update ListView
		getListView().setEnabled(isChecked);	//選択UIのグレーアウト処理
		// Rebinds the visible rows so the _id colouring follows the new state.
		getListView().invalidateViews();
	}

	/********************************************
	 impl:android.view.View.OnClickListener
	 再読み込みボタンを押された
	 ********************************************/
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.reloadlButton:
				reloadAlbumInfos();
				break;
		}
	}
	
	/********************************************
	 内部メソッド群
	 ********************************************/
	/** 新しいシーンアルバム生成アラートを出す */
	private void showNewSceneAlbumAlert() {
		SceneSelectAlbumPanel panel = new SceneSelectAlbumPanel( this );
		// Once the new album is created, the list is reloaded so that album appears.
		panel.showNewAlbumAlert( //アルバム作成後、アルバム一覧を再読み込みする
				new SceneSelectAlbumPanel.AlbumSelectedListener() {
					@Override
					public void onAlbumSelected(SceneAlbumApi.Album album) {
						AlbumSettingActivity.this.reloadAlbumInfos();
					}
				}
		);
	}

	/** アルバムリストを再取得 */
	private void reloadAlbumInfos() {
		//アルバムリストを読み込む
		if (getListAdapter() == null) {
			// A null adapter means onCreate skipped the list setup, so there is no loader to
			// restart.
			return;
		}
		// restartLoader drops the current loader and queries the albums again.
		getLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * アルバムのIDから、アルバムアダプター上の位置を調べる
	 * @param albumID
	 * @return 見つからなければ -1
	 */
	private int positionWithAlbumID(long albumID) {
		// A linear scan of adapter ids. With ids 5, 9 and 12, albumID 9 gives 1 and albumID 7
		// gives -1.
		int itemCount = getListAdapter().getCount();
		for ( int p=0; p<itemCount; p++ ) {
			if ( getListAdapter().getItemId(p) == albumID ) {
				return p;
			}
		}
		return -1;
	}

	/**
	 * リストが空の場合のメッセージを表示する
	 * @param message
	 */
	private void setupEmptyView( CharSequence message ) {
		// The empty view comes from the layout and may be absent, hence the null check.
		TextView empryView = (TextView) getListView().getEmptyView();
		if(empryView!=null){
			empryView.setText(message);
		}
	}
}
