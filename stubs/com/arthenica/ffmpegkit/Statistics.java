/* Stand-in for ffmpeg-kit 4.5 (not served by any registry here): runs Debian's ffmpeg and ffprobe as processes. */
package com.arthenica.ffmpegkit;

/** One report of ffmpeg's -progress output: size in bytes, time in milliseconds. */
public class Statistics {
  private final long sessionId;
  private final int videoFrameNumber;
  private final float videoFps;
  private final long size;
  private final int time;
  private final double speed;

  Statistics(long sessionId, int videoFrameNumber, float videoFps, long size, int time, double speed) {
    this.sessionId = sessionId;
    this.videoFrameNumber = videoFrameNumber;
    this.videoFps = videoFps;
    this.size = size;
    this.time = time;
    this.speed = speed;
  }

  public long getSessionId() {
    return sessionId;
  }

  public int getVideoFrameNumber() {
    return videoFrameNumber;
  }

  public float getVideoFps() {
    return videoFps;
  }

  public long getSize() {
    return size;
  }

  public int getTime() {
    return time;
  }

  public double getSpeed() {
    return speed;
  }

  @Override
  public String toString() {
    return String.format("Statistics{sessionId=%d, videoFrameNumber=%d, videoFps=%s, size=%d, time=%d, speed=%s}",
        sessionId, videoFrameNumber, videoFps, size, time, speed);
  }
}
