/* Stand-in for ffmpeg-kit 4.5 (not served by any registry here): runs Debian's ffmpeg and ffprobe as processes. */
package com.arthenica.ffmpegkit;

/** One line that ffmpeg or ffprobe logged. */
public class Log {
  private final String message;

  Log(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
