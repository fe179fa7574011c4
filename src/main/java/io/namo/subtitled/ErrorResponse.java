/*
 * Wraps an error message as a JSON object with a single "error" key. makeErrorJSON falls back to
 * returning the raw message text if building that JSON throws, so callers get a string either way.
 */
package io.namo.subtitled;

import android.util.Log;

import org.json.JSONObject;

class ErrorResponse {
  public String errorMessage;

  public static String makeErrorJSON(String message) {
    try {
      return new ErrorResponse(message).toJSON();
    } catch (Exception e) {
      Log.e("Exception", String.format("Failed to create error response: %s; %s", message, e.getMessage()));
      return message;
    }
  }

  ErrorResponse(String error) {
    this.errorMessage = error;
  }

  public String toJSON() throws Exception {
    JSONObject json = new JSONObject();
    json.put("error", this.errorMessage);
    return json.toString();
  }
}
