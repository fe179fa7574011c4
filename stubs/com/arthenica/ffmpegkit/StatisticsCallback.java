/* Stand-in for ffmpeg-kit 4.5 (not served by any registry here): runs Debian's ffmpeg and ffprobe as processes. */
package com.arthenica.ffmpegkit;

/** Called for each progress report of an ffmpeg run. */
public interface StatisticsCallback {
  void apply(Statistics statistics);
}
