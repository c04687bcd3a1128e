/*
 * Handles the broadcast that the rich-media activity sends when its banner is closed or tapped. It
 * looks up the banner by "bannerId" in the AMRichMedia singleton, clears the showing flag and
 * tells the completion listener whether the banner was clicked. On a click it launches the
 * installed app named by the banner's package and logs the click on a new thread. If no such app
 * can be launched, it opens the banner's redirect URL, with tracking parameters added, through an
 * ACTION_VIEW intent.
 */
package com.pelvevan.sdk.richmedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.general.PelveVanSdk;
import com.pelvevan.sdk.jsonrpc.items.AMRichmediaBanner;

public class AMRichMediaReceiver extends BroadcastReceiver {
	private static final String TAG = "AM_RichMediaReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			AMLogger.d(TAG, "Intent is null");
			return;
		}
		
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			AMLogger.e(TAG, "bundle is null");
			return;
		}
		
		// Missing extras read as 0 and false, so an extra-less broadcast is handled as a click on
		// banner 0, provided that id is in the map.
		final int bannerId = bundle.getInt("bannerId");
		boolean isCloseButton = bundle.getBoolean("closeButton");

		final AMRichmediaBanner banner = AMRichMedia.getInstance().getBannersMap().get(bannerId);
		if (banner == null) {
			AMLogger.e(TAG, "AMRichMediaBanner not found for bannerId: " + bannerId);
			return;
		}
		
		final AMRichMedia.AMRichMediaCompletionListener amRichMediaCompletionListener = AMRichMedia.getInstance().amRichMediaCompletionListener;
		if (isCloseButton) {
			AMRichMedia.getInstance().setIsShowing(false);
			if (amRichMediaCompletionListener != null) {
				amRichMediaCompletionListener.completion(true, false);
			}
		} else {
			AMRichMedia.getInstance().setIsBannerClicked(bannerId);
			AMRichMedia.getInstance().setIsShowing(false);
			if (amRichMediaCompletionListener != null) {
				amRichMediaCompletionListener.completion(true, true);
			}
			
			Intent intentForOpenApp = getIntentForOpenApplication(banner);
			if (intentForOpenApp != null) {
				AMLogger.d(TAG, "intent for open application from banner: " + banner);
				PelveVanSdk.getContext().startActivity(intentForOpenApp);
				
				// Logging runs on its own thread because logClick calls sync, which builds and
				// starts the RPC request.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						AMRichMedia.getInstance().logger.logClick(bannerId, AMRichMedia.getInstance().getCurrentLanguage());
					}
				}).start();
			} else {
				// trackUrl and the redirect launch both run on a new thread rather than inside
				// onReceive.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						String url = AMRichMedia.getInstance().logger.trackUrl(banner.getRedirectUrl());
						AMLogger.d(TAG, "url for redirect: " + url);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						PelveVanSdk.getContext().startActivity(intent);
					}
				}).start();
			}	
		}
	}
	
	/**
	 * Returns null when the banner has no package name or the package manager finds no launch
	 * intent for it, which sends the caller to the redirect path. FLAG_ACTIVITY_NEW_TASK is added
	 * because the intent is started from the SDK context, not from an activity.
	 */
	private Intent getIntentForOpenApplication(AMRichmediaBanner banner) {
		Intent result = null;
		String packageName = banner.getPackageName();
		if (packageName != null) {
			result = PelveVanSdk.getContext().getPackageManager().getLaunchIntentForPackage(packageName);
			if (result != null) {
				result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		}
		return result;
	}

}
