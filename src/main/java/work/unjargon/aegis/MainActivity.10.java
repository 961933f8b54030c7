package work.unjargon.aegis;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import androidx.webkit.WebMessagePortCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

public final class MainActivity extends Activity {
  private PermissionRequest pendingWebPermission;
  private NativeCallOwner pendingWebPermissionOwner;
  private static WeakReference<MainActivity> current = new WeakReference<>(null);

  private boolean inFloatingWindow;
  private ValueCallback<Uri[]> pendingFileChooser;
  private NativeCallOwner pendingFileChooserOwner;
  /**
   * These are volatile because ownership checks read them from listener callbacks, which are not
   * confined to the UI thread.
   */
  private volatile WebMessagePortCompat nativeBridgePort;
  private volatile String nativeBridgeSession = "";
  private volatile int nativeCallGeneration;
  private NativeScreenShareSession nativeScreenShare;
  private NativeMicrophoneSession nativeMicrophone;
  private NativeCameraSession nativeCamera;
  private NativeAudioPlaybackSession nativeAudioPlayback;
  private String screenShareServiceOwner = "";

  private final class NativeScreenShareListener implements NativeScreenShareSession.Listener {
    /**
     * Constructed with the listener, so each listener is bound to the session and generation that
     * were live when it was created. A listener created before a reload or a new call stays stale
     * for good.
     */
    private final NativeCallOwner owner = new NativeCallOwner();

    @Override
    public void onOffer(String id, String sdp) {
      try {
        // Failures while building or sending the event are swallowed, so a callback never throws
        // back into the session that raised it.
        sendOwnedNativeBridgeEvent(
            owner,
            "screen-share-offer",
            new JSONObject().put("session", id).put("sdp", sdp));
      } catch (Exception ignored) {
      }
    }

    @Override
    public void onCandidate(String id, IceCandidate candidate) {
      try {
        sendOwnedNativeBridgeEvent(
            owner,
            "screen-share-candidate",
            new JSONObject()
                .put("session", id)
                .put("sdpMid", candidate.sdpMid == null ? "" : candidate.sdpMid)
                .put("sdpMLineIndex", candidate.sdpMLineIndex)
                .put("candidate", candidate.sdp));
      } catch (Exception ignored) {
      }
    }

    @Override
    public void onState(String id, String state) {
      try {
        sendOwnedNativeBridgeEvent(
            owner,
            "screen-share-state",
            new JSONObject().put("session", id).put("state", state));
      } catch (Exception ignored) {
      }
    }

    @Override
    public void onError(String id, String message) {
      try {
        sendOwnedNativeBridgeEvent(
            owner,
            "screen-share-error",
            new JSONObject().put("session", id).put("error", message));
      } catch (Exception ignored) {
      }
    }

    @Override
    public void onStopped(String id) {
      runOnUiThread(
          () -> {
            // Runs on the UI thread, and only when this listener's owner is current and the live
            // screen share still has this id. A late stop from a replaced session then neither
            // clears the new one nor stops its foreground service.
            if (!owner.current()
                || nativeScreenShare == null
                || !nativeScreenShare.id().equals(id)) return;
            if (nativeScreenShare != null && nativeScreenShare.id().equals(id))
              nativeScreenShare = null;
            ScreenShareForegroundService.stop(MainActivity.this, screenShareServiceOwner);
            try {
              sendOwnedNativeBridgeEvent(
                  owner, "screen-share-stopped", new JSONObject().put("session", id));
            } catch (Exception ignored) {
            }
          });
    }
  }

  private record NativePendingFrame(String peer, int size) {}

  private final class NativeMicrophoneListener implements NativeMicrophoneSession.Listener {
    private final NativeCallOwner owner = new NativeCallOwner();

    @Override
    public void onOffer(String id, String sdp) {
      try {
        sendOwnedNativeBridgeEvent(
            owner,
            "microphone-offer",
            new JSONObject().put("session", id).put("sdp", sdp));
      } catch (Exception ignored) {
      }
    }

