/*
 * The constructor wires everything before a test touches the module: provider, service binder,
 * activity, context, module lookup, host resume, then a main-looper idle. A test calls a module
 * method, then answer() or save() to play the user's choice in the activity the module started,
 * then waits on a Result. Every wait polls with the shared cap of TIMEOUT_SECONDS.
 */
package io.namo.subtitled;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Plays the parts around the app's own classes under Robolectric. Android's part: a document
 * provider for the pickers and the save dialog, and FFMpegService's binder for bindService. React
 * Native's part: the modules of MainApplication's packages on a ReactApplicationContext, host
 * resume with an activity, activity results, and promises for the JS caller.
 */
class AppHarness {
  /**
   * Authority of the Documents provider; documentUri builds content URIs under it, so every picked
   * or saved URI resolves to a local file path.
   */
  static final String DOCUMENTS = "io.namo.subtitled.documents";
  /**
   * Request codes that awaitStarted matches against the module's startActivityForResult calls; if
   * one differs from the module's own value, the wait times out.
   */
  static final int PICK_SUBTITLE_FILE = 8179;
  static final int PICK_MEDIA_FILE = 8191;
  static final int FILE_EXPORT_REQUEST = 8209;
  /**
   * Shared by awaitStarted, saveTo and Result.await, in seconds.
   */
  static final long TIMEOUT_SECONDS = 120;

  final MainApplication application;
  final Activity activity;
  final ReactApplicationContext reactContext;
  final SubtitledProAPIModule module;
  /** The intent of the last activity answered. */
  Intent lastStarted;

  /**
   * Order matters: the provider and the service binder must exist before host resume, when
   * StartTest expects the module to bind, and idle() then runs the main-looper work that resume
   * queued.
   */
  AppHarness() throws Exception {
    application = (MainApplication) RuntimeEnvironment.getApplication();
    Robolectric.setupContentProvider(Documents.class, DOCUMENTS);
    FFMpegService service = Robolectric.setupService(FFMpegService.class);
    // Makes bindService for FFMpegService hand back the real service's binder, so the module talks
    // to a live service instance.
    shadowOf(application).setComponentNameAndServiceForBindService(
        new ComponentName(application, FFMpegService.class), service.onBind(null));
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    reactContext = new ReactApplicationContext(application);
    // Filters by name because the list also holds MainReactPackage's modules; get() throws
    // NoSuchElementException if none matches.
    module = (SubtitledProAPIModule) createModules(application, reactContext).stream()
        .filter(m -> m.getName().equals("SubtitledProAPIModule")).findFirst().get();
    reactContext.onHostResume(activity);
    idle();
  }

  /** As React Native does: classic packages create their modules now, TurboReactPackages lazily. */
  static List<NativeModule> createModules(ReactApplication application, ReactApplicationContext context)
      throws Exception {
    // getPackages is protected on ReactNativeHost, so reflection with setAccessible is used to
    // read the list that MainApplication declares.
    Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
    getPackages.setAccessible(true);
    List<NativeModule> modules = new ArrayList<>();
    for (Object reactPackage : (List<?>) getPackages.invoke(application.getReactNativeHost())) {
      // TurboReactPackage instances are skipped, since their modules are created lazily; only
      // classic packages are expanded here.
      if (!(reactPackage instanceof TurboReactPackage)) {
        modules.addAll(((ReactPackage) reactPackage).createNativeModules(context));
      }
    }
    return modules;
  }

  static void idle() {
    // Runs everything posted to the paused main looper, so handlers and connection callbacks have
    // happened before the next step.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static Uri documentUri(File file) {
    return new Uri.Builder().scheme("content").authority(DOCUMENTS).path(file.getAbsolutePath()).build();
  }

  /** Waits for the activity the module starts with this request code, and answers it. */
  void answer(int requestCode, int resultCode, Uri uri) throws Exception {
    // The request code is awaited first, so the result only goes to an activity the module has
    // really started; a null uri gives no data intent, as a cancelled picker does.
    IntentForResult started = awaitStarted(requestCode);
    // The read-permission flag mirrors what a real picker grants with its result.
    Intent data = uri == null ? null : new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    reactContext.onActivityResult(activity, started.requestCode, resultCode, data);
  }

  IntentForResult awaitStarted(int requestCode) throws Exception {
    long end = System.currentTimeMillis() + TIMEOUT_SECONDS * 1000;
    while (System.currentTimeMillis() < end) {
      // getNextStartedActivityForResult consumes entries, so activities with other request codes
      // seen while waiting are dropped for good.
      IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
      if (started != null && started.requestCode == requestCode) {
        lastStarted = started.intent;
        return started;
      }
      // Polls because the module may not have started the activity yet when answer is called.
      Thread.sleep(50);
    }
    throw new AssertionError("No activity started for request " + requestCode);
  }

  /** Answers the save dialog with a new file, and waits until the module has copied into it. */
  File save(String suffix) throws Exception {
    // createTempFile leaves the file empty, which saveTo's loop relies on to tell that copying has
    // started.
    File target = File.createTempFile("saved-", suffix);
    target.deleteOnExit();
    return saveTo(target);
  }

