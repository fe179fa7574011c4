/* Stand-in for ffmpeg-kit 4.5 (not served by any registry here): runs Debian's ffmpeg and ffprobe as processes. */
package com.arthenica.ffmpegkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One run of ffmpeg or ffprobe. Ids count up from 1. A run that ends, however it ends, is
 * COMPLETED with the exit code; one that can't start is FAILED. A cancelled run ends with 255.
 */
public class Session {
  private static final AtomicLong nextSessionId = new AtomicLong(1);
  private static final Map<Long, Session> running = new ConcurrentHashMap<>();

  private final long sessionId = nextSessionId.getAndIncrement();
  private final List<String> command = new ArrayList<>();
  private final boolean ffmpeg;
  private final StringBuffer logs = new StringBuffer();
  private volatile SessionState state = SessionState.CREATED;
  private volatile ReturnCode returnCode;
  private volatile String failStackTrace;
  private Process process;
  private volatile boolean cancelled;

  /** ffmpeg runs write their -progress reports to stdout and their log to stderr. */
  Session(String program, String[] arguments, boolean ffmpeg) {
    this.ffmpeg = ffmpeg;
    command.add(program);
    if (ffmpeg) {
      command.addAll(Arrays.asList("-nostdin", "-y", "-nostats", "-progress", "pipe:1"));
    }
    command.addAll(Arrays.asList(arguments));
    running.put(sessionId, this);
  }

  static void cancel(long sessionId) {
    Session session = running.get(sessionId);
    if (session != null) {
      synchronized (session) {
        session.cancelled = true;
        if (session.process != null) {
          // SIGTERM, as Process.destroy() sends, but leaving the streams open to read to their end.
          session.process.toHandle().destroy();
        }
      }
    }
  }

  void run(LogCallback logCallback, StatisticsCallback statisticsCallback) {
    state = SessionState.RUNNING;
    try {
      ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(!ffmpeg);
      FFmpegKitConfig.setEnvironment(builder.environment());
      Process started;
      synchronized (this) {
        if (cancelled) {
          finish(ReturnCode.CANCEL);
          return;
        }
        started = process = builder.start();
      }
      started.getOutputStream().close();
      if (ffmpeg) {
        Thread logReader = new Thread(() -> readLog(started.getErrorStream(), logCallback));
        logReader.start();
        readProgress(started.getInputStream(), statisticsCallback);
        logReader.join();
      } else {
        readLog(started.getInputStream(), logCallback);
      }
      int exitCode = started.waitFor();
      finish(cancelled ? ReturnCode.CANCEL : exitCode);
    } catch (IOException | InterruptedException e) {
      StringWriter trace = new StringWriter();
      e.printStackTrace(new PrintWriter(trace));
      failStackTrace = trace.toString();
      running.remove(sessionId);
      state = SessionState.FAILED;
    }
  }

  private void finish(int exitCode) {
    returnCode = new ReturnCode(exitCode);
    running.remove(sessionId);
    state = SessionState.COMPLETED;
  }

  private void readLog(InputStream stream, LogCallback logCallback) {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        logs.append(line).append('\n');
        if (logCallback != null) {
          logCallback.apply(new Log(line));
        }
      }
    } catch (IOException e) {
      logs.append(e).append('\n');
    }
  }

  /** Each block of key=value lines ends with a "progress" line. */
  private void readProgress(InputStream stream, StatisticsCallback statisticsCallback) throws IOException {
    Map<String, String> report = new HashMap<>();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        int equals = line.indexOf('=');
        if (equals < 0) {
          continue;
        }
        String key = line.substring(0, equals).trim();
        report.put(key, line.substring(equals + 1).trim());
        if (key.equals("progress") && statisticsCallback != null) {
          statisticsCallback.apply(new Statistics(sessionId, (int) number(report, "frame"),
              (float) number(report, "fps"), (long) number(report, "total_size"),
              (int) (number(report, "out_time_us") / 1000), number(report, "speed")));
        }
      }
    }
  }

  /** 0 for a value that is missing or "N/A"; "2.5x" reads as 2.5. */
  private static double number(Map<String, String> report, String key) {
    try {
      return Double.parseDouble(report.getOrDefault(key, "0").replace("x", ""));
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  public long getSessionId() {
    return sessionId;
  }

  public SessionState getState() {
    return state;
  }

  /** null until the run has ended. */
  public ReturnCode getReturnCode() {
    return returnCode;
  }

  public String getFailStackTrace() {
    return failStackTrace;
  }

  public String getAllLogsAsString() {
    return logs.toString();
  }

  public String getOutput() {
    return getAllLogsAsString();
  }
}
