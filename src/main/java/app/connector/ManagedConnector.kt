/*
 * Keeps track of at most one in-app browser session for a caller id, with a random generation for
 * each launch, and stores that binding in private SharedPreferences so it survives a process
 * restart. The session is launched through BrowserProxyActivity in its own task. open and close
 * catch every exception and return a status map. handleRedirect closes the session when the
 * callback URI returns with a matching id and generation, matchesIntent checks proxy launch
 * intents, and handleEnded forgets the binding when an intent carries its extras. All paths share
 * activeBinding, launching and closingBinding: a binding is marked closing before its stored
 * record is cleared, and finishBinding forgets it and notifies the listener.
 */
package app.connector

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import androidx.browser.customtabs.CustomTabsIntent
import expo.modules.webbrowser.BrowserProxyActivity
import java.util.UUID

object ManagedConnector {
  /**
   * In-memory copy of the current binding; null after a restart until loadBinding or a task lookup
   * restores it.
   */
  private var activeBinding: Binding? = null
  /**
   * True from a successful startActivity until matchesIntent confirms the proxy, so a repeated
   * open answers "launching" and a close reports "cancelled_pending".
   */
  private var launching = false
  /**
   * A binding whose teardown started but whose stored record may still exist; revokeBinding resets
   * it only after clearing succeeds, and openConnector retries that cleanup first.
   */
  private var closingBinding: Binding? = null
  private var listener: ((Map<String, String>) -> Unit)? = null

  fun open(
    activity: Activity,
    id: String,
    url: String,
    callback: String,
  ): Map<String, String> =
    try {
      openConnector(activity, id, url, callback)
    } catch (_: Exception) {
      // Failed commits, corrupt records and launch errors rethrown by openConnector all come back
      // here as persistence_error with whatever generation is active.
      buildResult("persistence_error", activeBinding)
    }

  fun close(
    context: Context,
    id: String,
  ): Map<String, String> =
    try {
      closeExisting(context, id)
    } catch (_: Exception) {
      buildResult("persistence_error", activeBinding)
    }

  fun setListener(value: ((Map<String, String>) -> Unit)?) {
    listener = value
  }

  fun handleRedirect(
    context: Context,
    intent: Intent,
  ) {
    // Falls back to the stored record; with no record, or a corrupt one, the redirect is ignored.
    val state = activeBinding
      ?: try {
        loadBinding(context)
      } catch (_: Exception) {
        return
      }
      ?: return
    if (isSameBinding(closingBinding, state) || state.closing) return
    activeBinding = state
    val data = intent.data ?: return
    // Only scheme, host and path are compared, because openConnector added its own query
    // parameters to the callback.
    if (data.scheme != state.callback.scheme ||
      data.host != state.callback.host ||
      data.path != state.callback.path
    ) {
      return
    }
    // The generation check rejects a redirect from an earlier launch under the same id.
    if (data.getQueryParameter("connectorLocalId") != state.id ||
      data.getQueryParameter("connectorGeneration") != state.generation
    ) {
      return
    }
    close(context, state.id)
  }

  fun matchesIntent(
    context: Context,
    intent: Intent,
  ): Boolean {
    val state =
      try {
        loadBinding(context)
      } catch (_: Exception) {
        return false
      } ?: return false
    val current = activeBinding ?: state
    if (isSameBinding(closingBinding, current) || current.closing) return false
    if (intent.getStringExtra("connectorLocalId") != current.id ||
      intent.getStringExtra("connectorGeneration") != current.generation
    ) {
      return false
    }
    if (!isSameBinding(state, current)) return false
    activeBinding = current
    // The proxy has now received its launch intent, so the launch is no longer in flight.
    launching = false
    return true
  }

  fun handleEnded(
    context: Context,
    intent: Intent,
  ) {
    val state = activeBinding ?: return
    if (intent.getStringExtra("connectorLocalId") != state.id ||
      intent.getStringExtra("connectorGeneration") != state.generation
    ) {
      return
    }
    try {
      // If clearing storage fails, the binding stays active and marked closing, and the next open
      // retries the cleanup.
      revokeBinding(context, state)
    } catch (_: Exception) {
      return
    }
    finishBinding(state, "ended")
  }