  File saveTo(File target) throws Exception {
    answer(FILE_EXPORT_REQUEST, Activity.RESULT_OK, documentUri(target));
    long end = System.currentTimeMillis() + TIMEOUT_SECONDS * 1000;
    long size = -1;
    // Stops once the file is non-empty and its length held through one 300 ms sleep; lengths 0,
    // 4096, 8192, 8192 stop on the last read. A file that stays empty runs to the timeout and is
    // returned without an error.
    while (System.currentTimeMillis() < end && (target.length() == 0 || target.length() != size)) {
      size = target.length();
      Thread.sleep(300);
    }
    return target;
  }

  /** Runs ffmpeg (Debian's) to make test media; arguments are split on spaces. */
  static File ffmpeg(String suffix, String arguments) throws Exception {
    File out = File.createTempFile("media-", suffix);
    out.deleteOnExit();
    List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-y", "-loglevel", "error"));
    // Splitting on single spaces means no argument, paths included, may contain a space.
    command.addAll(Arrays.asList(arguments.split(" ")));
    command.add(out.getAbsolutePath());
    // inheritIO sends ffmpeg's error output to the test console; a non-zero exit fails with the
    // whole command in the message.
    if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
      throw new IOException("ffmpeg failed: " + command);
    }
    return out;
  }

  /** A few seconds of test picture and tone, as MP4. */
  static File testMedia(int seconds) throws Exception {
    // 160x120 test pattern at 25 fps with a 440 Hz tone, encoded as H.264 and AAC; both sources
    // run for the same number of seconds.
    return ffmpeg(".mp4", String.format("-f lavfi -i testsrc=size=160x120:rate=25:duration=%d "
        + "-f lavfi -i sine=frequency=440:duration=%d -c:v libx264 -pix_fmt yuv420p -c:a aac", seconds, seconds));
  }

  static String ffprobe(File file, String... arguments) throws Exception {
    List<String> command = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error"));
    command.addAll(Arrays.asList(arguments));
    command.add(file.getAbsolutePath());
    // Error output is merged into the returned text, so a probe error shows up in the string the
    // caller compares; the exit code is not checked.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    // The output is read before waitFor, so a full pipe cannot stall the process.
    String output = new String(process.getInputStream().readAllBytes());
    process.waitFor();
    return output;
  }

  static File write(String suffix, String contents) throws IOException {
    File file = File.createTempFile("doc-", suffix);
    file.deleteOnExit();
    // Files.writeString encodes as UTF-8, which the import tests' string comparisons depend on.
    Files.writeString(file.toPath(), contents);
    return file;
  }

  /** The JS caller's promise: the value it resolves with, or the code and message it rejects with. */
  static class Result implements Promise {
    /**
     * A latch of one: await blocks until the single settle counts it down.
     */
    private final CountDownLatch settled = new CountDownLatch(1);
    /**
     * Volatile because the module may settle from another thread; the fields are written before
     * countDown, so an awaiting reader sees them.
     */
    volatile Object value;
    volatile String code;
    volatile String message;

    Result await() throws InterruptedException {
      if (!settled.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
        throw new AssertionError("The promise was never settled");
      }
      return this;
    }

    boolean isSettled() {
      return settled.getCount() == 0;
    }

    /** The resolved value, failing with the rejection if there was one. */
    String resolved() throws InterruptedException {
      await();
      // Either a code or a message counts as a rejection, since some overloads set only one of
      // them.
      if (code != null || message != null) {
        throw new AssertionError("Rejected: " + code + " " + message);
      }
      // Casts to String, so a non-string resolution throws ClassCastException here.
      return (String) value;
    }

    private void settle(Object value, String code, String message) {
      // A second resolve or reject throws, which catches a module that settles one promise twice.
      if (isSettled()) {
        throw new AssertionError("The promise was settled twice");
      }
      this.value = value;
      this.code = code;
      this.message = message;
      settled.countDown();
    }

    @Override public void resolve(Object value) { settle(value, null, null); }
    @Override public void reject(String code, String message) { settle(null, code, message); }
    /**
     * Overloads given a Throwable keep its getMessage as the message unless a message string is
     * passed too; userInfo maps are dropped.
     */
    @Override public void reject(String code, Throwable t) { settle(null, code, t.getMessage()); }
    @Override public void reject(String code, String message, Throwable t) { settle(null, code, message); }
    @Override public void reject(Throwable t) { settle(null, null, t.getMessage()); }
    @Override public void reject(Throwable t, WritableMap userInfo) { settle(null, null, t.getMessage()); }
    /**
     * Only the code is kept, so message stays null.
     */
    @Override public void reject(String code, WritableMap userInfo) { settle(null, code, null); }
    @Override public void reject(String code, Throwable t, WritableMap userInfo) { settle(null, code, t.getMessage()); }
    @Override public void reject(String code, String message, WritableMap userInfo) { settle(null, code, message); }
    @Override public void reject(String code, String message, Throwable t, WritableMap userInfo) { settle(null, code, message); }
    @Override public void reject(String message) { settle(null, null, message); }
  }

  /** The document provider behind the pickers and the save dialog: its URIs' paths are files. */
  public static class Documents extends ContentProvider {
    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      // Any URI under the authority answers one row with the file's name and length; a missing
      // file gives length 0.
      File file = new File(uri.getPath());
      MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
      cursor.addRow(new Object[] {file.getName(), file.length()});
      return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // Opens the very file the URI path names, with the caller's mode string, so a save writes
      // straight into the harness's temp file.
      return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
      // No MIME type is reported for any URI.
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      return 0;
    }
  }
}
