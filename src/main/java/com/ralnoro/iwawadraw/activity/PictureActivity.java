/*
 * Gallery screen that gathers picture locations on a background thread, then shows them in a grid
 * and in a single-picture view. loadPictures chooses a MediaStore query or a filesystem scan, and
 * either loader posts to uiHandler, which builds the adapter on the main thread once picturePaths
 * is complete. showPicture, navigatePicture, deleteCurrentPicture and refreshSelection keep the
 * shared index and path in range as pictures are browsed or removed. The destroyed flag, set in
 * onDestroy, stops either loader, and a broadcast receiver keeps MediaScanner's storage paths in
 * step with mounts.
 */
package com.ralnoro.iwawadraw.activity;

import media.MediaScanner;

import app.config.SoundEffects;
import app.config.GridSpacingDecoration;
import app.config.ScreenSize;
import app.config.StorageUtils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnoro.iwawadraw.application.BaseApplication;
import com.ralnoro.iwawadraw.view.PritureImageView;
import com.skydoves.elasticviews.ElasticImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.ui.FullScreenActivity;
import adapter.ThumbnailAdapter;
import listener.PictureListener;

import res.DimenRes;
import res.IdRes;
import res.LayoutIds;
import res.StringRes;

/**
 * 查看图片
 */
@SuppressLint("NewApi")
public class PictureActivity extends FullScreenActivity implements View.OnClickListener, PictureListener {
	/**
	 * Album screen. It lists PNG drawings for the current profile in a 4-column grid and shows one
	 * at a time with previous, next and delete. The current index lives in
	 * BaseApplication.currentPictureIndex and its path in currentPicturePath.
	 */
	public RecyclerView thumbnailList;
	public ProgressBar loadingBar;
	public RelativeLayout detailLayout;
	public ImageView closeButton;
	public PritureImageView pictureView;
	public ElasticImageView deleteButton;
	public ElasticImageView backButton;
	public ElasticImageView prevButton;
	public ElasticImageView nextButton;
	private LinearLayout leftPanel;
	private LinearLayout toolbarPanel;
	/**
	 * 15.5% of the screen width, truncated: 1920 gives 297.
	 */
	private int pictureWidth;
	private LinearLayout.LayoutParams leftLayoutParams;
	private RelativeLayout.LayoutParams centerLayoutParams;
	private boolean detailVisible;
	private ThumbnailAdapter thumbnailAdapter;
	/**
	 * Filled by a loader thread and read on the main thread only after uiHandler's message, when
	 * the adapter is built around this same list; deletions remove from it and notify the adapter.
	 */
	List<String> picturePaths = new ArrayList<String>();
	/**
	 * Polled by both loader threads, which then return without posting to uiHandler.
	 */
	private boolean destroyed = false;
	/**
	 * Request code compared in onActivityResult.
	 */
	private int deleteRequestCode = 1;

	/**
	 * The list holds content URI strings on SDK 29+ and file paths below it, which is why
	 * deleteCurrentPicture splits on the same check. The bar stays visible until setupThumbnails
	 * hides it.
	 */
	private void loadPictures() {
		loadingBar.setVisibility(View.VISIBLE);
		if (Build.VERSION.SDK_INT >= 29) {
			queryMediaStorePictures();
		} else {
			scanFileSystemPictures();
		}
	}

