/*
 * Bound Android service that runs ffmpeg commands asynchronously and lets callers poll them by
 * session ID. On the first executeAsync call it copies bundled font assets into a cache folder and
 * registers that folder, along with the system fonts, with FFmpegKit. Each started session is
 * stored in a synchronized map, while FFmpegKit callbacks fill two more maps with the latest
 * statistics and the final return code. getSessionStatus reads all three maps into a SessionStatus
 * that serialises to JSON, and killSession cancels a session without removing its entries.
 */
package io.namo.subtitled;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.arthenica.ffmpegkit.ExecuteCallback;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.LogCallback;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Session;
import com.arthenica.ffmpegkit.SessionState;
import com.arthenica.ffmpegkit.Statistics;
import com.arthenica.ffmpegkit.StatisticsCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FFMpegService extends Service {
  static String TAG = "SubPro-FFMSVC";
  /**
   * Becomes true after the first font setup attempt even if it failed with an IOException, so
   * later calls skip setup.
   */
  private boolean hasSetupFonts = false;

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  /**
   * Returned from onBind; getService gives a bound client the running service instance.
   */
  public class FFMpegBinder extends Binder {
    FFMpegService getService() {
      return FFMpegService.this;
    }
  }

  /**
   * The binder and the three session maps below belong to this service instance; the maps are
   * synchronized because FFmpegKit callbacks write to them from background threads while
   * getSessionStatus reads them.
   */
  private final IBinder binder = new FFMpegBinder();
  // <Session ID, Session>
  private final Map<Long, FFmpegSession> sessionIDToSession = Collections.synchronizedMap(new HashMap<Long, FFmpegSession>());
  // <Session ID, Statistics>
  private final Map<Long, Statistics> sessionIDToStatistics = Collections.synchronizedMap(new HashMap<Long, Statistics>());
  // <Session ID, ReturnCode>
  private final Map<Long, ReturnCode> sessionIDToReturnCode = Collections.synchronizedMap(new HashMap<Long, ReturnCode>());

  /**
   * Returns subtitledProFonts under the app cache dir, creating it if needed; a regular file at
   * that path or a failed mkdir raises IOException. deleteOnExit on a directory only succeeds if
   * it is empty by then.
   */
  private File makeFontsDir(Context context) throws java.io.IOException {
    Log.d(TAG, "Creating fonts dir...");
    File tempDir = context.getCacheDir();

    File tempFontsDir = new File(tempDir.getAbsolutePath() + File.separator + "subtitledProFonts");
    tempFontsDir.deleteOnExit();

    Log.d(TAG, "Checking fontsDir existence: " + tempFontsDir.getAbsolutePath());

    if (tempFontsDir.exists()) {
      Log.d(TAG, "fontsDir exists");
      if (tempFontsDir.isDirectory()) {
        Log.d(TAG, "returning fonts dir that was already there");
        return tempFontsDir;
      }
      throw new java.io.IOException("Fonts file exists but is a regular object");
    } else {
      Log.d(TAG, "Attempting to mkdir()");
      if (!tempFontsDir.mkdir()) {
        throw new java.io.IOException("Could not create temp fonts directory");
      }
      Log.d(TAG, "Font directory is g2g");
      return tempFontsDir;
    }
  }

  /**
   * Copies one asset from assetDir into the fonts directory under the same name, skipping it if a
   * file of that name is already there so fonts copied earlier are reused.
   */
  private void copyAssetToFontsDir(AssetManager am, String assetDir, String fontFileName, File tempFontsDir)
      throws IOException, FileNotFoundException {
    Log.d(TAG, "Creating font file for: " + fontFileName);
    String fullFontAssetPath = assetDir + File.separator + fontFileName;
    // The asset stream is opened before the existence check, so the skip path below must close it
    // too.
    InputStream is = am.open(fullFontAssetPath);
    Log.d(TAG, "Asset input stream created");

    File tempFontFile = new File(tempFontsDir.getAbsolutePath(), fontFileName);
    tempFontFile.deleteOnExit();

    // A font already exists. We can use it the next time.
    if (tempFontFile.exists()) {
      Log.d(TAG, fontFileName + " font file already exists");
      is.close();
      return;
    }

    Log.d(TAG, "font temp file created");
    FileOutputStream fos = new FileOutputStream(tempFontFile);

    int maxSize = 4096;
    byte[] tmpBuffer = new byte[maxSize];
    int nLength;

    Log.d(TAG, "Writing asset data to font file");

    // Copies in 4096-byte chunks until read returns -1 at end of stream; a read of 0 would also
    // end the loop.
    while ((nLength = is.read(tmpBuffer)) > 0) {
      fos.write(tmpBuffer, 0, nLength);
    }
    fos.close();
    is.close();
    Log.d(TAG, fontFileName + " done.");
  }

  /**
   * Copies every file under the subtitleFonts asset folder, then registers /system/fonts and the
   * copied folder as FFmpegKit font directories with no font-name mapping. An IOException while
   * listing or copying is logged and returns before registration, so no font directories are set;
   * a failure in makeFontsDir propagates to the caller.
   */
  private void setupFonts(Context context) throws java.io.IOException {
    Log.d(TAG, "Setting up fonts...");
    File tempFontsDir = makeFontsDir(context);
    AssetManager am = context.getAssets();

    String fontAssetDir = "subtitleFonts";
    try {
      String[] fontFileNames = am.list(fontAssetDir);
      for (int i = 0; i < fontFileNames.length; i++) {
        Log.d(TAG, fontFileNames[i]);
        copyAssetToFontsDir(am, fontAssetDir, fontFileNames[i], tempFontsDir);
      }
    } catch (IOException error) {
      Log.e(TAG, "Failed to create " + fontAssetDir + " directory in assets: " + error.getMessage());
      return;
    }

    FFmpegKitConfig.setFontDirectoryList(context, Arrays.asList("/system/fonts", tempFontsDir.getAbsolutePath()),
        Collections.emptyMap());
  }

  /**
   * Snapshot of one session for a status poll; statistic fields are -1 when no statistics have
   * arrived.
   */
  public class SessionStatus {
    public int returnCode;
    public int statusCode;
    public long size;
    public double speed;
    public int videoFrameNumber;
    public int time;
    public float videoFPS;

    /**
     * size is written as a decimal string rather than a JSON number; a JSONException yields a
     * hand-built object with a single error key instead.
     */
    public String toJSON() {
      JSONObject json = new JSONObject();
      try {
        json.put("returnCode", this.returnCode);
        json.put("statusCode", this.statusCode);
        json.put("size", String.format("%d", this.size));
        json.put("speed", this.speed);
        json.put("videoFrameNumber", this.videoFrameNumber);
        json.put("time", this.time);
        json.put("videoFPS", this.videoFPS);
      } catch (JSONException e) {
        return String.format("{ \"error\": \"Failed to serialise FFMpeg status: %s\" }", e.getMessage());
      }
      return json.toString();
    }
  }

  /**
   * statusCode values: 404 and 500 report lookup problems, while the 9xxx values map the FFmpegKit
   * session states.
   */
  int SOMETHING_WENT_WRONG = 500;
  int NO_SUCH_SESSION_ID = 404;
  int CREATED = 9199;
  int RUNNING = 9200;
  int FAILED = 9501;
  int COMPLETED = 9201;

  /**
   * Cancels the FFmpegKit session; its map entries stay, so later polls still find it and report
   * its state.
   */
  public void killSession(long sessionID) {
    FFmpegKit.cancel(sessionID);
  }

  /**
   * Starts cmd without blocking and returns its session ID for polling, with ffmpegComplete run
   * from the completion callback; fonts are prepared before the first command so subtitle
   * rendering can find them.
   */
  public long executeAsync(Context context, String cmd, Runnable ffmpegComplete) {
    if (!hasSetupFonts) {
      try {
        setupFonts(context);
      } catch (java.io.IOException error) {
        Log.e(TAG, "Failed to setup fonts: " + error.getMessage());
      }
      hasSetupFonts = true;
    }

    FFmpegSession session = FFmpegKit.executeAsync(cmd, new ExecuteCallback() {
      @Override
      public void apply(Session session) {
        SessionState state = session.getState();
        ReturnCode returnCode = session.getReturnCode();

        // The return code is stored before ffmpegComplete runs, so a status query made from that
        // runnable already sees it.
        sessionIDToReturnCode.put(session.getSessionId(), returnCode);

        Log.d(TAG, String.format("FFmpeg process exited with state %s and rc %s. %s", state,
            returnCode, session.getFailStackTrace()));
        ffmpegComplete.run();

      }
    }, new LogCallback() {
      @Override
      public void apply(com.arthenica.ffmpegkit.Log log) {
        Log.d(TAG, log.getMessage());
      }
    }, new StatisticsCallback() {
      @Override
      public void apply(Statistics statistics) {
        Log.d(TAG, "Stat: " + statistics.toString());
        // Only the most recent statistics per session are kept; each callback overwrites the
        // previous entry.
        sessionIDToStatistics.put(statistics.getSessionId(), statistics);
      }
    });

    // The session is registered only after executeAsync returns, so a callback may record
    // statistics or a return code before this entry exists.
    sessionIDToSession.put(session.getSessionId(), session);

    return session.getSessionId();
  }

  /**
   * Builds a SessionStatus for sessionID: an unknown ID gives statusCode 404 with every other
   * field zero, and a state outside the four handled ones leaves statusCode at 500.
   */
  public SessionStatus getSessionStatus(long sessionID) {
    Log.d(TAG, String.format("Getting status for session %d", sessionID));
    SessionStatus output = new SessionStatus();

    output.statusCode = SOMETHING_WENT_WRONG;

    if (!sessionIDToSession.containsKey(sessionID)) {
      output.statusCode = NO_SUCH_SESSION_ID;
      return output;
    }

    if (sessionIDToReturnCode.get(sessionID) != null) {
      // -1 means no return code has been recorded yet, or the session failed without one.
      output.returnCode = Integer.parseInt(sessionIDToReturnCode.get(sessionID).toString());
    } else {
      output.returnCode = -1;
    }

    SessionState state = sessionIDToSession.get(sessionID).getState();

    if (state == SessionState.COMPLETED) {
      output.statusCode = COMPLETED;
    } else if (state == SessionState.CREATED) {
      output.statusCode = CREATED;
    } else if (state == SessionState.RUNNING) {
      output.statusCode = RUNNING;
    } else if (state == SessionState.FAILED) {
      output.statusCode = FAILED;
    }

    // Until a statistics callback has fired for the session, such as while it is still CREATED,
    // every statistic is reported as -1.
    if (sessionIDToStatistics.containsKey(sessionID)) {
      Statistics statistics = sessionIDToStatistics.get(sessionID);
      output.size = statistics.getSize();
      output.speed = statistics.getSpeed();
      output.videoFrameNumber = statistics.getVideoFrameNumber();
      output.time = statistics.getTime();
      output.videoFPS = statistics.getVideoFps();
    } else {
      output.size = -1;
      output.speed = -1.0;
      output.videoFrameNumber = -1;
      output.time = -1;
      output.videoFPS = -1.0f;
    }

    Log.d(TAG, output.toJSON());

    return output;
  }
}
