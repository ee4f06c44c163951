// Stand-in for MoEngage's NotificationConfig (marketing service; not served): the drawable
// resource ids of the push notification icons.
package com.moengage.core.config

class NotificationConfig(val smallIcon: Int, val largeIcon: Int)
