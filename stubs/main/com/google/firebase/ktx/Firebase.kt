// Stand-in for Firebase's Kotlin entry object `Firebase` (com.google.firebase.ktx; not served):
// the receiver of the product extensions, here `Firebase.dynamicLinks`.
package com.google.firebase.ktx

object Firebase
