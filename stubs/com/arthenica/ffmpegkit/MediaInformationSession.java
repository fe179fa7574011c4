/* Stand-in for ffmpeg-kit 4.5 (not served by any registry here): runs Debian's ffmpeg and ffprobe as processes. */
package com.arthenica.ffmpegkit;

import org.json.JSONException;
import org.json.JSONObject;

/** An ffprobe run that prints a file's format and streams as JSON. */
public class MediaInformationSession extends FFprobeSession {
  private MediaInformation mediaInformation;

  MediaInformationSession(String path) {
    super(new String[] {"-v", "error", "-hide_banner", "-print_format", "json", "-show_format", "-show_streams", "-i", path});
  }

  @Override
  void run(LogCallback logCallback, StatisticsCallback statisticsCallback) {
    super.run(logCallback, statisticsCallback);
    if (ReturnCode.isSuccess(getReturnCode())) {
      try {
        mediaInformation = new MediaInformation(new JSONObject(getOutput()));
      } catch (JSONException e) {
        mediaInformation = null;
      }
    }
  }

  /** null when ffprobe failed or printed no JSON. */
  public MediaInformation getMediaInformation() {
    return mediaInformation;
  }
}
