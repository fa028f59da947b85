// Stand-in for Capacitor's Android runtime (not served by any registry here): one call from the
// web side, built by the host from the call's options, which records how the plugin ended it.
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {
  private final JSONObject options;
  private boolean resolved;
  private String errorMessage;

  public PluginCall(JSONObject options) {
    this.options = options;
  }

  /**
   * Non-strings become text here; Capacitor returns null.
   */
  public String getString(String name) {
    return options.isNull(name) ? null : options.optString(name);
  }

  public void success() {
    resolved = true;
  }

  public void error(String message) {
    errorMessage = message;
  }

  /** True once the plugin resolved the call. */
  public boolean isResolved() {
    return resolved;
  }

  /** The message the plugin rejected the call with, or null. */
  public String getErrorMessage() {
    return errorMessage;
  }
}
