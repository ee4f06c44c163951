// Stand-in for MoEngage's MoEngageEnvironmentConfig (marketing service; not served): which
// MoEngage environment the app reports to.
package com.moengage.core.config

import com.moengage.core.model.environment.MoEngageEnvironment

class MoEngageEnvironmentConfig(val environment: MoEngageEnvironment)
