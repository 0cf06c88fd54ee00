/*
 * Shows the activity_teaching layout through BaseActivity, with no data setup, and finishes the
 * activity on back.
 */
package com.ralnoro.iwawadraw.activity;

import android.view.View;

import com.ralnoro.iwawa.iwawadraw.R;

public class TeachingActivity extends BaseActivity {
    @Override
    public View initView() {
        View view = View.inflate(this, R.layout.activity_teaching, null);
        return view;
    }

    @Override
    public void initData() {

    }

    @Override
    public void goBack() {
        finish();
    }
}
