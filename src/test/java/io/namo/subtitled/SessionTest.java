/*
 * Mux and burn resolve with a session id at once; the output arrives through the save dialog, and
 * getSessionStatus reports statusCode, returnCode, size and time. Ids are numeric strings: a
 * non-numeric id is rejected, while an unknown numeric id resolves with statusCode 404.
 */
package io.namo.subtitled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyArray;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** muxSubtitles, burnSubtitles, getSessionStatus and killSession. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
  /**
   * A minimal ASS script whose single Dialogue line runs from 0 to 10 minutes, so it covers every
   * test clip; %s is the line's text.
   */
  static final String ASS = "[Script Info]\nScriptType: v4.00+\nPlayResX: 160\nPlayResY: 120\n\n"
      + "[V4+ Styles]\nFormat: Name, Fontname, Fontsize, PrimaryColour, SecondaryColour, OutlineColour, "
      + "BackColour, Bold, Italic, Underline, StrikeOut, ScaleX, ScaleY, Spacing, Angle, BorderStyle, "
      + "Outline, Shadow, Alignment, MarginL, MarginR, MarginV, Encoding\n"
      + "Style: Default,Arial,40,&H00FFFFFF,&H000000FF,&H00000000,&H00000000,1,0,0,0,100,100,0,0,1,3,0,5,0,0,0,1\n\n"
      + "[Events]\nFormat: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
      + "Dialogue: 0,0:00:00.00,0:10:00.00,Default,,0,0,0,,%s\n";
  AppHarness app;

  @Before
  public void start() throws Exception {
    app = new AppHarness();
  }

  private JSONObject status(String sessionID) throws Exception {
    AppHarness.Result result = new AppHarness.Result();
    app.module.getSessionStatus(sessionID, result);
    return new JSONObject(result.resolved());
  }

  private String burn(File media) throws Exception {
    AppHarness.Result result = new AppHarness.Result();
    app.module.burnSubtitles("burnt.mp4", AppHarness.documentUri(media).toString(),
        String.format(ASS, "WWWW"), result);
    return new JSONObject(result.resolved()).getString("sessionID");
  }

  @Test
  public void muxWritesOneTaggedMovTextTrackPerSubtitle() throws Exception {
    File media = AppHarness.testMedia(2);
    AppHarness.Result result = new AppHarness.Result();
    // Languages and ASS texts pair by index, giving one subtitle track each.
    app.module.muxSubtitles("muxed.mp4", AppHarness.documentUri(media).toString(), JavaOnlyArray.of("eng", "fra"),
        JavaOnlyArray.of(String.format(ASS, "Hello"), String.format(ASS, "Bonjour")), result);
    String sessionID = new JSONObject(result.resolved()).getString("sessionID");

    // The status is read only after the saved file has stopped growing, when this test expects the
    // session to have finished.
    File saved = app.save(".mp4");
    JSONObject status = status(sessionID);
    // The test expects statusCode 9201 with returnCode 0 after a mux; size arrives as a string,
    // hence the parse.
    assertEquals(9201, status.getInt("statusCode"));
    assertEquals(0, status.getInt("returnCode"));
    assertTrue(Long.parseLong(status.getString("size")) > 0);
    assertTrue(status.getInt("time") > 0);
    // One CSV line per subtitle stream, codec then language tag; both ASS inputs come out as
    // mov_text with their tags.
    assertEquals("mov_text,eng\nmov_text,fra\n", AppHarness.ffprobe(saved, "-select_streams", "s",
        "-show_entries", "stream=codec_name:stream_tags=language", "-of", "csv=p=0"));
  }

  @Test
  public void badLanguageCodeRejectsBeforeAnySession() throws Exception {
    AppHarness.Result result = new AppHarness.Result();
    // A space inside the code makes it invalid, and the rejection must come before any session
    // starts.
    app.module.muxSubtitles("muxed.mp4", "file:///none.mp4", JavaOnlyArray.of("en g"),
        JavaOnlyArray.of(String.format(ASS, "Hello")), result);
    assertEquals("E_BAD_LANGUAGE_CODE", result.await().code);
    // Ids count up, so a session that the mux had started would stand just before the next one.
    String next = burn(AppHarness.testMedia(1));
    assertEquals(404, status(String.valueOf(Long.parseLong(next) - 1)).getInt("statusCode"));
  }

  @Test
  public void burnDrawsTheSubtitlesIntoThePicture() throws Exception {
    File media = AppHarness.testMedia(2);
    burn(media);
    File saved = app.save(".mp4");
    assertTrue(AppHarness.ffprobe(saved, "-show_entries", "stream=codec_type", "-of", "csv=p=0").contains("video"));
    byte[] before = frame(media);
    byte[] after = frame(saved);
    assertEquals(before.length, after.length);
    long changed = 0;
    for (int i = 0; i < before.length; i++) {
      // A gray byte counts as changed when it moves by more than 64; a 160x120 frame has 19200
      // bytes, so more than 384 must change.
      changed += Math.abs(before[i] - after[i]) > 64 ? 1 : 0;
    }
    assertTrue("Changed pixels: " + changed, changed > before.length / 50);
  }

  private static byte[] frame(File video) throws Exception {
    // Decodes the frame at 1 s as raw 8-bit gray, one byte per pixel, to stdout.
    Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-ss", "1", "-i", video.getAbsolutePath(),
        "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "gray", "-").start();
    byte[] bytes = process.getInputStream().readAllBytes();
    process.waitFor();
    return bytes;
  }

  @Test
  public void statusOfUnknownAndBadIds() throws Exception {
    // An unknown numeric id resolves with 404 rather than rejecting.
    assertEquals(404, status("987654").getInt("statusCode"));
    AppHarness.Result result = new AppHarness.Result();
    app.module.getSessionStatus("abc", result);
    assertEquals("E_BAD_SESSION_ID", result.await().code);
    result = new AppHarness.Result();
    app.module.killSession("abc", result);
    assertEquals("E_BAD_SESSION_ID", result.await().code);
  }

  @Test
  public void killedBurnCompletesWithReturnCode255() throws Exception {
    // A 300 s clip keeps the burn running long enough to be killed part way.
    File media = AppHarness.ffmpeg(".mp4", "-f lavfi -i color=c=blue:size=320x240:rate=25:duration=300 -c:v mpeg4");
    String sessionID = burn(media);
    JSONObject status = status(sessionID);
    // Polls without sleeping while the status is 9199; the test then expects 9200 with returnCode
    // -1 before the kill.
    while (status.getInt("statusCode") == 9199) {
      status = status(sessionID);
    }
    assertEquals(9200, status.getInt("statusCode"));
    assertEquals(-1, status.getInt("returnCode"));

    AppHarness.Result result = new AppHarness.Result();
    app.module.killSession(sessionID, result);
    // resolved() fails the test if the kill was rejected.
    result.resolved();
    long end = System.currentTimeMillis() + 30000;
    // Gives the killed session up to 30 s to leave 9200.
    while (status.getInt("statusCode") == 9200 && System.currentTimeMillis() < end) {
      Thread.sleep(100);
      status = status(sessionID);
    }
    assertEquals(9201, status.getInt("statusCode"));
    assertEquals(255, status.getInt("returnCode"));
  }
}
