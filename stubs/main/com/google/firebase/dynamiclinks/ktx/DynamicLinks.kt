// Stand-in for Firebase Dynamic Links' Kotlin extension `Firebase.dynamicLinks` (a shut-down
// service; not served).
package com.google.firebase.dynamiclinks.ktx

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.ktx.Firebase

val Firebase.dynamicLinks: FirebaseDynamicLinks
  get() = FirebaseDynamicLinks.instance
