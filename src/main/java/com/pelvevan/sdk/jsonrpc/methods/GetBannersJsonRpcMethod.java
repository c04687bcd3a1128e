/*
 * Requests the banner list from the server and uses Gson to turn the JSON result into a
 * GetBannersResponse. The outcome goes to one optional GetBannersListener. On success it gets the
 * parsed response and a null error; on failure it gets a null response and the RpcError. Both
 * paths log before calling the listener, so if no listener is set the outcome only reaches the
 * log.
 */
package com.pelvevan.sdk.jsonrpc.methods;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.jsonrpc.responses.GetBannersResponse;
import com.pelvevan.sdk.jsonrpc.responses.RpcError;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.Map;

import org.json.JSONException;

public class GetBannersJsonRpcMethod extends BaseJsonRpcMethod {

    private static final String TAG = "AM_GetBannersJsonRpcMethod";
    /**
     * Optional: both response paths check it for null and skip the callback when it is missing.
     */
    private GetBannersListener getBannersListener;

    public GetBannersJsonRpcMethod(Map<String, Object> params) {
        super(params);
    }

    /**
     * Replaces any earlier listener; passing null turns callbacks off.
     */
    public void setGetBannersListener(GetBannersListener getBannersListener) {
        this.getBannersListener = getBannersListener;
    }

    /**
     * Listener of request getBannerMethod
     */
    public interface GetBannersListener {
        /**
         * On success the error is null, but the response can also be null when the server result
         * is JSON null, because Gson maps the text "null" to null. On failure the response is null
         * and the error is passed through.
         */
        void completion(GetBannersResponse response, RpcError error);
    }

    @Override
    protected String getName() {
        return "richmedia.getBanners";
    }

    @Override
    public void successResponse(JsonElement result) throws JSONException {
        // Turns the parsed JsonElement back into JSON text, both for the log line and for Gson to
        // parse. The result must not be null at this point.
        String resultString = result.toString();
        AMLogger.d(TAG, "responseString: " + resultString);
        // Gson fills GetBannersResponse from the members of the result object and ignores members
        // it has no field for. Malformed input throws Gson's JsonSyntaxException, not the declared
        // JSONException.
        GetBannersResponse getBannersResponse =
                new Gson().fromJson(resultString, GetBannersResponse.class);
        if (getBannersListener != null) {
            getBannersListener.completion(getBannersResponse, null);
        }
    }

    @Override
    public void errorResponse(RpcError error) {
        // Logs at error level, while the success path logs at debug level, then forwards the error
        // unchanged.
        AMLogger.e(TAG, "response with error: " + error);
        if (getBannersListener != null) {
            getBannersListener.completion(null, error);
        }
    }
    private String tmpBanners(){
        return "{\"banners\":[{\"bannerContentId\":775,\"hyperlink\":\"http://www.ya.ru\",\"appleId\":100000000001,\"dateRange\":{\"start\":\"2015-03-31T00:00:00+03:00\",\"end\":\"2015-04-07T23:59:59+03:00\"},\"bannerType\":0,\"priority\":0,\"bundleId\":\"com.example.app1\",\"redirectUrl\":\"http://ads.adnetwork.example/click/redirect/229/1.0/775\",\"showOnce\":true,\"timeToShow\":[],\"contentUrl\":{\"landscape\":\"http://cdn.adnetwork.example/richmedia/81/15/b0/2ca386348b23c3186c4f20ffb843fe638e.png\",\"portrait\":\"http://cdn.adnetwork.example/richmedia/f5/10/f6/fc88ade96097d2d4159b927c9491bc8675.png\"}},{\"bannerContentId\":783,\"hyperlink\":\"http://www.ya.ru\",\"appleId\":100000000002,\"dateRange\":{\"start\":\"2015-03-31T00:00:00+03:00\",\"end\":\"2015-04-08T23:59:59+03:00\"},\"bannerType\":0,\"priority\":0,\"bundleId\":\"com.example.app2\",\"redirectUrl\":\"http://ads.adnetwork.example/click/redirect/229/1.0/783\",\"showOnce\":true,\"timeToShow\":[],\"contentUrl\":{\"landscape\":\"http://cdn.adnetwork.example/richmedia/0b/ea/b6/ae7e7203182fb6af41787683750f383e4d.png\",\"portrait\":\"http://cdn.adnetwork.example/richmedia/53/17/52/0d21ab35ca0d8a230aa69089c022cb7480.png\"}}],\"func\":\"var chooseBannerFunc = function (banners) {\\n    var timeToTimestamp = function (time) {\\n        var d = new Date,\\n            parts = time.split(':');\\n        d.setHours(parts[0]);\\n        d.setMinutes(parts[1]);\\n        return +d;\\n    };\\n\\n    if (!banners.length) {\\n        return null;\\n    }\\n\\n    var activeBanners = banners.filter(function (banner) {\\n        if (banner.showOnce && isBannerShown(banner)) {\\n            return false;\\n        }\\n\\n        if (!banner.timeToShow.length) {\\n            return true;\\n        }\\n\\n        for (var i = 0; i < banner.timeToShow.length; i++) {\\n            var now = +new Date,\\n                timeRange = banner.timeToShow[i].split('-'),\\n                start = timeToTimestamp(timeRange[0]),\\n                end = timeToTimestamp(timeRange[1]);\\n            if (start > end) {\\n                end += 24 * 60 * 60;\\n            }\\n            if ((now >= start) && (now <= end)) {\\n                return true;\\n            }\\n        }\\n        return false;\\n    });\\n\\n    var totalPriority = activeBanners.reduce(function (sum, banner) {\\n        return sum + banner.priority;\\n    }, 0);\\n\\n    if (!totalPriority) {\\n        return activeBanners[Math.floor(Math.random() * activeBanners.length)];\\n    }\\n\\n    var val = Math.random() * totalPriority;\\n\\n    var rangeEnd = 0;\\n    for (var i = 0; i < activeBanners.length; i++) {\\n        var banner = activeBanners[i];\\n        rangeEnd += banner.priority;\\n        if (rangeEnd > val) {\\n            return banner;\\n        }\\n    }\\n    return activeBanners[activeBanners.length - 1];\\n};\\n\"}";
    }
}
