/*
 * Bridges a React Native JavaScript layer to Android file pickers and FFmpeg-based media
 * processing. Picker methods store a Promise in a field and launch an activity; onActivityResult
 * then hands the result to a handler on a four-thread pool, which settles the promise. Mux and
 * burn-in write subtitle text to cache files, build an FFmpeg command and start it through a bound
 * FFMpegService, whose completion callback opens a save-location picker. Export state is kept in
 * the pendingExport fields between exportFile and handleFileExportRequest, so only one export can
 * be pending at a time. Other methods report session status, keyframe times and waveform images,
 * and post event JSON over HTTP.
 */
package io.namo.subtitled;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.OpenableColumns;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as a lifecycle listener in the constructor so that host resume and destroy bind
 * and unbind the FFmpeg service that the mux, burn-in and session methods call.
 */
public class SubtitledProAPIModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    /**
     * Error codes are passed as the first argument to Promise.reject, so JavaScript callers can
     * branch on the code rather than parse the message text.
     */
    private static final String E_ACTIVITY_DOES_NOT_EXIST = "E_ACTIVITY_DOES_NOT_EXIST";
    private static final String E_PICKER_CANCELLED = "E_PICKER_CANCELLED";
    private static final String E_NO_SUBTITLE_DATA_FOUND = "E_NO_SUBTITLE_DATA_FOUND";
    private static final String E_NO_MEDIA_DATA_FOUND = "E_NO_MEDIA _DATA_FOUND";
    private static final String E_UNEXPECTED_FAILURE = "E_UNEXPECTED_FAILURE";
    private static final String E_EXPORT_FILE_COPY_FAILED = "E_EXPORT_FILE_COPY_FAILED";
    private static final String E_FAILED_TO_SHOW_PICKER = "E_FAILED_TO_SHOW_PICKER";
    private static final String E_FILE_FETCH_FAILED = "E_FILE_FETCH_FAILED";
    private static final String E_MUX_FAILED_CREATING_OUTPUT_FILE = "E_MUX_FAILED_CREATING_OUTPUT_FILE";
    private static final String E_FAILED_TO_OPEN_EXPORT_SUBTITLE_FILE = "E_FAILED_TO_OPEN_EXPORT_SUBTITLE_FILE";
    private static final String E_FAILED_TO_OPEN_EXPORT_SUBTITLE_OUTPUT_STREAM = "E_FAILED_TO_OPEN_EXPORT_SUBTITLE_OUTPUT_STREAM";
    private static final String E_EXPORT_SUBTITLE_WRITE_FAILED = "E_EXPORT_SUBTITLE_WRITE_FAILED";

    private static final String E_EXPORT_SUBTITLE_COPY_TO_OUTPUT_FAILED = "E_EXPORT_SUBTITLE_COPY_TO_OUTPUT_FAILED";
    private static final String E_MUX_FAILED_WRITING_SUBTITLE_FILE = "E_MUX_FAILED_WRITING_SUBTITLE_FILE";
    private static final String E_EXPORT_FILE_ACTIVITY_CANCELLED = "E_EXPORT_FILE_ACTIVITY_CANCELLED";

    /**
     * Request codes tell onActivityResult which picker produced a result, so the three values must
     * differ from each other.
     */
    private static final int PICK_SUBTITLE_FILE = 8179;
    private static final int PICK_MEDIA_FILE = 8191;
    private static final int FILE_EXPORT_REQUEST = 8209;
    /**
     * Compared in bytes against the provider-reported size of an imported subtitle file: 2000000
     * is accepted and 2000001 is rejected. Media imports have no size check.
     */
    private static final int MAX_FILE_SIZE = 2000000; // 2 megabytes
    private static final String LOG_TAG = "SubPro";


    /**
     * Created with four threads in the constructor; every picker result handler and every bridge
     * method body runs here, so the promise and pending-export fields are read and written from
     * pool threads.
     */
    private ExecutorService executorService;

    /**
     * Created lazily by the first logEvent call, then reused for every later request.
     */
    private RequestQueue requestQueue;

    // for making our own asynchronous calls through the FFmpeg library
    FFMpegService ffmpegService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onHostDestroy. The
     * FFmpeg methods dereference ffmpegService directly, so they need a connection to have been
     * made first.
     */
    boolean ffmpegServiceBound = false;

    /**
     * Callback for the bindService call in onHostResume; it stores the service instance that the
     * FFmpeg methods use.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to FFMpegService, cast the IBinder and get the FFMpegService instance
            FFMpegService.FFMpegBinder binder = (FFMpegService.FFMpegBinder) service;
            // The cast works because the service runs in this process and returns its own
            // FFMpegBinder from onBind.
            ffmpegService = binder.getService();
            ffmpegServiceBound = true;
            Log.d(LOG_TAG, "FFMpeg service bound");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            ffmpegServiceBound = false;
            Log.d(LOG_TAG, "FFMpeg service unbound");
        }
    };

    /**
     * Moves result handling onto the pool so that content-resolver queries and media probing in
     * the handlers run off the thread that delivers activity results.
     */
    private final ActivityEventListener subtitledProActivityEventListener =
            new BaseActivityEventListener() {
                @Override
                public void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent intent) {
                    executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Results for request codes that this module did not start fall into
                            // the default branch and are only logged.
                            switch (requestCode) {
                                case PICK_SUBTITLE_FILE:
                                    handleSubtitleFilePick(activity, requestCode, resultCode, intent);
                                    break;
                                case PICK_MEDIA_FILE:
                                    handleMediaFilePick(activity, requestCode, resultCode, intent);
                                    break;
                                case FILE_EXPORT_REQUEST:
                                    handleFileExportRequest(activity, requestCode, resultCode, intent);
                                    break;
                                default:
                                    Log.d(LOG_TAG, String.format("Unexpected request code: %d", requestCode));

                            }
                        }
                    });
                }
            };

    /**
     * Listeners are registered before the pool exists, but no result can arrive before a picker is
     * launched, and that happens after construction.
     */
    SubtitledProAPIModule(ReactApplicationContext context) {
        super(context);
        context.addActivityEventListener(subtitledProActivityEventListener);
        context.addLifecycleEventListener(this);
        executorService = Executors.newFixedThreadPool(4);
    }

    @Override
    public String getName() {
        // JavaScript looks up this module in NativeModules by this exact string.
        return "SubtitledProAPIModule";
    }

    @Override
    public void onHostResume() {
        Log.d(LOG_TAG, "onHostResume");
        // Binds on every resume. BIND_AUTO_CREATE starts the service if it is not already running,
        // and the connection callbacks then fill in ffmpegService.
        Intent intent = new Intent(getCurrentActivity(), FFMpegService.class);
        getCurrentActivity().bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onHostPause() {
        Log.d(LOG_TAG, "onHostPause");
    }

    @Override
    public void onHostDestroy() {
        Log.d(LOG_TAG, "onHostDestroy");
        // The flag is cleared here because Android calls onServiceDisconnected only when a
        // connection is lost, not when the client unbinds.
        getCurrentActivity().unbindService(connection);
        ffmpegServiceBound = false;
    }

    /**
     * Builds a new set on each call. Entries are lowercase so that mediaFileNameIsValid can
     * compare them with a lowercased suffix; the set also supplies the list shown in the rejection
     * message.
     */
    private HashSet<String> getValidMediaFileExtensions() {
        HashSet<String> result = new HashSet<String>();
        result.add("mov");
        result.add("mpg");
        result.add("mpeg");
        result.add("mp4");
        result.add("avi");
        result.add("mkv");
        result.add("webm");
        result.add("mp3");
        result.add("m4a");
        result.add("flac");
        result.add("wav");
        result.add("wma");
        result.add("aac");
        return result;
    }

    /**
     * Joins values with ", " and adds no separator after the last one. Order follows HashSet
     * iteration, not insertion, so {"mov", "mp4"} may come out as "mp4, mov". An empty set gives
     * "".
     */
    private String setToCSV(HashSet<String> setValues) {
        Iterator<String> valuesIter = setValues.iterator();
        StringBuilder sb = new StringBuilder();
        while (valuesIter.hasNext()) {
            sb.append(valuesIter.next());
            if (valuesIter.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    private void handleSubtitleFilePick(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
        // Takes the pending promise and clears the field before settling it, so a repeated result
        // for the same request code finds null and returns without settling twice.
        Promise subtitlePromise = subtitleFilePickerPromise;

        if (subtitlePromise == null) {
            return;
        }
        subtitleFilePickerPromise = null;


        // Cancelling the picker maps to E_PICKER_CANCELLED; any other code besides RESULT_OK maps
        // to E_UNEXPECTED_FAILURE.
        if (resultCode == Activity.RESULT_CANCELED) {
            subtitlePromise.reject(E_PICKER_CANCELLED, "File selection was cancelled");
        } else if (resultCode != Activity.RESULT_OK) {
            subtitlePromise.reject(E_UNEXPECTED_FAILURE, "Something went wrong.");
        } else {

            // The chosen document's uri comes back in the result intent's data field; a null uri
            // is rejected with E_NO_SUBTITLE_DATA_FOUND.
            Uri subtitleFileUri = data.getData();

            if (subtitleFileUri == null) {
                subtitlePromise.reject(E_NO_SUBTITLE_DATA_FOUND, "No subtitle file data found");
            } else {
                try {
                    // Any exception from the metadata or content read, including a bad extension
                    // or a file that is too large, becomes an E_FILE_FETCH_FAILED rejection that
                    // carries the exception message.
                    FileResponse response = retrieveAndSendSubtitleFileInfo(subtitleFileUri);
                    subtitlePromise.resolve(response.toJSON());
                } catch (Exception e) {
                    subtitlePromise.reject(E_FILE_FETCH_FAILED, "Error selecting subtitles: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Case-insensitive suffix check, so "Movie.SRT" passes and "movie.srt.txt" fails.
     */
    private boolean subtitleFileNameIsValid(String fileName) {
        String fn = fileName.toLowerCase();
        return fn.endsWith(".srt") || fn.endsWith(".sbv") || fn.endsWith(".sub") || fn.endsWith(".vtt") || fn.endsWith(".ass") || fn.endsWith(".ssa");
    }

    /**
     * Codes are spliced into the FFmpeg command line, so only letters, digits, underscore and
     * hyphen are allowed, one or more of them: "en" and "pt-BR" pass, while "en US", "" and null
     * fail.
     */
    private static boolean languageCodeIsValid(String code) {
        return code != null && code.matches("[A-Za-z0-9_-]+");
    }

    /**
     * Uses the text after the last dot: "Clip.Final.MP4" splits to ["Clip", "Final", "MP4"], and
     * "mp4" is in the set. A name without a dot, such as "movie", is tested as a whole and fails.
     * With "a.", split drops the trailing empty string, so "a" is tested.
     */
    private boolean mediaFileNameIsValid(String fileName) {
        String[] parts = fileName.split("\\.");
        String suffix = parts[parts.length - 1];
        HashSet<String> validSuffixes = getValidMediaFileExtensions();
        return validSuffixes.contains(suffix.toLowerCase());
    }

    /**
     * Reads the provider's display name and size from the first cursor row, checks the extension
     * and the size limit, then reads the whole file as text into a FileResponse with an empty
     * embedded-subtitle list.
     */
    private FileResponse retrieveAndSendSubtitleFileInfo(Uri uri) throws Exception {
        Activity currentActivity = getCurrentActivity();
        // A missing activity throws, and the picker handler turns that into an E_FILE_FETCH_FAILED
        // rejection.
        if (currentActivity == null) {
            throw new Exception("Could not find current activity");
        }
        Cursor returnCursor =
                currentActivity.getContentResolver().query(uri, null, null, null, null);
        /*
         * Get the column indexes of the data in the Cursor,
         * move to the first row in the Cursor and read the file name.
         */
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
        // Provider queries for a single document uri return one row; the name and size are read
        // from it.
        returnCursor.moveToFirst();
        String fileName = returnCursor.getString(nameIndex);

        if (subtitleFileNameIsValid(fileName)) {
            // The cursor is closed on both branches before the method returns or throws.
            Long fileSize = returnCursor.getLong(sizeIndex);
            returnCursor.close();

            // Checked before any content is read, so an oversized file is never loaded into
            // memory.
            if (fileSize > MAX_FILE_SIZE) {
                throw new Exception("Selected file was too large. Files must be less than 2mb.");
            }

            // Contents go through convertStreamToString, which normalises line endings to "\n".
            String contents = getStringFromURI(uri);

            FileResponse fileResponse = new FileResponse();
            fileResponse.fileName = fileName;
            fileResponse.fileSize = fileSize;
            fileResponse.contents = contents;
            fileResponse.uri = uri;
            // Subtitle files carry no embedded tracks, so JavaScript always receives an empty list
            // for this field.
            fileResponse.embeddedSubtitles = new ArrayList<>();
            return fileResponse;


        } else {
            returnCursor.close();
            throw new Exception(
                    "Selected file (" + fileName + ") is not a supported subtitle file. The file extension must be \".srt\", \".sbv\", \".vtt\",\".ass\", or \".ssa\".");
        }
    }

    /**
     * Same metadata read as the subtitle path, but with no size limit and no contents read; the
     * uri is kept for later FFmpeg calls, and embeddedSubtitles is filled from the media itself.
     */
    private FileResponse retrieveAndSendMediaFileInfo(Uri uri) throws Exception {
        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            throw new Exception("Could not find current activity");
        }
        Cursor returnCursor =
                currentActivity.getContentResolver().query(uri, null, null, null, null);
        /*
         * Get the column indexes of the data in the Cursor,
         * move to the first row in the Cursor and read the file name.
         */
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
        returnCursor.moveToFirst();
        String fileName = returnCursor.getString(nameIndex);

        if (mediaFileNameIsValid(fileName)) {
            Long fileSize = returnCursor.getLong(sizeIndex);
            returnCursor.close();

            FileResponse fileResponse = new FileResponse();
            fileResponse.fileName = fileName;
            fileResponse.fileSize = fileSize;
            fileResponse.contents = "";
            fileResponse.uri = uri;
            // Probing the media uses the application context, so it does not depend on the
            // activity staying alive.
            fileResponse.embeddedSubtitles = FFMpegAPI.getSubsFromVideo(currentActivity.getApplicationContext(), uri);
            return fileResponse;

        } else {
            returnCursor.close();
            // The message lists the accepted extensions through setToCSV, so it stays in step with
            // getValidMediaFileExtensions.
            throw new Exception(
                    "Selected file (" + fileName + ") is not a supported media file. The file extension must be one of: " + setToCSV(getValidMediaFileExtensions()));
        }
    }


    /**
     * Reads line by line and appends "\n" after each line. For example, "a\r\nb" becomes "a\nb\n":
     * CRLF endings become LF, and a final newline is added even if the source lacked one. An empty
     * stream gives "". Bytes are decoded with the platform default charset.
     */
    private static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Opens the uri through the current activity's content resolver and returns the full text,
     * closing the stream afterwards.
     */
    private String getStringFromURI(Uri uri) throws Exception {
        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            throw new Exception("Could not find current activity");
        }
        InputStream is = currentActivity.getContentResolver().openInputStream(uri);
        String s = convertStreamToString(is);
        is.close();
        return s;
    }

    /**
     * Holds at most one pending media-picker promise. importMedia sets it, and handleMediaFilePick
     * takes and clears it; a second importMedia before a result replaces the stored promise.
     */
    private Promise mediaFilePickerPromise;

    private void handleMediaFilePick(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
        Promise mediaPromise = mediaFilePickerPromise;

        if (mediaPromise == null) {
            return;
        }
        // Cleared before settling, as in handleSubtitleFilePick, so a duplicate result is ignored.
        mediaFilePickerPromise = null;


        if (resultCode == Activity.RESULT_CANCELED) {
            mediaPromise.reject(E_PICKER_CANCELLED, "File selection was cancelled");
        } else if (resultCode != Activity.RESULT_OK) {
            mediaPromise.reject(E_UNEXPECTED_FAILURE, "Something went wrong.");
        } else {
            Uri mediaFileUri = data.getData();

            if (mediaFileUri == null) {
                mediaPromise.reject(E_NO_MEDIA_DATA_FOUND, "No media file data found");
            } else {
                // Keeps only the read-grant bit from the result intent and persists it, so the
                // media uri stays readable later when muxSubtitles or burnSubtitles parse it,
                // including after the app restarts.
                int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.getContentResolver().takePersistableUriPermission(mediaFileUri, takeFlags);

                try {
                    // Probing the media can take time; it runs here on the pool thread.
                    FileResponse response = retrieveAndSendMediaFileInfo(mediaFileUri);
                    mediaPromise.resolve(response.toJSON());
                } catch (Exception e) {
                    mediaPromise.reject(E_FILE_FETCH_FAILED, "Error selecting media: " + e.getMessage());
                }
            }
        }
    }


    /**
     * Pending subtitle-picker promise, set by importSubtitles and cleared by
     * handleSubtitleFilePick or by a failed picker launch.
     */
    private Promise subtitleFilePickerPromise;

    /**
     * Starts a content picker and returns right away; the promise is settled later in
     * handleSubtitleFilePick with FileResponse JSON or an error code.
     */
    @ReactMethod
    public void importSubtitles(final Promise promise) {
        Log.d(LOG_TAG, "importSubtitle");
        Activity currentActivity = getCurrentActivity();

        if (currentActivity == null) {
            promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity doesn't exist");
            return;
        }

        // Stored before launching so the result handler can find the promise even if the result
        // arrives quickly.
        subtitleFilePickerPromise = promise;

        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // Every MIME type is offered because subtitle formats have no reliable MIME types; the
            // extension is checked after selection instead.
            intent.setType("*/*");

            currentActivity.startActivityForResult(
                    Intent.createChooser(intent, "Select subtitle file"),
                    PICK_SUBTITLE_FILE);
        } catch (Exception e) {
            // If the chooser cannot be started, the promise is rejected here and cleared so a
            // stray later result cannot settle it.
            subtitleFilePickerPromise.reject(E_FAILED_TO_SHOW_PICKER, e.getMessage());
            subtitleFilePickerPromise = null;
        }
    }

    @ReactMethod
    public void importMedia(final Promise promise) {
        Log.d(LOG_TAG, "importMedia");
        Activity currentActivity = getCurrentActivity();

        if (currentActivity == null) {
            promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity doesn't exist");
            return;
        }

        // Stored before launch, the same pattern as importSubtitles.
        mediaFilePickerPromise = promise;

        try {
            // ACTION_OPEN_DOCUMENT is used instead of GET_CONTENT because
            // takePersistableUriPermission in handleMediaFilePick works on document uris;
            // CATEGORY_OPENABLE limits the list to uris that can be opened as streams.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Asks the provider to return a grant that can be persisted; handleMediaFilePick then
            // takes it.
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

            currentActivity.startActivityForResult(
                    Intent.createChooser(intent, "Select media file"),
                    PICK_MEDIA_FILE);
        } catch (Exception e) {
            mediaFilePickerPromise.reject(E_FAILED_TO_SHOW_PICKER, e.getMessage());
            mediaFilePickerPromise = null;
        }
    }

    /**
     * Single export slot. exportFile fills these three fields, and handleFileExportRequest reads
     * and clears them after a successful save. A second export before the first result overwrites
     * the slot.
     */
    private File pendingExportFile;
    private String pendingExportFileName;
    private String pendingExportMimeType;


    /**
     * Helper function to copy a file to a Uri. The Uri is assumed to already be ready to receive
     * contents (via e.g. a call to startActivityForResult with the ACTION_CREATE_DOCUMENT intent).
     * <p>
     * This function returns an empty string on success or an error explanation if something failed.
     * <p>
     * XXX: in the event of failure, it would be nice to return something mildly nicer, e.g. an
     * enum where we could programmatically react to specific errors.
     */
    private String copyFileBytesToUri(ContentResolver contentResolver, File inputFile, Uri outputFileUri) {
        // Open an output stream to the Uri.
        OutputStream outputStream = null;
        try {
            // The uri comes from the save-location picker, and the provider opens a writable
            // stream for it.
            outputStream = contentResolver.openOutputStream(outputFileUri);
        } catch (FileNotFoundException e) {
            // Each failure returns a readable message instead of throwing; an empty string means
            // success.
            return "Could not write file: " + e.toString();
        }

        FileInputStream fis = null;
        try {
            // Opens the cache temp file written earlier by downloadSubtitleFile or by FFmpeg.
            fis = new FileInputStream(inputFile.getAbsoluteFile());
        } catch (FileNotFoundException e) {
            return "Could not find file: " + e.toString();
        }
        BufferedInputStream bis = new BufferedInputStream(fis);

        // Copies in 8192-byte chunks and writes only the bytes actually read, so a 20000-byte file
        // goes out as 8192, 8192 and 3616 bytes.
        byte[] bytes = new byte[8192];
        int bytesRead;

        try {
            while ((bytesRead = bis.read(bytes, 0, 8192)) != -1) {
                outputStream.write(bytes, 0, bytesRead);
            }
        } catch (IOException e) {
            return "Failed to copy file contents: " + e.toString();
        }

        try {
            // Flushed before closing so provider-backed streams have received every byte.
            outputStream.flush();
        } catch (IOException e) {
            return "Failed to flush output file: " + e.toString();
        }

        try {
            // Close failures are only logged and still return "", because the data was already
            // flushed.
            outputStream.close();
        } catch (IOException e) {
            Log.e("Exception", "Failed to close output file: " + e.toString());
        }

        try {
            bis.close();
        } catch (IOException e) {
            Log.e("Exception", "Could not close the input file: " + e.toString());
        }

        // Empty string signals success to the caller.
        return "";
    }


    /**
     * Finishes an export after the user picks a location: copies the pending temp file to the
     * chosen uri, deletes the temp file and clears the slot. Cancelled or other non-OK results
     * return without touching the pending fields.
     */
    private void handleFileExportRequest(Activity activity, int requestCode, int resultCode, Intent resultData) {
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        } else if (resultCode != Activity.RESULT_OK) {
            return;
        } else {
            // The location picker intent returned an appropriate result code. Retrieve
            // a Uri referencing that location.
            Uri outputFileUri = resultData.getData();

            // Logs the pending file, MIME type and target uri of the export.
            Log.d(LOG_TAG, String.format("%s, %s, %s", pendingExportFile, pendingExportMimeType, outputFileUri.toString()));
            // XXX: consider going to a less synchronous pattern, since copying a big video
            // here could take a while
            copyFileBytesToUri(activity.getContentResolver(), pendingExportFile, outputFileUri);

            // Clean up
            // XXX: should handle failure modes gracefully!
            try {
                // File.delete reports failure through its return value; only a SecurityException
                // is caught here.
                pendingExportFile.delete();
            } catch (SecurityException se) {
                Log.e("Exception", "Failed to delete temp video file");
            }

            // Clearing the slot lets the next exportFile call start fresh.
            pendingExportFile = null;
            pendingExportFileName = null;
            pendingExportMimeType = null;
        }
    }

    // XXX: since the Activity can start to enumerate for file locations before the export call
    // has finished generating a complete file, it might be nice to have some simple in-JS logic
    // to call this again until it gets success (or some excessive rate of errors)
    private void exportFile(Activity activity, String filePathUri, String mimeType, File file) {
        // Using CREATE_DOCUMENT opens the UI location picker that the user can use to
        // decide where to place this download (rather than download automatically to e.g. Downloads folder).
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        // CATEGORY_OPENABLE asks for a location that can be opened as a stream, which
        // copyFileBytesToUri needs in order to write to it.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        // EXTRA_TITLE pre-fills the suggested file name in the save picker; the user may change
        // it, and the result uri reflects their choice.
        intent.putExtra(Intent.EXTRA_TITLE, filePathUri);

        // XXX: with multiple files/exports at the same time, this might become buggy!
        pendingExportFileName = filePathUri;
        // Stored before launching the picker so handleFileExportRequest can find the file when the
        // result arrives.
        pendingExportFile = file;
        pendingExportMimeType = mimeType;

        // This shows the standard view for selecting a location for the download.
        // The result of the user's selection then triggers a call to onActivityResult.
        activity.startActivityForResult(intent, FILE_EXPORT_REQUEST);
    }


    /**
     * Writes the subtitle text as UTF-8 to a cache temp file, then opens the save picker. The
     * promise resolves once the picker is launched, not when the user finishes saving.
     */
    @ReactMethod
    public void downloadSubtitleFile(
            final String outputFilename,
            final String mimeType,
            final String subtitleFileContents,
            final Promise promise) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Logs the full subtitle contents together with the name and MIME type.
                Log.d(LOG_TAG, String.format("Starting downloadSubtitle with %s, %s, and %s", outputFilename, mimeType, subtitleFileContents));
                Activity activity = getCurrentActivity();
                Context context = activity.getApplicationContext();
                // Temp files go to the app cache directory, which needs no storage permission.
                File outputDirectory = context.getCacheDir();

                File outputFile = null;

                FileOutputStream fop = null;
                try {
                    // Java requires a prefix of at least three characters, so a shorter
                    // outputFilename throws IllegalArgumentException. An empty suffix means no
                    // ".tmp" is added: "subs.srt" gives a name like "subs.srt" followed by random
                    // digits.
                    outputFile = File.createTempFile(outputFilename, "", outputDirectory);
                    // XXX: without this flag, the temp file is not deleted automatically. Does it reserve space then?
                    outputFile.deleteOnExit();
                } catch (IOException ioe) {
                    // Each failure step rejects with its own code and returns, so the promise is
                    // settled only once.
                    promise.reject(E_FAILED_TO_OPEN_EXPORT_SUBTITLE_FILE, "Could not create a temp file for the subtitles during export: " + ioe.toString());
                    return;
                }

                try {
                    fop = new FileOutputStream(outputFile);
                } catch (FileNotFoundException e) {
                    promise.reject(E_EXPORT_SUBTITLE_WRITE_FAILED, "Failed to create output stream for the subtitle file during export: " + e.toString());
                    return;
                }

                // Write the subtitle contents to the temp file.
                byte[] contentBytes = subtitleFileContents.getBytes(StandardCharsets.UTF_8);
                // Bytes are copied from an in-memory stream in 8192-byte chunks into the temp
                // file.
                InputStream is = new ByteArrayInputStream(contentBytes);
                byte[] buffer = new byte[8192];
                int bytesRead;
                try {
                    while ((bytesRead = is.read(buffer, 0, 8192)) != -1) {
                        fop.write(buffer, 0, bytesRead);
                    }
                    fop.flush();
                    // Closing here lets the file be read by the export copy; the later close at
                    // the cleanup step then has no effect, because closing a closed
                    // FileOutputStream does nothing.
                    fop.close();
                    is.close();
                } catch (IOException ex) {
                    // This error code is a literal rather than one of the class constants.
                    promise.reject("E_FAILED_TO_COPY", "Failed to copy file contents: " + ex.toString());
                    return;
                }

                // Present the interface to save a file.
                exportFile(activity, outputFilename, mimeType, outputFile);

                /* Clean up
                 * XXX: it would be nice to get some signal back that the export was completed,
                 * before removing this file.
                 */
                try {
                    // Second close of a stream that is already closed; any IOException is only
                    // logged.
                    fop.close();
                } catch (IOException e) {
                    Log.e("Exception", "Failed to close stream after export");
                }

                // Resolves with a fixed JSON text, which JavaScript must parse itself.
                promise.resolve("{ \"success\": true }");
            }
        });
    }


    /**
     * Writes contents as UTF-8 to a cache temp file named "subtitled-pro-" plus random digits plus
     * suffix. It returns the file, or null after logging on any failure, so callers must check for
     * null.
     */
    private File makeTextFile(File outputDirectory, String suffix, String contents) {
        File outputFile = null;

        try {
            // With suffix ".ass", names look like "subtitled-pro-123.ass"; the fixed prefix meets
            // the three-character minimum.
            outputFile = File.createTempFile("subtitled-pro-", suffix, outputDirectory);
            // XXX: without this flag, the temp file is not deleted automatically. Does it reserve space then?
            outputFile.deleteOnExit();
        } catch (IOException e) {
            Log.e("Exception", "Could not create a temp file: " + e.toString());
            return null;
        }

        FileOutputStream fop = null;
        try {
            fop = new FileOutputStream(outputFile);
        } catch (FileNotFoundException e) {
            Log.e("Exception", "Failed to create output stream for the subtitle file during burnin: " + e.toString());
            return null;
        }

        // Read in the contents of incoming string.
        byte[] contentBytes = contents.getBytes(StandardCharsets.UTF_8);
        InputStream is = new ByteArrayInputStream(contentBytes);
        byte[] buffer = new byte[8192];
        int bytesRead;
        try {
            while ((bytesRead = is.read(buffer, 0, 8192)) != -1) {
                fop.write(buffer, 0, bytesRead);
            }
            fop.flush();
            fop.close();
            is.close();
            // The file is returned only after flush and close, so FFmpeg later reads complete
            // contents.
            return outputFile;
        } catch (IOException ex) {
            Log.e(LOG_TAG, "Failed to write contents to temp file");
            return null;
        }
    }

    /**
     * Validates the language codes, writes each ASS string to its own temp file, builds an FFmpeg
     * command that adds them as mov_text tracks to a copy of the media, and starts it
     * asynchronously. The promise resolves at once with the session ID, and completion opens the
     * save picker.
     */
    @ReactMethod
    public void muxSubtitles(
            final String outputFilename,
            final String originalMediaFileUri,
            final ReadableArray subtitleISOLangCodes,
            final ReadableArray assAsStringArray,
            final Promise promise) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Logs the media uri and the number of language codes.
                Log.d(LOG_TAG, String.format("Starting mux with %s and %d subtitles", originalMediaFileUri, subtitleISOLangCodes.size()));
                Activity activity = getCurrentActivity();
                Context context = activity.getApplicationContext();
                File outputDirectory = context.getCacheDir();

                // Checked before any file is written, so a bad code rejects the promise without
                // creating temp files.
                for (int i = 0; i < subtitleISOLangCodes.size(); i++) {
                    String languageCode = subtitleISOLangCodes.getString(i);
                    if (!languageCodeIsValid(languageCode)) {
                        promise.reject("E_BAD_LANGUAGE_CODE", "Invalid subtitle language code: " + languageCode);
                        return;
                    }
                }

                // Both arrays are indexed in step with assAsStringArray; index i pairs the i-th
                // ASS string with the i-th language code, so both arrays are expected to have the
                // same size.
                File[] subtitleFiles = new File[assAsStringArray.size()];

                String[] subtitleFileParameters = new String[assAsStringArray.size()];

                for (int i = 0; i < assAsStringArray.size(); i++) {
                    File subtitleFile = makeTextFile(outputDirectory, ".ass", assAsStringArray.getString(i));
                    if (subtitleFile == null) {
                        // The message names the failing track by its language code at the same
                        // index.
                        promise.reject(E_MUX_FAILED_WRITING_SUBTITLE_FILE, "Couldn't create a file for: " + subtitleISOLangCodes.getString(i));
                        return;
                    }

                    subtitleFiles[i] = subtitleFile;
                    // Turns the file uri into an input name FFmpegKit can open; the parameter is
                    // built now and used in the command below.
                    subtitleFileParameters[i] = FFmpegKitConfig.getSafParameterForRead(context, Uri.fromFile(subtitleFile));
                }


                File outputFile;

                try {
                    // A null suffix makes Java add ".tmp", so "clip.mp4" becomes something like
                    // "clip.mp4123.tmp". The container is set by "-f mp4" in the command, not by
                    // the name.
                    outputFile = File.createTempFile(outputFilename, null, outputDirectory);
                    // XXX: without this flag, the temp file is not deleted automatically. Does it reserve space then?
                    outputFile.deleteOnExit();
                    Log.d(LOG_TAG, "outputFile: " + outputDirectory.getAbsolutePath());
                } catch (IOException e) {
                    promise.reject(E_MUX_FAILED_CREATING_OUTPUT_FILE, "Could not create a temp file for the output: " + e.toString());
                    return;
                }

                // Parses the uri returned by importMedia; the read grant persisted in
                // handleMediaFilePick is what lets FFmpegKit open it here.
                String videoFileParameter = FFmpegKitConfig.getSafParameterForRead(context, Uri.parse(originalMediaFileUri));
                String outputVideoFileParameter = FFmpegKitConfig.getSafParameterForWrite(context, Uri.fromFile(outputFile));


                // With two subtitles coded en and fr, the command is "-i V -f ass -i S0 -f ass -i
                // S1 -map 0:v -c copy -map 0:a -c copy -map 1 -c:s:0 mov_text -map 2 -c:s:1
                // mov_text -metadata:s:s:0 language=en -metadata:s:s:1 language=fr  -f mp4 O". The
                // maps have no trailing "?", so the media needs both a video and an audio stream.
                StringBuilder commandBuilder = new StringBuilder();
                commandBuilder.append(String.format("-i %s ", videoFileParameter));
                for (String subtitleFileParameter : subtitleFileParameters) {
                    commandBuilder.append(String.format("-f ass -i %s ", subtitleFileParameter));
                }
                commandBuilder.append("-map 0:v -c copy ");
                commandBuilder.append("-map 0:a -c copy ");
                for (int i = 0; i < assAsStringArray.size(); i++) {
                    // Subtitle inputs are numbered from 1, because input 0 is the media, hence i +
                    // 1; the output subtitle stream index is i. mov_text is the subtitle codec the
                    // MP4 container accepts.
                    commandBuilder.append(String.format("-map %d -c:s:%d mov_text ", i + 1, i));
                }
                for (int i = 0; i < subtitleISOLangCodes.size(); i++) {
                    // Codes are safe to splice here only because every one passed
                    // languageCodeIsValid above.
                    commandBuilder.append(String.format("-metadata:s:s:%d language=%s ", i, subtitleISOLangCodes.getString(i)));
                }
                // The extra leading space only adds an empty gap between tokens in the command.
                commandBuilder.append(String.format(" -f mp4 %s ", outputVideoFileParameter));

                String command = commandBuilder.toString();

                Log.d(LOG_TAG, command);

                // Returns a session ID right away; the Runnable runs once the FFmpeg job ends. It
                // captures activity, outputFile and subtitleFiles, which are effectively final
                // locals.
                Long sessionID = ffmpegService.executeAsync(context, command, new Runnable() {
                    @Override
                    public void run() {
                        // Runs from the service callback, so the save picker opens after the
                        // output file has been written; handleFileExportRequest later copies and
                        // deletes it.
                        exportFile(activity, outputFilename, "video/mp4", outputFile);
                        Log.d(LOG_TAG, "Copied.");

                        // The subtitle temp files are needed only as FFmpeg inputs, so they are
                        // deleted once the job has ended.
                        for (int i = 0; i < subtitleFiles.length; i++) {
                            try {
                                if (subtitleFiles[i] != null) {
                                    subtitleFiles[i].delete();
                                }
                            } catch (SecurityException se) {
                                Log.e("Exception", "Failed to delete temp subtitle file.");
                            }
                        }
                    }
                });


                Log.d(LOG_TAG, "outputDir:" + outputDirectory.toString());
                Log.d(LOG_TAG, String.format("sessionID: %d", sessionID));

                // The ID is sent as a string inside JSON, for example 42 becomes {"sessionID":
                // "42"}; killSession and getSessionStatus parse it back with Long.parseLong.
                promise.resolve(String.format("{ \"sessionID\": \"%d\" }", sessionID));
            }
        });
    }

    /**
     * Writes one ASS string to a temp file and runs FFmpeg's ass filter to draw the subtitles into
     * the video frames. The promise resolves at once with a session ID, and completion opens the
     * save picker for the MP4.
     */
    @ReactMethod
    public void burnSubtitles(
            final String outputFilename,
            final String originalMediaFileUri,
            final String assAsString,
            final Promise promise) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(LOG_TAG, String.format("Starting burnIn with %s and %s", originalMediaFileUri, assAsString));
                Activity activity = getCurrentActivity();
                Context context = activity.getApplicationContext();
                File outputDirectory = context.getCacheDir();

                String prefix = "subtitled-pro-";
                File assOutputFile = null;
                FileOutputStream fileOutputStream = null;

                try {
                    // Same prefix and suffix pattern as makeTextFile, but the text is written
                    // below with an OutputStreamWriter.
                    assOutputFile = File.createTempFile(prefix, ".ass", outputDirectory);
                    // XXX: without this flag, the temp file is not deleted automatically. Does it reserve space then?
                    assOutputFile.deleteOnExit();
                } catch (IOException e) {
                    promise.reject("E_FAILED_TO_WRITE_TEMP_FILE", "Could not create a temp file for the subtitles during burn-in: " + e.toString());
                    return;
                }

                try {
                    fileOutputStream = new FileOutputStream(assOutputFile);
                } catch (FileNotFoundException e) {
                    promise.reject("E_FAILED_TO_CREATE_FILE_OUTPUT_STREAM", "Failed to create output stream for the subtitle file during burnin: " + e.toString());
                    return;
                }

                try {
                    // The writer uses the platform default charset. Closing it also closes
                    // fileOutputStream, so the following flush and close act on a closed stream
                    // and do nothing.
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
                    outputStreamWriter.write(assAsString);
                    outputStreamWriter.flush();
                    outputStreamWriter.close();
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (IOException e) {
                    promise.reject("E_FAILED_TO_WRITE_OUTPUT_FILE", "File write failed: " + e.toString());
                    return;
                }

                // The size is logged as evidence that the ASS text reached disk before FFmpeg
                // reads it.
                long fileSize = assOutputFile.length();
                Log.d(LOG_TAG, "ASS file size: " + String.format("%d", fileSize));

                File outputFile;

                try {
                    // Null suffix adds ".tmp"; the container is chosen by "-f mp4" in the command.
                    outputFile = File.createTempFile(outputFilename, null, outputDirectory);
                    // XXX: without this flag, the temp file is not deleted automatically. Does it reserve space then?
                    outputFile.deleteOnExit();
                    Log.d(LOG_TAG, "outputFile: " + outputDirectory.getAbsolutePath());
                } catch (IOException e) {
                    promise.reject("E_FAILED_TO_CREAT_OUTPUT_TEMP_FILE", "Could not create a temp file for the output of a burn-in: " + e.toString());
                    return;
                }

                // Media and output go through FFmpegKit parameters, since they are opened by
                // FFmpeg's input and output layer.
                String videoFileParameter = FFmpegKitConfig.getSafParameterForRead(context, Uri.parse(originalMediaFileUri));
                String subFileParameter = FFmpegKitConfig.getSafParameterForRead(context, Uri.fromFile(assOutputFile));
                String outputVideoFileParameter = FFmpegKitConfig.getSafParameterForWrite(context, Uri.fromFile(outputFile));

                // The ass filter is given the plain file path rather than subFileParameter.
                String command =
                        String.format(
                                "-i %s -vf \"ass=%s\" -c:v mpeg4 -qscale:v 3 -qscale:a 3 -f mp4 %s",
                                videoFileParameter, assOutputFile.getAbsolutePath(), outputVideoFileParameter);

                // The video is re-encoded with the mpeg4 encoder because the filter changes
                // pixels, so stream copy is not possible here as it is in muxSubtitles.
                Log.d(LOG_TAG, command);

                Long sessionID = ffmpegService.executeAsync(context, command, new Runnable() {
                    @Override
                    public void run() {
                        // Export is started from the completion callback, so the file is complete
                        // when the save picker opens.
                        exportFile(activity, outputFilename, "video/mp4", outputFile);
                        Log.d(LOG_TAG, "Copied.");
                    }
                });


                Log.d(LOG_TAG, "outputDir:" + outputDirectory.toString());
                Log.d(LOG_TAG, String.format("sessionID: %d", sessionID));

                // Same response shape as muxSubtitles, so JavaScript can poll or cancel either job
                // the same way.
                promise.resolve(String.format("{ \"sessionID\": \"%d\" }", sessionID));
            }
        });
    }

    /**
     * Parses a decimal session ID and asks the service to stop that session. "abc" is rejected
     * with a NumberFormatException, "-1" is rejected by the sentinel check, and "42" kills session
     * 42 and resolves with success JSON.
     */
    @ReactMethod
    public void killSession(final String sessionIDString, final Promise promise) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // -1 is the sentinel, so a literal "-1" is rejected the same way as an unparsable
                // string.
                Long sessionID = Long.valueOf(-1);
                try {
                    sessionID = Long.parseLong(sessionIDString, 10);
                } catch (NumberFormatException e) {
                    promise.reject(
                            "E_BAD_SESSION_ID",
                            String.format("Bad session ID string (could not convert to long): %s", sessionIDString));
                    return;
                }

                // sessionID is a Long; comparing it with the int -1 unboxes it, so this is a value
                // comparison, not a reference comparison.
                if (sessionID == -1) {
                    promise.reject(
                            "E_BAD_SESSION_ID",
                            String.format("Bad session ID string (could not convert to long): %s", sessionIDString));
                    return;
                }

                Log.d(LOG_TAG, String.format("Killing session %d", sessionID));

                ffmpegService.killSession(sessionID);
                promise.resolve("{ \"success\": true }");
            }
        });
    }

    /**
     * Uses the same ID parsing and rejection rules as killSession, then resolves with the
     * service's status as JSON.
     */
    @ReactMethod
    public void getSessionStatus(final String sessionIDString, final Promise promise) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                Long sessionID = Long.valueOf(-1);
                try {
                    sessionID = Long.parseLong(sessionIDString, 10);
                } catch (NumberFormatException e) {
                    promise.reject(
                            "E_BAD_SESSION_ID",
                            String.format("Bad session ID string (could not convert to long): %s", sessionIDString));
                    return;
                }

                if (sessionID == -1) {
                    promise.reject(
                            "E_BAD_SESSION_ID",
                            String.format("Bad session ID string (could not convert to long): %s", sessionIDString));
                    return;
                }

                Log.d(LOG_TAG, String.format("Getting session stats with %d", sessionID));

                // The result comes from the bound service; resolving calls the status object's own
                // toJSON.
                FFMpegService.SessionStatus sessionStatus = ffmpegService.getSessionStatus(sessionID);
                promise.resolve(sessionStatus.toJSON());
            }
        });
    }

    /**
     * Asks FFMpegAPI for the keyframe time at or before timeInSeconds and resolves with
     * {"keyframeTime": value}. Any exception is reported as a rejection whose single argument is a
     * JSON error object.
     */
    @ReactMethod
    public void getNearestKeyframeBeforeTime(final String videoURI, final int timeInSeconds, final Promise promise) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    double result = FFMpegAPI.getNearestKeyframeBeforeTime(getCurrentActivity().getApplicationContext(), Uri.parse(videoURI), timeInSeconds);
                    try {
                        JSONObject resultJSON = new JSONObject();
                        // The key name is what JavaScript reads; the value is a double in the same
                        // time unit FFMpegAPI returns.
                        resultJSON.put("keyframeTime", result);
                        promise.resolve(resultJSON.toString());
                    } catch (JSONException inner_e) {
                        Log.d(LOG_TAG, "Failed to create JSON response");
                    }
                } catch (Exception e) {
                    try {
                        JSONObject resultJSON = new JSONObject();
                        resultJSON.put("error", "Could get keyframe time information: " + e.getMessage());
                        // The one-argument reject receives the JSON text, so JavaScript parses the
                        // error out of the message.
                        promise.reject(resultJSON.toString());
                    } catch (JSONException inner_e) {
                        Log.d(LOG_TAG, "Failed to create JSON response");
                    }
                }
            }
        });
    }

    /**
     * Renders the media's audio waveform between startTime and endTime as a PNG at the given size
     * and colour, and returns it as a base64 data URI inside JSON. The PNG temp file is deleted
     * after it has been read.
     */
    @ReactMethod
    public void getWavesImageForMedia(final String mediaPath, final String color,
                                      final Double startTime, final Double endTime,
                                      final int widthInPixels, final int heightInPixels,
                                      final Promise promise) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                Activity activity = getCurrentActivity();
                Context context = activity.getApplicationContext();
                File outputDirectory = context.getCacheDir();

                File outputImageFile = null;

                try {
                    // deleteOnExit is not set here, because the file is deleted explicitly at the
                    // end of this method.
                    outputImageFile = File.createTempFile("subtitled-pro-", ".png", outputDirectory);
                } catch (IOException e) {
                    promise.reject("E_TEMP_FILE_ERROR", "Could not create a temporary file for the audio waves.");
                    return;
                }

                Log.d(LOG_TAG, String.format("pngFile: %s", outputImageFile.getAbsolutePath()));

                JSONObject resultJSON = new JSONObject();
                int result;

                try {
                    Uri videoFileURI = Uri.parse(mediaPath);
                    // An integer result of 0 is treated as success below; any other value rejects
                    // with a generic error.
                    result = FFMpegAPI.writeMediaFileWavesToFile(context, color, startTime, endTime,
                            widthInPixels, heightInPixels, videoFileURI, outputImageFile);
                    Log.d(LOG_TAG, String.format("filesize: %d", outputImageFile.length()));
                } catch (Exception e) {
                    try {
                        resultJSON.put("error", "Failed to create audio wave image:" + e.getMessage());
                        promise.reject(resultJSON.toString());
                    } catch (JSONException inner_e) {
                        Log.d(LOG_TAG, "Failed to stringify JSON: " + e.getMessage());
                    }
                    return;
                }


                // On success, the PNG bytes are read into memory and encoded; the file's own
                // length sets the buffer size.
                if (result == 0) {
                    try {
                        FileInputStream inputStream = null;
                        try {
                            inputStream = new FileInputStream(outputImageFile);
                        } catch (IOException e) {
                            resultJSON.put("error", "Failed to open file input stream from file in wave image generation");
                            promise.reject(resultJSON.toString());
                        }

                        if (inputStream != null) {
                            // The buffer is sized from the file length, and one read call fills
                            // it. A 3000-byte PNG gives 3000 bytes, which base64 turns into 4 ×
                            // ceil(3000/3) = 4000 characters.
                            byte[] inputBytes = new byte[(int) outputImageFile.length()];
                            try {
                                inputStream.read(inputBytes);
                                inputStream.close();
                            } catch (IOException e) {
                                resultJSON.put("error", "Failed to copy file contents: " + e.getMessage());
                                promise.reject(resultJSON.toString());
                            }

                            byte[] encodedBytes = Base64.getEncoder().encode(inputBytes);
                            // Base64 output is ASCII, so decoding it with the default charset
                            // gives the same characters.
                            String dataURI = "data:image/png;base64," + new String(encodedBytes);
                            resultJSON.put("dataURI", dataURI);
                            promise.resolve(resultJSON.toString());
                        }
                    } catch (JSONException e) {
                        Log.d(LOG_TAG, "Failed to stringify during wave image creation success");
                    }
                } else {
                    try {
                        resultJSON.put("error", "Failed to create audio wave image");
                        promise.reject(resultJSON.toString());
                    } catch (Exception e) {
                        Log.d(LOG_TAG, "Failed to stringify during wave image creation failure");
                    }
                }
                // Reached after either branch has settled the promise, so the PNG is no longer
                // needed.
                outputImageFile.delete();
            }
        });
    }

    /**
     * Fire-and-forget: there is no promise. The event is logged locally and then POSTed as JSON to
     * the endpoint named by the io.namo.subtitled.analyticsUrl system property, or to the built-in
     * default.
     */
    @ReactMethod
    public void logEvent(final String eventJSON) {
        Log.d(LOG_TAG, eventJSON);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Created on first use with the application context, so the queue does not
                    // hold on to the activity.
                    if (requestQueue == null) {
                        requestQueue = Volley.newRequestQueue(getCurrentActivity().getApplicationContext());
                    }
                    // Invalid JSON throws here; the catch below logs it and nothing is sent.
                    JSONObject jsonEvent = new JSONObject(eventJSON);
                    JsonObjectRequest request = new JsonObjectRequest(
                            Request.Method.POST,
                            System.getProperty("io.namo.subtitled.analyticsUrl", "https://analytics.events.example/log"),
                            jsonEvent,
                            new Response.Listener<JSONObject>() {
                                // A successful response body is ignored.
                                @Override
                                public void onResponse(JSONObject response) {
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // In Volley, NoConnectionError is a subclass of NetworkError,
                                    // so it must be checked first or it would be logged as a
                                    // network error. A plain VolleyError matches no branch and is
                                    // not logged.
                                    if (error instanceof TimeoutError) {
                                        Log.d(LOG_TAG, "Request failed: Timeout Error");
                                    } else if (error instanceof NoConnectionError) {
                                        Log.d(LOG_TAG, "Request failed: NoConnection Error");
                                    } else if (error instanceof AuthFailureError) {
                                        Log.d(LOG_TAG, "Request failed: Auth Failure Error");
                                    } else if (error instanceof ServerError) {
                                        Log.d(LOG_TAG, "Request failed: Server Error");
                                    } else if (error instanceof NetworkError) {
                                        Log.d(LOG_TAG, "Request failed: Network Error");
                                    } else if (error instanceof ParseError) {
                                        Log.d(LOG_TAG, "Request failed: Parse Error");
                                    }
                                }
                            });
                    // Volley carries out the request on its own threads; this pool thread returns
                    // right after queueing it.
                    requestQueue.add(request);
                } catch (Exception e) {
                    Log.d(LOG_TAG, "Failed to log: " + e.toString());
                }
            }
        });

    }

}
