package io.namo.subtitled;

import android.app.Activity;

import com.facebook.react.bridge.JavaOnlyArray;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example, not one of the tests: the app starts under Robolectric, AppHarness plays
 * Android's and React Native's parts, and this class calls the module as the JS side would.
 * -Dmedia=FILE imports a media file. With -Dsubtitles=FILE.ass and -Dout=FILE too, it imports the
 * subtitles, muxes them into the media (language -Dlanguage, "eng" by default) and saves the MP4
 * at out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  @Test
  public void run() throws Exception {
    String media = System.getProperty("media");
    if (media == null) {
      throw new IllegalArgumentException("Usage: -Dmedia=FILE [-Dsubtitles=FILE.ass -Dout=FILE.mp4 -Dlanguage=eng]");
    }
    AppHarness app = new AppHarness();

    AppHarness.Result imported = new AppHarness.Result();
    app.module.importMedia(imported);
    app.answer(AppHarness.PICK_MEDIA_FILE, Activity.RESULT_OK, AppHarness.documentUri(new File(media)));
    String mediaURI = new JSONObject(print("importMedia", imported)).getString("fileSystemResourceID");

    String subtitles = System.getProperty("subtitles");
    if (subtitles == null) {
      return;
    }
    AppHarness.Result subtitleFile = new AppHarness.Result();
    app.module.importSubtitles(subtitleFile);
    app.answer(AppHarness.PICK_SUBTITLE_FILE, Activity.RESULT_OK, AppHarness.documentUri(new File(subtitles)));
    String ass = new JSONObject(print("importSubtitles", subtitleFile)).getString("contents");

    File out = new File(System.getProperty("out", "subtitled.mp4")).getAbsoluteFile();
    AppHarness.Result muxed = new AppHarness.Result();
    app.module.muxSubtitles(out.getName(), mediaURI, JavaOnlyArray.of(System.getProperty("language", "eng")),
        JavaOnlyArray.of(ass), muxed);
    String sessionID = new JSONObject(print("muxSubtitles", muxed)).getString("sessionID");
    Files.deleteIfExists(out.toPath());
    app.saveTo(out);
    AppHarness.Result status = new AppHarness.Result();
    app.module.getSessionStatus(sessionID, status);
    print("getSessionStatus", status);
    System.out.println("saved: " + out + " (" + out.length() + " bytes)");
  }

  private static String print(String call, AppHarness.Result result) throws Exception {
    result.await();
    System.out.println(call + (result.value != null ? " resolved: " + result.value
        : " rejected: " + result.code + " " + result.message));
    return result.resolved();
  }
}
