// Stand-in for the Expo runtime's module definition DSL, which cannot be built here: only the calls
// that ConnectorModule makes, and what the host needs to call a function and run the hooks.
package expo.modules.kotlin.modules

import android.content.Intent

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, (List<Any?>) -> Any?>,
  val onCreate: () -> Unit,
  val onDestroy: () -> Unit,
  val onNewIntent: (Intent) -> Unit,
) {
  fun call(
    name: String,
    vararg args: Any?,
  ) = functions.getValue(name)(args.toList())
}

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  private var name = ""
  private var events = listOf<String>()
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  private var onCreate = {}
  private var onDestroy = {}
  private var onNewIntent: (Intent) -> Unit = {}

  fun Name(value: String) {
    name = value
  }

  fun Events(vararg names: String) {
    events = names.toList()
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun OnNewIntent(body: (Intent) -> Unit) {
    onNewIntent = body
  }

  /**
   * Only one- or three-String functions exist in this stub; Expo's DSL accepts other arities and
   * types.
   */
  fun Function(
    name: String,
    body: (String) -> Any?,
  ) {
    functions[name] = { body(it[0] as String) }
  }

  fun Function(
    name: String,
    body: (String, String, String) -> Any?,
  ) {
    functions[name] = { body(it[0] as String, it[1] as String, it[2] as String) }
  }

  fun build() = ModuleDefinitionData(name, events, functions, onCreate, onDestroy, onNewIntent)
}

@Suppress("FunctionName", "UnusedReceiverParameter")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) =
  ModuleDefinitionBuilder().apply(block).build()
