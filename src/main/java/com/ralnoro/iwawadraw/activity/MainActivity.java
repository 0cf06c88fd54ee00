/*
 * Main menu of the drawing app, tied to a child profile taken from the launching intent. On each
 * start, handleIntent reads the kid extras and switchUser matches them against a Users list stored
 * as JSON under "users_json". It creates or updates a profile, may move older pictures into
 * "/Pictures/Draw/<uid>/", and publishes that folder in BaseApplication.picturesDir. The buttons
 * set BaseApplication.drawMode and open ColoringActivity or PictureActivity, while a settings
 * dialog built once toggles music, sound effects and theme, writing each choice to BaseApplication
 * fields and shared preferences; BaseApplication.isInitialized decides whether the next start
 * resolves the profile again.
 */
package com.ralnoro.iwawadraw.activity;

import drawing.DrawMode;

import app.config.SoundEffects;
import app.config.FileMover;
import app.config.SharedPrefsHelper;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.google.gson.Gson;
import com.ralnoro.iwawadraw.application.BaseApplication;
import com.ralnoro.iwawadraw.bean.User;
import com.ralnoro.iwawadraw.bean.Users;
import com.skydoves.elasticviews.ElasticImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.ui.FullScreenActivity;
import app.update.net.AppUpdater;

import res.IdRes;
import res.LayoutIds;
import res.StyleIds;
import res.ThemeResIds;

public class MainActivity extends FullScreenActivity implements View.OnClickListener{
	/**
	 * Set by createDrawFolder to the root-relative folder "/Pictures/Draw/<uid>/".
	 */
	private String drawDir;
	private ElasticImageView btnSetting;
	private ElasticImageView exit;
	private Intent intent;
	private String kidName;
	/**
	 * Non-null when the intent carried a "savethereturn" extra, in which case the profile lookup
	 * is skipped.
	 */
	private String savethereturn;
    private AppUpdater updateManager;
	private Dialog dialog;
	private ImageView ivMusic;
	private ImageView ivSound;
	private ImageView ivThemeA;
	private ImageView ivThemeB;
	private ImageView ivThemeC;
	private ElasticImageView ivClose;
	/**
	 * Uid of the active profile; each branch of switchUser assigns it before building
	 * BaseApplication.picturesDir from it.
	 */
	private String currentUid;

	/**
	 * Appends one new User, starting a fresh Users or list when either is null, then rewrites the
	 * whole set to preferences. Existing entries are not checked, so two calls for the same kid
	 * add two records. The second string is stored as lid and the third as lname; both call sites
	 * pass the kid id and then the kid name.
	 */
	private void addUser(Users users, String uuid, String name, String kidName) {
		List<User> list;
		if (users == null) {
			users = new Users();
			list = new ArrayList<>();
		} else {
			list = users.getUser();
			if (list == null) {
				list = new ArrayList<>();
			}
		}
		User user = new User();
		user.setUid(uuid);
		user.setLid(name);
		user.setLname(kidName);
		list.add(user);
		users.setUser(list);
		saveUsers(users);
	}

	/**
	 * Moves pictures from the external-storage root plus currentPath into root plus
	 * "/Pictures/Draw/<uuid>/", e.g. from "/iWawa/Users/kid1/Pictures/iWawaDraw/". With a null
	 * currentPath only drawDir is updated and nothing is moved.
	 */
	private void createDrawFolder(String uuid, String currentPath) {
		String absoluteRootPath = Environment.getExternalStorageDirectory().toString();
		drawDir = "/Pictures/Draw/" + uuid + "/";
		if (currentPath != null) {
			FileMover.moveFiles(absoluteRootPath + currentPath, absoluteRootPath + drawDir, uuid);
		}
	}

	/**
	 * True when the name can serve as exactly one directory level: ".", "..", any '/' and any NUL
	 * character are rejected, so "kid1" passes while "a/b" and ".." do not.
	 */
	private static boolean isSinglePathSegment(String name) {
		return !".".equals(name) && !"..".equals(name)
				&& name.indexOf('/') < 0 && name.indexOf('\0') < 0;
	}

