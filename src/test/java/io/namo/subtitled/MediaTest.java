/*
 * Checks keyframe lookup and waveform rendering on media made with ffmpeg, reading each result
 * from the resolved JSON.
 */
package io.namo.subtitled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** getNearestKeyframeBeforeTime and getWavesImageForMedia. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
  AppHarness app;

  @Before
  public void start() throws Exception {
    app = new AppHarness();
  }

  private double keyframeBefore(File media, int seconds) throws Exception {
    AppHarness.Result result = new AppHarness.Result();
    app.module.getNearestKeyframeBeforeTime(AppHarness.documentUri(media).toString(), seconds, result);
    // keyframeTime is read as a double, so whole and fractional seconds compare alike.
    return new JSONObject(result.resolved()).getDouble("keyframeTime");
  }

  @Test
  public void keyframeIsTheLastVideoKeyframeBeforeTheTarget() throws Exception {
    // Keyframes every 2 s (0, 2, 4) beside an audio track whose every frame is a keyframe.
    File media = AppHarness.ffmpeg(".mp4", "-f lavfi -i testsrc=size=160x120:rate=25:duration=5 "
        + "-f lavfi -i sine=frequency=440:duration=5 -c:v libx264 -g 50 -pix_fmt yuv420p -c:a aac");
    // For a 3 s target the answer is exactly 2; audio keyframes just under 3 would win if they
    // counted, so only video keyframes are used.
    assertEquals(2, keyframeBefore(media, 3), 0);
  }

  @Test
  public void keyframeIsMinusOneWhenProbingYieldsNothing() throws Exception {
    File audioOnly = AppHarness.ffmpeg(".m4a", "-f lavfi -i sine=frequency=440:duration=2 -c:a aac");
    // With no video stream the lookup resolves with -1 instead of rejecting.
    assertEquals(-1, keyframeBefore(audioOnly, 1), 0);
  }

  @Test
  public void wavesImageIsAPngOfTheAskedSize() throws Exception {
    AppHarness.Result result = new AppHarness.Result();
    // Colour string, start 0.5 s, end 1.5 s, then width 200 and height 50 pixels.
    app.module.getWavesImageForMedia(AppHarness.documentUri(AppHarness.testMedia(2)).toString(), "0x3399ff",
        0.5, 1.5, 200, 50, result);
    String dataURI = new JSONObject(result.resolved()).getString("dataURI");
    assertTrue(dataURI.startsWith("data:image/png;base64,"));
    ByteBuffer png = ByteBuffer.wrap(Base64.getDecoder().decode(dataURI.substring(dataURI.indexOf(',') + 1)));
    // The first four bytes are the PNG signature; the IHDR width sits at offset 16 and height at
    // 20, read big-endian as ByteBuffer does by default.
    assertEquals(0x89504E47, png.getInt(0));
    assertEquals(200, png.getInt(16));
    assertEquals(50, png.getInt(20));
  }

  @Test
  public void wavesImageRejectsWithAnErrorWhenFfmpegFails() throws Exception {
    AppHarness.Result result = new AppHarness.Result();
    app.module.getWavesImageForMedia("file:///nonexistent/media.mp4", "0x3399ff", 0.0, 1.0, 200, 50, result);
    // A failed ffmpeg run rejects with a JSON message that carries an error key.
    assertTrue(new JSONObject(result.await().message).has("error"));
  }
}
