/* Stand-in for ffmpeg-kit 4.5 (not served by any registry here): runs Debian's ffmpeg and ffprobe as processes. */
package com.arthenica.ffmpegkit;

public class FFmpegKit {
  /** Runs ffmpeg with the command's arguments and waits for it. */
  public static FFmpegSession execute(String command) {
    FFmpegSession session = new FFmpegSession(FFmpegKitConfig.parseArguments(command));
    session.run(null, null);
    return session;
  }

  /** Starts ffmpeg on a thread of its own and returns at once. */
  public static FFmpegSession executeAsync(String command, ExecuteCallback executeCallback,
      LogCallback logCallback, StatisticsCallback statisticsCallback) {
    FFmpegSession session = new FFmpegSession(FFmpegKitConfig.parseArguments(command));
    Thread thread = new Thread(() -> {
      session.run(logCallback, statisticsCallback);
      if (executeCallback != null) {
        executeCallback.apply(session);
      }
    });
    thread.setDaemon(true);
    thread.start();
    return session;
  }

  /** Stops a running session; it then ends COMPLETED with return code 255. */
  public static void cancel(long sessionId) {
    Session.cancel(sessionId);
  }
}
