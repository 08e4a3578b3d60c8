/*
 * Exposes open and close to the app's JavaScript and passes deep links and browser-proxy lifecycle
 * changes to ManagedConnector, which hands back the sessions it ends so they go out as onEnded
 * events. OnCreate installs both the listener and the lifecycle callbacks, and OnDestroy removes
 * both. After OnDestroy, no proxy is checked and no event is sent.
 */
package app.connector

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.webbrowser.BrowserProxyActivity

/**
 * The Expo module that the app's JavaScript calls; it joins ManagedConnector to the runtime and to
 * the app's BrowserProxyActivity instances.
 */
class ConnectorModule : Module() {
  /**
   * Read on each use; throws IllegalArgumentException while the runtime has no React context.
   */
  private val context
    get() = requireNotNull(appContext.reactContext)

  private val application
    get() = context.applicationContext as Application

  // A proxy that does not belong to the session is closed as soon as it appears, and a proxy that
  // finishes ends the session it carries.
  private val callbacks =
    object : Application.ActivityLifecycleCallbacks {
      override fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
      ) {
        if (activity is BrowserProxyActivity &&
          !ManagedConnector.matchesIntent(activity, activity.intent)
        ) {
          activity.finishAndRemoveTask()
        }
      }

      override fun onActivityDestroyed(activity: Activity) {
        // The isFinishing check keeps a proxy destroyed only for a configuration change from
        // ending its session.
        if (activity is BrowserProxyActivity && activity.isFinishing) {
          ManagedConnector.handleEnded(activity, activity.intent)
        }
      }

      override fun onActivityStarted(activity: Activity) = Unit

      override fun onActivityResumed(activity: Activity) = Unit

      override fun onActivityPaused(activity: Activity) = Unit

      override fun onActivityStopped(activity: Activity) = Unit

      override fun onActivitySaveInstanceState(
        activity: Activity,
        outState: Bundle,
      ) = Unit
    }

  override fun definition() =
    ModuleDefinition {
      Name("Connector")
      Events("onEnded")
      OnCreate {
        ManagedConnector.setListener { sendEvent("onEnded", it) }
        application.registerActivityLifecycleCallbacks(callbacks)
      }
      OnDestroy {
        ManagedConnector.setListener(null)
        application.unregisterActivityLifecycleCallbacks(callbacks)
      }
      Function("open") { id: String, url: String, callback: String ->
        if (url.isEmpty()) throw NoUrlException()
        val activity = requireNotNull(appContext.currentActivity)
        val packageManager = activity.packageManager ?: throw PackageManagerNotFoundException()
        if (Intent(Intent.ACTION_VIEW, Uri.parse(url)).resolveActivity(packageManager) == null) {
          throw NoMatchingBrowserException()
        }
        ManagedConnector.open(activity, id, url, callback)
      }
      Function("close") { id: String -> ManagedConnector.close(context, id) }
      // Deep links that reach the app, such as the login's redirect to the callback, go to
      // ManagedConnector.
      OnNewIntent { intent -> ManagedConnector.handleRedirect(context, intent) }
    }
}
