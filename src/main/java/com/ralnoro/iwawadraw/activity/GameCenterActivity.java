/*
 * Screen with a back button and an install button. Install opens the market details page for
 * GAMECENTER_PACKAGENAME, pinned to the GOOGLE_PLAY package when it is installed and left to any
 * market handler otherwise. BaseActivity sets the view from initView before calling initData, so
 * the lookups in initData find the layout's buttons.
 */
package com.ralnoro.iwawadraw.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.ralnoro.iwawa.iwawadraw.R;
import com.ralnoro.iwawa.exitdialog.InstallUtils;

public class GameCenterActivity extends BaseActivity implements View.OnClickListener{
    private static final String GAMECENTER_PACKAGENAME = "com.ralnoro.key.gamecenter";
    private static final String GOOGLE_PLAY = "com.android.vending";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initData() {
        findViewById(R.id.btn_install).setOnClickListener(this);
        findViewById(R.id.iv_gamecenter_back).setOnClickListener(this);
    }

    @Override
    public View initView() {
        View view = View.inflate(this, R.layout.activity_gamecenter, null);
        return view;
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_gamecenter_back:
                // Finishes without clearing BaseApplication.isActivityVisible, unlike backib, so
                // BaseActivity.onPause pauses the shared player.
                finish();
                break;
            case R.id.btn_install:
                // An empty marketpkg leaves the intent unpinned, so any app handling market: URIs
                // can open it.
                String marketpkg = "";
                if (InstallUtils.isInstallation(this,GOOGLE_PLAY)) {
                    marketpkg = GOOGLE_PLAY;
                }
                launchAppDetail(GAMECENTER_PACKAGENAME,marketpkg);
                break;
        }
    }

    public void launchAppDetail(String appPkg, String marketPkg) {
        try {
            // An empty package name opens nothing.
            if (TextUtils.isEmpty(appPkg)) return;
            Uri uri = Uri.parse("market://details?id=" + appPkg);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(marketPkg)) {
                intent.setPackage(marketPkg);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
