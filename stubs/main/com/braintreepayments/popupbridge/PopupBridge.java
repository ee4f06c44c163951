// Stand-in for Braintree's PopupBridge (opens web payment pop-ups from a WebView; not served).
// newInstance installs the bridge on the WebView as the JavaScript interface "popupBridge",
// so the page sees window.popupBridge. The project's web code calls nothing on it, so it
// exposes no @JavascriptInterface methods.
package com.braintreepayments.popupbridge;

import android.app.Activity;
import android.webkit.WebView;

public class PopupBridge {

    private static final String POPUP_BRIDGE_NAME = "popupBridge";

    private PopupBridge() {
    }

    public static PopupBridge newInstance(Activity activity, WebView webView) {
        PopupBridge popupBridge = new PopupBridge();
        webView.addJavascriptInterface(popupBridge, POPUP_BRIDGE_NAME);
        return popupBridge;
    }
}
