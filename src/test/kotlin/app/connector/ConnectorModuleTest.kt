/*
 * Drives ConnectorModule through ConnectorHost and checks the statuses that open and close return,
 * what happens to the proxy and its task, and the onEnded events recorded. Each test gets a new
 * host, which clears ManagedConnector's static fields and runs onCreate, so no session carries
 * over between tests. A restart repeats that clearing mid-test, so only what was stored survives.
 */
package app.connector

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import expo.modules.kotlin.exception.CodedException
import expo.modules.webbrowser.BrowserProxyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectorModuleTest {
  private val host = ConnectorHost()

  /**
   * The single onEnded event expected for id a, carrying the generation that open returned.
   */
  private fun ended(
    generation: String?,
    reason: String,
  ) = listOf("onEnded" to mapOf("id" to "a", "generation" to generation, "reason" to reason))

  @Test
  fun destroyedModuleNeitherWatchesProxiesNorSendsEvents() {
    host.definition.onDestroy()
    host.open("a")
    // A proxy of an unknown generation would be finished while the callbacks are registered, so
    // staying open shows they were removed.
    assertFalse(host.proxy(host.started().putExtra("connectorGeneration", "old")).get().isFinishing)
    host.close("a")
    assertEquals(listOf<Any>(), host.events)
  }

  @Test
  fun openStartsTheProxyWithTheLoginUrlInANewTask() {
    val opened = host.open("a")
    val intent = host.started()
    assertEquals("created", opened["status"])
    assertEquals(ComponentName(host.activity, BrowserProxyActivity::class.java), intent.component)
    assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    val login = Uri.parse(intent.getStringExtra(BrowserProxyActivity.EXTRA_URL))
    // Both scope values survive, while the original return_to is replaced by the callback carrying
    // the local id and the generation.
    assertEquals(listOf("a", "b"), login.getQueryParameters("scope"))
    assertEquals(
      listOf("$CALLBACK?connectorLocalId=a&connectorGeneration=${opened["generation"]}"),
      login.getQueryParameters("return_to"),
    )
  }

  @Test
  fun openErrorsCarryTheirCodes() {
    assertEquals("ERR_NO_URL", assertThrows(CodedException::class.java) { host.open("a", "") }.code)
    assertEquals(
      "ERR_NO_MATCHING_BROWSER",
      assertThrows(CodedException::class.java) { host.open("a", "ftp://files") }.code,
    )
  }

  @Test
  fun closeFinishesAndRemovesTheTask() {
    host.open("a")
    val task = host.addTask(host.started())
    assertEquals("close_requested", host.close("a")["status"])
    assertTrue(shadowOf(task).isFinishedAndRemoved)
  }

  @Test
  fun closeBeforeTheTaskAppearsSendsCancelledPending() {
    val generation = host.open("a")["generation"]
    assertEquals("cancelled_pending", host.close("a")["status"])
    assertEquals(ended(generation, "cancelled_pending"), host.events)
  }

  @Test
  fun redirectClosesTheSession() {
    host.open("a")
    val intent = host.started()
    val task = host.addTask(intent)
    host.redirect(host.returnTo(intent))
    assertTrue(shadowOf(task).isFinishedAndRemoved)
  }

  @Test
  fun redirectOfAnotherGenerationOrPathIsIgnored() {
    host.open("a")
    val intent = host.started()
    val task = host.addTask(intent)
    // Turning connectorGeneration=X into connectorGeneration=oldX, or the path into /other, must
    // leave the task open.
    host.redirect(host.returnTo(intent).replace("Generation=", "Generation=old"))
    host.redirect(host.returnTo(intent).replace("/done", "/other"))
    assertFalse(shadowOf(task).isFinishedAndRemoved)
  }

  @Test
  fun proxyOfTheSessionEndsThePendingLaunch() {
    host.open("a")
    val intent = host.started()
    // A second open before the proxy is created answers launching.
    assertEquals("launching", host.open("a")["status"])
    assertFalse(host.proxy(intent).get().isFinishing)
    // No task was listed in this test, so once the proxy has appeared, close answers absent.
    assertEquals("absent", host.close("a")["status"])
  }

  @Test
  fun proxyOfNoSessionIsFinished() {
    host.open("a")
    assertTrue(host.proxy(host.started().putExtra("connectorGeneration", "old")).get().isFinishing)
  }

  @Test
  fun finishedProxySendsEnded() {
    val generation = host.open("a")["generation"]
    val proxy = host.proxy(host.started())
    // Finishing before destroy makes isFinishing true, which the module's callback needs before it
    // reports the end.
    proxy.get().finish()
    proxy.destroy()
    assertEquals(ended(generation, "ended"), host.events)
  }

  @Test
  fun vanishedTaskSendsMissingAndOpensANewGeneration() {
    val first = host.open("a")["generation"]
    // The proxy is created but no task is listed, so the next open finds the session's task gone.
    host.proxy(host.started())
    val second = host.open("a")
    assertEquals("created", second["status"])
    assertNotEquals(first, second["generation"])
    assertEquals(ended(first, "missing"), host.events)
  }

  @Test
  fun storedSessionIsFoundAfterRestart() {
    val generation = host.open("a")["generation"]
    val intent = host.started()
    val task = host.addTask(intent)
    // After the restart the session is known only from storage, yet open resumes it with the same
    // generation and brings its task to the front.
    host.restart()
    assertEquals(mapOf("status" to "resumed", "generation" to generation), host.open("a"))
    assertTrue(shadowOf(task).hasMovedToFront())
    host.restart()
    host.redirect(host.returnTo(intent))
    assertTrue(shadowOf(task).isFinishedAndRemoved)
  }

  @Test
  fun storedSessionOfAnotherIdIsStale() {
    host.open("a")
    host.restart()
    assertEquals("stale", host.close("b")["status"])
  }

  @Test
  fun corruptStorageGivesPersistenceError() {
    // Only the id key is written, leaving the stored session incomplete.
    host.activity
      .getSharedPreferences("managed_connector_active", Context.MODE_PRIVATE)
      .edit()
      .putString("id", "a")
      .commit()
    assertEquals(mapOf("status" to "persistence_error", "generation" to ""), host.open("a"))
    assertEquals("persistence_error", host.close("a")["status"])
    // Even a redirect naming that id sends no event.
    host.redirect("$CALLBACK?connectorLocalId=a")
    assertEquals(listOf<Any>(), host.events)
  }
}
