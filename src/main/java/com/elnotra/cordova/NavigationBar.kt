/*
 * Keeps the Android navigation bar colour in line with the web page. On resume it installs a
 * WebView client that, on each history change, schedules ten colour refreshes. Each refresh asks
 * the page's getNavBarColor for a colour and optional backdrop, then blends them. If the result
 * differs from the last colour, it animates the bar to it and picks light or dark bar icons by
 * contrast with white. previousColor is shared state that stops repeats.
 */
package com.elnotra.cordova

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Color
import android.os.Handler
import android.util.Log
import android.webkit.WebView
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowInsetsControllerCompat
import com.getcapacitor.BridgeWebViewClient
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONObject

@CapacitorPlugin
class NavigationBar : Plugin() {

  /**
   * The last colour applied or seen; a refresh only animates when the new colour differs from
   * this.
   */
  var previousColor: Int = 0

  /**
   * A new client is installed on every resume, replacing the one set before.
   */
  override fun handleOnResume() {
    super.handleOnResume()
    init()
  }

  fun init() {

   val plugin = this
    bridge.activity.runOnUiThread {
      // Replacing the client keeps Capacitor's behaviour because it extends BridgeWebViewClient
      // and calls super.
      bridge.webView.webViewClient =
        object : BridgeWebViewClient(bridge) {
          override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
            // Records the current bar colour so that retries which compute the same colour do
            // nothing.
            previousColor = bridge.activity.window.navigationBarColor
            //to be sure we are correctly taking the style, we retry this multiple times every 200ms
            for (i in 1..10) {
              // Delays are 200, 400, … 2000 ms; the Handler uses the looper of this callback's
              // thread.
              val handler = Handler()
              handler.postDelayed(
                {
                  plugin.updateNavigationBarColor()
                },
                200 * i.toLong(),
              )
            }
            super.doUpdateVisitedHistory(view, url, isReload)
          }
        }
    }
  }

  @PluginMethod
  fun updateNavigationBarColor(call: PluginCall) {
    // Resolves before the colour is updated, so JavaScript does not wait for the animation.
    call.resolve()
    return updateNavigationBarColor()
  }

  fun updateNavigationBarColor() {
    val webView = bridge.webView
    bridge.activity.runOnUiThread {
      webView.evaluateJavascript(
        "(function() { " +
          " try { return window.getNavBarColor(); } " +
          " catch (err) { return { rgb: [], backdropRgb: [], backdropOpacity: 0 } }" +
          "})();",
      ) { s: String? ->
        try {
          val jsonObject = JSONObject(s)
          val rgb = jsonObject.getJSONArray("rgb")
          val backdropRgb = jsonObject.getJSONArray("backdropRgb")
          val backdropOpacity = jsonObject.getDouble("backdropOpacity")

          // An empty rgb array makes getInt(0) throw, so a fallback result is logged below and
          // changes nothing.
          var newColor = Color.rgb(rgb.getInt(0), rgb.getInt(1), rgb.getInt(2))
          if (backdropRgb.length() > 0) {
            // blendARGB truncates each channel: white with a black backdrop at opacity 0.5 gives
            // (127, 127, 127).
            newColor = ColorUtils.blendARGB(newColor, Color.rgb(backdropRgb.getInt(0), backdropRgb.getInt(1), backdropRgb.getInt(2)), backdropOpacity.toFloat())
          }

          if (previousColor != newColor) {
            val contrast = ColorUtils.calculateContrast(newColor, Color.WHITE)
            val insetsController =
              WindowInsetsControllerCompat(
                bridge.activity.window,
                bridge.activity.window.decorView,
              )
            // Contrast with white below 1.5 means a very light bar, so dark icons are used; white
            // (1.0) gets dark icons, black (21) light ones.
            insetsController.isAppearanceLightNavigationBars = contrast < 1.5

            // Animates over 100 ms from the colour the window has now, which may differ from
            // previousColor.
            val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), bridge.activity.window.navigationBarColor, newColor)

            colorAnimation.setDuration(100)
            colorAnimation.addUpdateListener { animator ->
              bridge.activity.window.navigationBarColor = animator.animatedValue as Int
            }
            colorAnimation.start()

            // Updated straight away, not when the animation ends, so later retries with the same
            // colour are skipped.
            previousColor = newColor
          }
        } catch (e: Exception) {
          Log.e("NC", e.toString())
        }
      }
    }
  }
}
