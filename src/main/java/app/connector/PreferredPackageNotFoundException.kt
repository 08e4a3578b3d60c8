/*
 * Expo coded error with a fixed code for an undeterminable preferred browser package.
 */
package app.connector

import expo.modules.kotlin.exception.CodedException

class PreferredPackageNotFoundException :
  CodedException(
    code = "PREFERRED_PACKAGE_NOT_FOUND",
    message = "Cannot determine preferred package without satisfying it",
    cause = null,
  )
