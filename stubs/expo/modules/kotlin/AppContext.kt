// Stand-in for the Expo runtime's AppContext, which cannot be built here: the host hands in the
// React context, the current activity and a receiver for the events that modules send.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(
  val reactContext: Context?,
  val currentActivity: Activity?,
  val onEvent: (String, Map<String, Any?>?) -> Unit,
)
