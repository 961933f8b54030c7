package work.unjargon.aegis;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  private static boolean visible;
  private FrameLayout activityRoot;
  private AegisWebView webView;
  private FrameLayout callContent;
  private boolean callActive;
  private boolean callHasVideo;

  private boolean callResourcesOwned;

  private volatile int nativeCallGeneration;

  private NativeCallSession primaryCall;
  /**
   * -1 means no primary call has been retired yet.
   */
  private int nativePrimaryRetiredGeneration = -1;

  private AudioRouteController audioRoutes;

  private NativeAudioPlaybackSession nativeAudioPlayback;
  private ValueCallback<Uri[]> pendingFileChooser;
  private NativeCallOwner pendingFileChooserOwner;

  private int systemInsetTop;
  private int systemInsetBottom;
  private WindowManager floatingWindowManager;
  private WindowManager.LayoutParams floatingParameters;
  private FrameLayout floatingRoot;
  private FrameLayout floatingSurface;
  private View floatingFoldHandle;
  private GradientDrawable floatingBackground;
  private AlertDialog floatingPermissionDialog;
  private boolean inFloatingWindow;
  private boolean awaitingFloatingWindowPermission;
  private boolean floatingPermissionOfferedForCall;
  private boolean floatingFolded;
  private boolean floatingTransitioning;
  private float floatingFoldVisual;
  private boolean floatingPositionKnown;
  private boolean floatingRememberedFolded;
  private int floatingExpandedY;
  private int floatingRememberedX;
  private int floatingRememberedY;
  private int floatingAttachedSide;
  private int floatingRememberedDockSide;
  private int floatingRememberedDockY;
  private int floatingDockSide;
  private int floatingTouchAttachedSide;
  private boolean floatingTouchActive;

  private String backgroundCallServiceOwner = "";

  private CameraManager cameraManager;
  private CameraManager.AvailabilityCallback cameraAvailabilityCallback;

  private volatile String nativeBridgeSession = "";

  /**
   * Starts completed, so a service stop requested before any retirement runs at once.
   */
  private CompletableFuture<Void> primaryRetirement =
      CompletableFuture.completedFuture(null);
  private boolean incomingAnswerCover;
  private boolean incomingAnswerEntered;
  private boolean incomingWindowHandoff;
  private Runnable cancelIncomingUnlock;

  /**
   * Snapshot of the bridge document and call generation taken when the owner is created. current()
   * is true only while a bridge port exists and neither value has changed since, so results
   * arriving after a reload or a new call are refused.
   */
  private final class NativeCallOwner {
    final String document = nativeBridgeSession;
    final int generation = nativeCallGeneration;

    boolean current() {
      return nativeBridgePort != null
          && document.equals(nativeBridgeSession)
          && generation == nativeCallGeneration;
    }
  }

  @Override
  protected void onActivityResult(
      int requestCode, int resultCode, Intent pendingScreenProjectionData) {
    super.onActivityResult(requestCode, resultCode, pendingScreenProjectionData);
    if (requestCode == 4004) {
      completeNativePromptTransition();
      finishScreenSharePermission(resultCode, pendingScreenProjectionData);
      return;
    }
    if (requestCode == 4003) {
      completeNativePromptTransition();
      awaitingFloatingWindowPermission = false;

      return;
    }
    if (requestCode == 4006) {
      completeNativePromptTransition();
      finishSaveFileSelection(resultCode, pendingScreenProjectionData);
      return;
    }
    if (requestCode != 4002) {
      return;
    }
    completeNativePromptTransition();
    // A stale or orphaned chooser is still answered with null so the page's pending file request
    // completes. The callback and its owner are always cleared together.
    if (pendingFileChooser == null
        || pendingFileChooserOwner == null
        || !pendingFileChooserOwner.current()) {
      if (pendingFileChooser != null) {
        pendingFileChooser.onReceiveValue(null);
        pendingFileChooser = null;
        pendingFileChooserOwner = null;
      }
      return;
    }
    pendingFileChooser.onReceiveValue(parseAttachmentSelection(resultCode, pendingScreenProjectionData));
    pendingFileChooser = null;
    pendingFileChooserOwner = null;
  }

  static Intent attachmentPickerIntent(String[] mimeTypes, boolean multiple) {
    List<String> types = new ArrayList<>();
    if (mimeTypes != null) {
      for (String mimeType : mimeTypes) {
        if (mimeType == null) continue;
        for (String candidate : mimeType.split(",")) {
          if (!candidate.trim().isEmpty()) types.add(candidate.trim());
        }
      }
    }
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType(types.size() == 1 ? types.get(0) : "*/*")
        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
    if (types.size() > 1) {
      intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
    }
    return intent;
  }

  static Uri[] parseAttachmentSelection(int resultCode, Intent data) {
    if (resultCode != RESULT_OK || data == null) return null;
    Uri[] parsed = null;
    ClipData clip = data.getClipData();
    // Clip data wins over getData() when both are present. Multi-select results arrive as clip
    // items.
    if (clip != null && clip.getItemCount() > 0) {
      parsed = new Uri[clip.getItemCount()];
      for (int index = 0; index < parsed.length; index++) {
        parsed[index] = clip.getItemAt(index).getUri();
      }
    } else if (data.getData() != null) {
      parsed = new Uri[] {data.getData()};
    }
    if (parsed != null) {
      // One item that is not a content URI with an authority rejects the whole selection, not just
      // that item.
      for (Uri uri : parsed) {
        if (uri == null
            || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
            || uri.getAuthority() == null) return null;
      }
    }
    return parsed;
  }

  void updateCallState(String json) {
    if (isFinishing() || isDestroyed()) return;
    try {
      // Parsing comes first, so malformed JSON throws before any state changes and is swallowed by
      // the catch.
      JSONObject state = new JSONObject(json);
      boolean active = state.optBoolean("active", false);
      boolean incoming = state.optBoolean("incoming", false);
      if (incoming || active) incomingWindowHandoff = false;
      // The incoming window owner is dropped only when the call is neither active nor incoming and
      // no window handoff is in progress.
      if (!active && !incoming && !incomingWindowHandoff) {
        setIncomingWindowOwner("");
        if (cancelIncomingUnlock != null) cancelIncomingUnlock.run();
      }
      if (incomingAnswerCover && active) incomingAnswerEntered = true;
      String journey = state.optString("journey");
      // The answer cover is revealed once the call is connected or reconnecting, or when it ends
      // after having become active.
      if (incomingAnswerCover && (active
          && ("connected".equals(journey) || "reconnecting".equals(journey))
          || !active && incomingAnswerEntered)) revealIncomingAnswer();
      callHasVideo = state.optBoolean("video", false);
      if (active) {
        beginCallOwnership();
      } else {
        floatingPermissionOfferedForCall = false;
        if (primaryCall != null) {
          // Record which generation was retired before retiring, so later checks can tell this
          // call apart from a newer one.
          nativePrimaryRetiredGeneration = nativeCallGeneration;
          retirePrimaryCall();
        }
        endCallOwnership();
      }
      // Must be read before callActive is overwritten below, because it detects the transition
      // from an active call to an ended one while floating.
      boolean returnFloatingToCall = !active && callActive && inFloatingWindow;
      // An ended call forgets the floating position, so the next call starts at the default place,
      // expanded.
      if (!active && callActive) {
        floatingPositionKnown = false;
        floatingRememberedFolded = false;
      }
      callActive = active;
      if (active && visible) startBackgroundCallService();
      if (!active) stopNativeScreenShare();
      if (!active) {
        stopNativeCamera();
        stopNativeMicrophone();
        stopNativeAudioPlayback();
      }
      if (active && callHasVideo) {
        // The offer fires 1500 ms later only if no newer call generation has started in between.
        int expectedCallGeneration = nativeCallGeneration;
        webView.postDelayed(() -> {
          if (expectedCallGeneration == nativeCallGeneration) offerFloatingWindowPermission();
        }, 1500);
      }
      if (returnFloatingToCall) restoreFloatingCallWindow(false);
    } catch (Exception ignored) {
    }
  }

  private void beginCallOwnership() {
    // Idempotent while owned. Without microphone permission no call resources are taken at all.
    if (callResourcesOwned || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return;
    try {
      // A failure to set up audio routes still lets the screen stay on.
      audioRoutes.startCall();
    } catch (Exception ignored) {
    }
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    callResourcesOwned = true;
  }

  private void observeCameraAvailability() {
    cameraManager = getSystemService(CameraManager.class);
    if (cameraManager == null) return;
    cameraAvailabilityCallback = new CameraManager.AvailabilityCallback() {
      @Override
      public void onCameraAvailable(String cameraId) {
        try {
          sendNativeBridgeEvent("camera-available", new JSONObject().put("cameraId", cameraId));
        } catch (Exception ignored) {
        }
      }
    };
    try {
      cameraManager.registerAvailabilityCallback(cameraAvailabilityCallback, new Handler(Looper.getMainLooper()));
    } catch (Exception ignored) {
    }
  }

  private void startBackgroundCallService() {
    if (!callResourcesOwned || !callActive) return;
    // The owner token pairs the bridge session with the call generation, e.g. session "doc" and
    // generation 2 give "doc:2".
    String nextOwner = nativeBridgeSession + ":" + nativeCallGeneration;
    backgroundCallServiceOwner = nextOwner;
    try {
      CallForegroundService.start(this, nextOwner);
    } catch (Exception error) {
      Log.e("AegisCall", "Unable to retain call service", error);
    }
  }

  private void stopBackgroundCallServiceAfterRetirement() {
    String owner = backgroundCallServiceOwner;
    // Cleared before stopping, so a repeated call finds an empty owner and stops nothing twice.
    backgroundCallServiceOwner = "";
    if (owner.isEmpty()) return;
    // The service is stopped only after the primary call's retirement settles, whether or not it
    // failed. The application context is used because the activity may be gone by then.
    primaryRetirement.whenComplete((ignored, retirementError) ->
        CallForegroundService.stop(getApplicationContext(), owner));
  }

  private void endCallOwnership() {
    if (!callResourcesOwned) return;
    stopBackgroundCallServiceAfterRetirement();
    try {
      audioRoutes.stopCall();
    } catch (Exception ignored) {
    }
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    callResourcesOwned = false;
  }

  String audioRoutes() {
    return audioRoutes.routesJson();
  }

  boolean setAudioRoute(String id) {
    boolean selected = audioRoutes.select(id);
    if (selected) refreshPlaybackVolumeCap();
    return selected;
  }

  float getVolumeCap() {
    // The speaker route caps volume at 0.3. Every other route, or none, allows full volume.
    return "speaker".equals(audioRoutes.selectedRouteKind()) ? 0.3f : 1f;
  }

  void setVolumeCap(float ignored) {
    refreshPlaybackVolumeCap();
  }

  private void refreshPlaybackVolumeCap() {
    NativeAudioPlaybackSession playback = nativeAudioPlayback;
    if (playback != null) playback.setVolume(getVolumeCap());
    NativeCallSession call = primaryCall;
    if (call != null) call.volume(getVolumeCap());
    applyVolumeCap();
  }

  private void applyVolumeCap() {
    float cap = getVolumeCap();
    // Only lowers the page's remote audio volume to the cap; it never raises it.
    evaluate("(()=>{const a=document.getElementById('remoteAudio');if(a&&a.volume>"+cap+")a.volume="+cap+";})();");
  }

  void share(String title, String text, String url) {
    // Text and URL are joined by a newline and trimmed, so a URL alone is shared without a leading
    // blank line.
    String shared = ((text == null ? "" : text) + "\n" + (url == null ? "" : url)).trim();
    Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shared);
    if (title != null && !title.isEmpty()) intent.putExtra(Intent.EXTRA_SUBJECT, title);
    startActivity(Intent.createChooser(intent, title == null || title.isEmpty() ? "Share" : title));
  }

  private void offerFloatingWindowPermission() {
    // Asked at most once per call; the flag is reset when the call ends. It also needs window
    // focus and no dialog already showing.
    if (!callActive || !callHasVideo || Settings.canDrawOverlays(this) || !hasWindowFocus()
        || floatingPermissionOfferedForCall
        || (floatingPermissionDialog != null && floatingPermissionDialog.isShowing())) return;
    floatingPermissionOfferedForCall = true;
    floatingPermissionDialog = new AlertDialog.Builder(this)
        .setTitle("Keep calls floating")
        .setMessage("Allow Aegis to appear over other apps so an active call automatically becomes a floating window whenever you leave Aegis.")
        .setNegativeButton("Not now", null)
        .setPositiveButton("Allow", (dialog, which) -> openFloatingWindowPermission())
        .create();
    floatingPermissionDialog.setOnDismissListener(dialog -> floatingPermissionDialog = null);
    floatingPermissionDialog.show();
  }

  private void openFloatingWindowPermission() {
    // Set before launching settings and reset if the launch fails, so the flag never outlives a
    // failed attempt.
    awaitingFloatingWindowPermission = true;
    Intent settings = new Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:" + getPackageName()));
    try {
      beginNativePromptTransition();
      startActivityForResult(settings, 4003);
    } catch (Exception error) {
      cancelNativePromptTransition();
      awaitingFloatingWindowPermission = false;
    }
  }

  private void showFloatingCallWindow(boolean expectCosmeticAnimation) {
    if (inFloatingWindow || webView == null || !callActive || !Settings.canDrawOverlays(this)) return;
    int[] expandedSize = floatingWindowSize();
    // A folded window is restored at folded size, and its content is kept at the expanded size so
    // it unfolds unchanged.
    boolean restoreFolded = floatingPositionKnown && floatingRememberedFolded;
    int windowWidth = restoreFolded ? floatingFoldedWidth() : expandedSize[0];
    int windowHeight = restoreFolded ? floatingFoldedHeight() : expandedSize[1];
    floatingWindowManager = getSystemService(WindowManager.class);
    floatingParameters = new WindowManager.LayoutParams(
        windowWidth,
        windowHeight,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT);
    floatingParameters.gravity = Gravity.TOP | Gravity.START;
    disableSystemWindowMoveAnimation(floatingParameters);
    int screenWidth = getResources().getDisplayMetrics().widthPixels;
    int screenHeight = getResources().getDisplayMetrics().heightPixels;
    int maxX = Math.max(0, screenWidth - windowWidth);
    int maxY = Math.max(systemInsetTop, screenHeight - systemInsetBottom - windowHeight);
    if (floatingPositionKnown) {
      floatingParameters.x = Math.max(0, Math.min(maxX, floatingRememberedX));
      floatingParameters.y = Math.max(systemInsetTop, Math.min(maxY, floatingRememberedY));
    } else {
      // Default place: dp(12) in from the right edge and one third down the free vertical span.
      // Example: 1080x2340 screen, 360x640 window, insets 100/50: maxY = 1650, span 1550, y = 100
      // + 517 = 617.
      floatingParameters.x = Math.max(0, maxX - dp(12));
      int verticalSpan = Math.max(0, maxY - systemInsetTop);
      int desiredY = systemInsetTop + Math.round(verticalSpan / 3f);
      floatingParameters.y = desiredY;
      floatingPositionKnown = true;
      floatingRememberedX = floatingParameters.x;
      floatingRememberedY = floatingParameters.y;
    }
    if (restoreFolded) {
      // Folded windows sit flush against their dock edge. floatingExpandedY keeps the remembered
      // expanded y for unfolding.
      floatingParameters.x = floatingRememberedDockSide < 0 ? 0 : maxX;
      floatingParameters.y = Math.max(systemInsetTop, Math.min(maxY, floatingRememberedDockY));
    }
    floatingParameters.setTitle("Aegis floating call");
    floatingExpandedY = restoreFolded ? floatingRememberedY : floatingParameters.y;
    floatingFolded = restoreFolded;
    floatingTransitioning = false;
    // -1 means attached to the left edge, 1 to the right edge, 0 to neither.
    floatingAttachedSide = floatingParameters.x == 0 ? -1
        : floatingParameters.x == maxX ? 1 : 0;
    floatingDockSide = restoreFolded ? floatingRememberedDockSide : floatingAttachedSide;
    floatingTouchAttachedSide = 0;
    floatingTouchActive = false;
    floatingRoot = new FrameLayout(this) {
      @Override
      public boolean dispatchTouchEvent(MotionEvent event) {
        return handleFloatingTouch(this, event);
      }

      @Override
      public boolean performClick() {
        super.performClick();
        if (inFloatingWindow) restoreFloatingCallWindow(true);
        return true;
      }
    };
    floatingRoot.setContentDescription("Return to Aegis call");
    floatingBackground = new GradientDrawable();
    floatingBackground.setColor(Color.BLACK);
    floatingBackground.setCornerRadius(dp(18));
    floatingRoot.setBackgroundColor(Color.TRANSPARENT);
    floatingRoot.setClipChildren(false);
    floatingSurface = new FrameLayout(this);
    floatingSurface.setBackground(floatingBackground);
    floatingSurface.setOutlineProvider(new ViewOutlineProvider() {
      @Override
      public void getOutline(View view, Outline outline) {
        // When fully folded and docked, the outline extends past the docked edge by the corner
        // radius, so that edge looks square and only the far side stays rounded.
        if (floatingFoldVisual >= 1f && floatingDockSide != 0) {
          int cornerRadius = dp(9);
          int left = floatingDockSide < 0 ? -cornerRadius : 0;
          int right = view.getWidth() + (floatingDockSide > 0 ? cornerRadius : 0);
          outline.setRoundRect(left, 0, right, view.getHeight(), cornerRadius);
        } else {
          outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(18));
        }
      }
    });
    floatingSurface.setClipToOutline(true);
    floatingSurface.setElevation(dp(12));
    floatingRoot.addView(floatingSurface, new FrameLayout.LayoutParams(windowWidth, windowHeight));
    ViewGroup previousParent = (ViewGroup) callContent.getParent();
    // A view can have only one parent, so callContent must be detached before it is re-added.
    if (previousParent != null) previousParent.removeView(callContent);
    floatingSurface.addView(
        callContent, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
    floatingFoldHandle = new View(this);
    GradientDrawable handle = new GradientDrawable();
    handle.setColor(Color.rgb(210, 212, 214));
    handle.setCornerRadius(dp(1));
    floatingFoldHandle.setBackground(handle);
    floatingFoldHandle.setAlpha(0f);
    floatingFoldHandle.setClickable(false);
    floatingSurface.addView(
        floatingFoldHandle,
        new FrameLayout.LayoutParams(dp(2), dp(16), Gravity.CENTER));
    if (restoreFolded) {
      keepFloatingContentSize(expandedSize[0], expandedSize[1]);
      setFloatingFoldVisual(1f);
      floatingFoldHandle.setAlpha(1f);
      floatingRoot.setContentDescription("Folded Aegis call. Tap to expand");
    }
    try {
      // The window is added invisible and revealed only after the page confirms floating mode,
      // with a 750 ms deadline.
      floatingParameters.alpha = 0f;
      floatingWindowManager.addView(floatingRoot, floatingParameters);
      inFloatingWindow = true;
      FrameLayout root = floatingRoot;
      webView.evaluateJavascript(
          "window.__aegisAndroidSetFloating&&window.__aegisAndroidSetFloating(true);",
          ignored -> {
            // Capturing root ignores a callback meant for a window that has since been replaced or
            // closed.
            if (!inFloatingWindow || floatingRoot != root) return;
            revealFloatingAfterFrame(
                root, SystemClock.uptimeMillis() + 750L);
          });
      if (expectCosmeticAnimation) floatingRoot.post(() -> moveTaskToBack(true));
    } catch (Exception error) {
      // On failure the call content returns to the activity, and inFloatingWindow stays false
      // because it is set only after addView.
      floatingSurface.removeView(callContent);
      activityRoot.addView(
          callContent, new FrameLayout.LayoutParams(
              FrameLayout.LayoutParams.MATCH_PARENT,
              FrameLayout.LayoutParams.MATCH_PARENT));
      floatingRoot = null;
      floatingSurface = null;
      floatingParameters = null;
    }
  }

  // Sets the hidden private window flag 0x40 through reflection; ignored where the field is unavailable.
  private static void disableSystemWindowMoveAnimation(WindowManager.LayoutParams params) {
    try {
      Field privateFlags = WindowManager.LayoutParams.class.getField("privateFlags");
      privateFlags.setInt(params, privateFlags.getInt(params) | 0x40);
    } catch (ReflectiveOperationException | SecurityException ignored) {
    }
  }

}