	/**
	 * Resolves the profile for the given kid and points BaseApplication.picturesDir at its folder.
	 * A stored user matches when its lid equals a non-empty kidId or its lname equals a non-empty
	 * kidName; the first match keeps its uid (or gets a millisecond timestamp if it had none) and
	 * is rewritten with the current name and id. With no match, a timestamp uid and a new record
	 * are created, except when a "100000" default record was seen and no name was given; then the
	 * default uid is reused and nothing is added.
	 */
	private void switchUser(String kidName, String kidId) {
		String currentPath = "/Pictures/iWawaDraw/";
		String defaultKidId, defaultUid;
		defaultUid = defaultKidId = null;
		// A null name means a launch without a kid: the old pictures come from
		// "/Pictures/iWawaDraw/" and the storage folder is cleared.
		if (kidName == null) {
			BaseApplication.folderPath = null;
			kidName = "";
		} else {
			// A name that would add extra path levels gives a null path, so createDrawFolder skips
			// the move; "kid1" gives "/iWawa/Users/kid1/Pictures/iWawaDraw/".
			currentPath = isSinglePathSegment(kidName) ? "/iWawa/Users/" + kidName + "/Pictures/iWawaDraw/" : null;
			BaseApplication.folderPath = intent.getStringExtra("iwawahome2.intent.extra.storage");
		}
		if (kidId == null) {
			kidId = "";
		}
		boolean found = false;
		String usersJson = SharedPrefsHelper.getString(this, "users_json", null);
		if (usersJson != null) {
			Users users = new Gson().fromJson(usersJson, Users.class);
			for (User user : users.getUser()) {
				if ((!TextUtils.isEmpty(kidId) && kidId.equals(user.getLid())) || (!TextUtils.isEmpty(kidName) && kidName.equals(user.getLname()))) {
					String uuid = user.getUid();
					if (TextUtils.isEmpty(uuid)) {
						currentUid = "" + new Date().getTime();
						user.setUid(currentUid);
					} else {
						currentUid = uuid;
					}
					user.setLname(kidName);
					user.setLid(kidId);
					saveUsers(users);
					found = true;
					break;
				}
				// Remembered only for the no-match branch below, where a launch without a name
				// reuses this uid instead of adding a record.
				if ("100000".equals(user.getLid())) {
					defaultUid = user.getUid();
					defaultKidId = "100000";
				}
			}
			if (!found) {
				boolean addNew = true;
				if (defaultKidId != null) {
					currentUid = defaultUid;
					if (!TextUtils.isEmpty(kidName)) {
						currentUid = "" + new Date().getTime();
					} else {
						addNew = false;
					}
				} else {
					currentUid = "" + new Date().getTime();
					// With no default record yet, a launch with neither name nor id creates it
					// under kid id "100000".
					if (TextUtils.isEmpty(kidName) && TextUtils.isEmpty(kidId)) {
						kidId = "100000";
					}
				}
				if (addNew) {
					createDrawFolder(currentUid, currentPath);
					addUser(users, currentUid, kidId, kidName);
				}
			}
		} else {
			// No stored list at all: the first profile is created; a plain launch with no extras
			// stores the current milliseconds as uid and "100000" as lid.
			currentUid = "" + new Date().getTime();
			if (TextUtils.isEmpty(kidName) && TextUtils.isEmpty(kidId)) {
				kidId = "100000";
			}
			addUser(null, currentUid, kidId, kidName);
			createDrawFolder(currentUid, currentPath);
		}
		// A uid of "1234" gives "/Pictures/Draw/1234/", the folder PictureActivity queries.
		BaseApplication.picturesDir = "/Pictures/Draw/" + currentUid + "/";
	}

