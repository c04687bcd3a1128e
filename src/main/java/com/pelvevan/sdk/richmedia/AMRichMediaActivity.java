/*
 * Shows a cached rich-media banner image over a translucent dark backdrop and reports what the
 * user chose by broadcast. onCreate reads the banner content id and file extension from the
 * launching intent, builds the view tree in code, then loads the image file that matches the
 * current orientation. onConfigurationChanged reloads that image when the orientation changes.
 * Tapping the image broadcasts an open request, and tapping the backdrop, the close button or Back
 * broadcasts a close request; in each case the activity then finishes. A later intent whose
 * FINISHED_ACTION extra is true also finishes it.
 */
package com.pelvevan.sdk.richmedia;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.general.PelveVanSdk;
import com.pelvevan.sdk.jsonrpc.items.AMRichmediaBanner;

public class AMRichMediaActivity extends Activity {
	private static final String TAG = "AM_RichMediaActivity";
	
	/**
	 * Extra keys for the launching intent: EXTENSION_KEY holds a string and CONTENT_ID_KEY an int,
	 * both read in init. FINISHED_ACTION is a boolean extra checked only in onNewIntent.
	 */
	public static final String EXTENSION_KEY = "EXTENSION_KEY";
	public static final String CONTENT_ID_KEY = "CONTENT_ID_KEY";
	public static final String FINISHED_ACTION = "FINISHED_ACTION";
	
	private FrameLayout imageContainer;
	private ImageView imageView;
	
	/**
	 * Set once in init and sent as "bannerId" in every broadcast. If the extras are missing it
	 * stays 0 and extension stays null.
	 */
	private int currentBannerContentId;
	private String extension;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Order matters. init must run first because the image file name is built from
		// currentBannerContentId and extension. The layout must exist before updateUI because
		// initImage writes into imageView, which generateRichMediaLayout creates.
		init();
		setContentView(generateRichMediaLayout());
		updateUI(getResources().getConfiguration());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			if (intent.getBooleanExtra(FINISHED_ACTION, false)) {
				finish();
			}
		}
	}
	
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		updateUI(newConfig);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled as a close, so the receiver gets the same broadcast as the close button.
		// The event is consumed, so the default Back handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			sendCloseButtonIntent();
			
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		// Drops the bitmap from the view before destruction so the decoded image is no longer
		// referenced by it.
		imageView.setImageBitmap(null);
		imageView.destroyDrawingCache();
		
		super.onDestroy();
	}
	
	private void init() {
		Intent intent = getIntent();
		if (intent == null) {
			AMLogger.e(TAG, "Intent is null");
			return;
		}
		
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			AMLogger.e(TAG, "Bundle is null");
			return;
		}
		
		extension = bundle.getString(EXTENSION_KEY);
		currentBannerContentId = bundle.getInt(CONTENT_ID_KEY);
		AMLogger.d(TAG, "currentBannerContentId: " + currentBannerContentId + " extension: " + extension);
	}
	
	/**
	 * Builds the path as the SDK cache directory, "/", then the name from
	 * AMRichmediaBanner.getFileName. BitmapFactory.decodeFile returns null if the file is missing
	 * or cannot be decoded, so the view is simply left empty. The old bitmap is cleared before the
	 * new one is set.
	 */
	private void initImage(String orientation) {
		String filename = AMRichmediaBanner.getFileName(currentBannerContentId,
                orientation, extension);
		
		Bitmap bitmap = BitmapFactory.decodeFile(PelveVanSdk.getCacheDirectory() + "/" + filename);
		imageView.setImageBitmap(null);
		imageView.destroyDrawingCache();
		imageView.setImageBitmap(bitmap);
		
		AMLogger.d(TAG, "fileName: " + filename);
	}
	
	private void updateUI(Configuration configuration) {
		int orientation = configuration.orientation;
		String ori;
		// Maps the platform orientation to the label passed into the file name. For example,
		// ORIENTATION_LANDSCAPE gives "landscape", so the landscape image is loaded. Any other
		// value gives "empty".
		switch (orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			ori = "portrait";
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			ori = "landscape";
			break;
		default:
			ori = "empty";
			break;
		}
		initImage(ori);
	}	
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private View generateRichMediaLayout() {
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		
		FrameLayout parentLayout = new FrameLayout(this);
		parentLayout.setLayoutParams(layoutParams);
		parentLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendCloseButtonIntent();
			}
		});
		// The alpha byte b3 is 179 of 255, so the backdrop is black at about 70% opacity and the
		// screen behind shows through.
		parentLayout.setBackgroundColor(Color.parseColor("#b3000000"));
		
		FrameLayout.LayoutParams richMediaLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		richMediaLayoutParams.gravity = Gravity.CENTER;
		
		imageContainer = new FrameLayout(this);
		imageContainer.setLayoutParams(richMediaLayoutParams);
		
		FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		imageLayoutParams.gravity = Gravity.CENTER;
		
		imageView = new ImageView(this);
		imageView.setLayoutParams(imageLayoutParams);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setAdjustViewBounds(true);
		// The image has its own click listener and consumes its taps, so a tap on the banner opens
		// it instead of reaching the backdrop's close listener.
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendOpenAppIntent();
			}
		});
		
		FrameLayout.LayoutParams closeButtonLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// The button is placed at the top end corner of imageContainer, which wraps the image, so
		// it overlays the banner's corner rather than the screen's.
		closeButtonLayoutParams.gravity = Gravity.END | Gravity.TOP;
		
		ImageView button = new ImageView(this);
		button.setLayoutParams(closeButtonLayoutParams);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendCloseButtonIntent();
			}
		});
		
		// close button image is embedded as a byte array
		final int bitmapLength = 4932;
		// Decodes the first bitmapLength bytes of the embedded array. That length must not exceed
		// the array's size.
		Bitmap bitmap = BitmapFactory.decodeByteArray(CloseButton.array , 0, bitmapLength);
		
		BitmapDrawable closeDrawable = new BitmapDrawable(getResources(), bitmap);
		// View.setBackground exists only from API 16, so older devices use the deprecated
		// setBackgroundDrawable.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			button.setBackground(closeDrawable);
		} else {
			button.setBackgroundDrawable(closeDrawable);
		}
		imageContainer.addView(imageView);
		imageContainer.addView(button);
		
		parentLayout.addView(imageContainer);
		return parentLayout;
	}
	
	
	private void closeActivity() {
		finish();
	}
	
	/**
	 * The broadcast action is this app's own package name, with extras closeButton=true and the
	 * current bannerId. The activity finishes right after sending.
	 */
	private void sendCloseButtonIntent() {
		String packageName = getPackageName();
		
		AMLogger.d(TAG, "create intent for packageName: " + packageName);
		Intent intent = new Intent();
		intent.setAction(packageName);
		
		Bundle bundle = new Bundle();
		bundle.putBoolean("closeButton", true);
		bundle.putInt("bannerId", currentBannerContentId);
		
		intent.putExtras(bundle);
		sendBroadcast(intent);
		
		closeActivity();
	}

	/**
	 * Sends the same broadcast but with closeButton=false, which the receiver handles as a click
	 * on the banner.
	 */
	private void sendOpenAppIntent() {
		String packageName = getPackageName();
		
		AMLogger.d(TAG, "create intent for packageName: " + packageName);
		Intent intent = new Intent();
		intent.setAction(packageName);
		
		Bundle bundle = new Bundle();
		bundle.putBoolean("closeButton", false);
		bundle.putInt("bannerId", currentBannerContentId);
		
		intent.putExtras(bundle);
		sendBroadcast(intent);
		
		closeActivity();
	}
}
