/*
 * Shows a full-screen dialog that offers to exit or to install the package named by
 * IWAWAHOME_PACKAGENAME, with a randomly chosen image and text pair as its advert. onCreate sets
 * the window flags and then calls init, which inflates the layout and gives all three buttons the
 * same click handler. That handler passes each choice to the listener given through
 * setClicklistener. It calls that listener without a null check, so the listener must be set
 * before any button is tapped.
 */
package com.ralnoro.iwawa.exitdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Random;

public class ConfirmDialog extends Dialog {

	private Context context;
	private OnExitDialogListener mOnExitDialogListener;
	private static final String IWAWAHOME_PACKAGENAME = "com.ralnoro.iwawa.iwawahome";
	private static final String GOOGLE_PLAY = "com.android.vending";

	/**
	 * imgArray and txtArray are read at the same index, so an image and its text stay paired only
	 * while both arrays keep the same length and order.
	 */
	private int[] imgArray = new int[] {
			R.drawable.exitdialog_ad_img_iwawa_01,
			R.drawable.exitdialog_ad_img_iwawa_02,
			R.drawable.exitdialog_ad_img_iwawa_03,

	};
	private int[] txtArray = new int[] {
			R.string.exitdialog_ad_txt_introduction_01,
			R.string.exitdialog_ad_txt_introduction_02,
			R.string.exitdialog_ad_txt_introduction_03,

	};

	public ConfirmDialog(Context context) {

		super(context, R.style.Mdialog);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


                setSystemUiVisibility();
		init();

	}

	private void setSystemUiVisibility() {
		// Only runs on API 19 and up; older versions keep the window as the style leaves it.
		if (Build.VERSION.SDK_INT >= 19) {
			Window window = getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// immersive full screen with hidden navigation
			int uiOptions = 2822;
			window.getDecorView().setSystemUiVisibility(uiOptions);
		}
	}

	public void init() {

		LayoutInflater inflater = LayoutInflater.from(context);
		// The view is inflated with no parent and set as content, and the later findViewById
		// lookups search this view.
		View view = inflater.inflate(R.layout.exit_dialog, null);
		setContentView(view);
		Button mConfirm = (Button) view.findViewById(R.id.confirm);
		Button mCancel = (Button) view.findViewById(R.id.cancel);
		Button mInstall = (Button) view.findViewById(R.id.install);
		ImageView mExitdialogAdImgIwawa = (ImageView) view.findViewById(R.id.exitdialog_ad_img_iwawa);
		TextView mExitdialogAdTxtIntroduction = (TextView) view.findViewById(R.id.exitdialog_ad_txt_introduction);

		mConfirm.setOnClickListener(new clickListener());
		mCancel.setOnClickListener(new clickListener());
		mInstall.setOnClickListener(new clickListener());
		
		// One index selects both the image and its text.
		int index = getRandom();
		System.out.println("index："+index);
		mExitdialogAdImgIwawa.setBackgroundResource(imgArray[index]);
		mExitdialogAdTxtIntroduction.setText(context.getResources().getString(
				txtArray[index]));

	}

	public void setClicklistener(OnExitDialogListener mOnExitDialogListener) {
		this.mOnExitDialogListener = mOnExitDialogListener;
	}

	private class clickListener implements android.view.View.OnClickListener {
		public void onClick(View v) {
			int id = v.getId();
			// Confirm does not dismiss the dialog here; what happens next is up to the listener.
			if (id == R.id.confirm) {
				mOnExitDialogListener.onConfirm();
			} else if (id == R.id.cancel) {
				// Cancel closes the dialog before telling the listener, while install below leaves
				// it open.
				dismiss();
				mOnExitDialogListener.onCancel();
			} else if (id == R.id.install) {
				installIwawa(context);
				mOnExitDialogListener.onInstall();
			}
		}
	}

	private void installIwawa(Context mContext) {
		String marketpkg = "";
		// When the GOOGLE_PLAY package is absent, marketpkg stays empty, the intent is not pinned
		// to a package, and the system picks any app that handles market: URIs.
		if (InstallUtils.isInstallation(mContext, GOOGLE_PLAY)) {
			marketpkg = GOOGLE_PLAY;
		}
		launchAppDetail(mContext, "com.ralnoro.iwawa.iwawahome", marketpkg);
	}

	private void launchAppDetail(Context mContext, String appPkg,
			String marketPkg) {
		try {
			if (!TextUtils.isEmpty(appPkg)) {
				Uri uri = Uri.parse("market://details?id=" + appPkg);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				if (!TextUtils.isEmpty(marketPkg)) {
					intent.setPackage(marketPkg);
				}
				// FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an
				// Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	/**
	 * 取随机数
	 */
	private int getRandom(){
		int min = 0;
		int max = imgArray.length;
		Random random = new Random();
		// With three images, max is 3 and nextInt(3) gives 0 to 2. Taking that modulo 4 and adding
		// 0 leaves it unchanged, so the result is always a valid index.
		return random.nextInt(max)%(max-min+1) + min;
	}
	
}
