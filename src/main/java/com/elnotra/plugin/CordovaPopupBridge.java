/*
 * Cordova plugin that, as soon as it is initialized, attaches a PopupBridge to the hosting
 * activity and the plugin's web view.
 */
package com.elnotra.plugin;

import android.webkit.WebView;

import com.braintreepayments.popupbridge.PopupBridge;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class CordovaPopupBridge extends CordovaPlugin {

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The cast needs the Cordova view to be an Android WebView.
        PopupBridge.newInstance(cordova.getActivity(), (WebView) webView.getView());
    }
}
