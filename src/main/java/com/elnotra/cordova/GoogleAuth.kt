/*
 * Wraps Google Sign-In as a Capacitor plugin. load builds a single GoogleSignInClient from plugin
 * config, requesting an ID token for androidClientId, the email and any configured scopes. signIn
 * and signOut both go through that client. signIn launches the client's sign-in intent, and its
 * result comes back through handleGoogleLogin, which turns the returned intent into account fields
 * for the web layer or rejects the call.
 */
package com.elnotra.cordova

import androidx.activity.result.ActivityResult
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import org.json.JSONArray
import org.json.JSONException

@CapacitorPlugin
class GoogleAuth : Plugin() {

  companion object {
    const val RC_SIGN_IN = 1337
  }

  private var googleSignInClient: GoogleSignInClient? = null

  override fun load() {
    val clientId = config.getString("androidClientId")
    val builder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(clientId).requestEmail()
    try {
      // A scopes value that is not a JSONArray becomes an empty array through the safe cast.
      val scopes = getConfigValue("scopes") as? JSONArray ?: JSONArray()
      // requestScopes takes one Scope plus varargs. For example, ["a","b","c"] gives Scope("a")
      // and a spread array of two. An empty or missing array throws at getString(0).
      builder.requestScopes(Scope(scopes.getString(0)), *Array(scopes.length() - 1) { Scope(scopes.getString(it + 1)) })
    } catch (e: JSONException) {
      // Any JSONException, including the empty-array case, is only logged, so the client is still
      // built with the default sign-in, email and ID token requests.
      e.printStackTrace()
    }
    val gso: GoogleSignInOptions = builder.build()

    googleSignInClient = GoogleSignIn.getClient(context, gso)
  }

  @PluginMethod
  fun signIn(call: PluginCall?) {
    // the sign-in result is handled in the @ActivityCallback handleGoogleLogin
    startActivityForResult(call, googleSignInClient?.signInIntent, "handleGoogleLogin")
  }

  @ActivityCallback
  fun handleGoogleLogin(call: PluginCall, result: ActivityResult) {
    // An account that is already signed in is signed out before the new result is read, and the
    // signOut task is not awaited.
    if (GoogleSignIn.getLastSignedInAccount(context) != null) {
      googleSignInClient?.signOut()
    }

    // Reads the account, or the failure, that the sign-in activity put into result.data.
    val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(result.data)
    try {
      // getResult with ApiException::class.java rethrows a failed sign-in as ApiException, which
      // reaches the catch and rejects the call with the exception's text.
      val account = task.getResult(ApiException::class.java)

      val authentication = JSObject()
      authentication.put("idToken", account?.idToken)

      // idToken is sent both at the top level and inside authentication, and the account's
      // photoUrl is sent under imageUrl.
      val response = JSObject()
      response.put("serverAuthCode", account?.serverAuthCode)
      response.put("idToken", account?.idToken)
      response.put("authentication", authentication)
      response.put("displayName", account?.displayName)
      response.put("email", account?.email)
      response.put("familyName", account?.familyName)
      response.put("givenName", account?.givenName)
      response.put("id", account?.id)
      response.put("imageUrl", account?.photoUrl)
      call.resolve(response)
    } catch (e: ApiException) {
      call.reject(e.toString(), e)
    }
  }

  @PluginMethod
  fun refresh(call: PluginCall) {
    call.unimplemented("Not implemented on Android.")
  }

  @PluginMethod
  fun signOut(call: PluginCall) {
    // The call resolves whether or not an account was signed in, without waiting for the sign-out
    // task to finish.
    if (GoogleSignIn.getLastSignedInAccount(context) != null) {
      googleSignInClient?.signOut()
    }
    call.resolve()
  }
}
