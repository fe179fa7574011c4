/* Stand-in for ffmpeg-kit 4.5 (not served by any registry here): runs Debian's ffmpeg and ffprobe as processes. */
package com.arthenica.ffmpegkit;

/** Called once an asynchronous session has ended, after its state and return code are set. */
public interface ExecuteCallback {
  void apply(Session session);
}
