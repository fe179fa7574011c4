/*
 * Serialises a file's name, size, text contents, URI (under "fileSystemResourceID") and embedded
 * subtitle strings into one JSON object string; toJSON dereferences uri and embeddedSubtitles, so
 * both must be set before it is called.
 */
package io.namo.subtitled;

import android.net.Uri;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class FileResponse {
  public String fileName;
  public Long fileSize;
  public String contents;
  public Uri uri;
  public List<String> embeddedSubtitles;

  public String toJSON() throws Exception {
    JSONObject json = new JSONObject();
    json.put("fileName", this.fileName);
    json.put("fileSize", this.fileSize);
    json.put("contents", this.contents);
    json.put("fileSystemResourceID", this.uri.toString());
    JSONArray subs = new JSONArray();
    for (int i = 0; i < this.embeddedSubtitles.size(); i++) {
      subs.put(this.embeddedSubtitles.get(i));
    }
    json.put("embeddedSubtitles", subs);
    return json.toString();
  }
}
