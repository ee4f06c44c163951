// Stand-in for MoEngage's Capacitor MoEInitializer (marketing service; not served). Nothing is
// sent anywhere: initialiseDefaultInstance builds the configuration and keeps it as the default
// instance, readable through `defaultInstance` (MoEInitializer.getDefaultInstance() from Java);
// null until initialised.
package com.moengage.capacitor

import android.content.Context
import com.moengage.core.MoEngage

object MoEInitializer {
  @JvmStatic
  var defaultInstance: MoEngage? = null
    private set

  @JvmStatic
  fun initialiseDefaultInstance(context: Context, builder: MoEngage.Builder) {
    defaultInstance = builder.build()
  }
}
