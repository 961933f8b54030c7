package work.unjargon.aegis;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  private static final String APP_URL = "https://app.example/";
  private static final String APK_URL = APP_URL + "downloads/aegis-android.apk";

  private AegisWebView webView;
  private String lastCommittedTrustedUrl = APP_URL;

  private PermissionRequest pendingWebPermission;
  private NativeCallOwner pendingWebPermissionOwner;

  private boolean callActive;
  private boolean callHasVideo;
  private boolean inFloatingWindow;

  private FrameLayout callContent;

  private volatile String nativeBridgeSession = "";
  private volatile int nativeCallGeneration;
  private volatile boolean fileSaveBusy;
  private volatile OutputStream activeSaveFileOutput;
  private volatile Uri activeSaveFileDestination;
  private volatile String activeSaveFileSession = "";
  private long activeSaveFileWritten;
  private volatile long pendingSaveFileSize;
  private final ExecutorService fileSaveExecutor =
      Executors.newSingleThreadExecutor(
          task -> {
            Thread thread = new Thread(task, "AegisFileSave");
            thread.setDaemon(true);
            return thread;
          });
  private Object pendingSaveFileRequestId;
  private String pendingSaveFileBridgeSession = "";
  private String pendingSaveFileName = "";
  private String pendingSaveFileMime = "application/octet-stream";

  private int systemInsetTop;
  private int systemInsetRight;
  private int systemInsetBottom;
  private int systemInsetLeft;

  private final class NativeCallOwner {
    final String document = nativeBridgeSession;
    final int generation = nativeCallGeneration;

    boolean current() {
      return nativeBridgePort != null
          && document.equals(nativeBridgeSession)
          && generation == nativeCallGeneration;
    }
  }

  private final class AegisWebView extends WebView {
    AegisWebView() {
      super(MainActivity.this);
    }

    @Override
    public boolean performClick() {
      super.performClick();
      if (inFloatingWindow) {
        restoreFloatingCallWindow(true);
      }
      return true;
    }
  }

  private void updateSystemInsets(int top, int right, int bottom, int left) {
    if (systemInsetTop == top
        && systemInsetRight == right
        && systemInsetBottom == bottom
        && systemInsetLeft == left) {
      return;
    }
    systemInsetTop = top;
    systemInsetRight = right;
    systemInsetBottom = bottom;
    systemInsetLeft = left;
    applySystemInsetsToPage();
  }

  private void applySystemInsetsToPage() {
    WebView target = webView;
    if (target == null) return;
    float scale = getResources().getDisplayMetrics().density;
    evaluate(
        "(()=>{const r=document.documentElement,s=(n,v)=>r.style.setProperty(n,v+'px');"
            + "s('--native-safe-top'," + (systemInsetTop / scale) + ");"
            + "s('--native-safe-right'," + (systemInsetRight / scale) + ");"
            + "s('--native-safe-bottom'," + (systemInsetBottom / scale) + ");"
            + "s('--native-safe-left'," + (systemInsetLeft / scale) + ");"
            + "dispatchEvent(new Event('aegis-safe-area-change'))})()");
  }

  private boolean recoveringRenderer;
  private long lastRendererCrashAt;
  private int rendererCrashCount;

  private void recoverFromRendererLoss(WebView lost, boolean crashed) {
    if (recoveringRenderer || lost == null || lost != webView || isFinishing() || isDestroyed()) {
      return;
    }
    recoveringRenderer = true;
    runOnUiThread(
        () -> {
          // Crashes within 30 seconds of each other count together; the third one closes the Activity.
          long now = SystemClock.elapsedRealtime();
          if (crashed && now - lastRendererCrashAt < 30_000L) {
            rendererCrashCount += 1;
          } else {
            rendererCrashCount = crashed ? 1 : 0;
          }
          lastRendererCrashAt = now;
          String url = crashed ? APP_URL : lastCommittedTrustedUrl;
          // Capture the floating-window state before the bridge and call are torn down.
          boolean recoverCallUi = inFloatingWindow;
          closeNativeBridge();
          callActive = false;
          callHasVideo = false;
          nativeCallGeneration += 1;
          if (recoverCallUi) {
            abandonFloatingCallWindow(lost);
          }
          ViewParent parent = lost.getParent();
          if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(lost);
          }
          try {
            lost.destroy();
          } catch (Exception ignored) {
            // It already lost its renderer; don't let teardown add a second fault.
          }
          webView = new AegisWebView();
          webView.setBackgroundColor(Color.BLACK);
          callContent.addView(webView, new FrameLayout.LayoutParams(-1, -1));
          configureWebView();
          recoveringRenderer = false;
          if (rendererCrashCount >= 3) {
            Log.e("AegisRenderer", "WebView crashed repeatedly; closing Activity");
            finish();
            return;
          }
          webView.loadUrl(url);
          Toast.makeText(this, "Call screen restarted", Toast.LENGTH_SHORT).show();
        });
  }

  private void beginNativeFileSave(Object requestId, JSONObject request) {
    if (fileSaveBusy || pendingSaveFileRequestId != null || activeSaveFileOutput != null) {
      throw new IllegalStateException("file-save-busy");
    }
    if (!getSharedPreferences("aegis-owned-file-save", MODE_PRIVATE)
        .getString("partial", "")
        .isEmpty()) {
      throw new IllegalStateException("file-save-cleanup-pending");
    }
    if (!getSharedPreferences("aegis-owned-file-save", MODE_PRIVATE)
        .getStringSet("late-partials", java.util.Collections.emptySet())
        .isEmpty()) {
      throw new IllegalStateException("file-save-cleanup-pending");
    }
    String name = request.optString("name", "Aegis file").replaceAll("[\\r\\n\\u0000]", "");
    if (name.isEmpty()) name = "Aegis file";
    if (name.length() > 255) name = name.substring(0, 255);
    String mime = request.optString("mime", "application/octet-stream").trim();
    if (mime.isEmpty() || mime.length() > 120 || !mime.contains("/")) {
      mime = "application/octet-stream";
    }
    long size = request.optLong("size", -1);
    if (size < 0 || size > 2L * 1024 * 1024 * 1024) {
      throw new IllegalArgumentException("file-save-size");
    }
    fileSaveBusy = true;
    pendingSaveFileRequestId = requestId;
    pendingSaveFileBridgeSession = nativeBridgeSession;
    pendingSaveFileName = name;
    pendingSaveFileMime = mime;
    pendingSaveFileSize = size;
    Intent intent =
        new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(mime)
            .putExtra(Intent.EXTRA_TITLE, name);
    beginNativePromptTransition();
    try {
      startActivityForResult(intent, 4006);
    } catch (Exception exception) {
      cancelNativePromptTransition();
      clearPendingFileSave();
      fileSaveBusy = false;
      throw new IllegalStateException("file-save-unavailable");
    }
  }

  private void finishSaveFileSelection(int result, Intent data) {
    Object requestId = pendingSaveFileRequestId;
    String bridgeSession = pendingSaveFileBridgeSession;
    long expected = pendingSaveFileSize;
    Uri uri = result == Activity.RESULT_OK && data != null ? data.getData() : null;
    clearPendingFileSave();
    if (requestId == null
        || !nativeBridgeSession.equals(bridgeSession)
        || !nativeRequestCurrent(requestId)) {
      if (uri != null) fileSaveExecutor.execute(() -> retireLateFileSelection(uri));
      else fileSaveBusy = false;
      return;
    }
    if (uri == null) {
      pendingSaveFileSize = 0;
      fileSaveBusy = false;
      sendNativeBridgeReply(requestId, true, new JSONObject(), "");
      return;
    }
    fileSaveExecutor.execute(
        () -> {
          if (!bridgeSession.equals(nativeBridgeSession) || !nativeRequestCurrent(requestId)) {
            retireLateFileSelection(uri);
            return;
          }
          activeSaveFileDestination = uri;
          try {
            try {
              getContentResolver()
                  .takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (SecurityException ignored) {}
            if (!getSharedPreferences("aegis-owned-file-save", MODE_PRIVATE)
                .edit()
                .putString("partial", uri.toString())
                .commit()) {
              throw new IllegalStateException("file-save-journal");
            }
            OutputStream output = getContentResolver().openOutputStream(uri, "w");
            if (output == null) throw new IllegalStateException("file-save-open");
            if (!bridgeSession.equals(nativeBridgeSession) || !nativeRequestCurrent(requestId)) {
              output.close();
              cancelNativeFileSaveOnWorker();
              return;
            }
            activeSaveFileSession = UUID.randomUUID().toString();
            activeSaveFileOutput = output;
            activeSaveFileWritten = 0;
            pendingSaveFileSize = expected;
            sendNativeBridgeReplyOnUiThread(
                bridgeSession,
                requestId,
                true,
                jsonObject("session", activeSaveFileSession),
                "");
          } catch (Exception exception) {
            cancelNativeFileSaveOnWorker();
            sendNativeBridgeReplyOnUiThread(
                bridgeSession, requestId, false, JSONObject.NULL, "file-save-open");
          }
        });
  }

  private void appendNativeFileChunk(Object requestId, JSONObject request) {
    String session = request.optString("session");
    String encoded = request.optString("data");
    String bridgeSession = nativeBridgeSession;
    if (encoded.length() > 350_000) {
      sendNativeBridgeReply(requestId, false, JSONObject.NULL, "file-save-chunk");
      return;
    }
    fileSaveExecutor.execute(
        () -> {
          try {
            if (!bridgeSession.equals(nativeBridgeSession) || !nativeRequestCurrent(requestId)) {
              return;
            }
            requireSaveFileSession(session);
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            if (activeSaveFileWritten + bytes.length > pendingSaveFileSize) {
              throw new IllegalArgumentException("file-save-overflow");
            }
            if (!bridgeSession.equals(nativeBridgeSession) || !nativeRequestCurrent(requestId)) {
              return;
            }
            activeSaveFileOutput.write(bytes);
            activeSaveFileWritten += bytes.length;
            sendNativeBridgeReplyOnUiThread(bridgeSession, requestId, true, true, "");
          } catch (Exception exception) {
            sendNativeBridgeReplyOnUiThread(
                bridgeSession,
                requestId,
                false,
                JSONObject.NULL,
                exception instanceof IllegalArgumentException
                    ? exception.getMessage()
                    : "file-save-write");
          }
        });
  }

  private void completeNativeFileSave(Object requestId, JSONObject request) {
    String session = request.optString("session");
    String bridgeSession = nativeBridgeSession;
    fileSaveExecutor.execute(
        () -> {
          try {
            if (!bridgeSession.equals(nativeBridgeSession) || !nativeRequestCurrent(requestId)) {
              return;
            }
            requireSaveFileSession(session);
            if (activeSaveFileWritten != pendingSaveFileSize) {
              throw new IllegalStateException("file-save-incomplete");
            }
            activeSaveFileOutput.flush();
            activeSaveFileOutput.close();
            if (!bridgeSession.equals(nativeBridgeSession) || !nativeRequestCurrent(requestId)) {
              cancelNativeFileSaveOnWorker();
              return;
            }
            // The file is complete: drop the partial-file journal entry and the write grant.
            if (!getSharedPreferences("aegis-owned-file-save", MODE_PRIVATE)
                .edit()
                .remove("partial")
                .commit()) {
              throw new IllegalStateException("file-save-journal");
            }
            releaseSavedFilePermission(activeSaveFileDestination);
            activeSaveFileOutput = null;
            activeSaveFileDestination = null;
            activeSaveFileSession = "";
            activeSaveFileWritten = 0;
            pendingSaveFileSize = 0;
            fileSaveBusy = false;
            sendNativeBridgeReplyOnUiThread(bridgeSession, requestId, true, true, "");
          } catch (Exception exception) {
            sendNativeBridgeReplyOnUiThread(
                bridgeSession,
                requestId,
                false,
                JSONObject.NULL,
                exception instanceof IllegalStateException
                    ? exception.getMessage()
                    : "file-save-finish");
          }
        });
  }

  private void requireSaveFileSession(String session) {
    if (activeSaveFileOutput == null
        || activeSaveFileSession.isEmpty()
        || !activeSaveFileSession.equals(session)) {
      throw new IllegalStateException("file-save-session");
    }
  }

  private void clearPendingFileSave() {
    pendingSaveFileRequestId = null;
    pendingSaveFileBridgeSession = "";
    pendingSaveFileName = "";
    pendingSaveFileMime = "application/octet-stream";
  }

  private void cancelNativeFileSave() {
    if (!fileSaveBusy && pendingSaveFileRequestId == null && activeSaveFileOutput == null) return;
    pendingSaveFileBridgeSession = "";
    fileSaveExecutor.execute(this::cancelNativeFileSaveOnWorker);
  }

  private void cancelNativeFileSaveOnWorker() {
    try {
      if (activeSaveFileOutput != null) activeSaveFileOutput.close();
    } catch (Exception ignored) {}
    if (activeSaveFileDestination != null) {
      try {
        deleteOwnedPartialFile(activeSaveFileDestination);
      } catch (Exception ignored) {}
    }
    activeSaveFileOutput = null;
    activeSaveFileDestination = null;
    activeSaveFileSession = "";
    activeSaveFileWritten = 0;
    pendingSaveFileSize = 0;
    fileSaveBusy = false;
  }

  private void removeAbandonedFileSave() {
    // Try tracked late selections first, then the current write. Any URI whose
    // cleanup failed stays recorded, so no new save can start until it is removed.
    java.util.Set<String> pending =
        getSharedPreferences("aegis-owned-file-save", MODE_PRIVATE)
            .getStringSet("late-partials", java.util.Collections.emptySet());
    for (String value : new java.util.HashSet<>(pending)) {
      try {
        deleteOwnedPartialFile(Uri.parse(value));
      } catch (Exception ignored) {}
    }
    String value =
        getSharedPreferences("aegis-owned-file-save", MODE_PRIVATE).getString("partial", "");
    if (value.isEmpty()) return;
    try {
      Uri uri = Uri.parse(value);
      if (!"content".equals(uri.getScheme())) return;
      deleteOwnedPartialFile(uri);
    } catch (Exception ignored) {}
  }

  private void retireLateFileSelection(Uri uri) {
    try {
      try {
        getContentResolver()
            .takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      } catch (SecurityException ignored) {}

      // Record the selection before deleting it, so a failed delete is retried later.
      SharedPreferences values =
          getSharedPreferences("aegis-owned-file-save", MODE_PRIVATE);
      java.util.Set<String> pending =
          new java.util.HashSet<>(values.getStringSet("late-partials", java.util.Collections.emptySet()));
      pending.add(uri.toString());
      values.edit().putStringSet("late-partials", pending).commit();
      deleteOwnedPartialFile(uri);
    } catch (Exception ignored) {
    } finally {
      if (pendingSaveFileRequestId == null && activeSaveFileOutput == null) fileSaveBusy = false;
    }
  }

  private void deleteOwnedPartialFile(Uri uri) throws Exception {
    boolean deleted =
        DocumentsContract.isDocumentUri(this, uri)
            ? DocumentsContract.deleteDocument(getContentResolver(), uri)
            : getContentResolver().delete(uri, null, null) > 0;
    if (!deleted) throw new IllegalStateException("file-save-cleanup-pending");
    releaseSavedFilePermission(uri);
    SharedPreferences values =
        getSharedPreferences("aegis-owned-file-save", MODE_PRIVATE);
    java.util.Set<String> pending =
        new java.util.HashSet<>(values.getStringSet("late-partials", java.util.Collections.emptySet()));
    if (pending.remove(uri.toString())) {
      values.edit().putStringSet("late-partials", pending).commit();
    }
    if (uri.toString().equals(values.getString("partial", ""))) {
      values.edit().remove("partial").commit();
    }
  }

  private void releaseSavedFilePermission(Uri uri) {
    if (uri == null) return;
    try {
      getContentResolver()
          .releasePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    } catch (SecurityException ignored) {}
  }

  private static JSONObject jsonObject(String name, Object value) {
    JSONObject object = new JSONObject();
    try {
      object.put(name, value);
    } catch (Exception ignored) {}
    return object;
  }

  private void sendNativeBridgeReplyOnUiThread(
      String expectedSession, Object id, boolean ok, Object value, String error) {
    runOnUiThread(
        () -> {
          if (!expectedSession.equals(nativeBridgeSession)) return;
          sendNativeBridgeReply(id, ok, value, error);
        });
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void configureWebView() {
    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      WebView.setWebContentsDebuggingEnabled(true);
    }
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSupportMultipleWindows(false);
    settings.setUserAgentString(settings.getUserAgentString() + " AegisAndroid/0.1.0");
    settings.setSafeBrowsingEnabled(true);
    webView.setWebViewClient(new TrustedWebClient());
    webView.setWebChromeClient(new AegisChromeClient());
    webView.setDownloadListener(
        (url, userAgent, disposition, mime, length) -> {
          // Only the app's own APK download is handed to the system.
          if (isAndroidAppDownload(url)) {
            try {
              startActivity(
                  new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                      .addCategory(Intent.CATEGORY_BROWSABLE));
            } catch (Exception ignored) {
            }
            return;
          }
          if (url != null
              && (url.startsWith(APP_URL) || url.startsWith("blob:" + APP_URL))) {
            Toast.makeText(this, "Couldn't save this file. Try again.", Toast.LENGTH_SHORT).show();
          }
        });
  }

  static boolean isAndroidAppDownload(String url) {
    return APK_URL.equals(url);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == 4005) {
      completeNativePromptTransition();
      pushRegistrationChanged();
      return;
    }
    if (requestCode == 4007) {
      completeNativePromptTransition();
      finishNativeMediaPermissionRequest(grantResults);
      return;
    }
    if (requestCode != 4001) return;
    completeNativePromptTransition();
    PermissionRequest request = pendingWebPermission;
    if (request == null) return;
    NativeCallOwner owner = pendingWebPermissionOwner;
    pendingWebPermission = null;
    pendingWebPermissionOwner = null;
    // Grant only while the requesting page still owns the bridge and every permission was given.
    if (owner == null || !owner.current() || grantResults.length == 0) {
      request.deny();
      return;
    }
    for (int result : grantResults) {
      if (result != PackageManager.PERMISSION_GRANTED) {
        request.deny();
        return;
      }
    }
    List<String> resources = new ArrayList<>();
    for (String resource : request.getResources()) {
      if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
          || PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
        resources.add(resource);
      }
    }
    beginCallOwnership();
    request.grant(resources.toArray(new String[0]));
  }

}
