// Stand-in for MoEngage's MoEngage and its Builder (marketing service; not served): the
// configuration of a MoEngage instance. MoEInitializer keeps the built one as the default
// instance; its properties are what the plugin configured.
package com.moengage.core

import android.app.Application
import com.moengage.core.config.MoEngageEnvironmentConfig
import com.moengage.core.config.NotificationConfig

class MoEngage private constructor(builder: Builder) {
  val appId: String = builder.appId
  val dataCenter: DataCenter = builder.dataCenter
  val notificationConfig: NotificationConfig? = builder.notificationConfig
  val environmentConfig: MoEngageEnvironmentConfig? = builder.environmentConfig

  class Builder(
    internal val application: Application,
    internal val appId: String,
    internal val dataCenter: DataCenter,
  ) {
    internal var notificationConfig: NotificationConfig? = null
    internal var environmentConfig: MoEngageEnvironmentConfig? = null

    fun configureNotificationMetaData(config: NotificationConfig): Builder = apply { notificationConfig = config }

    fun configureMoEngageEnvironment(config: MoEngageEnvironmentConfig): Builder = apply { environmentConfig = config }

    internal fun build(): MoEngage = MoEngage(this)
  }
}
