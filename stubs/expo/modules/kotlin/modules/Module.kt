// Stand-in for the Expo runtime's Module base class, which cannot be built here.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  /**
   * Set by the host before it reads the definition.
   */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(
    name: String,
    body: Map<String, Any?>?,
  ) = appContext.onEvent(name, body)
}