	/*
	* 初始化监听
	* */
	private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered for the "file" scheme, so the data path is the mount point; a mount adds
			// it to MediaScanner's paths and the three removal actions drop it.
			if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
				MediaScanner.addPath(intent.getData().getPath());
			} else {
				MediaScanner.removePath(intent.getData().getPath());
			}
		}
	};

	/**
	 * 更新前进和后退按钮
	 */
	private void updateNavButtons() {
		// With 5 pictures, index 0 hides previous and index 4 hides next; a single picture hides
		// both. On an empty list the last index is -1, so at index 0 only previous is hidden.
		if (BaseApplication.currentPictureIndex == 0) {
			prevButton.setVisibility(View.GONE);
		} else {
			prevButton.setVisibility(View.VISIBLE);
		}
		if (BaseApplication.currentPictureIndex == picturePaths.size() - 1) {
			nextButton.setVisibility(View.GONE);
		} else {
			nextButton.setVisibility(View.VISIBLE);
		}
		// The restore button stays hidden until the picture view reports a transform through
		// onPinch.
		closeButton.setVisibility(View.GONE);
	}

	@Override
	public void onPinch() {
		closeButton.setVisibility(View.VISIBLE);
	}

	private void showPicture(int position) {
		SoundEffects.play(31);
		// Index and path are stored before showDetail because its updateNavButtons call reads the
		// index.
		BaseApplication.currentPicturePath = picturePaths.get(position);
		BaseApplication.currentPictureIndex = position;
		showDetail();
		loadCurrentImage();
	}

	private static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
	/**
	 * 条目点击事件
	 *
	 * @param position 索引
	 */
	private void onThumbnailSelected(int position) {
		showPicture(position);
	}

	/**
	 * 前进和后退点击事件
	 *
	 * @param navigation 0 后退, 1 前进
	 */
	private void navigatePicture(int navigation) {
		SoundEffects.play(31);
		// Zoom is reset before switching; a step out of range leaves the index unchanged but the
		// buttons are still refreshed.
		pictureView.reset();
		if (navigation == 0) {
			if (BaseApplication.currentPictureIndex > 0 && BaseApplication.currentPictureIndex - 1 < picturePaths.size()) {
				BaseApplication.currentPictureIndex = BaseApplication.currentPictureIndex - 1;
				loadCurrentImage();
			}
		} else {
			if (BaseApplication.currentPictureIndex + 1 < picturePaths.size()) {
				BaseApplication.currentPictureIndex = BaseApplication.currentPictureIndex + 1;
				loadCurrentImage();
			}
		}
		updateNavButtons();
	}

	/**
	 * Runs after a removal: an empty list leaves the detail view through onBackClicked, otherwise
	 * the index is clamped to the last picture, e.g. deleting index 2 of 3 leaves size 2 and index
	 * 1. loadCurrentImage is skipped on an empty list because no index exists to read.
	 */
	private void refreshSelection() {
		// re select
		if (picturePaths.size() == 0) {
			onBackClicked();
		} else if (BaseApplication.currentPictureIndex >= picturePaths.size()) {
			BaseApplication.currentPictureIndex = picturePaths.size() - 1;
		}
		if (picturePaths.size() > 0) {
			loadCurrentImage();
		}
		updateNavButtons();
	}


	/**
	 * Called once per load by uiHandler; the grid has 4 columns, matching the count given to the
	 * spacing decoration.
	 */
	private void setupThumbnails() {
		loadingBar.setVisibility(View.GONE);
		thumbnailAdapter = new ThumbnailAdapter(picturePaths, (position) -> onThumbnailSelected(position));
		int columnsSpacing = getResources().getDimensionPixelOffset(DimenRes.grid_spacing);
		thumbnailList.addItemDecoration(new GridSpacingDecoration(4, columnsSpacing));
		thumbnailList.setLayoutManager(new GridLayoutManager(getApplicationContext(), 4));
		thumbnailList.setAdapter(thumbnailAdapter);
	}

	private void loadCurrentImage() {
		// The path is recomputed from the index, so callers only need to set the index.
		BaseApplication.currentPicturePath = picturePaths.get(BaseApplication.currentPictureIndex);
		com.bumptech.glide.Glide.with(getApplicationContext())
				.load(BaseApplication.currentPicturePath).into(pictureView);
	}

	@Override
	@SuppressLint("WrongViewCast")
	public View getLayoutView() {

		View view = View.inflate(this, LayoutIds.activity_picture, null);
		leftPanel = view.findViewById(IdRes.ll_left_panel);
		toolbarPanel = view.findViewById(IdRes.ll_toolbar);
		detailLayout = view.findViewById(IdRes.rl_detail);
		pictureView = view.findViewById(IdRes.iv_picture);
		deleteButton = view.findViewById(IdRes.btn_delete);
		backButton = view.findViewById(IdRes.btn_back);
		prevButton = view.findViewById(IdRes.btn_prev);
		nextButton = view.findViewById(IdRes.btn_next);
		closeButton = view.findViewById(IdRes.iv_restore);
		thumbnailList = view.findViewById(IdRes.rv_thumbnails);
		loadingBar = view.findViewById(IdRes.pb_loading);
		pictureWidth = (int) (BaseApplication.screenWidth * 0.155);
		if (leftLayoutParams == null) {
			leftLayoutParams = new LinearLayout.LayoutParams(pictureWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		}
		// Both parameter objects are created once and reused if the layout is inflated again.
		if (centerLayoutParams == null) {
			centerLayoutParams = new RelativeLayout.LayoutParams(ScreenSize.width, ScreenSize.height);
		}
		leftPanel.setLayoutParams(leftLayoutParams);
		pictureView.setLayoutParams(leftLayoutParams);
		centerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// The picture view ends up centered at ScreenSize.width by ScreenSize.height.
		pictureView.setLayoutParams(centerLayoutParams);
		// Registers this activity so the picture view can call onPinch.
		pictureView.setOnListener(this);
		return view;
	}

	@Override
	public void onBackClicked() {
		SoundEffects.play(29);
		// In the detail view, back returns to the grid and clears the zoom; otherwise it requests
		// garbage collection and closes the screen.
		if (detailVisible) {
			hideDetail();
			pictureView.reset();
			closeButton.setVisibility(View.GONE);
		} else {
			System.gc();
			finish();
		}
	}

	/**
	 * On SDK 29+, currentPicturePath is a content URI deleted through the resolver; otherwise it is a
	 * file path. If the delete throws, the exception is logged and the list is left unchanged.
	 */
	public void deleteCurrentPicture() {
		try {
			if (Build.VERSION.SDK_INT >= 29) {
				getContentResolver().delete(Uri.parse(BaseApplication.currentPicturePath), null, null);
			} else {
				StorageUtils.deleteFile(BaseApplication.currentPicturePath);
			}
			// Removal is by position, so currentPictureIndex must still point at the deleted
			// picture; refreshSelection then clamps it.
			picturePaths.remove(BaseApplication.currentPictureIndex);
			thumbnailAdapter.notifyDataSetChanged();
			refreshSelection();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setupViews() {
		// Initialized before the receiver and the loaders, which read MediaScanner's storage
		// paths.
		MediaScanner.init(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		intentFilter.addDataScheme("file");
		// Registered here and unregistered in onDestroy.
		registerReceiver(mediaReceiver, intentFilter);
		deleteButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		prevButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		// Stays hidden until a thumbnail is chosen.
		detailLayout.setVisibility(View.INVISIBLE);
		loadPictures();
	}


	public void scanFileSystemPictures() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				// destroyed is checked once per storage directory.
				for (String iWawaDir : MediaScanner.storagePaths) {
					if (destroyed) {
						return;
					}
					String path = StorageUtils.getDirPath(iWawaDir);
					System.out.println("path:" + path);
					File file = new File(path);
					final File[] files = file.listFiles();
					if (files != null) {
						// Arrays.asList is backed by the array, so this sorts files itself, oldest
						// first by lastModified; the reverse loop below then adds the newest
						// first.
						Collections.sort(Arrays.asList(files), new Comparator<File>() {
							@Override
							public int compare(File o1, File o2) {
								if (o1.lastModified() < o2.lastModified()) {
									return -1;
								} else if (o1.lastModified() == o2.lastModified()) {
									return 0;
								} else {
									return 1;
								}
							}
						});
						for (int i = files.length - 1; i >= 0; i--) {
							if (this.isInterrupted()) {
								break;
							}
							String fileName = files[i].getName();
							// Any name containing ".png" matches, e.g. "a.png" and "a.png.bak".
							if (fileName.lastIndexOf(".png") != -1) {
								System.out.println(path + fileName);
								picturePaths.add(path + fileName);
							}
						}
					}
				}

				// Posted after every directory is read, so the grid appears only when the scan
				// ends.
				uiHandler.sendEmptyMessage(0);
			}
		};
		thread.start();
	}

	public void queryMediaStorePictures() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				Cursor cursor = null;
				Uri contentUri = MediaStore.Images.Media.getContentUri("external");
				String[] projection = new String[]{
						MediaStore.Images.Media._ID,
						MediaStore.Images.Media.DATA,
						MediaStore.Images.Media.DATE_ADDED,
						MediaStore.Images.Media.DATA,
						MediaStore.MediaColumns.RELATIVE_PATH
				};
				String selection = MediaStore.MediaColumns.RELATIVE_PATH + "=?";
				// Matches rows whose relative path equals picturesDir without its leading slash:
				// "/Pictures/Draw/1234/" becomes "Pictures/Draw/1234/".
				String[] selectionArgs = new String[]{BaseApplication.picturesDir.substring(1)};
				// Highest _ID first, so the most recently inserted rows lead.
				String sortOrder = MediaStore.Audio.Media._ID + " desc";
				try {
					cursor = getContentResolver().query(contentUri, projection, selection, selectionArgs, sortOrder);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (cursor != null) {
					while (cursor.moveToNext()) {
						// Closing and returning without posting means setupThumbnails never runs
						// after destroy.
						if (destroyed) {
							cursor.close();
							return;
						}
						int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
						int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
						String path;
						if (android.os.Build.VERSION.SDK_INT > 28) {
							path = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
									.buildUpon().appendPath(String.valueOf(cursor.getInt(idIndex))).build().toString();
							System.out.println(path);
						} else {
							path = cursor.getString(dataIndex);
						}

						picturePaths.add(path);
					}
					cursor.close();
				}

				uiHandler.sendEmptyMessage(0);
			}
		};
		thread.start();
	}

	/**
	 * Created while the activity is constructed on the main thread, so its looper is the main one;
	 * any message builds the grid, as the message code is not checked.
	 */
	private Handler uiHandler = new Handler(Looper.myLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			setupThumbnails();
		}
	};

	public void showDetail() {
		detailVisible = true;
		detailLayout.setVisibility(View.VISIBLE);
		toolbarPanel.setVisibility(View.INVISIBLE);
		updateNavButtons();
	}

	public void hideDetail() {
		// Clearing the background, the zoom and the restore button means the next picture opens
		// clean.
		detailLayout.setBackground(null);
		detailLayout.setVisibility(View.INVISIBLE);
		toolbarPanel.setVisibility(View.VISIBLE);
		pictureView.reset();
		closeButton.setVisibility(View.GONE);
		detailVisible = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		try {
			// Only request code 1 is handled.
			if (requestCode == deleteRequestCode && resultCode == RESULT_OK) {
				System.out.println("删除成功");
				SoundEffects.play(23);
				hideDetail();
				// Unlike deleteCurrentPicture, this path hides the detail view and does not call
				// refreshSelection.
				picturePaths.remove(BaseApplication.currentPictureIndex);
				thumbnailAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		final int vId = view.getId();
		if (IdRes.btn_delete == vId) { // 删除
			// Deletion runs only from the confirm button; cancel just dismisses the dialog.
			new AlertDialog.Builder(PictureActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(StringRes.delete_confirm).setPositiveButton(StringRes.dialog_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SoundEffects.play(23);
					deleteCurrentPicture();
				}
			}).setNegativeButton(StringRes.cancel, (dialog, which) -> dismissDialog(dialog, which)).show();
		} else if (IdRes.btn_back == vId) { // 返回
			onBackClicked();
		} else if (IdRes.btn_prev == vId || IdRes.btn_next == vId) { // 向前或向后
			// 0 means previous and 1 means next, as navigatePicture expects.
			int status = 0;
			if (IdRes.btn_next == vId) { // 向后
				status = 1;
			}
			navigatePicture(status);
		} else if (IdRes.iv_restore == vId) { // 还原
			// Restore resets the zoom and hides itself until the next pinch.
			pictureView.reset();
			closeButton.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mediaReceiver);
		// Loader threads see this flag and stop; the receiver is already gone by then.
		destroyed = true;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware back goes through onBackClicked and is consumed, so it leaves the detail view
		// before it closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackClicked();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
