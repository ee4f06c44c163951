// Stand-in for MoEngage's MoEngageEnvironment (marketing service; not served).
package com.moengage.core.model.environment

enum class MoEngageEnvironment {
  LIVE,
}
