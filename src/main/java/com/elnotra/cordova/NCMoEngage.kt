/*
 * When Capacitor loads the plugin, it builds a MoEngage configuration from the plugin's appId
 * setting, with notification icons and the live environment, and initialises the default MoEngage
 * instance. Without an appId, nothing is initialised.
 */
package com.elnotra.cordova

import android.app.Application
import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin
import com.moengage.capacitor.MoEInitializer
import com.moengage.core.DataCenter
import com.moengage.core.MoEngage
import com.moengage.core.config.MoEngageEnvironmentConfig
import com.moengage.core.config.NotificationConfig
import com.moengage.core.model.environment.MoEngageEnvironment

@CapacitorPlugin
class NCMoEngage : Plugin() {
  override fun load() {
    // A missing appId ends load silently, so the SDK is never started and no error reaches
    // JavaScript.
    val appId = config.getString("appId") ?: return
    val notificationConfig = NotificationConfig(smallIcon = R.drawable.logo_negative, largeIcon = R.drawable.logo_negative)
    // On Android the application context is the Application object, which is why the cast holds.
    val builder = MoEngage.Builder(context.applicationContext as Application, appId, DataCenter.DATA_CENTER_2)
      .configureNotificationMetaData(notificationConfig)
      .configureMoEngageEnvironment(MoEngageEnvironmentConfig(MoEngageEnvironment.LIVE))
    MoEInitializer.initialiseDefaultInstance(context.applicationContext, builder)
  }
}