    /**
     * 处理意图
     *
     * @param intent intent
     */
    private void handleIntent(Intent intent) {
        // Stored first because switchUser reads the storage extra from this field.
        this.intent = intent;
        // Runs only while isInitialized is set; in this class onNewIntent, onBackClicked and the
        // exit button set it, and a "savethereturn" intent clears it, so later starts skip the
        // lookup until one of those sets it again.
        if (BaseApplication.isInitialized) {
            savethereturn = intent.getStringExtra("savethereturn");
            if (savethereturn != null) {
            	BaseApplication.isInitialized = false;
            } else {// from home
                kidName = intent.getStringExtra("iwawahome2.intent.extra.kid_name");
                String kidId = intent.getStringExtra("iwawahome2.intent.extra.kid_id");
                switchUser(kidName, kidId);
            }
        }
    }

    /**
     * 音乐按钮点击事件
     *
     * @param v view
     */
    private void toggleMusic(View v) {
    	SoundEffects.play(21);
        // The view's selected state, the static setting and the "music" preference all take the
        // flipped value.
        boolean selected = !BaseApplication.soundSettings[0];
        ivMusic.setSelected(selected);
        BaseApplication.soundSettings[0] = selected;
        SharedPrefsHelper.putBoolean(getApplicationContext(), "music", selected);
        // A new instance is built from the current themeRes as an android.resource URI whenever
        // none exists or music is being switched back on; the one it replaces is released. It is
        // stored in musicPlayer before the calls below use it.
        if (BaseApplication.musicPlayer == null || !selected) {
            if (BaseApplication.musicPlayer != null) {
                BaseApplication.musicPlayer.release();
            }
        	ExoPlayer mediaPlayer = new ExoPlayer.Builder(getApplicationContext()).build();
        	mediaPlayer.setMediaItem(MediaItem.fromUri(new Uri.Builder().scheme("android.resource")
                    .path(Integer.toString(BaseApplication.themeRes)).build()));
        	mediaPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
        	BaseApplication.musicPlayer = mediaPlayer;
        }
        if (BaseApplication.musicPlayer != null) {
            if (!selected) {
            	BaseApplication.musicPlayer.prepare();
            	BaseApplication.musicPlayer.play();
            } else {
            	BaseApplication.musicPlayer.pause();
            }
        }
    }


    /**
     * 音效按钮点击事件
     *
     * @param v view
     */
    private void toggleSound(View v) {
    	SoundEffects.play(21);
        boolean selected = !BaseApplication.soundSettings[1];
        ivSound.setSelected(selected);
        BaseApplication.soundSettings[1] = selected;
        SharedPrefsHelper.putBoolean(getApplicationContext(), "sound", selected);
        // soundMuted always ends up the opposite of the new sound setting.
        if (selected)
            BaseApplication.soundMuted = false;
        else
            BaseApplication.soundMuted = true;
    }


    /**
     * 主题按钮点击事件
     *
     * @param v view
     */
    private void chooseThemeOne(View v) {
    	BaseApplication.themeRes = ThemeResIds.music_theme_a;
        playBackgroundMusic();
        updateThemeSelection(ThemeResIds.music_theme_a);
        // Stores the theme's position (0, 1 or 2 across the three handlers), not the resource id,
        // which goes only into BaseApplication.themeRes.
        SharedPrefsHelper.putInt(this, "resId", 0);
    }


    /**
     * 主题按钮点击事件
     *
     * @param v view
     */
    private void chooseThemeTwo(View v) {
    	BaseApplication.themeRes = ThemeResIds.music_theme_b;
        playBackgroundMusic();
        updateThemeSelection(ThemeResIds.music_theme_b);
        SharedPrefsHelper.putInt(this, "resId", 1);
    }


    /**
     * 主题按钮点击事件
     *
     * @param v view
     */
    private void chooseThemeThree(View v) {
    	BaseApplication.themeRes = ThemeResIds.music_theme_c;
        playBackgroundMusic();
        updateThemeSelection(ThemeResIds.music_theme_c);
        SharedPrefsHelper.putInt(this, "resId", 2);
    }


    /**
     * 关闭按钮
     *
     * @param v view
     */
    private void onCloseClick(View v) {
    	SoundEffects.play(21);
    	dialog.dismiss();
    }

