/* Stand-in for ffmpeg-kit 4.5 (not served by any registry here): runs Debian's ffmpeg and ffprobe as processes. */
package com.arthenica.ffmpegkit;

/** The exit code of a process; a cancelled run ends with CANCEL. */
public class ReturnCode {
  static final int SUCCESS = 0;
  static final int CANCEL = 255;

  private final int value;

  ReturnCode(int value) {
    this.value = value;
  }

  public static boolean isSuccess(ReturnCode returnCode) {
    return returnCode != null && returnCode.value == SUCCESS;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
