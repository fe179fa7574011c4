/* Stand-in for ffmpeg-kit 4.5 (not served by any registry here): runs Debian's ffmpeg and ffprobe as processes. */
package com.arthenica.ffmpegkit;

/** One ffprobe run; what it prints, on either stream, is its output. */
public class FFprobeSession extends Session {
  FFprobeSession(String[] arguments) {
    super("ffprobe", arguments, false);
  }
}
