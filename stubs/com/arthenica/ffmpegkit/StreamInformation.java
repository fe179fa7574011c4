/* Stand-in for ffmpeg-kit 4.5 (not served by any registry here): runs Debian's ffmpeg and ffprobe as processes. */
package com.arthenica.ffmpegkit;

import org.json.JSONObject;

/** One entry of the "streams" array that ffprobe prints as JSON. */
public class StreamInformation {
  private final JSONObject properties;

  StreamInformation(JSONObject properties) {
    this.properties = properties;
  }

  /** ffprobe's codec_type: "video", "audio", "subtitle", ... */
  public String getType() {
    return properties.optString("codec_type", null);
  }
}
