/*
 * A local analytics server is started and its address set as a system property before the harness
 * exists, then one non-JSON and one JSON event are logged. After the first arrival the test waits
 * 500 ms more, so a second, unexpected POST would be counted.
 */
package io.namo.subtitled;

import static org.junit.Assert.assertEquals;

import analytics.AnalyticsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** logEvent: each event is POSTed to the analytics address that the setting names. */
@RunWith(RobolectricTestRunner.class)
public class LogEventTest {
  AnalyticsServer server;

  @After
  public void stop() {
    server.stop();
    // Clearing the property keeps later tests from posting to the stopped server.
    System.clearProperty("io.namo.subtitled.analyticsUrl");
  }

  @Test
  public void eventArrivesWithItsFieldsAndTextThatIsNoJsonSendsNothing() throws Exception {
    server = new AnalyticsServer(0);
    System.setProperty("io.namo.subtitled.analyticsUrl", server.url());
    AppHarness app = new AppHarness();

    app.module.logEvent("not json");
    app.module.logEvent("{\"event\":\"export\",\"count\":2}");
    long end = System.currentTimeMillis() + 30000;
    while (server.events().isEmpty() && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    Thread.sleep(500);
    assertEquals(1, server.events().size());
    JSONObject event = server.events().get(0);
    assertEquals("export", event.getString("event"));
    assertEquals(2, event.getInt("count"));
    // Exactly the two sent fields arrive, so nothing is added to or dropped from the event.
    assertEquals(2, event.length());
  }
}
