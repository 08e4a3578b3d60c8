/*
 * Expo coded error for when no matching browser activity is found.
 */
package app.connector

import expo.modules.kotlin.exception.CodedException

class NoMatchingBrowserException :
  CodedException(
    message = "No matching browser activity found",
  )