    @Override
    public void onCandidate(String id, IceCandidate candidate) {
      try {
        sendOwnedNativeBridgeEvent(
            owner,
            "microphone-candidate",
            new JSONObject()
                .put("session", id)
                .put("sdpMid", candidate.sdpMid == null ? "" : candidate.sdpMid)
                .put("sdpMLineIndex", candidate.sdpMLineIndex)
                .put("candidate", candidate.sdp));
      } catch (Exception ignored) {
      }
    }

    @Override
    public void onState(String id, String state) {
      try {
        sendOwnedNativeBridgeEvent(
            owner,
            "microphone-state",
            new JSONObject().put("session", id).put("state", state));
      } catch (Exception ignored) {
      }
    }

    @Override
    public void onError(String id, String message) {
      try {
        sendOwnedNativeBridgeEvent(
            owner,
            "microphone-error",
            new JSONObject().put("session", id).put("error", message));
      } catch (Exception ignored) {
      }
    }

    @Override
    public void onStopped(String id) {
      runOnUiThread(
          () -> {
            if (!owner.current() || nativeMicrophone == null || !nativeMicrophone.id().equals(id))
              return;
            if (nativeMicrophone != null && nativeMicrophone.id().equals(id))
              nativeMicrophone = null;
            try {
              sendOwnedNativeBridgeEvent(
                  owner, "microphone-stopped", new JSONObject().put("session", id));
            } catch (Exception ignored) {
            }
          });
    }
  }

  /**
   * Snapshot of the bridge session and call generation taken when the owner is constructed.
   * current() is true only while a bridge port exists and neither value has changed since, so
   * events from an earlier page or call are dropped instead of reaching a newer one.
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

  private final class NativeCameraListener implements NativeCameraSession.Listener {
    private final String bridgeSession;
    private final int callGeneration;

    NativeCameraListener(int callGeneration) {
      this.callGeneration = callGeneration;
      this.bridgeSession = nativeBridgeSession;
    }

    /**
     * Checks only the call generation and the id of the live camera session; the captured bridge
     * session is passed separately to every send. nativeCamera is read once into a local so a
     * concurrent clear cannot null it between the null check and id().
     */
    private boolean owns(String id) {
      NativeCameraSession session = nativeCamera;
      return callGeneration == nativeCallGeneration
          && session != null
          && session.id().equals(id);
    }

