/*
 * Checks startup wiring: the running application is MainApplication, the module is found by name,
 * the service is bound after host resume, and destroying the host unbinds.
 */
package io.namo.subtitled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts from its manifest, creates its module, and binds FFMpegService. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void moduleBindsTheServiceOnResumeAndUnbindsOnDestroy() throws Exception {
    AppHarness app = new AppHarness();
    assertEquals(MainApplication.class, RuntimeEnvironment.getApplication().getClass());
    assertEquals("SubtitledProAPIModule", app.module.getName());
    // Both the flag and the service reference are set by the time the harness constructor has
    // idled the main looper.
    assertTrue(app.module.ffmpegServiceBound);
    assertNotNull(app.module.ffmpegService);

    app.reactContext.onHostDestroy();
    assertFalse(app.module.ffmpegServiceBound);
    // Exactly one connection is unbound on destroy, the one the module made on resume.
    assertEquals(1, shadowOf(app.application).getUnboundServiceConnections().size());
  }
}
