/*
 * Queues banner show and click events and reports them to a JSON-RPC endpoint. logShowing and
 * logClick append a [bannerContentId, languageCode] pair to the shows or clicks list and call sync
 * immediately. sync takes a snapshot of both lists and clears them, builds one update method per
 * entry, and sends all methods in a single JsonRpcRequest. Entries are put back for a later sync
 * when their own method reports an error, when the whole request reports an error, or when
 * starting it throws IOException. trackUrl separately adds device identifiers to a redirect URL.
 */
package com.pelvevan.sdk.richmedia;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.general.AMUtils;
import com.pelvevan.sdk.general.PelveVanSdk;
import com.pelvevan.sdk.jsonrpc.JsonRpcRequest;
import com.pelvevan.sdk.jsonrpc.methods.BaseJsonRpcMethod;
import com.pelvevan.sdk.jsonrpc.methods.UpdateClicksCountRpcMethod;
import com.pelvevan.sdk.jsonrpc.methods.UpdateShowsCountRpcMethod;
import com.pelvevan.sdk.jsonrpc.responses.RpcError;
import com.pelvevan.sdk.jsonrpc.responses.RpcResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AMRichMediaLogger {
	private static final String TAG = "AM_RichMediaLogger";
	
	/**
	 * Each element is a two-item array: index 0 is the banner content id as a decimal string and
	 * index 1 is the language code. Entries that fail to send are appended here again.
	 */
	private List<String[]> shows;
	private List<String[]> clicks;
	
	public AMRichMediaLogger() {
		shows = new ArrayList<String[]>();
		clicks = new ArrayList<String[]>();
	}
	
	public void sync() {
		List<BaseJsonRpcMethod> methodsArray = new ArrayList<BaseJsonRpcMethod>();
		
		// The loop and the error callbacks work from this snapshot. New events and re-queued
		// failures go into the cleared list and wait for the next sync.
		final List<String[]> showCounters = new ArrayList<String[]>(shows);
		shows.clear();
		for (String[] showCounter : showCounters) {
			String uid = PelveVanSdk.getUUID();
			String bannerContentId = showCounter[0];
			String languageCode = showCounter[1];
			// Each queued entry counts as one. Two shows of the same banner become two separate
			// methods, not one method with count "2".
			String count = "1";
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("sdkVersion", PelveVanSdk.getSdkVersion());
			args.put("appVersion", PelveVanSdk.getAppVersion());
			args.put("uid", uid);
			args.put("bannerContentId", bannerContentId);
			args.put("languageCode", languageCode);
			args.put("count", count);
			String test = AMUtils.getInstance().isTestDevice() ? "1" : "0";
			args.put("test", test);
			
			UpdateShowsCountRpcMethod method = new UpdateShowsCountRpcMethod(args);
			method.setUpdateShowsCountListener(new UpdateShowsCountRpcMethod.UpdateShowsCountListener() {
				
				@Override
				public void complete(String response, RpcError error) {
					if (error != null) {
						// Only this entry is re-queued, so each failed call is sent once on retry.
						shows.add(showCounter);
						AMLogger.e(TAG, "richmedia.updateShowsCount() with error: " + error);
						return;
					}
					AMLogger.d(TAG, "richmedia.updateShowsCount() response: " + response);
				}
			});
			methodsArray.add(method);
		}
		
		final List<String[]> clickCounters = new ArrayList<String[]>(clicks);
		clicks.clear();
		for (String[] clickCounter : clickCounters) {
			String uid = PelveVanSdk.getUUID();
			String bannerContentId = clickCounter[0];
			String languageCode = clickCounter[1];
			String count = "1";
			
			// Unlike shows, clicks also carry the device identifiers, wrapped as a JSON object
			// under "deviceId".
			Map<String, String> deviceId = new HashMap<String, String>();
			deviceId.put("openUdid", PelveVanSdk.getOpenUDID());
			deviceId.put("advId", PelveVanSdk.getAdvID());
			
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("sdkVersion", PelveVanSdk.getSdkVersion());
			args.put("appVersion", PelveVanSdk.getAppVersion());
			args.put("uid", uid);
			args.put("bannerContentId", bannerContentId);
			args.put("languageCode", languageCode);
			args.put("count", count);
			String test = AMUtils.getInstance().isTestDevice() ? "1" : "0";
			args.put("test", test);
			args.put("deviceId", new JSONObject(deviceId));
			
			UpdateClicksCountRpcMethod method = new UpdateClicksCountRpcMethod(args);
			method.setUpdateClicksCountListener(new UpdateClicksCountRpcMethod.UpdateClicksCountListener() {
				
				@Override
				public void complete(String response, RpcError error) {
					if (error != null) {
						clicks.add(clickCounter);
						AMLogger.e(TAG, "richmedia.updateClicksCount() error: " + error);
						return;
					}
					AMLogger.d(TAG, "richmedia.updateClicksCount() response: " + response);
				}
			});
			methodsArray.add(method);
		}
		
		// Both snapshots are empty here, so re-adding them leaves the queues unchanged and no
		// request is started.
		if (methodsArray.isEmpty()) {
			AMLogger.d(TAG, "methods not found for sync!");
			shows.addAll(showCounters);
			clicks.addAll(clickCounters);
		} else {
			try {
				Map<String, String> parameters = new HashMap<String, String>();
				parameters.put("kAMJsonRpcRequestParameterApiKey", PelveVanSdk.getApiKey());
				parameters.put("kAMJsonRpcRequestParameterAppIdKey", PelveVanSdk.getAppId());
				
				JsonRpcRequest request = new JsonRpcRequest(methodsArray);
				// This listener covers only failure of the whole request. Errors for a single
				// method arrive through that method's own listener.
				request.setJsonRpcRequestListener(new JsonRpcRequest.JsonRpcRequestListener() {
					
					@Override
					public void error(RpcResponse error) {
						shows.addAll(showCounters);
						clicks.addAll(clickCounters);
					}
				});
				
				// The API key and app id travel as request parameters, not inside each method's
				// args.
				request.startUrlWithOptions("https://ads.sdk-vendor.example/api/jsonrpc/v1", parameters);
			} catch (IOException e) {
				e.printStackTrace();
				shows.addAll(showCounters);
				clicks.addAll(clickCounters);
			}
		}
	}
	
	/**
	 * Appends advId, the SHA-1 of the advertising id, only when limit-ad-tracking is off and the
	 * id is known. It then always appends openUdid. The first added parameter is joined with "?"
	 * unless the URL already has a query. For example, a URL with no query gets
	 * "?advId=H&openUdid=U", while one with a query gets "&advId=H&openUdid=U". A null URL, or a
	 * result that fails to parse, returns the fixed fallback address.
	 */
	public String trackUrl(URL url) {
		if (url == null) {
			AMLogger.e(TAG, "url is null");
			return "http://www.sdk-vendor.example";
		}
		
		String openUdid = PelveVanSdk.getOpenUDID();
		
		StringBuilder builder = new StringBuilder(url.toString());
		boolean isQuery = url.getQuery() != null;
		String advertisingId = PelveVanSdk.getAdvID();
		
		if (!PelveVanSdk.isLimitAdTracking() && advertisingId != null) {
			advertisingId = PelveVanSdk.sha1(advertisingId);
			if (isQuery) {
				builder.append("&advId=" + advertisingId);
			} else {
				builder.append("?advId=" + advertisingId);
			}
			
			// Once advId has been added the URL has a query, so openUdid must be joined with "&".
			isQuery = true;
		}
		
		if (isQuery) {
			builder.append("&openUdid=" + openUdid);
		} else {
			builder.append("?openUdid=" + openUdid);
		}
		
		try {
			// The round trip through URL and URI checks that the built string parses. Either
			// exception falls through to the fallback return.
			URL validUrl = new URL(builder.toString());
			return validUrl.toURI().toString();
		} catch (MalformedURLException e) {			
			e.printStackTrace();
		} catch (URISyntaxException e) {			
			e.printStackTrace();
		}
		return "http://www.sdk-vendor.example";
	}
	
	/**
	 * sync is called right away, so each event starts a request that also carries anything still
	 * queued from earlier failures.
	 */
	public void logShowing(int bannerContentId, String languageCode) {
		shows.add(new String[] { String.valueOf(bannerContentId), languageCode });
		sync();
	}
	
	public void logClick(int bannerContentId, String languageCode) {
		clicks.add(new String[] { String.valueOf(bannerContentId), languageCode });
		sync();
	}
}
