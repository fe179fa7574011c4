/*
 * Stand-in for the analytics server that logEvent posts to, which can't be had here: a small HTTP
 * server on 127.0.0.1 that keeps and prints each JSON object POSTed to it and answers with JSON.
 * Point the app at it with the system property io.namo.subtitled.analyticsUrl = url().
 */
package analytics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsServer {
  private final HttpServer server;
  private final List<JSONObject> events = new CopyOnWriteArrayList<>();

  /** Listens on 127.0.0.1 at port, or at a free port for 0. */
  public AnalyticsServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    String reply = "{\"received\":true}";
    try {
      JSONObject event = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      events.add(event);
      System.out.println("Analytics event: " + event);
    } catch (JSONException e) {
      status = 400;
      reply = "{\"error\":\"not a JSON object\"}";
    }
    byte[] body = reply.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/log";
  }

  /** The events received so far, in order. */
  public List<JSONObject> events() {
    return events;
  }

  public void stop() {
    server.stop(0);
  }
}
