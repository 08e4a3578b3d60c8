package app.connector

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import expo.modules.kotlin.AppContext
import expo.modules.webbrowser.BrowserProxyActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAppTask

/**
 * Repeats scope and already has a return_to; the tests expect both scopes kept and return_to
 * replaced with the callback link.
 */
const val LOGIN = "https://login.example.com/start?scope=a&return_to=https%3A%2F%2Fold&scope=b"
const val CALLBACK = "connectorapp://auth/done"

/**
 * Plays the Expo runtime and Android for the tests and the example: an app activity, a browser for
 * https, and ConnectorModule created and started the way the runtime does it.
 */
class ConnectorHost {
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
  val definition =
    ConnectorModule().run {
      appContext = AppContext(activity.application, activity) { name, body -> events += name to body }
      definition()
    }

  init {
    val browser = ComponentName("com.example.browser", "com.example.browser.Main")
    shadowOf(activity.packageManager).addActivityIfNotPresent(browser)
    // Only https VIEW intents resolve, so an ftp URL finds no browser.
    shadowOf(activity.packageManager).addIntentFilterForActivity(
      browser,
      IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataScheme("https")
      },
    )
    // ManagedConnector keeps static state that outlives a test in the same JVM, so it is reset
    // before the module is created.
    forget()
    definition.onCreate()
  }

  @Suppress("UNCHECKED_CAST")
  fun open(
    id: String,
    url: String = LOGIN,
  ) = definition.call("open", id, url, CALLBACK) as Map<String, String>

  @Suppress("UNCHECKED_CAST")
  fun close(id: String) = definition.call("close", id) as Map<String, String>

  /** The intent of the browser proxy that open started last. */
  fun started(): Intent = shadowOf(activity).nextStartedActivity

  /** Lists the intent's task as the app's task, as Android does for a new task. */
  fun addTask(intent: Intent): ActivityManager.AppTask =
    ShadowAppTask.newInstance().also { task ->
      shadowOf(task).setTaskInfo(ActivityManager.RecentTaskInfo().apply { baseIntent = intent })
      // Replaces the app's task list with just this task.
      shadowOf(activity.getSystemService(ActivityManager::class.java)).setAppTasks(listOf(task))
    }

  /** Creates the browser proxy from its intent, as Android does in its task. */
  fun proxy(intent: Intent): ActivityController<BrowserProxyActivity> =
    Robolectric.buildActivity(BrowserProxyActivity::class.java, intent).create()

  /** Delivers a deep link to the app, as Android does with the login's redirect. */
  fun redirect(link: String) = definition.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))

  /** The link that the login page redirects to when it is done. */
  fun returnTo(intent: Intent): String =
    Uri.parse(intent.getStringExtra(BrowserProxyActivity.EXTRA_URL)).getQueryParameter("return_to")!!

  /** A process restart: the runtime's module goes and comes back, and the object's fields are lost. */
  fun restart() {
    definition.onDestroy()
    // Only the fields are reset; SharedPreferences stay, which is what the restart tests rely on.
    forget()
    definition.onCreate()
  }

  private fun forget() =
    listOf("activeBinding", "closingBinding", "launching", "listener").forEach {
      ManagedConnector::class.java
        .getDeclaredField(it)
        .apply { isAccessible = true }
        .set(null, if (it == "launching") false else null)
    }
}
