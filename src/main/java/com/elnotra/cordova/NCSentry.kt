/*
 * On load, it initialises Sentry from the sentryDsn and envName settings, sampling 20% of events
 * in "prod" and all elsewhere. Before sending, it regroups events by a nested cause and reverses
 * the exception order. No DSN means Sentry is never initialised.
 */
package com.elnotra.cordova

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import io.sentry.SentryOptions
import io.sentry.android.core.SentryAndroid

@CapacitorPlugin
class NCSentry : Plugin() {

  @PluginMethod
  fun mockError(call: PluginCall) {
    // Kotlin's error() throws IllegalStateException, so the call is never resolved.
    error("oh la la")
  }

  override fun load() {
    super.load()
    val dsn = config.getString("sentryDsn") ?: return
    val envName = config.getString("envName")

    SentryAndroid.init(bridge.context) { options ->
      options.dsn = dsn
      options.environment = envName
      // 0.2 means about one event in five is sent when envName is exactly "prod".
      options.sampleRate = if (envName == "prod") 0.2 else 1.0
      options.beforeSend = SentryOptions.BeforeSendCallback { event, _ ->
        event.throwable?.cause?.cause?.let {
          // Group events by the cause of the cause of the thrown exception
          event.fingerprints = listOf(it.toString())
        }
        event.exceptions?.reverse() // Display first exception first
        event
      }
    }
  }
}
