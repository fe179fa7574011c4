/* Stand-in for ffmpeg-kit 4.5 (not served by any registry here): runs Debian's ffmpeg and ffprobe as processes. */
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** What ffprobe printed as JSON for one media file. */
public class MediaInformation {
  private final List<StreamInformation> streams = new ArrayList<>();

  MediaInformation(JSONObject json) {
    JSONArray array = json.optJSONArray("streams");
    for (int i = 0; array != null && i < array.length(); i++) {
      streams.add(new StreamInformation(array.optJSONObject(i)));
    }
  }

  /** The streams in the file's order. */
  public List<StreamInformation> getStreams() {
    return streams;
  }
}