  private fun openConnector(
    activity: Activity,
    id: String,
    url: String,
    callback: String,
  ): Map<String, String> {
    closingBinding?.let {
      val cleanup = closeExisting(activity, it.id)
      // Only "absent" and "cancelled_pending" mean the record is cleared and no task is left;
      // "close_requested" means the old task is still being finished.
      if (cleanup["status"] != "absent" && cleanup["status"] != "cancelled_pending") {
        return buildResult("cleanup_pending", activeBinding)
      }
    }
    // After a restart, restore the record and compare it with any surviving proxy task, matched by
    // component and the presence of the id extra.
    if (activeBinding == null) {
      activeBinding = loadBinding(activity)
      val tasks =
        (
          activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        ).appTasks.mapNotNull { task ->
          val base = task.taskInfo.baseIntent
          if (base.component != ComponentName(
              activity,
              BrowserProxyActivity::class.java,
            ) || !base.hasExtra("connectorLocalId")
          ) {
            return@mapNotNull null
          }
          task
        }
      if (tasks.size > 1) return buildResult("ambiguous", activeBinding)
      tasks.firstOrNull()?.taskInfo?.baseIntent?.let {
        if (it.getStringExtra("connectorLocalId") != id) {
          return buildResult("conflict", activeBinding)
        }
        val generation =
          it.getStringExtra("connectorGeneration")
            ?: return buildResult("legacy", activeBinding)
        // The stored record must name the task's id and generation; a surviving task with no
        // record also lands here as cleanup_pending.
        if (activeBinding?.id != id) return buildResult("cleanup_pending", activeBinding)
        if (activeBinding?.generation != generation) {
          return buildResult("cleanup_pending", activeBinding)
        }
      }
    }
    activeBinding?.let { if (it.closing) return buildResult("cleanup_pending", it) }
    // Only one session at a time: a different id is a conflict rather than a replacement.
    activeBinding?.let { if (it.id != id) return buildResult("conflict", it) }
    activeBinding?.let {
      if (it.id == id) {
        val tasks = findTasks(activity, it)
        if (tasks.size > 1) return buildResult("ambiguous", it)
        if (tasks.size == 1) {
          tasks.first().moveToFront()
          Log.i("ManagedConnector", "resumed id=$id generation=${it.generation}")
          return buildResult("resumed", it)
        }
        // No task yet while the launch is in flight, so the caller should wait.
        if (launching) return buildResult("launching", it)
        // The task is gone, for example dismissed, so the binding is cleared with reason "missing"
        // and a fresh launch follows.
        revokeBinding(activity, it)
        finishBinding(it, "missing")
      }
    }
    // A fresh UUID generation for each launch makes redirects and intents from older launches fail
    // the generation checks.
    val binding = Binding(id, UUID.randomUUID().toString(), Uri.parse(callback))
    val returnTo =
      binding.callback
        .buildUpon()
        .appendQueryParameter("connectorLocalId", id)
        .appendQueryParameter("connectorGeneration", binding.generation)
        .build()
    val login = Uri.parse(url)
    // Keeps every query parameter except return_to, in order and with repeats; for example
    // ?a=1&return_to=x&a=2 becomes ?a=1&a=2&return_to=<encoded returnTo>.
    val target =
      login.buildUpon().clearQuery().also { builder ->
        login.queryParameterNames.filterNot { it == "return_to" }.forEach { name ->
          login.getQueryParameters(name).forEach { builder.appendQueryParameter(name, it) }
        }
      }.appendQueryParameter("return_to", returnTo.toString()).build().toString()
    val customTabs = CustomTabsIntent.Builder().build()
    // Each launch gets a separate task that stays out of recents; the extras are what findTasks
    // and matchesIntent look for.
    val browser =
      Intent(activity, BrowserProxyActivity::class.java)
        .putExtra("connectorLocalId", id)
        .putExtra("connectorGeneration", binding.generation)
        .putExtra("expo.modules.webbrowser.EXTRA_URL", target)
        .putExtra(
          "expo.modules.webbrowser.EXTRA_CUSTOM_TABS_INTENT_DATA",
          customTabs.intent,
        )
        .addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS,
        )
    try {
      // The record is written before launching so that a restarted process can find it; if the
      // write fails, the binding is marked closing so the next open clears it first.
      saveBinding(activity, binding)
    } catch (error: Exception) {
      activeBinding = binding
      markClosing(binding)
      launching = false
      throw error
    }
    activeBinding = binding
    launching = true
    try {
      activity.startActivity(browser)
    } catch (error: Exception) {
      markClosing(binding)
      // The just-written record is undone, and launching is reset even if the revoke itself
      // throws.
      try {
        revokeBinding(activity, binding)
        if (isSameBinding(activeBinding, binding)) activeBinding = null
      } finally {
        launching = false
      }
      throw error
    }
    Log.i("ManagedConnector", "created id=$id generation=${binding.generation}")
    return buildResult("created", binding)
  }

  private fun closeExisting(
    context: Context,
    id: String,
  ): Map<String, String> {
    // Without an in-memory binding, recover it from storage or from a surviving browser task.
    val state =
      closingBinding?.takeIf { it.id == id } ?: activeBinding
        ?: run {
          val binding = loadBinding(context)
          // A stored record for a different id makes the request stale.
          if (binding != null && binding.id != id) return buildResult("stale", binding)
          val matches =
            (
              context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            ).appTasks.filter {
              val intent = it.taskInfo.baseIntent
              intent.component == ComponentName(context, BrowserProxyActivity::class.java) &&
                intent.getStringExtra("connectorLocalId") == id
            }
          if (matches.size > 1) return buildResult("ambiguous", activeBinding)
          val stored = matches.firstOrNull()?.taskInfo?.baseIntent
          if (binding == null) {
            if (stored == null) return buildResult("absent", activeBinding)
            // With no record but a surviving task, a binding is rebuilt from the task's extras,
            // with an empty callback, so that the task can still be closed.
            Binding(
              id,
              stored.getStringExtra("connectorGeneration")
                ?: return buildResult("legacy", activeBinding),
              Uri.EMPTY,
            )
          } else {
            binding
          }.also { activeBinding = it }
        }
    if (state.id != id) return buildResult("stale", state)
    val tasks = findTasks(context, state)
    if (tasks.size > 1) return buildResult("ambiguous", state)
    revokeBinding(context, state)
    if (tasks.isEmpty()) {
      // launching is read before finishBinding resets it.
      val status = if (launching) "cancelled_pending" else "absent"
      finishBinding(state, status)
      return buildResult(status, state)
    }
    // Storage is already cleared, but finishBinding is not called, so the binding stays active and
    // closing and the listener is not notified yet.
    state.closing = true
    tasks.first().finishAndRemoveTask()
    return buildResult("close_requested", state)
  }

  private fun findTasks(
    context: Context,
    state: Binding,
  ) =
    (
      context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    ).appTasks.filter { task ->
      val intent = task.taskInfo.baseIntent
      // A task counts only if both the id and the generation match.
      intent.component == ComponentName(context, BrowserProxyActivity::class.java) &&
        intent.getStringExtra("connectorLocalId") == state.id &&
        intent.getStringExtra("connectorGeneration") == state.generation
    }

  private fun finishBinding(
    binding: Binding,
    reason: String,
  ) {
    // The data class equality includes callback and closing; only the active binding triggers the
    // listener, so finishing any other binding does nothing.
    if (activeBinding == binding) {
      activeBinding = null
      launching = false
      listener?.invoke(
        mapOf(
          "id" to binding.id,
          "generation" to binding.generation,
          "reason" to reason,
        ),
      )
    }
  }

  private fun buildResult(
    status: String,
    binding: Binding?,
  ) = mapOf(
    "status" to status,
    "generation" to (binding?.generation ?: ""),
  )

  private fun isSameBinding(
    first: Binding?,
    second: Binding,
  ) = first?.id == second.id && first.generation == second.generation

  private fun revokeBinding(
    context: Context,
    binding: Binding,
  ) {
    markClosing(binding)
    val current = loadBinding(context)
    // The whole file is cleared only when it is empty or holds this same binding, so a newer
    // binding's record survives; a failed commit throws and leaves closingBinding set for a retry.
    if ((
        current == null || isSameBinding(current, binding)
      ) && !preferences(context).edit().clear().commit()
    ) {
      throw IllegalStateException("Managed ownership revoke failed")
    }
    if (isSameBinding(closingBinding, binding)) closingBinding = null
  }

  private fun markClosing(binding: Binding) {
    binding.closing = true
    closingBinding = binding
  }

  private fun preferences(context: Context): SharedPreferences =
    context.getSharedPreferences("managed_connector_active", Context.MODE_PRIVATE)

  private fun saveBinding(
    context: Context,
    binding: Binding,
  ) {
    // commit is synchronous, so a failed write is known before any launch.
    if (
      !preferences(context)
        .edit()
        .putString("id", binding.id)
        .putString("generation", binding.generation)
        .putString("callback", binding.callback.toString())
        .commit()
    ) {
      throw IllegalStateException("Managed ownership write failed")
    }
  }

  private fun loadBinding(context: Context): Binding? {
    val preferences = preferences(context)
    val id = preferences.getString("id", null)
    val generation = preferences.getString("generation", null)
    val callback = preferences.getString("callback", null)
    // No keys at all means no binding; some keys missing or blank is treated as corrupt and
    // throws.
    if (id == null && generation == null && callback == null) return null
    if (id.isNullOrBlank() || generation.isNullOrBlank() || callback.isNullOrBlank()) {
      throw IllegalStateException("Invalid managed ownership")
    }
    return Binding(id, generation, Uri.parse(callback))
  }

  /**
   * closing is mutable and shared by reference between activeBinding and closingBinding.
   */
  private data class Binding(
    val id: String,
    val generation: String,
    val callback: Uri,
    var closing: Boolean = false,
  )
}
