/*
 * Stand-in for the JavaScript engine of android.webkit.WebView, which Robolectric lacks: a
 * Robolectric shadow (named in robolectric.properties) that runs "javascript:" URLs with Mozilla
 * Rhino; alert(msg) goes to the WebChromeClient's onJsAlert. Other URLs load as Robolectric's
 * own ShadowWebView loads them.
 */
package com.pelvevan.stubs.webview;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowRhinoWebView extends ShadowWebView {

    private static final String JAVASCRIPT_SCHEME = "javascript:";

    @RealObject
    private WebView webView;

    @Implementation
    @Override
    protected void loadUrl(final String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        if (url == null || !url.startsWith(JAVASCRIPT_SCHEME)) {
            return;
        }

        Context context = Context.enter();
        try {
            context.setOptimizationLevel(-1);
            // Each URL gets a fresh scope with no document or window, and no state carries over
            // between loads, unlike a real WebView.
            ScriptableObject scope = context.initStandardObjects();
            scope.put("alert", scope, new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable callScope, Scriptable thisObj, Object[] args) {
                    String message = args.length > 0 ? Context.toString(args[0]) : "undefined";
                    WebChromeClient client = getWebChromeClient();
                    if (client != null) {
                        // A real WebView also shows its own dialog when onJsAlert returns false.
                        client.onJsAlert(webView, url, message, new JsResult(result -> { }));
                    }
                    return Context.getUndefinedValue();
                }
            });
            context.evaluateString(scope, url.substring(JAVASCRIPT_SCHEME.length()), url, 1, null);
        } finally {
            Context.exit();
        }
    }
}
