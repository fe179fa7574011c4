/*
 * Runs ffprobe and ffmpeg through FFmpegKit on content URIs, turning each URI into a Storage
 * Access Framework parameter before building the command. It finds the keyframe time at or before
 * a target second, extracts every embedded subtitle stream as ASS text, and renders an audio
 * waveform image for a time range. getSubsFromVideo probes the stream list and calls
 * getSubFromVideo once per subtitle stream, which writes to a temporary file and reads it back.
 */
package io.namo.subtitled;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.FFprobeSession;
import com.arthenica.ffmpegkit.MediaInformationSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.StreamInformation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FFMpegAPI {
  static String TAG = "SubPro-FFMAPI";

  /**
   * Reads the stream line by line and rejoins the lines with a newline after each one, so
   * non-empty input always ends in a newline and CRLF endings become LF; the reader, and with it
   * the stream, is closed after reading.
   */
  private static String convertStreamToString(java.io.InputStream is) throws Exception {
    java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(is));

    StringBuilder sb = new StringBuilder();
    String line = null;
    while ((line = reader.readLine()) != null) {
      sb.append(line + "\n");
    }
    reader.close();
    return sb.toString();
  }

  /**
   * Returns the keyframe time in seconds at or before timeTarget, or -1.0 when ffprobe fails or
   * prints nothing.
   */
  public static double getNearestKeyframeBeforeTime(Context ctx, Uri inputURI, int timeTarget) throws Exception {
    String in = FFmpegKitConfig.getSafParameterForRead(ctx, inputURI);
    // Reads only from two seconds before the target (clamped at zero) to two seconds after,
    // skipping non-key frames and printing one pts time per line; for timeTarget 10 the interval
    // is "8%12".
    String cmd = String.format("-hide_banner -loglevel error -read_intervals %d%%%d -skip_frame nokey -show_entries frame=pkt_pts_time -select_streams v -of csv=p=0 %s",
        Math.max(timeTarget - 2, 0), timeTarget + 2, in);

    FFprobeSession res = FFprobeKit.execute(cmd);
    double lastValue = -1.0;
    if (!ReturnCode.isSuccess(res.getReturnCode())) {
      Log.d(TAG, "Failed to extract media information.");
      return -1;
    }

    String output = res.getOutput();
    if(output.equals("")){
      return -1.0;
    }

    String[] lines = output.split("\\R");
    if(lines.length == 0){
      return -1.0;
    }

    for (int i = 0; i < lines.length; i++) {
      try{
        double time = Double.parseDouble(lines[i]);
        if(time == timeTarget){
          return time;
        }
        if(time > timeTarget){
          if(lastValue == -1){
            return time;
          }
          return lastValue;
        }
        lastValue = time;
      }catch(NumberFormatException e){
        Log.d(TAG, "Failed to parse time from ffmpeg: " + lines[i]);
      }
    }

    return lastValue;
  }

  /**
   * Copies one subtitle stream into a temporary .ass file and returns its text, or an empty string
   * if the command fails; the temp file is deleted on both paths.
   */
  private static String getSubFromVideo(Context ctx, Uri inputURI, int subStreamNumber) throws Exception {
    Log.d(TAG, "getSubFromVideo");

    File outFile = File.createTempFile("sp-", ".ass");
    Log.d(TAG, "File: " + outFile.getName());
    Log.d(TAG, "File: " + outFile.getAbsolutePath());
    Log.d(TAG, "Uri: " + Uri.fromFile(outFile).toString());

    // SAF
    String outputLoc = FFmpegKitConfig.getSafParameterForWrite(ctx, Uri.fromFile(outFile));

    Log.d(TAG, "Running FFMpegKit.execute");

    String in = FFmpegKitConfig.getSafParameterForRead(ctx, inputURI);
    // -map 0:s:N selects the Nth subtitle stream of the first input, so N counts subtitle streams
    // only, not all streams.
    String cmd = "-hide_banner -loglevel error -i " + in + " -map 0:s:" + subStreamNumber + " -f ass " + outputLoc;
    Log.d(TAG, "Running: ffmpeg " + cmd);
    FFmpegSession session = FFmpegKit.execute(cmd);
    if (!ReturnCode.isSuccess(session.getReturnCode())) {
      Log.d(TAG, "Command failed. " + session.getAllLogsAsString());
      outFile.delete();
      return "";
    }

    java.io.FileInputStream fi = new java.io.FileInputStream(outFile);
    String str = convertStreamToString(fi);
    outFile.delete();
    return str;
  }

  /**
   * Returns one ASS string per subtitle stream in probe order, with an empty string for any stream
   * that failed to convert, or an empty list if probing fails.
   */
  public static List<String> getSubsFromVideo(Context ctx, Uri inputURI) throws Exception {
    String in = FFmpegKitConfig.getSafParameterForRead(ctx, inputURI);

    List<String> output = new ArrayList<String>();
    MediaInformationSession mediaInformationSession = FFprobeKit.getMediaInformation(in);

    if (!ReturnCode.isSuccess(mediaInformationSession.getReturnCode())) {
      Log.d(TAG, "Failed to extract media information.");
      return output;
    }

    List<StreamInformation> streams = mediaInformationSession.getMediaInformation().getStreams();
    int count = 0;
    // count advances only on subtitle streams, giving the subtitle-relative index used in 0:s:N;
    // streams video, audio, subtitle, subtitle map to indices 0 and 1.
    for (int i = 0; i < streams.size(); i++) {
      if (streams.get(i).getType().equals("subtitle")) {
        String subData = getSubFromVideo(ctx, inputURI, count++);
        output.add(subData);
      }
    }

    return output;
  }

  /**
   * Draws the audio between startTime and endTime into an animated PNG of waveformWidth by
   * waveformHeight pixels in the given colours, returning 0 on success and -1 on failure.
   */
  public static int writeMediaFileWavesToFile(Context ctx, String colours, Double startTime, Double endTime,
      int waveformWidth, int waveformHeight, Uri inFile, File outFile) throws Exception {
    Log.d(TAG, String.format("Output file can write: %b", outFile.canWrite()));

    Log.d(TAG, "File: " + outFile.getName());
    Log.d(TAG, "File: " + outFile.getAbsolutePath());
    Log.d(TAG, "Uri: " + Uri.fromFile(outFile).toString());

    // SAF
    String outLoc = FFmpegKitConfig.getSafParameterForWrite(ctx, Uri.fromFile(outFile));
    String in = FFmpegKitConfig.getSafParameterForRead(ctx, inFile);

    // Locale.ENGLISH keeps a dot as the decimal separator in %f, and -t takes a duration, so
    // startTime 1.5 and endTime 4.0 give -ss 1.500000 -t 2.500000.
    String cmd = String.format(Locale.ENGLISH,
        "-hide_banner -loglevel error -ss %f -t %f -i %s -lavfi \"showwavespic=s=%dx%d:draw=full:colors=%s\" -f apng \"%s\"",
        startTime, endTime - startTime, in, waveformWidth, waveformHeight, colours, outLoc);
    Log.d(TAG, cmd);
    FFmpegSession session = FFmpegKit.execute(cmd);
    if (ReturnCode.isSuccess(session.getReturnCode())) {
      return 0;
    } else {
      Log.d(TAG, "Failed to export waves from " + in + " to " + outLoc);
      Log.d(TAG, session.getAllLogsAsString());
      return -1;
    }
  }
}