    @Override
    public void onOffer(String id, String sdp) {
      if (owns(id))
        try {
          sendCameraBridgeEvent(
              "camera-offer",
              new JSONObject().put("session", id).put("sdp", sdp),
              bridgeSession,
              callGeneration,
              id);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCandidate(String id, IceCandidate candidate) {
      if (owns(id))
        try {
          sendCameraBridgeEvent(
              "camera-candidate",
              new JSONObject()
                  .put("session", id)
                  .put("sdpMid", candidate.sdpMid == null ? "" : candidate.sdpMid)
                  .put("sdpMLineIndex", candidate.sdpMLineIndex)
                  .put("candidate", candidate.sdp),
              bridgeSession,
              callGeneration,
              id);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onState(String id, String state) {
      if (owns(id))
        try {
          sendCameraBridgeEvent(
              "camera-state",
              new JSONObject().put("session", id).put("state", state),
              bridgeSession,
              callGeneration,
              id);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onError(String id, String message) {
      if (owns(id))
        try {
          sendCameraBridgeEvent(
              "camera-error",
              new JSONObject().put("session", id).put("error", message),
              bridgeSession,
              callGeneration,
              id);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onStopped(String id) {
      if (!owns(id)) return;
      try {
        sendCameraBridgeEvent(
            "camera-stopped",
            new JSONObject().put("session", id),
            bridgeSession,
            callGeneration,
            id);
      } catch (Exception ignored) {
      }
      // The stopped event is sent before nativeCamera is cleared, because owns() needs the session
      // still in place. Ownership is rechecked on the UI thread since a newer camera session may
      // have been installed after the first check.
      runOnUiThread(
          () -> {
            if (!owns(id)) return;
            nativeCamera = null;
          });
    }

    @Override
    public void onDirectOffer(
        String id,
        String operation,
        String token,
        int revision,
        int attachmentRevision,
        String sdp) {
      if (owns(id))
        try {
          sendCameraBridgeEvent(
              "camera-direct-offer",
              new JSONObject()
                  .put("session", id)
                  .put("operationId", operation)
                  .put("primaryToken", token)
                  .put("videoIntentRevision", revision)
                  .put("videoAttachmentRevision", attachmentRevision)
                  .put("sdp", sdp),
              bridgeSession,
              callGeneration,
              id);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDirectCandidate(String id, String operation, IceCandidate candidate) {
      if (owns(id))
        try {
          sendCameraBridgeEvent(
              "camera-direct-candidate",
              new JSONObject()
                  .put("session", id)
                  .put("operationId", operation)
                  .put("sdpMid", candidate.sdpMid == null ? "" : candidate.sdpMid)
                  .put("sdpMLineIndex", candidate.sdpMLineIndex)
                  .put("candidate", candidate.sdp),
              bridgeSession,
              callGeneration,
              id);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDirectState(String id, String operation, String state) {
      if (owns(id))
        try {
          sendCameraBridgeEvent(
              "camera-direct-state",
              new JSONObject().put("session", id).put("operationId", operation).put("state", state),
              bridgeSession,
              callGeneration,
              id);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDirectError(String id, String operation, String message) {
      if (owns(id))
        try {
          sendCameraBridgeEvent(
              "camera-direct-error",
              new JSONObject()
                  .put("session", id)
                  .put("operationId", operation)
                  .put("error", message),
              bridgeSession,
              callGeneration,
              id);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDirectStopped(String id, String operation) {
      if (owns(id))
        try {
          sendCameraBridgeEvent(
              "camera-direct-stopped",
              new JSONObject().put("session", id).put("operationId", operation),
              bridgeSession,
              callGeneration,
              id);
        } catch (Exception ignored) {
        }
    }
  }

  private final class NativeAudioPlaybackListener implements NativeAudioPlaybackSession.Listener {
    private final NativeCallOwner owner = new NativeCallOwner();

    @Override
    public void onAnswer(String id, String sdp) {
      try {
        sendOwnedNativeBridgeEvent(
            owner,
            "audio-playback-answer",
            new JSONObject().put("session", id).put("sdp", sdp));
      } catch (Exception ignored) {
      }
    }

    @Override
    public void onCandidate(String id, IceCandidate candidate) {
      try {
        sendOwnedNativeBridgeEvent(
            owner,
            "audio-playback-candidate",
            new JSONObject()
                .put("session", id)
                .put("sdpMid", candidate.sdpMid == null ? "" : candidate.sdpMid)
                .put("sdpMLineIndex", candidate.sdpMLineIndex)
                .put("candidate", candidate.sdp));
      } catch (Exception ignored) {
      }
    }

    @Override
    public void onState(String id, String state) {
      try {
        sendOwnedNativeBridgeEvent(
            owner,
            "audio-playback-state",
            new JSONObject().put("session", id).put("state", state));
      } catch (Exception ignored) {
      }
    }

    @Override
    public void onReady(String id) {
      try {
        sendOwnedNativeBridgeEvent(owner, "audio-playback-ready", new JSONObject().put("session", id));
      } catch (Exception ignored) {
      }
    }

    @Override
    public void onError(String id, String message) {
      try {
        sendOwnedNativeBridgeEvent(
            owner,
            "audio-playback-error",
            new JSONObject().put("session", id).put("error", message));
      } catch (Exception ignored) {
      }
    }

    @Override
    public void onStopped(String id) {
      runOnUiThread(
          () -> {
            if (!owner.current() || nativeAudioPlayback == null || !nativeAudioPlayback.id().equals(id))
              return;
            if (nativeAudioPlayback != null && nativeAudioPlayback.id().equals(id))
              nativeAudioPlayback = null;
            try {
              sendOwnedNativeBridgeEvent(
                  owner, "audio-playback-stopped", new JSONObject().put("session", id));
            } catch (Exception ignored) {
            }
          });
    }
  }

  private final class AegisWebView extends WebView {
    AegisWebView() {
      super(MainActivity.this);
    }

    @Override
    public boolean performClick() {
      // Always reports the click as handled. In a floating window, a click also restores the full
      // call window.
      super.performClick();
      if (inFloatingWindow) restoreFloatingCallWindow(true);
      return true;
    }
  }

  private final class AegisChromeClient extends WebChromeClient {
    private Bitmap blackVideoPoster;

    @Override
    public Bitmap getDefaultVideoPoster() {
      // Built once and reused for every video element: a 2x2 ARGB bitmap filled with black.
      if (blackVideoPoster == null) {
        blackVideoPoster = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        blackVideoPoster.eraseColor(Color.BLACK);
      }
      return blackVideoPoster;
    }

    @Override
    public void onProgressChanged(WebView nativeView, int progress) {
      // Called on every progress update of a load, so this can run many times per page.
      dispatchPendingIncomingAnswer();
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
      // Untrusted origins are denied before any resource is examined.
      if (!isTrusted(request.getOrigin())) {
        request.deny();
        return;
      }
      var permissions = new ArrayList<String>();
      var resources = new ArrayList<String>();
      // Only audio and video capture are mapped to runtime permissions. Any other requested
      // resource is left out of the grant, and a request with none of these two is denied
      // outright.
      for (String resource : request.getResources()) {
        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
          permissions.add(Manifest.permission.RECORD_AUDIO);
          resources.add(resource);
        } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
          permissions.add(Manifest.permission.CAMERA);
          resources.add(resource);
        }
      }
      if (resources.isEmpty()) {
        request.deny();
        return;
      }
      // Only permissions not yet held are prompted for. For example, with CAMERA held and
      // RECORD_AUDIO not, a request for both prompts only for RECORD_AUDIO.
      var missing = new ArrayList<String>();
      for (String permission : permissions)
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
          missing.add(permission);
      if (!missing.isEmpty()) {
        // Only one web permission prompt can be pending. A second request that arrives while it is
        // open is denied instead of replacing the first.
        if (pendingWebPermission != null) {
          request.deny();
        } else {
          pendingWebPermission = request;
          // Captures the current session and generation so the permission result can be checked
          // against the state that made the request.
          pendingWebPermissionOwner = new NativeCallOwner();
          beginNativePromptTransition();
          // Request code for the web permission prompt.
          requestPermissions(missing.toArray(new String[0]), 4001);
        }
        return;
      }
      // Every needed permission is already held, so the grant happens now, limited to the mapped
      // capture resources.
      beginCallOwnership();
      request.grant(resources.toArray(new String[0]));
    }

    @Override
    public boolean onShowFileChooser(
        WebView nativeView, ValueCallback<Uri[]> callback, FileChooserParams params) {
      // A chooser that is already open blocks new ones until its callback is resolved.
      if (pendingFileChooser != null) return false;
      pendingFileChooser = callback;
      pendingFileChooserOwner = new NativeCallOwner();
      var intent = attachmentPickerIntent(
          params.getAcceptTypes(), params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
      beginNativePromptTransition();
      try {
        // Request code for the attachment picker.
        startActivityForResult(intent, 4002);
        return true;
      } catch (Exception unavailable) {
        // The pending state is cleared when no activity can handle the intent, so the check above
        // does not block every later chooser.
        cancelNativePromptTransition();
        pendingFileChooser = null;
        pendingFileChooserOwner = null;
        callback.onReceiveValue(null);
        return false;
      }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
      // Timing lines are consumed only when debug logging is enabled for this tag and the message
      // is accepted. All other console output goes to the default handling.
      if (Log.isLoggable("AegisTiming", Log.DEBUG)
          && NativeCallTiming.accepts(message.message())) {
        Log.d("AegisTiming", message.message());
        return true;
      }
      return super.onConsoleMessage(message);
    }
  }
}
