// Stand-in for MoEngage's DataCenter (marketing service; not served): which MoEngage data
// center an app's data lives in.
package com.moengage.core

enum class DataCenter {
  DATA_CENTER_2,
}
