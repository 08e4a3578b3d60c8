// Stand-in for expo-modules-core's CodedException, which cannot be built here: only what the
// module's exceptions use.
package expo.modules.kotlin.exception

/**
 * Without an explicit code, the code is taken from the class: NoUrlException gives ERR_NO_URL.
 */
open class CodedException(
  code: String?,
  message: String?,
  cause: Throwable?,
) : Exception(message, cause) {
  constructor(
    message: String?,
    cause: Throwable? = null,
  ) : this(null, message, cause)

  val code =
    code
      ?: "ERR_" +
      javaClass.simpleName
        .removeSuffix("Exception")
        .replace(Regex("([a-z0-9])([A-Z])"), "$1_$2")
        .uppercase()
}
