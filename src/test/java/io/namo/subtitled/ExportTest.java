/*
 * Saves subtitle text through downloadSubtitleFile: the promise resolves as soon as the save
 * dialog is started, then the harness answers the dialog and the written bytes must match the text
 * as UTF-8.
 */
package io.namo.subtitled;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** downloadSubtitleFile: the save dialog, then the bytes at the chosen URI. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
  @Test
  public void savedFileHoldsTheContentsAsUtf8() throws Exception {
    AppHarness app = new AppHarness();
    // Accented, CJK and symbol characters make any encoding other than UTF-8 change the bytes.
    String contents = "1\n00:00:00,000 --> 00:00:01,000\nÇa va? 字幕 ✓\n";
    AppHarness.Result result = new AppHarness.Result();
    app.module.downloadSubtitleFile("subtitles.srt", "application/x-subrip", contents, result);
    // The promise settles before the dialog is answered, so it cannot report whether the write
    // succeeded.
    assertEquals("{ \"success\": true }", result.resolved());

    File saved = app.save(".srt");
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, app.lastStarted.getAction());
    assertEquals("subtitles.srt", app.lastStarted.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals(contents, new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
  }
}