    /**
     * The dialog is not cancelable, so this listener is what closes it on back; only the first
     * press (repeat count 0) acts. Returning false lets the event continue to default handling.
     * this.dialog is used because the parameter of the same name shadows the field.
     */
    private boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.dialog.dismiss();
        }
        return false;
    }



    private void saveUsers(Users users) {
        if (users != null) {
            SharedPrefsHelper.putString(this, "users_json", new Gson().toJson(users));
        }
    }

    /**
     * 创建对话框
     */
    private void showSettingsDialog() {
        BaseApplication.isActivityVisible = true;
        // The dialog and its views are built once and reused; their selected states come from
        // BaseApplication only on this first build and are kept afterwards by the click handlers.
        if (dialog == null) {
            dialog = new Dialog(this, StyleIds.transparentFrameWindowStyle);
            dialog.setContentView(LayoutIds.dialog_setting);
            dialog.setCancelable(false);
            ivClose = dialog.findViewById(IdRes.iv_close);
            ivThemeA = dialog.findViewById(IdRes.iv_theme_a);
            ivThemeB = dialog.findViewById(IdRes.iv_theme_b);
            ivThemeC = dialog.findViewById(IdRes.iv_theme_c);
            ivMusic = dialog.findViewById(IdRes.iv_music);
            ivSound = dialog.findViewById(IdRes.iv_sound);

            updateThemeSelection(BaseApplication.themeRes);
            ivMusic.setSelected(BaseApplication.soundSettings[0]);
            ivSound.setSelected(BaseApplication.soundSettings[1]);
        }

        // Listeners are attached again on every show, replacing the previous ones.
        ivMusic.setOnClickListener(view -> toggleMusic(view));
        ivSound.setOnClickListener(view -> toggleSound(view));
        ivThemeA.setOnClickListener(view -> chooseThemeOne(view));
        ivThemeB.setOnClickListener(view -> chooseThemeTwo(view));
        ivThemeC.setOnClickListener(view -> chooseThemeThree(view));
        ivClose.setOnClickListener(view -> onCloseClick(view));
        dialog.setOnKeyListener((dialog, keyCode, event) -> onDialogKey(dialog, keyCode, event));
        dialog.show();
    }
    @Override
    public void setupViews() {
        btnSetting = findViewById(IdRes.btn_setting);
        findViewById(IdRes.btn_learning).setOnClickListener(this);
        findViewById(IdRes.btn_color).setOnClickListener(this);
        findViewById(IdRes.btn_draw).setOnClickListener(this);
        findViewById(IdRes.btn_album).setOnClickListener(this);
        exit = findViewById(IdRes.btn_exit);
        btnSetting.setOnClickListener(this);
        exit.setOnClickListener(this);
        // Without storage permission the update check is skipped; the buttons are already wired
        // above.
        if (!hasStoragePermission()) {
            return;
        }
        // The updater is fetched once per activity with automatic update off, then asked to check
        // on every setupViews call; onDestroy detaches it.
        if (updateManager == null) {  // 检查更新
            updateManager = AppUpdater.getInstance(this);
            updateManager.setAutoUpdate(false);
            updateManager.setContext(this);
        }
        updateManager.checkUpdate(false);
    }

    @Override
    public View  getLayoutView() {
        return View.inflate(this, LayoutIds.activity_main, null);
    }

    @Override
    public void onBackClicked() {
        // Setting isInitialized makes the next onStart resolve the profile again.
        BaseApplication.isActivityVisible = true;
        BaseApplication.hasSavedImage = true;
        BaseApplication. isInitialized = true;
    }

    /**
     * 主题切换
     *
     * @param value 主题音乐资源
     */
    public void updateThemeSelection(int value){
        // For a known theme exactly one view ends selected; an unknown value returns without
        // changing any. The first two cases fall through to clear the third view, while the third
        // case sets all three and returns. The theme views must first be looked up by
        // showSettingsDialog.
        if (ThemeResIds.music_theme_a == value) {
            ivThemeA.setSelected(true);
            ivThemeB.setSelected(false);
        } else if (ThemeResIds.music_theme_b == value){
            ivThemeA.setSelected(false);
            ivThemeB.setSelected(true);
        } else if (ThemeResIds.music_theme_c == value) {
            ivThemeA.setSelected(false);
            ivThemeB.setSelected(false);
            ivThemeC.setSelected(true);
            return;
        } else {
            return;
        }
        ivThemeC.setSelected(false);
    }

    @Override
    public void onClick(View view) {
	    // Every click clears isActivityVisible, including the settings and exit buttons.
	    BaseApplication.isActivityVisible = false;
        int vId = view.getId();
        Intent intent;
        // The three drawing buttons differ only in drawMode (DRAW also clears isDrawing); each
        // stops this package's START_CALLING_SERVICE service before opening ColoringActivity,
        // while the album button starts that service before opening PictureActivity.
        if (IdRes.btn_learning == vId) { // 临摹
        	BaseApplication.drawMode = DrawMode.LEARNING;
            Intent serviceIntent = new Intent();
            serviceIntent.setPackage(this.getPackageName());
            serviceIntent.setAction("android.intent.action.START_CALLING_SERVICE");
            this.stopService(serviceIntent);
            intent = new Intent(this, ColoringActivity.class);
            startActivity(intent);
        } else if (IdRes.btn_color == vId) { // 动手着色
        	BaseApplication.drawMode = DrawMode.COLORING;
            Intent serviceIntent = new Intent();
            serviceIntent.setPackage(this.getPackageName());
            serviceIntent.setAction("android.intent.action.START_CALLING_SERVICE");
            this.stopService(serviceIntent);
            intent = new Intent(this, ColoringActivity.class);
            startActivity(intent);
        } else if (IdRes.btn_draw == vId) { // 自由画
        	BaseApplication.drawMode = DrawMode.DRAW;
            BaseApplication.isDrawing = false;
            Intent serviceIntent = new Intent();
            serviceIntent.setPackage(this.getPackageName());
            serviceIntent.setAction("android.intent.action.START_CALLING_SERVICE");
            this.stopService(serviceIntent);
            intent = new Intent(this, ColoringActivity.class);
            startActivity(intent);
        } else if (IdRes.btn_album == vId) { // 画册
            Intent serviceIntent = new Intent();
            serviceIntent.setPackage(this.getPackageName());
            serviceIntent.setAction("android.intent.action.START_CALLING_SERVICE");
            this.startService(serviceIntent);
            intent = new Intent(this, PictureActivity.class);
            startActivity(intent);
        } else if (IdRes.btn_setting == vId) { // 设置
            showSettingsDialog();
        } else if (IdRes.btn_exit == vId) { // 关闭画画
        	// Sets isInitialized so a later start resolves the profile again, and pauses the
        	// shared player held in BaseApplication before closing.
        	BaseApplication.isInitialized = true;
            if (BaseApplication.musicPlayer != null) {
            	BaseApplication.musicPlayer.pause();
            }
            finish();
        }
	    // Plays after the action for every id, including exit after finish() and ids no branch
	    // handles.
	    SoundEffects.play(21);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.println("onDestroy");
        BaseApplication.isActivityVisible = true;
        // Detaches this activity from the updater so it no longer holds this context after
        // destruction.
        if (updateManager != null) {
            updateManager.setContext(null);
            updateManager = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back pauses the shared music player, then falls through to default key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (BaseApplication.musicPlayer != null) {
            	BaseApplication.musicPlayer.pause();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
    	// Setting isInitialized first makes handleIntent process the new extras; setIntent makes a
    	// later getIntent in onStart return this same intent.
    	BaseApplication.isInitialized = true;
    	setIntent(intent);
    	handleIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
    	// Profile resolution runs before super.onStart on every start, gated by isInitialized.
    	handleIntent(getIntent());
        super.onStart();
    }
}
