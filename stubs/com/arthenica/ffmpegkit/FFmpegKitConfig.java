/* Stand-in for ffmpeg-kit 4.5 (not served by any registry here): runs Debian's ffmpeg and ffprobe as processes. */
package com.arthenica.ffmpegkit;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FFmpegKitConfig {
  private static volatile String fontConfigFile;

  /**
   * A name ffmpeg can open for reading: a file URI's path; any other URI is read through the
   * ContentResolver into a file in the cache folder, with the URI's extension.
   */
  public static String getSafParameterForRead(Context context, Uri uri) {
    if ("file".equals(uri.getScheme())) {
      return uri.getPath();
    }
    String name = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment();
    String extension = name.contains(".") ? name.substring(name.lastIndexOf('.')) : null;
    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
      File copy = File.createTempFile("saf-", extension, context.getCacheDir());
      copy.deleteOnExit();
      Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
      return copy.getAbsolutePath();
    } catch (IOException | RuntimeException e) {
      throw new IllegalArgumentException("Can't read " + uri, e);
    }
  }

  /** A name ffmpeg can write to: only file URIs are handed out for writing. */
  public static String getSafParameterForWrite(Context context, Uri uri) {
    if (!"file".equals(uri.getScheme())) {
      throw new IllegalArgumentException("This stand-in writes to file URIs only: " + uri);
    }
    return uri.getPath();
  }

  /**
   * Makes the listed folders the only fonts that ffmpeg's subtitle renderer (libass, through
   * fontconfig) uses, with each font family in fontNameMapping read as the one it maps to.
   */
  public static void setFontDirectoryList(Context context, List<String> fontDirectoryList,
      Map<String, String> fontNameMapping) {
    File folder = new File(context.getCacheDir(), "fontconfig");
    folder.mkdirs();
    File file = new File(folder, "fonts.conf");
    try (OutputStream out = new FileOutputStream(file); PrintWriter conf = new PrintWriter(out)) {
      conf.println("<?xml version=\"1.0\"?>\n<!DOCTYPE fontconfig SYSTEM \"fonts.dtd\">\n<fontconfig>");
      for (String directory : fontDirectoryList) {
        conf.println("  <dir>" + directory + "</dir>");
      }
      for (Map.Entry<String, String> mapping : fontNameMapping.entrySet()) {
        conf.println("  <match target=\"pattern\"><test name=\"family\"><string>" + mapping.getKey()
            + "</string></test><edit name=\"family\" mode=\"assign\" binding=\"same\"><string>"
            + mapping.getValue() + "</string></edit></match>");
      }
      conf.println("  <cachedir>" + folder.getAbsolutePath() + "</cachedir>\n</fontconfig>");
    } catch (IOException e) {
      throw new IllegalStateException("Can't write " + file, e);
    }
    fontConfigFile = file.getAbsolutePath();
  }

  static void setEnvironment(Map<String, String> environment) {
    if (fontConfigFile != null) {
      environment.put("FONTCONFIG_FILE", fontConfigFile);
    }
  }

  /** Splits on spaces; single or double quotes group what they hold and are dropped. */
  static String[] parseArguments(String command) {
    List<String> arguments = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    char quote = 0;
    for (char c : command.toCharArray()) {
      if (quote != 0) {
        if (c == quote) {
          quote = 0;
        } else {
          current.append(c);
        }
      } else if (c == '\'' || c == '"') {
        quote = c;
      } else if (c == ' ') {
        if (current.length() > 0) {
          arguments.add(current.toString());
          current.setLength(0);
        }
      } else {
        current.append(c);
      }
    }
    if (current.length() > 0) {
      arguments.add(current.toString());
    }
    return arguments.toArray(new String[0]);
  }
}
