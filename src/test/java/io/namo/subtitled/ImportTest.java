/*
 * Each test calls an import method, answers the picker with a document URI or a cancel, and checks
 * the resolved JSON or the rejection code. A fresh harness per test gives each one its own module
 * and activity.
 */
package io.namo.subtitled;

import static io.namo.subtitled.AppHarness.PICK_MEDIA_FILE;
import static io.namo.subtitled.AppHarness.PICK_SUBTITLE_FILE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.io.RandomAccessFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** importSubtitles and importMedia, through the pickers. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
  /**
   * A single valid SRT cue, reused for content checks and for the rejection cases.
   */
  static final String SRT = "1\n00:00:00,500 --> 00:00:01,500\nHello\n";
  AppHarness app;

  @Before
  public void start() throws Exception {
    app = new AppHarness();
  }

  /**
   * The answer comes before the await, because the promise only settles once the module receives
   * the activity result.
   */
  private AppHarness.Result importSubtitles(File file) throws Exception {
    AppHarness.Result result = new AppHarness.Result();
    app.module.importSubtitles(result);
    app.answer(PICK_SUBTITLE_FILE, Activity.RESULT_OK, AppHarness.documentUri(file));
    return result.await();
  }

  @Test
  public void importSubtitlesGivesNameSizeAndContents() throws Exception {
    File srt = AppHarness.write(".srt", SRT);
    JSONObject json = new JSONObject(importSubtitles(srt).resolved());
    assertEquals(srt.getName(), json.getString("fileName"));
    assertEquals(srt.length(), json.getLong("fileSize"));
    assertEquals(SRT, json.getString("contents"));
    // The resource id is the picked content URI as a string, the same form the media and session
    // methods take as input.
    assertEquals(AppHarness.documentUri(srt).toString(), json.getString("fileSystemResourceID"));
    // A plain SRT file has no streams, so the embedded list is empty.
    assertEquals(0, json.getJSONArray("embeddedSubtitles").length());
  }

  @Test
  public void importSubtitlesRejectsOtherExtensionsAndLargeFiles() throws Exception {
    // Valid SRT text under a .txt name is still rejected, so the check is on the name, not the
    // content.
    assertEquals("E_FILE_FETCH_FAILED", importSubtitles(AppHarness.write(".txt", SRT)).code);

    File large = File.createTempFile("large-", ".srt");
    large.deleteOnExit();
    try (RandomAccessFile file = new RandomAccessFile(large, "rw")) {
      // 2000001 bytes of zeros with an .srt name is rejected, while the small SRT above is
      // accepted.
      file.setLength(2000001);
    }
    assertEquals("E_FILE_FETCH_FAILED", importSubtitles(large).code);
  }

  @Test
  public void cancelledPickerRejects() throws Exception {
    AppHarness.Result result = new AppHarness.Result();
    app.module.importSubtitles(result);
    // A null uri gives no data intent, matching a cancelled picker.
    app.answer(PICK_SUBTITLE_FILE, Activity.RESULT_CANCELED, null);
    assertEquals("E_PICKER_CANCELLED", result.await().code);
  }

  @Test
  public void importMediaGivesEachSubtitleStreamAsAss() throws Exception {
    File first = AppHarness.write(".srt", "1\n00:00:00,000 --> 00:00:01,000\nFirst track\n");
    File second = AppHarness.write(".srt", "1\n00:00:00,000 --> 00:00:01,000\nSecond track\n");
    // An MKV holding the test video and both SRT files as two ASS subtitle streams in that order;
    // -map keeps all three inputs.
    File mkv = AppHarness.ffmpeg(".mkv", "-f lavfi -i testsrc=size=160x120:rate=25:duration=2 -i "
        + first + " -i " + second + " -map 0 -map 1 -map 2 -c:v libx264 -c:s ass");

    AppHarness.Result result = new AppHarness.Result();
    app.module.importMedia(result);
    app.answer(PICK_MEDIA_FILE, Activity.RESULT_OK, AppHarness.documentUri(mkv));
    JSONObject json = new JSONObject(result.resolved());
    assertEquals(mkv.getName(), json.getString("fileName"));
    // A media import leaves contents empty; each subtitle stream comes back in embeddedSubtitles
    // as ASS text, in stream order.
    assertEquals("", json.getString("contents"));
    JSONArray subtitles = json.getJSONArray("embeddedSubtitles");
    assertEquals(2, subtitles.length());
    assertTrue(subtitles.getString(0).contains("[Events]") && subtitles.getString(0).contains("First track"));
    assertTrue(subtitles.getString(1).contains("Second track"));
  }

  @Test
  public void importMediaRejectsUnknownExtensions() throws Exception {
    AppHarness.Result result = new AppHarness.Result();
    app.module.importMedia(result);
    // An unknown extension is rejected for media too, before any probing matters.
    app.answer(PICK_MEDIA_FILE, Activity.RESULT_OK, AppHarness.documentUri(AppHarness.write(".txt", "text")));
    assertEquals("E_FILE_FETCH_FAILED", result.await().code);
  }
}
