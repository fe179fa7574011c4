/* Stand-in for ffmpeg-kit 4.5 (not served by any registry here): runs Debian's ffmpeg and ffprobe as processes. */
package com.arthenica.ffmpegkit;

/** One ffmpeg run; its log is its output and its -progress reports become statistics. */
public class FFmpegSession extends Session {
  FFmpegSession(String[] arguments) {
    super("ffmpeg", arguments, true);
  }
}
