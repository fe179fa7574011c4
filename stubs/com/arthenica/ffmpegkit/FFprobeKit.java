/* Stand-in for ffmpeg-kit 4.5 (not served by any registry here): runs Debian's ffmpeg and ffprobe as processes. */
package com.arthenica.ffmpegkit;

public class FFprobeKit {
  /** Runs ffprobe with the command's arguments and waits for it. */
  public static FFprobeSession execute(String command) {
    // FFmpeg 5 renamed the frame field that ffmpeg-kit 4.5's FFmpeg 4.4 calls pkt_pts_time.
    FFprobeSession session = new FFprobeSession(FFmpegKitConfig.parseArguments(command.replace("frame=pkt_pts_time", "frame=pts_time")));
    session.run(null, null);
    return session;
  }

  /** Probes the file at path and waits for it. */
  public static MediaInformationSession getMediaInformation(String path) {
    MediaInformationSession session = new MediaInformationSession(path);
    session.run(null, null);
    return session;
  }
}
