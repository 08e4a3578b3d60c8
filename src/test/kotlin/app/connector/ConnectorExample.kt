package app.connector

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Does the host's part once, as the Expo runtime, the app's JavaScript and Android would, and
 * prints each result and event. The default test run skips it: mvn -B test -Dtest=ConnectorExample
 */
@RunWith(RobolectricTestRunner::class)
class ConnectorExample {
  @Test
  fun run() {
    val host = ConnectorHost()
    println("open: ${host.open("demo")}")
    // The task must be listed before the redirect for the redirect to close it, and the proxy
    // finished before destroy so onEnded is sent.
    val intent = host.started()
    val task = host.addTask(intent)
    val proxy = host.proxy(intent)
    println("browser views: ${shadowOf(proxy.get()).nextStartedActivity.data}")
    host.redirect(host.returnTo(intent))
    println("redirect closed the task: ${shadowOf(task).isFinishedAndRemoved}")
    proxy.get().finish()
    proxy.destroy()
    host.events.forEach { (name, body) -> println("event $name: $body") }
  }
}
