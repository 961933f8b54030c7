package work.unjargon.aegis;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraManager;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebMessagePortCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.SessionDescription;

/**
 * Bridge entry point for the web page: requests arrive over one message port, are checked against
 * the current bridge session and call generation, and replies are routed only back to the owner
 * that was current when they arrived.
 *
 * <p>Every page, intent and navigation check goes through isTrusted, which allows only https on this
 * exact host with no explicit port.
 */
public final class MainActivity extends Activity {
    private static final int MEDIA_PERMISSION_REQUEST = 4001;
    private static final int FILE_CHOOSER_REQUEST = 4002;
    private static final int FILE_SAVE_REQUEST = 4006;
    private static final int FLOATING_WINDOW_PERMISSION_REQUEST = 4003;
    private static final int SCREEN_SHARE_REQUEST = 4004;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 4005;
    private static final int NATIVE_MEDIA_PERMISSION_REQUEST = 4007;
    private static final int NATIVE_PROTOCOL_VERSION = 1;
    private static final int PRIVATE_FLAG_NO_MOVE_ANIMATION = 0x00000040;
    private static final String START_URL = "https://webapp.example/";
    private static final String ORIGIN = "https://webapp.example";

    private static WeakReference<MainActivity> current = new WeakReference<>(null);
    private static boolean visible;

    private AegisWebView webView;
    private FrameLayout activityRoot;
    private FrameLayout callContent;
    private FrameLayout nativeVideoLayer;
  /**
   * Per-slot counter raised on every presentation request; async track lookups compare against it
   * so only the newest request for a slot takes effect.
   */
  private final Map<String, Integer> nativeVideoRevisions =
      new HashMap<>();
    private final Map<String, NativeVideoSlot> nativeVideoSlots = new HashMap<>();
    private NativeCallSession primaryCall;
    private NativeCallSession pendingPrimaryScreen;
    private boolean callActive;
    private boolean callHasVideo;
    private boolean callResourcesOwned;
    private AudioRouteController audioRoutes;
    private NativeAudioPlaybackSession nativeAudioPlayback;
    private NativeMicrophoneSession nativeMicrophone;
    private NativeCameraSession nativeCamera;
    private NativeScreenShareSession nativeScreenShare;
    private NativeRtcEngine nativeRtcEngine;
    private NativeTonePlayer nativeTones;
    private CameraManager cameraManager;
    private CameraManager.AvailabilityCallback cameraAvailabilityCallback;
    private CallForegroundService primaryService;
    private boolean primaryServiceBound;
    /**
     * Port, session and generation are volatile because reply callbacks can read them from threads
     * other than the one that changes them.
     */
    private volatile WebMessagePortCompat nativeBridgePort;
    private volatile int nativeCallGeneration;
    private boolean nativePromptTransition;
    private boolean nativePromptResultDelivered;

    private ValueCallback<Uri[]> pendingFileChooser;
    private NativeCallOwner pendingFileChooserOwner;
    private PermissionRequest pendingWebPermission;
    private NativeCallOwner pendingWebPermissionOwner;
    private NativeCallOwner pendingNativeMediaPermissionOwner;
    private Object pendingNativeMediaPermissionRequestId;

    private volatile Uri activeSaveFileDestination;
    private volatile OutputStream activeSaveFileOutput;
    private long activeSaveFileWritten;
    private volatile boolean fileSaveBusy;
    private Object pendingSaveFileRequestId;
    private volatile long pendingSaveFileSize;

    private int floatingStartX;
    private int floatingStartY;
    private int floatingExpandedY;
    private int floatingAttachedSide;
    private int floatingDockSide;
    private boolean floatingFolded;
    private boolean floatingTransitioning;
    private int floatingFoldAnimationGeneration;
    private View floatingFoldHandle;
    private float floatingFoldVisual;
    private GradientDrawable floatingBackground;
    private boolean floatingHasPrimary;
    private WindowManager.LayoutParams floatingParameters;
    private AlertDialog floatingPermissionDialog;
    private boolean floatingPermissionOfferedForCall;
    private boolean floatingPositionKnown;
    private int floatingRememberedDockSide;
    private int floatingRememberedDockY;
    private boolean floatingRememberedFolded;
    private int floatingRememberedX;
    private int floatingRememberedY;
    private FrameLayout floatingRoot;
    private ValueAnimator floatingSettleAnimator;
    private FrameLayout floatingSurface;
    private boolean floatingTouchActive;
    private int floatingTouchAttachedSide;
    private float floatingTouchDownX;
    private float floatingTouchDownY;
    private WindowManager floatingWindowManager;

    private boolean inFloatingWindow;
    private boolean awaitingFloatingWindowPermission;
    private Object pendingScreenShareRequestId;
    private Intent pendingScreenProjectionData;
    private NativeCallOwner pendingScreenPermissionOwner;
    private int pendingScreenShareMaxBitrateBps;
    private int pendingScreenShareMaxFramerate;

    private boolean pendingIncomingAutoAnswer;
    private boolean incomingAnswerCover;
    private int incomingAnswerCoverGeneration;
    private boolean incomingAnswerEntered;
    private boolean incomingDispatchInFlight;
    private int incomingDispatchDocumentGeneration;
    private boolean incomingWindowHandoff;
    private Runnable cancelIncomingUnlock;

    private int rendererCrashCount;
    private long lastRendererCrashAt;
    private boolean recoveringRenderer;
    private boolean mainFrameLoadFailed;

    private int systemInsetBottom;
    private int systemInsetLeft;
    private int systemInsetRight;
    private int systemInsetTop;

    private String lastCommittedTrustedUrl = START_URL;
    private String pendingIncomingContact = "";
    private String pendingIncomingInvitation = "";
    private String incomingWindowOwner = "";
    private String pendingSaveFileBridgeSession = "";
    private String pendingSaveFileName = "";
    private String pendingSaveFileMime = "application/octet-stream";
    private volatile String activeSaveFileSession = "";
    /**
     * A single daemon thread runs file-save work in order and does not keep the process alive.
     */
    private final ExecutorService fileSaveExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AegisFileSave");
        thread.setDaemon(true);
        return thread;
    });
  /**
   * -1 means no primary call has been retired yet.
   */
  private int nativePrimaryRetiredGeneration = -1;
    /**
     * Concurrent because replies can be sent from callbacks on other threads while new requests
     * are being recorded.
     */
    private final Map<Object, NativeCallOwner> nativeRequestOwners = new ConcurrentHashMap<>();
    private String backgroundCallServiceOwner = "";
    private volatile String nativeBridgeSession = "";
    private final ThreadLocal<String> deliveringNativePeer = new ThreadLocal<>();
    private final CompletableFuture<Void> primaryServiceReady = new CompletableFuture<>();
    private final ServiceConnection primaryServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            primaryService = ((CallForegroundService.LocalBinder) binder).service();
            // Chains the service's own retirement onto any retirement already pending, so anything
            // waiting on primaryRetirement also waits for the service.
            primaryRetirement = CompletableFuture.allOf(primaryRetirement,
                    primaryService.primaryRetirement());
            // Completing the future is one-shot: a later completeExceptionally from a disconnect
            // or null binding has no effect once this has run.
            primaryServiceReady.complete(null);
            // The call may have started before the binding finished; start the background service
            // now if the activity is visible.
            if (callActive && visible) {
                startBackgroundCallService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Reports a failed connection to the page before the call state is torn down.
            primaryEvent(new NativeCallOwner(), "connection", valueObject("state", "failed"));
            primaryService = null;
            retirePrimaryCall();
            endCallOwnership();
            primaryServiceReady.completeExceptionally(
                    new IllegalStateException("native-service-disconnected"));
        }

        @Override
        public void onNullBinding(ComponentName name) {
            primaryServiceReady.completeExceptionally(
                    new IllegalStateException("native-service-unavailable"));
        }

        @Override
        public void onBindingDied(ComponentName name) {
            // A dead binding is handled exactly like a disconnect.
            onServiceDisconnected(name);
        }
    };
    /**
     * Starts completed so waiting on retirement before any call has begun does not block.
     */
    private CompletableFuture<Void> primaryRetirement = CompletableFuture.completedFuture(null);
    private final AtomicInteger nativeDataBytes = new AtomicInteger();
    private final AtomicInteger nativeDataSequence = new AtomicInteger();
    private final ConcurrentHashMap<Integer, NativePendingFrame> nativeDataPending = new ConcurrentHashMap<>();
    private String pendingNativeMediaPermissionBridgeSession = "";
    private String screenShareServiceOwner = "";
    private String pendingScreenShareBridgeSession = "";
    private String pendingScreenShareCodec = "";
    private String pendingScreenShareCodecSignature = "";
    private float floatingPrimaryAspect = 1.0F;

    /**
     * Snapshot of the bridge session and call generation taken at construction; current() turns
     * false once the port is gone or either value moves on, so late callbacks from an older page
     * or call are dropped.
     */
    private final class NativeCallOwner {
        final String document = nativeBridgeSession;
        final int generation = nativeCallGeneration;

        boolean current() {
            return nativeBridgePort != null && document.equals(nativeBridgeSession)
                && generation == nativeCallGeneration;
        }
    }

    // Tapping the WebView while floating restores the full call window.
    private final class AegisWebView extends WebView {
        AegisWebView() {
            super(MainActivity.this);
        }

        @Override
        public boolean performClick() {
            // Always reports the click as handled, floating or not.
            super.performClick();
            if (inFloatingWindow) restoreFloatingCallWindow(true);
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bind first so the service is connecting while the rest of the activity is set up.
        primaryServiceBound = bindService(
                new Intent(this, CallForegroundService.class),
                primaryServiceConnection,
                Context.BIND_AUTO_CREATE);
        if (!primaryServiceBound) {
            // Fail the ready future at once when binding is refused, so nothing waits on it
            // forever.
            primaryServiceReady.completeExceptionally(
                    new IllegalStateException("native-service-unavailable"));
        }
        // Clean up a file save left behind by an earlier run.
        fileSaveExecutor.execute(this::removeAbandonedFileSave);
        // A weak reference keeps static access to the current activity from holding it in memory
        // after it is destroyed.
        current = new WeakReference<>(this);
        AegisFirebaseMessagingService.ensureIncomingCallChannel(this);
        // Accept only a validated incoming-call launch, before the content view is set.
        prepareIncomingCallWindow(getIntent());
        audioRoutes = new AudioRouteController(this, new AudioRouteController.Listener() {
            @Override public void onAudioFocusChanged(int change) {
                // Any focus loss pauses playback; only a full or transient loss
                // interrupts capture.
                boolean playbackInterruption =
                        change == android.media.AudioManager.AUDIOFOCUS_LOSS
                                || change == android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                                || change == android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
                boolean confirmedLoss =
                        change == android.media.AudioManager.AUDIOFOCUS_LOSS
                                || change == android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
                // CAN_DUCK pauses playback without reporting a capture interruption; any other
                // change value resumes playback.
                if (nativeAudioPlayback != null) nativeAudioPlayback.setSuspended(playbackInterruption);
                if (playbackInterruption && nativeTones != null) nativeTones.stopAll();
                // Event delivery errors are swallowed so a failed bridge send never escapes the
                // audio listener.
                try {
                    sendNativeBridgeEvent("audio-focus-changed", new JSONObject()
                            .put("interrupted", playbackInterruption)
                            .put("captureInterrupted", confirmedLoss)
                            .put("change", change));
                } catch (Exception ignored) {
                }
            }

            @Override public void onAudioRoutesChanged() {
                refreshPlaybackVolumeCap();
                try {
                    sendNativeBridgeEvent("audio-routes-changed", new JSONObject()
                            .put("routes", new JSONArray(audioRoutes.routesJson())));
                } catch (Exception ignored) {
                }
            }
        });
        // Tones share the audio route controller and use the same volume ramp as playback.
        nativeTones = new NativeTonePlayer(this, audioRoutes, this::getVolumeCap);
        observeCameraAvailability();

        activityRoot = new FrameLayout(this);
        callContent = new FrameLayout(this);
        nativeVideoLayer = new FrameLayout(this);
        callContent.addView(nativeVideoLayer,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        activityRoot.addView(callContent,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        webView = new AegisWebView();
        webView.setBackgroundColor(Color.BLACK);
        callContent.addView(webView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(activityRoot);
        configureWindow();
        configureWebView();
        // Called again here because the call from prepareIncomingCallWindow ran before the WebView
        // existed and returned early.
        concealPendingIncomingAnswer();
        NativePushRegistry.refresh(this);
        String url = urlFromIntent(getIntent());
        // Saved history is restored only for a plain start-URL launch; any other URL from the
        // intent always loads fresh, and so does a failed restore.
        if (!START_URL.equals(url) || !restoreTrustedWebState(savedInstanceState)) {
            webView.loadUrl(url);
        }
    }

    // Restore the saved history only when it still points at a trusted page.
    private boolean restoreTrustedWebState(Bundle savedInstanceState) {
        if (savedInstanceState == null) return false;
        WebBackForwardList history = webView.restoreState(savedInstanceState);
        WebHistoryItem current =
                history == null ? null : history.getCurrentItem();
        String savedUrl = current == null ? null : current.getUrl();
        // An untrusted restored page is never kept; its history is cleared so back navigation
        // cannot reach it.
        if (savedUrl != null && isTrusted(Uri.parse(savedUrl))) {
            lastCommittedTrustedUrl = savedUrl;
            return true;
        }
        webView.clearHistory();
        return false;
    }

    private void requestNotificationPermission() {
        // Ask only when the runtime permission is not already granted.
        if (Build.VERSION.SDK_INT >= 33
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // Marks that a system prompt is about to cover the activity.
            beginNativePromptTransition();
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    NOTIFICATION_PERMISSION_REQUEST);
        }
    }

    private void beginNativePromptTransition() {
        nativePromptTransition = true;
        nativePromptResultDelivered = false;
    }

    private void completeNativePromptTransition() {
        nativePromptResultDelivered = true;
    }

    private void cancelNativePromptTransition() {
        nativePromptTransition = false;
        nativePromptResultDelivered = false;
    }

    // Show over the lock screen and turn the screen on only while an incoming
    // call owns the window.
    private void setIncomingWindowOwner(String owner) {
        // An empty owner means no incoming call owns the window; repeating the same owner changes
        // nothing.
        if (owner.equals(incomingWindowOwner)) return;
        incomingWindowOwner = owner;
        // setShowWhenLocked and setTurnScreenOn exist only from API 27.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(!owner.isEmpty());
            setTurnScreenOn(!owner.isEmpty());
        }
    }

    private boolean prepareIncomingCallWindow(Intent intent) {
        // Intents that fail authorization leave all incoming state untouched.
        if (!AegisFirebaseMessagingService.authorizedIncomingWindowIntent(intent)) return false;
        pendingIncomingContact = AegisFirebaseMessagingService.incomingContact(intent);
        pendingIncomingInvitation = AegisFirebaseMessagingService.incomingInvitation(intent);
        pendingIncomingAutoAnswer =
                "com.aegis.wrapper.action.ANSWER_INCOMING_CALL".equals(intent.getAction());
        Log.i("AegisIncoming",
                "Incoming intent accepted; answer=" + pendingIncomingAutoAnswer);
        // The owner key is "contact/invitation"; unlockIncomingAnswer builds the same key from the
        // page event, and the two must match.
        String owner = pendingIncomingContact + "/" + pendingIncomingInvitation;
        incomingWindowHandoff = true;
        setIncomingWindowOwner(owner);
        // Drop the lock-screen exception if no call starts within 40 seconds.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The timer clears the owner only if no newer incoming call replaced it and no call
            // started in the meantime.
            if (owner.equals(incomingWindowOwner)
                    && incomingWindowHandoff
                    && !callActive) {
                setIncomingWindowOwner("");
            }
        }, 40_000L);
        // Dismiss the incoming-call notification.
        AegisFirebaseMessagingService.cancelFromIntent(this, intent);
        concealPendingIncomingAnswer();
        return true;
    }

    private void concealPendingIncomingAnswer() {
        // Applies only to an auto-answer launch with no call already active.
        if (!pendingIncomingAutoAnswer || callActive || webView == null) return;
        incomingAnswerCover = true;
        incomingAnswerEntered = false;
        // The WebView stays in place but is fully transparent until the answer completes or the
        // cover is lifted.
        webView.setAlpha(0f);
        // Each cover takes a new generation, so a timer from an earlier cover does nothing.
        int generation = ++incomingAnswerCoverGeneration;
        // Reveal the WebView again if the answer does not complete in time.
        webView.postDelayed(() -> {
            if (generation == incomingAnswerCoverGeneration) revealIncomingAnswer();
        }, 40_000L);
    }

    private void revealIncomingAnswer() {
        if (!incomingAnswerCover) return;
        incomingAnswerCover = false;
        // Bumping the generation turns any pending reveal timer into a no-op.
        incomingAnswerCoverGeneration++;
        if (webView != null) webView.setAlpha(1f);
    }

    private void dispatchPendingIncomingAnswer() {
        // Only one dispatch at a time, and only while both contact and invitation are set.
        if (webView == null || incomingDispatchInFlight
                || pendingIncomingContact.isEmpty()
                || pendingIncomingInvitation.isEmpty()) return;
        String current = webView.getUrl();
        if (current == null || !isTrusted(Uri.parse(current))) return;
        // Snapshot the values now; the pending fields may change before the script result arrives.
        int documentGeneration = incomingDispatchDocumentGeneration;
        String contact = pendingIncomingContact;
        String invitation = pendingIncomingInvitation;
        boolean autoAnswer = pendingIncomingAutoAnswer;
        // quote() turns each value into a JavaScript string literal, so the values cannot break
        // out of the call expression.
        String contactJs = JSONObject.quote(contact);
        String invitationJs = JSONObject.quote(invitation);
        String globalName = autoAnswer
                ? "__aegisAndroidAnswerIncomingCall"
                : "__aegisAndroidOpenIncomingCall";
        Log.i("AegisIncoming", "Dispatching incoming invitation; answer=" + autoAnswer);
        incomingDispatchInFlight = true;
        // The expression yields false when the page has not defined the global, so the callback
        // then sees "false" and the invitation stays pending.
        webView.evaluateJavascript(
                "window." + globalName + "?window." + globalName + "("
                        + contactJs + "," + invitationJs + "):false",
                value -> {
                    // A result from an earlier document is ignored.
                    if (documentGeneration != incomingDispatchDocumentGeneration) return;
                    incomingDispatchInFlight = false;
                    Log.i("AegisIncoming", "WebView incoming handoff accepted=" + "true".equals(value));
                    // Clear the pending invitation only once the page accepted it.
                    if ("true".equals(value)
                            && contact.equals(pendingIncomingContact)
                            && invitation.equals(pendingIncomingInvitation)
                            && autoAnswer == pendingIncomingAutoAnswer) {
                        pendingIncomingContact = "";
                        pendingIncomingInvitation = "";
                        evaluate(
                                "window.__aegisAndroidPublishState&&"
                                        + "window.__aegisAndroidPublishState();");
                    }
                });
    }

    private void unlockIncomingAnswer(Object requestId, JSONObject event) {
        // Only one unlock may be in progress; a second request is answered with false straight
        // away.
        if (cancelIncomingUnlock != null) {
            sendNativeBridgeReply(requestId, true, false, "");
            return;
        }
        KeyguardManager keyguard = getSystemService(KeyguardManager.class);
        if (keyguard != null && !CallForegroundService.systemScreenLocked(this)) {
            // The system screen is not locked, so no unlock is needed.
            sendNativeBridgeReply(requestId, true, true, "");
            return;
        }
        // Request the platform unlock only for the still-pending incoming call.
        String owner = event.optString("contact") + "/" + event.optString("id");
        // Without a keyguard service, or for a call that no longer owns the window, the unlock is
        // refused.
        if (keyguard == null || !owner.equals(incomingWindowOwner)) {
            sendNativeBridgeReply(requestId, true, false, "");
            return;
        }
        beginNativePromptTransition();
        // The dismiss callbacks, the timeout and the catch block can all call finish; it returns
        // early once the request is no longer current or the activity is finishing or destroyed.
        Consumer<Boolean> finish = dismissed -> {
            if (!nativeRequestCurrent(requestId) || isFinishing() || isDestroyed()) return;
            cancelIncomingUnlock = null;
            cancelNativePromptTransition();
            // Success needs the dismissal, the same owner and a screen that is really unlocked
            // after the callback.
            boolean unlocked = dismissed && owner.equals(incomingWindowOwner)
                    && !CallForegroundService.systemScreenLocked(this);
            // Show the hidden answer UI again when the unlock did not succeed.
            if (!unlocked && owner.equals(incomingWindowOwner)) {
                revealIncomingAnswer();
            }
            sendNativeBridgeReply(requestId, true, unlocked, "");
        };
        // Kept so the unlock can be ended early from elsewhere with a false result.
        cancelIncomingUnlock = () -> finish.accept(false);
        try {
            // requestDismissKeyguard may throw; the catch reports that as a failed unlock.
            keyguard.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                @Override public void onDismissSucceeded() { finish.accept(true); }
                @Override public void onDismissCancelled() { finish.accept(false); }
                @Override public void onDismissError() { finish.accept(false); }
            });
            // Give up if the platform never reports a result.
            getWindow().getDecorView().postDelayed(() -> finish.accept(false), 40_000L);
        } catch (RuntimeException error) {
            finish.accept(false);
        }
    }

    private void configureWindow() {
        Window window = getWindow();
        window.setStatusBarColor(Color.BLACK);
        window.setNavigationBarColor(Color.BLACK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The content draws behind the system bars, so the bar sizes are passed on through the
            // inset listener below.
            window.setDecorFitsSystemWindows(false);
            android.view.WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                // Use light icons on the black system bars.
                controller.setSystemBarsAppearance(0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
            activityRoot.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets systemBars =
                        insets.getInsets(WindowInsets.Type.systemBars());
                updateSystemInsets(systemBars.top, systemBars.right,
                        systemBars.bottom, systemBars.left);
                // Insets are returned unconsumed so child views still receive them.
                return insets;
            });
            // Asks for an inset pass now, so the sizes are known before the first change.
            activityRoot.requestApplyInsets();
        }
    }

  private static final String APK_URL = START_URL + "downloads/aegis-android.apk";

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
    if (webView == null) return;
    float scale = getResources().getDisplayMetrics().density;
    evaluate(
        "(()=>{const r=document.documentElement,s=(n,v)=>r.style.setProperty(n,v+'px');"
            + "s('--native-safe-top'," + (systemInsetTop / scale) + ");"
            + "s('--native-safe-right'," + (systemInsetRight / scale) + ");"
            + "s('--native-safe-bottom'," + (systemInsetBottom / scale) + ");"
            + "s('--native-safe-left'," + (systemInsetLeft / scale) + ");"
            + "dispatchEvent(new Event('aegis-safe-area-change'))})()");
  }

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
          String url = crashed ? START_URL : lastCommittedTrustedUrl;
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
          callContent.addView(webView, new FrameLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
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
      startActivityForResult(intent, FILE_SAVE_REQUEST);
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
              && (url.startsWith(START_URL) || url.startsWith("blob:" + START_URL))) {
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
    if (requestCode == NOTIFICATION_PERMISSION_REQUEST) {
      completeNativePromptTransition();
      pushRegistrationChanged();
      return;
    }
    if (requestCode == NATIVE_MEDIA_PERMISSION_REQUEST) {
      completeNativePromptTransition();
      finishNativeMediaPermissionRequest(grantResults);
      return;
    }
    if (requestCode != MEDIA_PERMISSION_REQUEST) return;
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

  @Override
  protected void onActivityResult(
      int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == SCREEN_SHARE_REQUEST) {
      completeNativePromptTransition();
      finishScreenSharePermission(resultCode, data);
      return;
    }
    if (requestCode == FLOATING_WINDOW_PERMISSION_REQUEST) {
      completeNativePromptTransition();
      awaitingFloatingWindowPermission = false;

      return;
    }
    if (requestCode == FILE_SAVE_REQUEST) {
      completeNativePromptTransition();
      finishSaveFileSelection(resultCode, data);
      return;
    }
    if (requestCode != FILE_CHOOSER_REQUEST) {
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
    pendingFileChooser.onReceiveValue(parseAttachmentSelection(resultCode, data));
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
      startActivityForResult(settings, FLOATING_WINDOW_PERMISSION_REQUEST);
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
      floatingParameters.y = systemInsetTop + Math.round(verticalSpan / 3f);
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
      privateFlags.setInt(params, privateFlags.getInt(params) | PRIVATE_FLAG_NO_MOVE_ANIMATION);
    } catch (ReflectiveOperationException | SecurityException ignored) {
    }
  }

  private boolean handleFloatingTouch(View view, MotionEvent event) {
    if (!inFloatingWindow || floatingParameters == null || floatingWindowManager == null) return false;
    // While a fold or unfold runs, every touch is consumed and ignored.
    if (floatingTransitioning) return true;
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        floatingTouchActive = true;
        // Ending rather than cancelling jumps x to the animator's target, so floatingStartX reads
        // a settled position.
        if (floatingSettleAnimator != null && floatingSettleAnimator.isRunning()) floatingSettleAnimator.end();
        floatingTouchDownX = event.getRawX();
        floatingTouchDownY = event.getRawY();
        floatingStartX = floatingParameters.x;
        floatingStartY = floatingParameters.y;
        // The side captured at touch-down decides the horizontal range for the whole gesture.
        floatingTouchAttachedSide = floatingAttachedSide;
        return true;
      case MotionEvent.ACTION_MOVE:
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        if (floatingFolded) {
          // A folded window stays on its edge and only moves vertically.
          floatingParameters.x = floatingDockSide >= 0 ? screenWidth - floatingParameters.width : 0;
          floatingParameters.y = Math.max(systemInsetTop,
              Math.min(screenHeight - systemInsetBottom - floatingParameters.height,
                  floatingStartY + Math.round(event.getRawY() - floatingTouchDownY)));
          try { floatingWindowManager.updateViewLayout(floatingRoot, floatingParameters); } catch (Exception ignored) {}
          rememberFloatingExpandedPosition();
          return true;
        }
        int foldedWidth = floatingFoldedWidth();
        int expandedMax = screenWidth - floatingParameters.width;
        int requestedX = floatingStartX + Math.round(event.getRawX() - floatingTouchDownX);
        if (floatingTouchAttachedSide == 0) {
          floatingParameters.x = Math.max(0, Math.min(expandedMax, requestedX));
        } else {
          // A window attached to an edge may be pushed past it, leaving a folded-width strip visible.
          floatingParameters.x = Math.max(
              -floatingParameters.width + foldedWidth,
              Math.min(screenWidth - foldedWidth, requestedX)
          );
        }
        floatingParameters.y = Math.max(systemInsetTop,
            Math.min(screenHeight - systemInsetBottom - floatingParameters.height,
                floatingStartY + Math.round(event.getRawY() - floatingTouchDownY)));
        floatingDockSide = floatingTouchAttachedSide;
        float fold = 0f;
        if (floatingDockSide < 0 && floatingParameters.x < 0) {
          // The fold fraction is the distance pushed past the edge over the travel down to a
          // folded-width strip. With width 300 and folded width 54, x = -123 gives 123 / 246 =
          // 0.5. Math.max(1, ...) keeps the divisor positive when the width is not larger than the
          // folded width.
          fold = Math.min(1f, (float) -floatingParameters.x / Math.max(1, floatingParameters.width - foldedWidth));
        } else if (floatingTouchAttachedSide > 0 && floatingParameters.x > expandedMax) {
          fold = Math.min(1f, (float) (floatingParameters.x - expandedMax) / Math.max(1, floatingParameters.width - foldedWidth));
        }
        setFloatingFoldVisual(fold);
        try { floatingWindowManager.updateViewLayout(floatingRoot, floatingParameters); } catch (Exception ignored) {}
        rememberFloatingExpandedPosition();
        return true;
      case MotionEvent.ACTION_UP:
        floatingTouchActive = false;
        float deltaX = Math.abs(event.getRawX() - floatingTouchDownX);
        float deltaY = Math.abs(event.getRawY() - floatingTouchDownY);
        if (floatingFolded) {
          // A folded window reacts on release only to a tap within touch slop, which unfolds it.
          // Its vertical drag was already applied during ACTION_MOVE.
          if (Math.max(deltaX, deltaY) <= ViewConfiguration.get(this).getScaledTouchSlop()) unfoldFloatingWindow();
          return true;
        }
        if (Math.max(deltaX, deltaY) <= ViewConfiguration.get(this).getScaledTouchSlop()) {
          setFloatingFoldVisual(0f);
          view.performClick();
        } else {
          settleFloatingEdge();
        }
        // Posted so the media size is reconciled after the window layout update.
        if (floatingRoot != null) floatingRoot.post(this::reconcileFloatingMediaSize);
        return true;
      case MotionEvent.ACTION_CANCEL:
        floatingTouchActive = false;
        if (!floatingFolded) settleFloatingEdge();
        if (floatingRoot != null) floatingRoot.post(this::reconcileFloatingMediaSize);
        return true;
      default:
        return false;
    }
  }

  private void settleFloatingEdge() {
    if (!inFloatingWindow || floatingParameters == null) return;
    int screenWidth = getResources().getDisplayMetrics().widthPixels;
    int visibleMaximum = screenWidth - floatingParameters.width;
    int magneticDistance = dp(24);
    // Folding needs the gesture to start on that edge and push at least 24 dp past it. Otherwise
    // the window snaps to an edge within 24 dp, or stays put, clamped on screen.
    if (floatingTouchAttachedSide < 0 && floatingParameters.x <= -magneticDistance) {
      foldFloatingWindow(-1);
    } else if (floatingTouchAttachedSide > 0 && floatingParameters.x >= visibleMaximum + magneticDistance) {
      foldFloatingWindow(1);
    } else {
      setFloatingFoldVisual(0f);
      if (floatingParameters.x <= magneticDistance) {
        floatingAttachedSide = -1;
        floatingDockSide = -1;
        animateFloatingX(0);
      } else if (floatingParameters.x >= visibleMaximum - magneticDistance) {
        floatingAttachedSide = 1;
        floatingDockSide = 1;
        animateFloatingX(visibleMaximum);
      } else {
        floatingAttachedSide = 0;
        floatingDockSide = 0;
        animateFloatingX(Math.max(0, Math.min(visibleMaximum, floatingParameters.x)));
      }
    }
  }

  private void animateFloatingX(int target) {
    if (floatingParameters == null || floatingWindowManager == null || floatingRoot == null) return;
    int start = floatingParameters.x;
    // An equal target returns before cancelling, so an animation already running keeps going.
    if (start == target) return;
    if (floatingSettleAnimator != null) floatingSettleAnimator.cancel();
    floatingSettleAnimator = ValueAnimator.ofInt(start, target);
    floatingSettleAnimator.setDuration(180);
    floatingSettleAnimator.setInterpolator(new DecelerateInterpolator());
    floatingSettleAnimator.addUpdateListener(animation -> {
      if (!inFloatingWindow || floatingParameters == null || floatingRoot == null) return;
      // The window may be restored mid-animation, which nulls these fields.
      floatingParameters.x = (Integer) animation.getAnimatedValue();
      try { floatingWindowManager.updateViewLayout(floatingRoot, floatingParameters); } catch (Exception ignored) {}
    });
    floatingSettleAnimator.start();
  }

  private int floatingFoldedWidth() {
    return dp(18);
  }

  private int floatingFoldedHeight() {
    return dp(80);
  }

  private void rememberFloatingExpandedPosition() {
    // Skipped mid-transition because the parameters then hold the union bounds, not a real
    // position.
    if (floatingParameters == null || !callActive || floatingTransitioning) return;
    int[] size = floatingWindowSize();
    int screenWidth = getResources().getDisplayMetrics().widthPixels;
    int screenHeight = getResources().getDisplayMetrics().heightPixels;
    int dockedX = floatingFolded ? (floatingDockSide < 0 ? 0 : screenWidth - size[0]) : floatingParameters.x;
    // A folded strip is recentred to the expanded height. A 240 px strip at y = 600 with a 480 px
    // expanded height gives 600 + (240 - 480) / 2 = 480, then clamped within the insets.
    int dockedY = floatingFolded
        ? floatingParameters.y + (floatingParameters.height - size[1]) / 2
        : floatingParameters.y;
    floatingRememberedX = Math.max(0, Math.min(screenWidth - size[0], dockedX));
    floatingRememberedY = Math.max(systemInsetTop,
        Math.min(screenHeight - systemInsetBottom - size[1], dockedY));
    floatingPositionKnown = true;
    floatingRememberedFolded = floatingFolded;
    if (floatingFolded) {
      floatingRememberedDockSide = floatingDockSide;
      // The strip's own y is kept unadjusted alongside the expanded position.
      floatingRememberedDockY = floatingParameters.y;
    }
  }

  private static int interpolate(int start, int end, float progress) {
    return start + Math.round((end - start) * progress);
  }

  private void setFloatingFoldVisual(float value) {
    float clamped = Math.max(0f, Math.min(1f, value));
    floatingFoldVisual = clamped;
    // Alpha never reaches exactly zero, even at full fold.
    callContent.setAlpha(Math.max(0.001f, 1f - clamped));
    if (floatingBackground != null) {
      // The background goes from black to rgb(82, 85, 88) as the fold grows. At 0.5 it is (41, 43,
      // 44).
      int red = interpolate(0, 82, clamped);
      int green = interpolate(0, 85, clamped);
      int blue = interpolate(0, 88, clamped);
      floatingBackground.setColor(Color.rgb(red, green, blue));
      int expandedRadius = dp(18);
      // Outer corners shrink from 18 dp to 9 dp. Corners on the docked edge go from 18 dp to 0, so
      // a full fold sits square against the screen edge.
      float outerRadius = expandedRadius - dp(9) * clamped;
      float dockedRadius = expandedRadius * (1f - clamped);
      int side = floatingDockSide;
      // An undocked window pushed past an edge is rounded as if docked on that side.
      if (side == 0 && clamped > 0f && floatingParameters != null) {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int visibleMaximum = screenWidth - floatingParameters.width;
        if (floatingParameters.x < 0) side = -1;
        else if (floatingParameters.x > visibleMaximum) side = 1;
      }
      if (side < 0) {
        // Radii pairs run top-left, top-right, bottom-right, bottom-left, so here the left corners
        // take the docked radius.
        floatingBackground.setCornerRadii(new float[] {
            dockedRadius, dockedRadius, outerRadius, outerRadius,
            outerRadius, outerRadius, dockedRadius, dockedRadius
        });
      } else if (side > 0) {
        floatingBackground.setCornerRadii(new float[] {
            outerRadius, outerRadius, dockedRadius, dockedRadius,
            dockedRadius, dockedRadius, outerRadius, outerRadius
        });
      } else {
        floatingBackground.setCornerRadius(expandedRadius);
      }
    }
    if (floatingSurface != null) floatingSurface.invalidateOutline();
  }

  private void foldFloatingWindow(int side) {
    animateFloatingFold(true, side);
  }

  private void unfoldFloatingWindow() {
    animateFloatingFold(false, floatingDockSide);
  }

  private void animateFloatingFold(boolean folding, int side) {
    if (folding == floatingFolded || floatingTransitioning
        || floatingParameters == null || floatingWindowManager == null
        || floatingRoot == null || floatingSurface == null) return;

    int screenWidth = getResources().getDisplayMetrics().widthPixels;
    int screenHeight = getResources().getDisplayMetrics().heightPixels;
    int startingWidth = floatingParameters.width;
    int startingHeight = floatingParameters.height;
    int startingX = floatingParameters.x;
    int startingY = floatingParameters.y;
    int[] expanded = floatingWindowSize();
    int contentWidth = folding ? startingWidth : expanded[0];
    int contentHeight = folding ? startingHeight : expanded[1];
    int targetWidth = folding ? floatingFoldedWidth() : contentWidth;
    int targetHeight = folding ? floatingFoldedHeight() : contentHeight;
    int targetX = side < 0 ? 0 : screenWidth - targetWidth;
    // The target keeps the window's vertical centre, clamped between the system insets.
    int targetY = Math.max(
        systemInsetTop,
        Math.min(
            screenHeight - systemInsetBottom - targetHeight,
            floatingParameters.y + (startingHeight - targetHeight) / 2
        )
    );

    // During the animation the window covers both the starting and the target bounds.
    int unionX = Math.min(startingX, targetX);
    int unionY = Math.min(startingY, targetY);
    int unionWidth = Math.max(startingX + startingWidth, targetX + targetWidth) - unionX;
    int unionHeight = Math.max(startingY + startingHeight, targetY + targetHeight) - unionY;

    // The surface is laid out at content size and scaled, so the scale is width / contentWidth.
    // For example, folding a 300 px window to an 18 dp strip of 54 px at density 3 scales X from 1
    // to 0.18.
    keepFloatingContentSize(contentWidth, contentHeight);
    floatingSurface.setLayoutParams(new FrameLayout.LayoutParams(contentWidth, contentHeight));
    floatingDockSide = floatingAttachedSide = side < 0 ? -1 : 1;
    floatingTransitioning = true;
    if (floatingSettleAnimator != null) floatingSettleAnimator.cancel();
    floatingSurface.animate().cancel();
    callContent.animate().cancel();
    // The handle stays hidden during the transition and reappears only once a fold completes.
    if (floatingFoldHandle != null) floatingFoldHandle.setAlpha(0f);
    // Each fold animation takes a new generation. Its update listener returns once the counter
    // moves on, so a superseded animation, or one outliving restoreFloatingCallWindow, never
    // writes stale bounds.
    final int animationGeneration = ++floatingFoldAnimationGeneration;
    // Folding continues from the fold already shown by the drag. Unfolding keeps the visual at 0
    // throughout, so content is fully shown from the start.
    final float startFold = folding ? floatingFoldVisual : 0f;

    // With the pivot at the top-left corner, scale and translation place the surface's visible
    // corner at (visibleX, visibleY) relative to the union origin.
    floatingSurface.setPivotX(0f);
    floatingSurface.setPivotY(0f);
    // The window temporarily takes the union bounds. The real target bounds are written only on
    // the final frame, so intermediate frames change view transforms, not the window layout.
    floatingParameters.width = unionWidth;
    floatingParameters.height = unionHeight;
    floatingParameters.x = unionX;
    floatingParameters.y = unionY;
    try {
      floatingWindowManager.updateViewLayout(floatingRoot, floatingParameters);
    } catch (Exception ignored) {
      // Clearing the flag keeps handleFloatingTouch from swallowing every later touch.
      floatingTransitioning = false;
      return;
    }

    floatingSettleAnimator = ValueAnimator.ofFloat(0f, 1f);
    floatingSettleAnimator.setDuration(160);
    floatingSettleAnimator.setInterpolator(new DecelerateInterpolator());
    floatingSettleAnimator.addUpdateListener(animation -> {
      if (animationGeneration != floatingFoldAnimationGeneration
          || !inFloatingWindow || floatingSurface == null) return;
      float progress = (Float) animation.getAnimatedValue();
      float width = startingWidth + (targetWidth - startingWidth) * progress;
      float height = startingHeight + (targetHeight - startingHeight) * progress;
      float visibleX = startingX + (targetX - startingX) * progress;
      float visibleY = startingY + (targetY - startingY) * progress;
      floatingSurface.setScaleX(width / contentWidth);
      floatingSurface.setScaleY(height / contentHeight);
      floatingSurface.setTranslationX(visibleX - unionX);
      floatingSurface.setTranslationY(visibleY - unionY);
      setFloatingFoldVisual(folding ? startFold + (1f - startFold) * progress : 0f);
      // Frames before progress 1 only move the scaled surface. The last frame commits size,
      // position and fold state.
      if (progress < 1f) return;
      floatingParameters.width = targetWidth;
      floatingParameters.height = targetHeight;
      floatingParameters.x = targetX;
      floatingParameters.y = targetY;
      floatingSurface.setLayoutParams(new FrameLayout.LayoutParams(targetWidth, targetHeight));
      floatingSurface.setScaleX(1f);
      floatingSurface.setScaleY(1f);
      floatingSurface.setTranslationX(0f);
      floatingSurface.setTranslationY(0f);
      floatingFolded = folding;
      if (!folding) floatingExpandedY = targetY;
      floatingTransitioning = false;
      setFloatingFoldVisual(folding ? 1f : 0f);
      if (floatingFoldHandle != null) floatingFoldHandle.setAlpha(folding ? 1f : 0f);
      floatingRoot.setContentDescription(folding
          ? "Folded Aegis call. Tap to expand"
          : "Return to Aegis call");
      try { floatingWindowManager.updateViewLayout(floatingRoot, floatingParameters); }
      catch (Exception ignored) {}
      rememberFloatingExpandedPosition();
      if (!folding) floatingRoot.post(this::reconcileFloatingMediaSize);
    });
    floatingSurface.setScaleX(startingWidth / (float) contentWidth);
    floatingSurface.setScaleY(startingHeight / (float) contentHeight);
    floatingSurface.setTranslationX(startingX - unionX);
    floatingSurface.setTranslationY(startingY - unionY);
    setFloatingFoldVisual(startFold);
    floatingSettleAnimator.start();
  }

  private void revealFloatingAfterFrame(FrameLayout expectedRoot, long deadline) {
    expectedRoot.postOnAnimation(() -> {
      // Stops polling if the floating window was left or replaced by another root.
      if (!inFloatingWindow || floatingRoot != expectedRoot) return;
      NativeVideoSlot slot = nativeVideoSlots.get("remoteVideo");
      // Remote video is preferred. A remote slot without a track falls back to local video.
      if (slot == null || slot.trackId().isEmpty()) {
        slot = nativeVideoSlots.get("localVideo");
      }
      boolean hasVideo = slot != null && !slot.trackId().isEmpty();
      // Ready means visible, sized within the window and holding a surface frame. Without video
      // the window is shown at once.
      boolean ready = !hasVideo || (
          slot.getVisibility() == View.VISIBLE
              && slot.getWidth() > 0
              && slot.getWidth() <= expectedRoot.getWidth()
              && slot.getHeight() > 0
              && slot.getHeight() <= expectedRoot.getHeight()
              && slot.hasCurrentSurfaceFrame()
      );
      // Keep the window hidden until the video has drawn a frame, or the deadline passes.
      if (!ready && hasVideo && SystemClock.uptimeMillis() < deadline) {
        // Polls once per animation frame until ready or until the absolute uptime deadline.
        revealFloatingAfterFrame(expectedRoot, deadline);
        return;
      }
      if (floatingParameters != null) {
        // Reached when ready or past the deadline. The window is made opaque either way.
        floatingParameters.alpha = 1f;
        try { floatingWindowManager.updateViewLayout(expectedRoot, floatingParameters); }
        catch (Exception ignored) {}
      }
    });
  }

  private void restoreFloatingCallWindow(boolean reopenActivity) {
    if (!inFloatingWindow || webView == null) return;
    // Saved first, while floatingParameters still holds the window's position.
    rememberFloatingExpandedPosition();
    inFloatingWindow = false;
    // Makes any queued fold animation listener return without effect.
    floatingFoldAnimationGeneration++;
    if (floatingSettleAnimator != null) floatingSettleAnimator.cancel();
    floatingSettleAnimator = null;
    if (floatingRoot != null) floatingRoot.animate().cancel();
    if (webView != null) callContent.animate().cancel();
    if (floatingFoldHandle != null) floatingFoldHandle.animate().cancel();
    // The content is detached before the window is removed, so it can be added back to the
    // activity root.
    if (floatingRoot != null && callContent.getParent() == floatingSurface) {
      floatingSurface.removeView(callContent);
    }
    try {
      floatingWindowManager.removeViewImmediate(floatingRoot);
    } catch (Exception ignored) {
    }
    callContent.setVisibility(View.VISIBLE);
    // A fold may have left the alpha near zero.
    callContent.setAlpha(1f);
    if (callContent.getParent() == null) {
      activityRoot.addView(callContent, new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT
      ));
    }
    webView.setFocusable(true);
    webView.setFocusableInTouchMode(true);
    webView.requestFocus(View.FOCUS_DOWN);
    floatingRoot = null;
    floatingSurface = null;
    floatingParameters = null;
    floatingFoldHandle = null;
    floatingBackground = null;
    floatingFolded = false;
    floatingTransitioning = false;
    floatingDockSide = 0;
    floatingAttachedSide = 0;
    floatingTouchAttachedSide = 0;
    floatingTouchActive = false;
    // The guard skips the call when the page has not defined the hook.
    evaluate("window.__aegisAndroidSetFloating&&window.__aegisAndroidSetFloating(false);");
    if (reopenActivity) {
      // SINGLE_TOP with REORDER_TO_FRONT brings an existing instance forward rather than stacking
      // a new one.
      startActivity(new Intent(this, MainActivity.class).addFlags(
          Intent.FLAG_ACTIVITY_SINGLE_TOP
              | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
      ));
    }
  }

    private void abandonFloatingCallWindow(WebView targetWebView) {
        // The expanded position is saved before the floating state below is reset.
        rememberFloatingExpandedPosition();
        inFloatingWindow = false;
        // Bumping the generation lets fold-animation work started earlier tell that it is stale.
        floatingFoldAnimationGeneration += 1;
        if (floatingSettleAnimator != null) {
            floatingSettleAnimator.cancel();
        }
        floatingSettleAnimator = null;
        if (floatingRoot != null) floatingRoot.animate().cancel();
        if (webView != null) callContent.animate().cancel();
        if (floatingFoldHandle != null) floatingFoldHandle.animate().cancel();
        // callContent goes back into the activity root before the overlay window is removed.
        if (floatingRoot != null && callContent.getParent() == floatingSurface) {
            floatingSurface.removeView(callContent);
            activityRoot.addView(callContent, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        callContent.setVisibility(View.VISIBLE);
        callContent.setAlpha(1f);
        // Removing the overlay may throw if it is already detached; teardown continues either way.
        try {
            if (floatingWindowManager != null && floatingRoot != null) {
                floatingWindowManager.removeViewImmediate(floatingRoot);
            }
        } catch (Exception ignored) {
        }
        if (floatingRoot != null && targetWebView != null && targetWebView.getParent() == floatingRoot) {
            floatingRoot.removeView(targetWebView);
        }
        floatingRoot = null;
        floatingSurface = null;
        floatingParameters = null;
        floatingFoldHandle = null;
        floatingBackground = null;
        floatingFolded = false;
        floatingTransitioning = false;
        floatingDockSide = 0;
        floatingAttachedSide = 0;
        floatingTouchAttachedSide = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (primaryService != null) primaryService.refreshScreenLock();
        // Captured before completeNativePromptTransition runs, so the page's resume hook is
        // skipped for the resume that ends a native prompt.
        boolean nativePromptResume = nativePromptTransition;
        if (callActive) {
            startBackgroundCallService();
        }
        if (awaitingFloatingWindowPermission) {
            awaitingFloatingWindowPermission = false;
            completeNativePromptTransition();
        }
        if (inFloatingWindow) restoreFloatingCallWindow(false);
        if (callResourcesOwned && audioRoutes != null) audioRoutes.resumeAudioFocus();
        NativePushRegistry.refresh(this);
        pushRegistrationChanged();
        if (!nativePromptResume) {
            evaluate("window.__aegisAndroidResume&&window.__aegisAndroidResume();");
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (nativePromptTransition && nativePromptResultDelivered) {
            cancelNativePromptTransition();
        }
    }

    @Override
    protected void onPause() {
        if (!nativePromptTransition) {
            evaluate("window.__aegisAndroidPause&&window.__aegisAndroidPause();");
        }
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
        BackgroundMessageNotifier.cancel(this);
        AegisFirebaseMessagingService.cancelVisibleIncomingSurfaces(this);
    }

    static boolean isForegroundInteractive() {
        MainActivity activity = current.get();
        return visible && activity != null && activity.hasWindowFocus()
                && !activity.inFloatingWindow;
    }

    static boolean isCallActive() {
        MainActivity activity = current.get();
        return activity != null && activity.callActive;
    }

    @Override
    protected void onStop() {
        visible = false;
        // isChangingConfigurations keeps a rotation from opening the floating window, and the
        // prompt and permission flags keep system dialogs from triggering it.
        if (!nativePromptTransition && !awaitingFloatingWindowPermission && callActive && !inFloatingWindow
                && !isFinishing() && !isChangingConfigurations()
                && Settings.canDrawOverlays(this)) {
            showFloatingCallWindow(false);
        }
        super.onStop();
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving through Home can float the call before onStop runs.
        if (!nativePromptTransition && !awaitingFloatingWindowPermission && callActive
                && Settings.canDrawOverlays(this)) {
            showFloatingCallWindow(false);
        }
    }

    private int dp(int value) {
        // For example, at density 2.75, dp(132) rounds 363.0 to 363 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * With no primary media the window is a 132dp square. Otherwise the aspect is clamped to
     * 0.30–3.30 and the longer side is 184dp. At density 2, aspect 16/9 gives 368 x 207 px and
     * aspect 0.5 gives 184 x 368 px. The Math.max(1, ...) calls keep each side at least one pixel.
     */
    private int[] floatingWindowSize() {
        if (!floatingHasPrimary) {
            int container = dp(132);
            return new int[] { container, container };
        }
        float aspect = Float.isFinite(floatingPrimaryAspect) && floatingPrimaryAspect > 0f
                ? Math.max(0.30f, Math.min(3.30f, floatingPrimaryAspect))
                : 1f;
        int container = dp(184);
        if (aspect >= 1f) {
            return new int[] {
                    container,
                    Math.max(1, Math.round(container / aspect))
            };
        }
        return new int[] {
                Math.max(1, Math.round(container * aspect)),
                container
        };
    }

    private void updateFloatingLayout(JSONObject detail) {
        floatingHasPrimary = detail.optBoolean("hasPrimary", false);
        double nextAspect = detail.optDouble("primaryAspect", 1.0);
        // A non-finite or non-positive aspect falls back to 1.
        floatingPrimaryAspect = Double.isFinite(nextAspect) && nextAspect > 0.0
                ? (float) nextAspect
                : 1f;
        if (floatingRoot != null) floatingRoot.post(this::reconcileFloatingMediaSize);
    }

    private void keepFloatingContentSize(int width, int height) {
        if (callContent == null || callContent.getParent() != floatingSurface) return;
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) callContent.getLayoutParams();
        if (layout.width != width || layout.height != height) {
            layout.width = width;
            layout.height = height;
            callContent.setLayoutParams(layout);
        }
    }

    private void reconcileFloatingMediaSize() {
        // Resizing is skipped while folded, transitioning, touched or settling, so it does not
        // fight those animations.
        if (!inFloatingWindow || floatingFolded || floatingTransitioning || floatingTouchActive
                || floatingRoot == null || floatingParameters == null || floatingWindowManager == null) {
            return;
        }
        if (floatingSettleAnimator != null && floatingSettleAnimator.isRunning()) return;
        int[] size = floatingWindowSize();
        // Changes under 8dp on both axes are ignored to avoid jitter; at density 2 that is under
        // 16 px.
        if (Math.abs(size[0] - floatingParameters.width) < dp(8)
                && Math.abs(size[1] - floatingParameters.height) < dp(8)) {
            return;
        }
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        int targetX = floatingParameters.x;
        int targetY = floatingParameters.y;
        floatingParameters.width = size[0];
        floatingParameters.height = size[1];
        // A negative attached side pins the window to the left edge and a positive one to the
        // right edge. Otherwise x is clamped on screen, and y stays between the top and bottom
        // system insets.
        floatingParameters.x = floatingAttachedSide < 0 ? 0
                : floatingAttachedSide > 0 ? width - size[0]
                : Math.max(0, Math.min(width - size[0], targetX));
        floatingParameters.y = Math.max(systemInsetTop, Math.min(
                height - systemInsetBottom - size[1], targetY));
        keepFloatingContentSize(size[0], size[1]);
        floatingSurface.setLayoutParams(new FrameLayout.LayoutParams(size[0], size[1]));
        try {
            floatingWindowManager.updateViewLayout(floatingRoot, floatingParameters);
        } catch (Exception ignored) {
            // If the layout update throws, the new position is not remembered.
            return;
        }
        rememberFloatingExpandedPosition();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        boolean incomingWindow = prepareIncomingCallWindow(intent);
        // A plain launcher intent drops any incoming-call window handoff.
        if (!incomingWindow && intent != null && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            incomingWindowHandoff = false;
            setIncomingWindowOwner("");
        }
        if (intent == null || intent.getData() == null || incomingWindow) {
            dispatchPendingIncomingAnswer();
            return;
        }
        String target = urlFromIntent(intent);
        // A deep link is forwarded only when it differs from the current URL, except that links
        // with host "home" are always forwarded.
        if (webView != null
                && (!target.equals(webView.getUrl()) || "home".equalsIgnoreCase(intent.getData().getHost()))) {
            // JSONObject.quote turns the target into a valid JavaScript string literal.
            String quoted = JSONObject.quote(target);
            evaluate("window.__aegisAndroidOpenDeepLink?window.__aegisAndroidOpenDeepLink(" + quoted
                    + "):location.assign(" + quoted + ");");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        webView.evaluateJavascript("window.__aegisAndroidBack?window.__aegisAndroidBack():'history'",
                value -> {
                    // evaluateJavascript returns the result JSON-encoded, so string results are
                    // compared with their quotes. Without the page hook, the result is 'history'
                    // and falls back to WebView history or moving the task back.
                    if ("\"handled\"".equals(value)) return;
                    if ("\"exit\"".equals(value)) {
                        moveTaskToBack(true);
                        return;
                    }
                    if (webView.canGoBack()) webView.goBack();
                    else moveTaskToBack(true);
                });
    }

    @Override
    protected void onDestroy() {
        // The static reference is cleared only if it still points to this instance, so a newer
        // activity registered meanwhile is kept.
        if (current.get() == this) current.clear();
        // A pending web permission is denied and a pending file chooser answered with null, so
        // WebView is not left waiting on callbacks from a destroyed activity.
        if (pendingWebPermission != null) pendingWebPermission.deny();
        if (pendingFileChooser != null) pendingFileChooser.onReceiveValue(null);
        cancelNativeFileSave();
        if (floatingPermissionDialog != null) floatingPermissionDialog.dismiss();
        if (inFloatingWindow) restoreFloatingCallWindow(false);
        stopNativeScreenShare();
        if (webView != null) {
            closeNativeBridge();
            webView.stopLoading();
            webView.destroy();
        }
        if (nativeRtcEngine != null) {
            // Engine disposal is handed to the service to await, so it can outlive this activity.
            CallForegroundService.awaitEngineRetirement(nativeRtcEngine.disposeAsync());
            nativeRtcEngine = null;
        }
        endCallOwnership();
        if (audioRoutes != null) {
            try {
                audioRoutes.close();
            } catch (Exception ignored) {
            }
            audioRoutes = null;
        }
        if (cameraManager != null && cameraAvailabilityCallback != null) {
            try {
                cameraManager.unregisterAvailabilityCallback(cameraAvailabilityCallback);
            } catch (Exception ignored) {
            }
            cameraAvailabilityCallback = null;
            cameraManager = null;
        }
        fileSaveExecutor.shutdown();
        // Completing exceptionally ends any bridge chain still waiting on the service; its
        // UI-thread step then sees the destroyed activity and returns.
        primaryServiceReady.completeExceptionally(new IllegalStateException("native-activity-retired"));
        if (primaryServiceBound) {
            unbindService(primaryServiceConnection);
            primaryServiceBound = false;
        }
        primaryService = null;
        super.onDestroy();
    }

    static void requestHangUp() {
        MainActivity activity = current.get();
        if (activity == null) return;
        activity.runOnUiThread(() -> activity.evaluate("typeof hangupCall==='function'&&hangupCall();"));
    }

    // A failure passed through a dependent future stage carries the page's error code in its cause.
    private static String failureCode(Throwable failure) {
        return (failure instanceof CompletionException && failure.getCause() != null
                ? failure.getCause() : failure).getMessage();
    }

    static boolean isVisible() {
        return visible;
    }

    static void pushRegistrationChanged() {
        MainActivity activity = current.get();
        if (activity == null) return;
        activity.sendNativeBridgeEvent("push-registration-changed",
                NativePushRegistry.registration(activity));
    }

    static void requestStopScreenShare(String session) {
        MainActivity activity = current.get();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            // The session is compared with the current owner on the UI thread, so a request from a
            // replaced share session is ignored.
            if (session.equals(activity.screenShareServiceOwner)) activity.stopNativeScreenShare();
        });
    }

    static void screenShareForegroundReady(String session) {
        MainActivity activity = current.get();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (session.equals(activity.screenShareServiceOwner)) {
                activity.completeNativeScreenShareStart();
            }
        });
    }

    private void installWebContract() {
        if (webView == null || isFinishing() || isDestroyed()) return;
        webView.evaluateJavascript(WebContract.SCRIPT, ignored -> {
            // The bridge is set up only after the contract script has been evaluated, and only
            // when no port exists yet.
            if (nativeBridgePort == null) establishNativeBridge();
            applyVolumeCap();
        });
    }

    // Opens a message channel to the trusted page and, once the primary service is ready,
    // hands the page its end of the channel together with the native capabilities.
    private void establishNativeBridge() {
        // The bridge is set up at most once per port, and only when the loaded page passes
        // isTrusted.
        if (nativeBridgePort != null || webView == null || !isTrusted(Uri.parse(webView.getUrl()))) return;
        WebMessagePortCompat[] ports = WebViewCompat.createWebMessageChannel(webView);
        // Channel creation failing leaves the session, generation and owners unchanged.
        if (ports == null || ports.length != 2) return;
        // Each bridge gets a fresh session, a call generation of -1 and no request owners, all set
        // before the callback below can deliver a message.
        nativeBridgeSession = UUID.randomUUID().toString();
        nativeCallGeneration = -1;
        nativeRequestOwners.clear();
        // ports[0] stays here and receives messages; ports[1] is transferred to the page
        // inside the init message.
        nativeBridgePort = ports[0];
        final WebMessagePortCompat documentPort = nativeBridgePort;
        ports[0].setWebMessageCallback(new WebMessagePortCompat.WebMessageCallbackCompat() {
            @Override
            public void onMessage(WebMessagePortCompat port, WebMessageCompat message) {
                // Messages are dropped once nativeBridgePort has been replaced or cleared, so a
                // port from an earlier bridge can never drive the current one; the check compares
                // port references, not session strings.
                if (message == null || documentPort != nativeBridgePort) {
                    return;
                }
                if (message.getType() == WebMessageCompat.TYPE_ARRAY_BUFFER) {
                    handleNativeDataMessage(documentPort, message.getArrayBuffer());
                } else {
                    handleNativeBridgeMessage(documentPort, message.getData());
                }
            }
        });
        Runnable publish = () -> {
            if (documentPort != nativeBridgePort || isFinishing() || isDestroyed()) return;
            try {
                JSONObject capabilities = new JSONObject();
                capabilities.put("primaryPeer", WebViewFeature.isFeatureSupported(
                        WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER) ? 1 : 0);
                capabilities.put("directionalVideo", 1);
                capabilities.put("directionalSendCodecPreferences", 1);
                capabilities.put("contentAdmission", 1);
                capabilities.put("prospectivePeer", 1);
                capabilities.put("audioRouting", true);
                capabilities.put("volumeCap", true);
                capabilities.put("nativeAudioTransport", true);
                capabilities.put("nativeAudioExecutor", 1);
                capabilities.put("nativeShareSheet", true);
                capabilities.put("automaticFloatingCall", true);
                capabilities.put("messageNotifications", true);
                capabilities.put("nativeFileSave", true);
                capabilities.put("contactBackup", true);
                capabilities.put("screenShareTransport", true);
                capabilities.put("cameraDirectTransport", 1);
                capabilities.put("camera2TrackBridge", Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);
                capabilities.put("callInvites", true);
                capabilities.put("cameraLenses", NativeCameraCatalog.capabilities(this));
                // A failure from nativeRtc() reports nativeRtc as JSON null rather than abandoning
                // the whole init.
                try {
                    capabilities.put("nativeRtc", nativeRtc().capabilities());
                } catch (Exception ignored) {
                    capabilities.put("nativeRtc", JSONObject.NULL);
                }
                JSONObject init = new JSONObject();
                init.put("type", "aegis-native-init");
                init.put("v", NATIVE_PROTOCOL_VERSION);
                init.put("session", nativeBridgeSession);
                init.put("platform", "android");
                init.put("applicationId", getPackageName());
                init.put("capabilities", capabilities);
                WebViewCompat.postWebMessage(webView, new WebMessageCompat(init.toString(),
                        new WebMessagePortCompat[] { ports[1] }), Uri.parse(ORIGIN));
            } catch (Exception ignored) {
                closeNativeBridge();
            }
        };
        // The init message waits until the primary service is ready and both this activity's and
        // the service's primary retirement futures complete. If the service is null at that point
        // or any stage fails, the bridge is closed instead of published.
        primaryServiceReady.thenCompose(ignored -> {
            CallForegroundService service = primaryService;
            if (service == null) throw new IllegalStateException("native-service-unavailable");
            return CompletableFuture.allOf(primaryRetirement, service.primaryRetirement());
        }).whenComplete((ignored, throwable) -> runOnUiThread(() -> {
            // This runs later on the UI thread, so the port, finishing and destroyed checks are
            // repeated; a bridge replaced or closed while the futures were pending is not touched.
            if (documentPort != nativeBridgePort || isFinishing() || isDestroyed()) return;
            if (throwable != null) {
                closeNativeBridge();
                return;
            }
            publish.run();
        }));
    }

    private void handleNativeBridgeMessage(WebMessagePortCompat port, String payload) {
        // Messages from any other port, and payloads over 524288 characters (512 * 1024), are
        // dropped with no reply.
        if (port == null || port != nativeBridgePort || payload == null || payload.length() > 512 * 1024) return;
        Object replyId = null;
        try {
            JSONObject request = new JSONObject(payload);
            Object id = request.opt("id");
            // Set before validation so the catch block has an id to answer. A request that fails
            // before its owner is recorded still gets no reply, because sendNativeBridgeReply
            // finds no owner for it.
            replyId = id;
            // Only protocol version 1 from the current bridge session is accepted.
            if (request.optInt("v", 0) != NATIVE_PROTOCOL_VERSION
                    || !nativeBridgeSession.equals(request.optString("session"))) {
                throw new IllegalArgumentException("bridge-session");
            }
            String method = request.optString("method");
            // A missing generation reads as -1, which every generation check below rejects.
            int generation = request.optInt("generation", -1);
            if (Log.isLoggable("AegisBridge", Log.DEBUG)) {
                Log.d("AegisBridge", "request " + id + " " + method + " generation=" + generation);
            }
            // Binding a generation sends no reply and records no owner. An equal generation is a
            // no-op, a lower one is rejected, and a higher one retires everything tied to the old
            // call.
            if ("bindCallGeneration".equals(method)) {
                if (generation < 0 || generation < nativeCallGeneration) {
                    throw new IllegalArgumentException("call-generation");
                }
                if (generation != nativeCallGeneration) {
                    // Read into a local first so the field cannot change between the null check
                    // and the call.
                    Runnable cancel = cancelIncomingUnlock;
                    if (cancel != null) cancel.run();
                    // Runs before the generation changes, so the primary call is retired while the
                    // old generation is still current.
                    retirePrimaryCall();
                    nativeCallGeneration = generation;
                    nativePrimaryRetiredGeneration = -1;
                    endCallOwnership();
                    // Pending replies from the old generation are dropped. current() would already
                    // reject them, but clearing also frees the map.
                    nativeRequestOwners.clear();
                    nativeTones.stopAll();
                    cancelNativeFileSave();
                    clearPendingNativeMediaPermission("call-retired");
                    clearPendingScreenShare("call-retired");
                    stopNativeScreenShare();
                    stopNativeCamera();
                    stopNativeMicrophone();
                    stopNativeAudioPlayback();
                }
                return;
            }
            // Every other method must carry exactly the current generation.
            if (generation != nativeCallGeneration || generation < 0) {
                throw new IllegalArgumentException("call-generation");
            }
            // Without an id, including a JSON null id, no owner is recorded and the request never
            // gets a reply. A repeated id replaces the earlier owner, so only the first reply for
            // that id is delivered.
            if (id != null && id != JSONObject.NULL) {
                nativeRequestOwners.put(id, new NativeCallOwner());
            }
            JSONObject params = request.optJSONObject("params");
            // Missing params are treated as an empty object, so the opt* defaults below apply.
            if (params == null) params = new JSONObject();

            // Methods prefixed with "call." go to the primary call handler.
            if (method.startsWith("call.")) {
                // substring(5) drops the five-character "call." prefix, for example "call.mute"
                // becomes "mute".
                handlePrimaryCallCommand(id, method.substring(5), params);
                return;
            }

            Object result;
            switch (method) {
                case "inviteVibration":
                    InviteVibration.set(this, params.optBoolean("active"));
                    result = true;
                    break;
                case "playTone":
                    nativeTones.play(params.optString("name"), params.optDouble("volume", 0d),
                            () -> sendNativeBridgeReply(id, true, true, ""));
                    return;
                case "stopTone":
                    nativeTones.stop(params.optString("name"));
                    result = true;
                    break;
                case "updateCallState": {
                    JSONObject state = params.optJSONObject("state");
                    updateCallState(state == null ? "{}" : state.toString());
                    result = true;
                    break;
                }
                case "updateFloatingLayout":
                    updateFloatingLayout(params);
                    result = true;
                    break;
                case "notifyMessage":
                    BackgroundMessageNotifier.post(this, params.optString("preview"));
                    result = true;
                    break;
                case "listAudioRoutes":
                    result = new JSONArray(audioRoutes());
                    break;
                case "setAudioRoute":
                    result = setAudioRoute(params.optString("id"));
                    break;
                case "share":
                    share(params.optString("title"), params.optString("text"), params.optString("url"));
                    result = true;
                    break;
                case "getVolumeCap":
                    result = getVolumeCap();
                    break;
                case "setVolumeCap":
                    // When value is absent the current cap is passed back in, so the cap stays
                    // unchanged.
                    setVolumeCap((float) params.optDouble("value", getVolumeCap()));
                    result = true;
                    break;
                case "getPushRegistration":
                    result = NativePushRegistry.registration(this);
                    break;
                case "registerContactPush":
                    NativePushRegistry.registerContact(this, params.optString("contact"),
                            params.optString("capability"), params.optString("name"));
                    result = true;
                    break;
                case "unregisterContactPush":
                    NativePushRegistry.unregisterContact(this, params.optString("contact"),
                            params.optString("capability"));
                    result = true;
                    break;
                case "requestNotificationPermission":
                    requestNotificationPermission();
                    result = NativePushRegistry.registration(this);
                    break;
                case "showIncomingCall":
                    AegisFirebaseMessagingService.showIncomingCall(this,
                            params.optString("contact"), params.optString("invitation"),
                            params.optString("action"), params.optString("title"));
                    result = true;
                    break;
                case "dismissIncomingCall":
                    AegisFirebaseMessagingService.cancelIncomingCall(this,
                            params.optString("contact"), params.optString("invitation"));
                    result = true;
                    break;
                case "requestMediaPermissions":
                    beginNativeMediaPermissionRequest(id);
                    return;
                case "unlockIncomingAnswer":
                    unlockIncomingAnswer(id, params);
                    return;
                case "saveFile":
                    beginNativeFileSave(id, params);
                    return;
                case "saveFileChunk":
                    appendNativeFileChunk(id, params);
                    return;
                case "finishSaveFile":
                    completeNativeFileSave(id, params);
                    return;
                case "cancelSaveFile":
                    requireSaveFileSession(params.optString("session"));
                    cancelNativeFileSave();
                    result = true;
                    break;
                case "listCameraLenses":
                    result = NativeCameraCatalog.inventory(this);
                    break;
                case "startMicrophone": {
                    // The existing microphone session is reused when present, so repeated starts
                    // return the same session id.
                    beginCallOwnership();
                    if (nativeMicrophone == null) {
                        nativeMicrophone = new NativeMicrophoneSession(nativeRtc(),
                                new NativeMicrophoneListener());
                    }
                    result = new JSONObject().put("session", nativeMicrophone.id());
                    break;
                }
                case "activateMicrophone":
                    requireMicrophoneSession(params.optString("session")).start();
                    result = true;
                    break;
                case "setMicrophoneAnswer":
                    requireMicrophoneSession(params.optString("session"))
                            .setAnswer(params.optString("sdp"));
                    result = true;
                    break;
                case "addMicrophoneCandidate":
                    requireMicrophoneSession(params.optString("session")).addRemoteCandidate(
                            params.optString("sdpMid"),
                            params.optInt("sdpMLineIndex", -1),
                            params.optString("candidate"));
                    result = true;
                    break;
                case "stopMicrophone": {
                    String session = params.optString("session");
                    // An empty session stops whatever microphone is running. A non-empty one must
                    // pass requireMicrophoneSession first.
                    if (!session.isEmpty()) requireMicrophoneSession(session);
                    stopNativeMicrophone();
                    result = true;
                    break;
                }
                case "startAudioPlayback": {
                    // Any earlier playback session is stopped first, so every start returns a new
                    // session id.
                    stopNativeAudioPlayback();
                    nativeAudioPlayback = new NativeAudioPlaybackSession(nativeRtc(), getVolumeCap(),
                            new NativeAudioPlaybackListener());
                    result = new JSONObject().put("session", nativeAudioPlayback.id());
                    break;
                }
                case "setAudioPlaybackOffer":
                    requireAudioPlaybackSession(params.optString("session"))
                            .setOffer(params.optString("sdp"));
                    result = true;
                    break;
                case "addAudioPlaybackCandidate":
                    requireAudioPlaybackSession(params.optString("session")).addRemoteCandidate(
                            params.optString("sdpMid"),
                            params.optInt("sdpMLineIndex", -1),
                            params.optString("candidate"));
                    result = true;
                    break;
                case "stopAudioPlayback": {
                    String session = params.optString("session");
                    if (!session.isEmpty()) requireAudioPlaybackSession(session);
                    stopNativeAudioPlayback();
                    result = true;
                    break;
                }
                case "startCamera": {
                    // The old camera is stopped before the lens lookup, so it stays stopped even
                    // when the requested id is not found.
                    stopNativeCamera();
                    JSONArray inventory = NativeCameraCatalog.inventory(this);
                    String selected = params.optString("cameraId");
                    JSONObject selectedLens = null;
                    // Only ids listed in the current lens inventory are accepted. Anything else
                    // fails with "camera-id".
                    for (int i = 0; i < inventory.length(); i++) {
                        JSONObject candidate = inventory.optJSONObject(i);
                        if (candidate != null && selected.equals(candidate.optString("id"))) {
                            selectedLens = candidate;
                            break;
                        }
                    }
                    if (selectedLens == null) throw new IllegalArgumentException("camera-id");
                    // Lenses without zoom limits get a fixed zoom range of 1 to 1.
                    float minimum = (float) selectedLens.optDouble("minimumZoom", 1d);
                    float maximum = (float) selectedLens.optDouble("maximumZoom", 1d);
                    // Defaults are 1280x720 at 30 fps when the page omits them.
                    int width = params.optInt("width", 1280);
                    int height = params.optInt("height", 720);
                    int fps = params.optInt("fps", 30);
                    nativeCamera = new NativeCameraSession(this, nativeRtc(), selected, minimum, maximum,
                            width, height, fps, new NativeCameraListener(nativeCallGeneration));
                    // Reports the format the session actually uses, which is read back from the
                    // session rather than echoed from the request.
                    result = new JSONObject()
                            .put("session", nativeCamera.id())
                            .put("cameraId", selected)
                            .put("minimumZoom", minimum)
                            .put("maximumZoom", maximum)
                            .put("width", nativeCamera.width())
                            .put("height", nativeCamera.height())
                            .put("fps", nativeCamera.fps());
                    break;
                }
                case "activateCamera":
                    requireCameraSession(params.optString("session")).start();
                    result = true;
                    break;
                case "setCameraAnswer":
                    requireCameraSession(params.optString("session"))
                            .setAnswer(params.optString("sdp"));
                    result = true;
                    break;
                case "addCameraCandidate":
                    requireCameraSession(params.optString("session")).addRemoteCandidate(
                            params.optString("sdpMid"),
                            params.optInt("sdpMLineIndex", -1),
                            params.optString("candidate"));
                    result = true;
                    break;
                case "startCameraDirect":
                    requireCameraSession(params.optString("session")).startDirect(
                            params.optString("operationId"),
                            params.optString("primaryToken"),
                            params.optInt("videoIntentRevision", -1),
                            params.optInt("videoAttachmentRevision", -1),
                            params.optInt("maxBitrateBps", 0),
                            params.optInt("maxFramerate", 0),
                            params.optString("preferredCodec"),
                            params.optString("preferredCodecSignature"),
                            params.optString("degradationPreference"));
                    result = true;
                    break;
                case "setCameraDirectAnswer":
                    requireCameraSession(params.optString("session")).setDirectAnswer(
                            params.optString("operationId"), params.optString("sdp"));
                    result = true;
                    break;
                case "addCameraDirectCandidate":
                    requireCameraSession(params.optString("session")).addDirectCandidate(
                            params.optString("operationId"),
                            params.optString("sdpMid"),
                            params.optInt("sdpMLineIndex", -1),
                            params.optString("candidate"));
                    result = true;
                    break;
                case "stopCameraDirect":
                    requireCameraSession(params.optString("session")).stopDirect(
                            params.optString("operationId"));
                    result = true;
                    break;
                case "setCameraZoom": {
                    NativeCameraSession session = requireCameraSession(params.optString("session"));
                    session.setZoom((float) params.optDouble("zoom", 1d));
                    result = new JSONObject().put("zoom", session.zoom());
                    break;
                }
                case "setCameraFormat": {
                    NativeCameraSession session = requireCameraSession(params.optString("session"));
                    // Any field left out keeps the session's current value.
                    session.changeFormat(params.optInt("width", session.width()),
                            params.optInt("height", session.height()),
                            params.optInt("fps", session.fps()));
                    result = new JSONObject().put("width", session.width())
                            .put("height", session.height()).put("fps", session.fps());
                    break;
                }
                case "getCameraCaptureStats":
                    result = requireCameraSession(params.optString("session")).captureStats();
                    break;
                case "getCameraDirectStats": {
                    // Captures the bridge session at request time so the asynchronous reply
                    // carries it.
                    String bridgeSession = nativeBridgeSession;
                    requireCameraSession(params.optString("session")).directStats(
                            params.optString("operationId"),
                            statistics -> sendNativeBridgeReplyOnUiThread(
                                    bridgeSession, id, true, statistics, ""));
                    return;
                }
                case "stopCamera": {
                    String session = params.optString("session");
                    if (!session.isEmpty()) requireCameraSession(session);
                    stopNativeCamera();
                    result = true;
                    break;
                }
                case "startScreenShare":
                    beginNativeScreenShareRequest(id, params);
                    return;
                case "setScreenShareAnswer":
                    requireScreenSession(params.optString("session")).setAnswer(params.optString("sdp"));
                    result = true;
                    break;
                case "addScreenShareCandidate":
                    requireScreenSession(params.optString("session")).addRemoteCandidate(
                            params.optString("sdpMid"), params.optInt("sdpMLineIndex", -1),
                            params.optString("candidate"));
                    result = true;
                    break;
                case "getScreenShareStats": {
                    String bridgeSession = nativeBridgeSession;
                    requireScreenSession(params.optString("session")).stats(
                            statistics -> sendNativeBridgeReplyOnUiThread(
                                    bridgeSession, id, true, statistics, ""));
                    return;
                }
                case "stopScreenShare": {
                    String session = params.optString("session");
                    if (!session.isEmpty()) requireScreenSession(session);
                    stopNativeScreenShare();
                    result = true;
                    break;
                }
                default:
                    // Reaches the catch block and is answered with error "unknown-method".
                    throw new IllegalArgumentException("unknown-method");
            }
            sendNativeBridgeReply(id, true, result, "");
        } catch (Exception error) {
            // Messages of IllegalArgumentException are passed to the page as error codes. Any
            // other exception is reported only as "native-error".
            sendNativeBridgeReply(replyId, false, JSONObject.NULL,
                    error instanceof IllegalArgumentException ? error.getMessage() : "native-error");
        }
    }

    /**
     * Sends at most one reply per recorded id: the owner is removed on first use, and the reply is
     * skipped when the owner is missing or no longer current.
     */
    private void sendNativeBridgeReply(Object id, boolean ok, Object value, String error) {
        if (nativeBridgePort == null || id == null || id == JSONObject.NULL) return;
        NativeCallOwner owner = nativeRequestOwners.remove(id);
        if (owner == null || !owner.current()) return;
        try {
            JSONObject response = new JSONObject();
            response.put("v", NATIVE_PROTOCOL_VERSION);
            response.put("session", nativeBridgeSession);
            // Echoes the generation the request was accepted under. current() has just confirmed
            // it equals the live one.
            response.put("generation", owner.generation);
            response.put("id", id);
            response.put("ok", ok);
            if (ok) response.put("result", value);
            else response.put("error", error == null ? "native-error" : error);
            nativeBridgePort.postMessage(new WebMessageCompat(response.toString()));
            if (Log.isLoggable("AegisBridge", Log.DEBUG)) {
                Log.d("AegisBridge", "reply " + id + " generation=" + owner.generation + " ok=" + ok);
            }
        } catch (Exception e) {
            // A failed delivery is only logged. The owner was already removed, so this id is not
            // retried.
            Log.e("AegisBridge", "Reply delivery failed", e);
        }
    }

    /**
     * Only one media permission request may be pending. If nothing is missing, call ownership
     * begins and the reply is sent at once without prompting.
     */
    private void beginNativeMediaPermissionRequest(Object requestId) {
        if (pendingNativeMediaPermissionOwner != null || pendingNativeMediaPermissionRequestId != null) {
            throw new IllegalStateException("media-permission-pending");
        }
        var missing = new ArrayList<String>();
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.CAMERA);
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.RECORD_AUDIO);
        }
        // BLUETOOTH_CONNECT is a runtime permission only from API 31, so it is only asked for
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
            != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (missing.isEmpty()) {
            beginCallOwnership();
            sendNativeBridgeReply(requestId, true, true, "");
            return;
        }
        pendingNativeMediaPermissionRequestId = requestId;
        pendingNativeMediaPermissionBridgeSession = nativeBridgeSession;
        pendingNativeMediaPermissionOwner = new NativeCallOwner();
        beginNativePromptTransition();
        try {
            requestPermissions(missing.toArray(new String[0]), NATIVE_MEDIA_PERMISSION_REQUEST);
        } catch (Exception failure) {
            pendingNativeMediaPermissionOwner = null;
            cancelNativePromptTransition();
            clearPendingNativeMediaPermission("media-permission-unavailable");
        }
    }

    /**
     * All pending fields are cleared before any check, so a stale or ignored result never blocks
     * the next media permission request.
     */
    private void finishNativeMediaPermissionRequest(int[] grants) {
        var requestId = pendingNativeMediaPermissionRequestId;
        var bridgeSession = pendingNativeMediaPermissionBridgeSession;
        var owner = pendingNativeMediaPermissionOwner;
        pendingNativeMediaPermissionOwner = null;
        pendingNativeMediaPermissionRequestId = null;
        pendingNativeMediaPermissionBridgeSession = "";
        if (owner == null || !owner.current() || requestId == null
            || !bridgeSession.equals(nativeBridgeSession) || nativeBridgePort == null
            || !nativeRequestCurrent(requestId)) {
            return;
        }
        // An empty grants array (an interrupted prompt) counts as denied. Camera and microphone
        // are re-read from checkSelfPermission rather than trusted from grants, and
        // BLUETOOTH_CONNECT is not required here.
        var complete = grants.length > 0
            && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
            && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED;
        if (complete) {
            beginCallOwnership();
            sendNativeBridgeReply(requestId, true, true, "");
            return;
        }
        sendNativeBridgeReply(requestId, false, JSONObject.NULL, "media-permission-denied");
    }

    private void clearPendingNativeMediaPermission(String error) {
        var requestId = pendingNativeMediaPermissionRequestId;
        pendingNativeMediaPermissionRequestId = null;
        pendingNativeMediaPermissionBridgeSession = "";
        if (requestId != null) {
            sendNativeBridgeReply(requestId, false, JSONObject.NULL, error);
        }
    }

    /**
     * Owner is bound to the session and generation now, not when the UI thread runs, so an event
     * queued before a page reload is dropped.
     */
    private void sendNativeBridgeEvent(String name, JSONObject payload) {
        sendOwnedNativeBridgeEvent(new NativeCallOwner(), name, payload);
    }

    private boolean nativeRequestCurrent(Object requestId) {
        var owner = requestId == null ? null : nativeRequestOwners.get(requestId);
        return owner != null && owner.current();
    }

    private void sendOwnedNativeBridgeEvent(NativeCallOwner owner, String name, JSONObject payload) {
        runOnUiThread(() -> {
            // All port access happens on the UI thread after this check. Post failures are ignored
            // because the page may already be gone.
            if (!owner.current()) {
                return;
            }
            try {
                var message = new JSONObject();
                message.put("v", NATIVE_PROTOCOL_VERSION);
                message.put("session", nativeBridgeSession);
                message.put("generation", owner.generation);
                message.put("type", "event");
                message.put("name", name);
                message.put("payload", payload == null ? new JSONObject() : payload);
                nativeBridgePort.postMessage(new WebMessageCompat(message.toString()));
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Dropped also when the camera session was stopped or replaced, compared by id, so events from
     * an old camera never reach the page.
     */
    private void sendCameraBridgeEvent(
        String name,
        JSONObject payload,
        String bridgeSession,
        int generation,
        String cameraSessionId
    ) {
        runOnUiThread(() -> {
            var session = nativeCamera;
            if (nativeBridgePort == null || !bridgeSession.equals(nativeBridgeSession)
                || generation != nativeCallGeneration || session == null
                || !session.id().equals(cameraSessionId)) {
                return;
            }
            try {
                var message = new JSONObject();
                message.put("v", NATIVE_PROTOCOL_VERSION);
                message.put("session", nativeBridgeSession);
                message.put("generation", generation);
                message.put("type", "event");
                message.put("name", name);
                message.put("payload", payload == null ? new JSONObject() : payload);
                nativeBridgePort.postMessage(new WebMessageCompat(message.toString()));
            } catch (Exception ignored) {
            }
        });
    }

    private void beginNativeScreenShareRequest(Object requestId, JSONObject request) {
        beginNativeScreenShareRequest(requestId, request, null);
    }

    private void beginNativeScreenShareRequest(
        Object requestId,
        JSONObject request,
        NativeCallSession captureInput
    ) {
        if (!callActive) {
            throw new IllegalStateException("screen-share-requires-call");
        }
        // A share already running is answered with its id instead of starting a second one;
        // failures building that reply are ignored.
        if (nativeScreenShare != null) {
            try {
                sendNativeBridgeReply(
                    requestId,
                    true,
                    new JSONObject().put("session", nativeScreenShare.id()),
                    ""
                );
            } catch (Exception ignored) {
            }
            return;
        }
        // Only one screen share request may await the system prompt or service start.
        if (pendingScreenPermissionOwner != null || pendingScreenShareRequestId != null) {
            throw new IllegalStateException("screen-share-pending");
        }
        var codec = request.optString("preferredCodec", "").trim();
        var codecSignature = request.optString("preferredCodecSignature", "").trim();
        var maxBitrateBps = request.optInt("maxBitrateBps", 0);
        var maxFramerate = request.optInt("maxFramerate", 0);
        // The policy is checked only for a standalone share. Missing fields fall back to "" and 0
        // and so fail: the codec must be 1-16 chars after trimming, the signature 1-1024 chars,
        // the bitrate at least 0 (0 allowed) and the framerate 1-60.
        if (captureInput == null
            && (codec.isEmpty() || codec.length() > 16
            || codecSignature.isEmpty() || codecSignature.length() > 1024
            || maxBitrateBps < 0 || maxFramerate < 1 || maxFramerate > 60)) {
            throw new IllegalArgumentException("screen-share-policy");
        }
        // Pending state is filled in before the system service lookup, so clearPendingScreenShare
        // can still reply to this request id on failure.
        pendingPrimaryScreen = captureInput;
        pendingScreenShareRequestId = requestId;
        // The service owner token joins session, generation and request id, e.g. "s1", 2 and 9
        // give "s1:2:9". Start and stop calls carry it, so each capture names its own service use.
        screenShareServiceOwner = nativeBridgeSession + ":" + nativeCallGeneration
            + ":" + requestId;
        pendingScreenShareBridgeSession = nativeBridgeSession;
        pendingScreenShareCodec = codec;
        pendingScreenShareCodecSignature = codecSignature;
        pendingScreenShareMaxBitrateBps = maxBitrateBps;
        pendingScreenShareMaxFramerate = maxFramerate;
        var projections = getSystemService(MediaProjectionManager.class);
        if (projections == null) {
            clearPendingScreenShare("screen-share-unavailable");
            return;
        }
        try {
            // From API 34 the capture intent is tied to the default display config.
            var intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ? projections.createScreenCaptureIntent(
                MediaProjectionConfig.createConfigForDefaultDisplay()
            )
                : projections.createScreenCaptureIntent();
            beginNativePromptTransition();
            pendingScreenPermissionOwner = new NativeCallOwner();
            startActivityForResult(intent, SCREEN_SHARE_REQUEST);
        } catch (Exception failure) {
            pendingScreenPermissionOwner = null;
            cancelNativePromptTransition();
            clearPendingScreenShare("screen-share-unavailable");
        }
    }

    /**
     * The owner is taken and cleared first, so a second result for the same prompt finds nothing
     * pending and returns early.
     */
    private void finishScreenSharePermission(int resultCode, Intent data) {
        var owner = pendingScreenPermissionOwner;
        pendingScreenPermissionOwner = null;
        if (pendingScreenShareRequestId == null) {
            return;
        }
        if (owner == null || !owner.current()) {
            clearPendingScreenShare("screen-share-stale");
            return;
        }
        if (resultCode != RESULT_OK || data == null) {
            clearPendingScreenShare("screen-share-denied");
            return;
        }
        if (!nativeRequestCurrent(pendingScreenShareRequestId)
            || !pendingScreenShareBridgeSession.equals(nativeBridgeSession)
            || nativeBridgePort == null || !callActive || screenShareServiceOwner.isEmpty()) {
            clearPendingScreenShare("screen-share-stale");
            return;
        }
        // Projection data is stored before the service starts. clearPendingScreenShare uses its
        // presence to know the service must be stopped.
        try {
            pendingScreenProjectionData = data;
            ScreenShareForegroundService.start(this, screenShareServiceOwner);
        } catch (Exception failure) {
            clearPendingScreenShare("screen-share-start-failed");
        }
    }

    /**
     * Runs once the foreground service has started. The pending values are read first and cleared
     * only after the request is confirmed current, so a stale start still replies through
     * clearPendingScreenShare.
     */
    private void completeNativeScreenShareStart() {
        var requestId = pendingScreenShareRequestId;
        var projectionData = pendingScreenProjectionData;
        var codec = pendingScreenShareCodec;
        var codecSignature = pendingScreenShareCodecSignature;
        var maxBitrateBps = pendingScreenShareMaxBitrateBps;
        var maxFramerate = pendingScreenShareMaxFramerate;
        var captureInput = pendingPrimaryScreen;
        if (requestId == null || projectionData == null) {
            return;
        }
        if (!nativeRequestCurrent(requestId)
            || !pendingScreenShareBridgeSession.equals(nativeBridgeSession)
            || nativeBridgePort == null || !callActive) {
            clearPendingScreenShare("screen-share-stale");
            return;
        }
        pendingScreenShareRequestId = null;
        pendingPrimaryScreen = null;
        pendingScreenShareBridgeSession = "";
        pendingScreenProjectionData = null;
        pendingScreenShareCodec = "";
        pendingScreenShareCodecSignature = "";
        pendingScreenShareMaxBitrateBps = 0;
        pendingScreenShareMaxFramerate = 0;
        if (captureInput != null) {
            var captureOwner = new NativeCallOwner();
            var serviceOwner = screenShareServiceOwner;
            // The primary call was replaced while the prompt or service start was pending, so this
            // capture input no longer belongs to any call.
            if (captureInput != primaryCall) {
                ScreenShareForegroundService.stop(this, serviceOwner);
                sendNativeBridgeReply(requestId, false, JSONObject.NULL, "screen-share-stale");
                return;
            }
            // On a revoked track, slots showing it are unbound before release, and only while this
            // call is still primary.
            captureInput.screen(projectionData, trackId -> runOnUiThread(() -> {
                if (primaryCall != captureInput) return;
                for (var media : nativeVideoSlots.values()) {
                    if (media.trackId().equals(trackId)) media.bind(null);
                }
                captureInput.release(trackId).exceptionally(failure -> {
                    Log.w("AegisCall", "Revoked screen release failed", failure);
                    return null;
                });
            }), () -> runOnUiThread(() -> {
                ScreenShareForegroundService.stop(this, serviceOwner);
                // A newer request may already have reserved the next owner;
                // only clear the owner while it is still this capture's.
                if (serviceOwner.equals(screenShareServiceOwner)) {
                    screenShareServiceOwner = "";
                }
            })).whenComplete((track, error) -> runOnUiThread(() -> {
                // The page or call moved on while capture started: the new track is released and
                // no reply is sent.
                if (!captureOwner.current() || primaryCall != captureInput) {
                    if (track != null) captureInput.release(track.id);
                    return;
                }
                if (error != null) {
                    ScreenShareForegroundService.stop(this, serviceOwner);
                    sendNativeBridgeReply(
                        requestId,
                        false,
                        JSONObject.NULL,
                        "screen-share-start-failed"
                    );
                    return;
                }
                sendNativeBridgeReply(requestId, true, track.describe(), "");
            }));
            return;
        }
        try {
            var session = new NativeScreenShareSession(
                this,
                nativeRtc(),
                projectionData,
                maxBitrateBps,
                maxFramerate,
                codec,
                codecSignature,
                new NativeScreenShareListener()
            );
            // Assigned before start(), so the catch block can stop a session that failed partway.
            nativeScreenShare = session;
            session.start();
            sendNativeBridgeReply(requestId, true, new JSONObject().put("session", session.id()), "");
        } catch (Exception failure) {
            var started = nativeScreenShare;
            nativeScreenShare = null;
            if (started != null) {
                try {
                    started.stop();
                } catch (Exception stopFailure) {
                    failure.addSuppressed(stopFailure);
                }
            }
            ScreenShareForegroundService.stop(this, screenShareServiceOwner);
            sendNativeBridgeReply(requestId, false, JSONObject.NULL, "screen-share-start-failed");
        }
    }

    private void clearPendingScreenShare(String error) {
        var requestId = pendingScreenShareRequestId;
        // The service only runs once projection data was stored, so it is stopped only in that
        // case.
        var stopService = pendingScreenProjectionData != null;
        pendingScreenShareRequestId = null;
        pendingPrimaryScreen = null;
        pendingScreenShareBridgeSession = "";
        pendingScreenProjectionData = null;
        pendingScreenShareCodec = "";
        pendingScreenShareCodecSignature = "";
        pendingScreenShareMaxBitrateBps = 0;
        pendingScreenShareMaxFramerate = 0;
        if (stopService) {
            ScreenShareForegroundService.stop(this, screenShareServiceOwner);
        }
        if (requestId != null) {
            sendNativeBridgeReply(requestId, false, JSONObject.NULL, error);
        }
    }

    private NativeScreenShareSession requireScreenSession(String session) {
        var active = nativeScreenShare;
        if (active == null || session == null || !active.id().equals(session)) {
            throw new IllegalArgumentException("screen-share-session");
        }
        return active;
    }

    /**
     * Covers both share paths: screen slots of the primary call are unbound before its screen
     * track is retired, then any standalone session is stopped.
     */
    private void stopNativeScreenShare() {
        var primary = primaryCall;
        if (primary != null) {
            for (var media : nativeVideoSlots.values()) {
                if (media.screen()) media.bind(null);
            }
            primary.stopScreen().exceptionally(failure -> {
                Log.w("AegisCall", "Screen retirement failed", failure);
                return null;
            });
        }
        var active = nativeScreenShare;
        nativeScreenShare = null;
        if (active != null) try { active.stop(); } catch (Exception ignored) {}
        ScreenShareForegroundService.stop(this, screenShareServiceOwner);
        screenShareServiceOwner = "";
    }

    private NativeCameraSession requireCameraSession(String session) {
        var active = nativeCamera;
        if (active == null || session == null || !active.id().equals(session)) {
            throw new IllegalArgumentException("camera-session");
        }
        return active;
    }

    /**
     * The field is cleared before stop(), so it reads null even if stop() throws. Stop failures
     * are ignored.
     */
    private void stopNativeCamera() {
        var active = nativeCamera;
        nativeCamera = null;
        if (active != null) {
            try {
                active.stop();
            } catch (Exception ignored) {
            }
        }
    }

    private NativeMicrophoneSession requireMicrophoneSession(String session) {
        var active = nativeMicrophone;
        if (active == null || session == null || !active.id().equals(session)) {
            throw new IllegalArgumentException("microphone-session");
        }
        return active;
    }

    /**
     * Cleared before stop() for the same reason; stop failures are ignored.
     */
    private void stopNativeMicrophone() {
        var active = nativeMicrophone;
        nativeMicrophone = null;
        if (active != null) {
            try {
                active.stop();
            } catch (Exception ignored) {
            }
        }
    }

    private NativeAudioPlaybackSession requireAudioPlaybackSession(String session) {
        var active = nativeAudioPlayback;
        if (active == null || session == null || !active.id().equals(session)) {
            throw new IllegalArgumentException("playback-session");
        }
        return active;
    }

    /**
     * Cleared before stop() for the same reason; stop failures are ignored.
     */
    private void stopNativeAudioPlayback() {
        var active = nativeAudioPlayback;
        nativeAudioPlayback = null;
        if (active != null) {
            try {
                active.stop();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Detaches the primary call and its pending data frames, then retires it
     * through the foreground service when one is bound.
     */
    private CompletableFuture<Void> retirePrimaryCall() {
        closeNativeVideoSlots();
        var retired = primaryCall;
        primaryCall = null;
        // The map and byte counter are reset together under the map's lock, so the counter never
        // outlives the frames it counts.
        synchronized (nativeDataPending) {
            nativeDataPending.clear();
            nativeDataBytes.set(0);
        }
        if (retired != null) {
            var service = primaryService;
            // With nothing to retire, the previous retirement future is kept, so callers can still
            // wait on the earlier call's teardown.
            primaryRetirement = service == null
                ? retired.close()
                : service.releasePrimary(retired);
        }
        // Only logs. The returned future is the original, so callers still see the failure.
        primaryRetirement.exceptionally(failure -> {
            Log.e("AegisCall", "Native session retirement failed", failure);
            return null;
        });
        return primaryRetirement;
    }

  /**
   * The peer is chosen in this order: the payload's own "peer", then the peer being delivered on
   * this thread, then the call's main peer. Events for peers the call no longer owns are dropped;
   * an empty peer still passes.
   */
  private void primaryEvent(NativeCallOwner owner, String type, JSONObject payload) {
    try {
      NativeCallSession call = primaryCall;
      String active = deliveringNativePeer.get();
      if (call == null || !owner.current()) return;
      String peer = call.peerId();
      if (payload.has("peer")) peer = payload.optString("peer");
      else if (active != null) peer = active;
      if (!peer.isEmpty() && !call.ownsPeer(peer)) return;
      payload.put("peer", peer);
      sendOwnedNativeBridgeEvent(owner, "primary-" + type, payload);
    } catch (Exception cause) {
      Log.e("AegisCall", "Native event serialization failed", cause);
    }
  }

  /**
   * Turns JSON failures into unchecked exceptions so listener callbacks can build payloads without
   * declaring them.
   */
  private static JSONObject valueObject(String name, Object value) {
    try {
      return new JSONObject().put(name, value);
    } catch (Exception cause) {
      throw new IllegalArgumentException("native-event", cause);
    }
  }

  private NativeCallSession primaryCall() {
    if (primaryCall != null) return primaryCall;
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER))
      throw new IllegalStateException("native-binary-bridge-unavailable");
    // A native call cannot start while any of the separate camera, microphone, playback or screen
    // sessions is still held.
    if (nativeCamera != null || nativeMicrophone != null || nativeAudioPlayback != null
      || nativeScreenShare != null) throw new IllegalStateException("legacy-media-still-owned");
    NativeCallOwner owner = new NativeCallOwner();
    if (primaryService == null) throw new IllegalStateException("native-service-unavailable");
    // The key joins session and generation, for example "abc:3" for session "abc" at generation 3.
    primaryCall = primaryService.acquirePrimary(nativeBridgeSession + ":" + nativeCallGeneration,
      new NativeCallSession.Listener() {
        // Restores the outer peer after nested deliveries and removes the value when there was
        // none, so no peer stays attached to a reused thread.
        public void withPeer(String peer, Runnable delivery) {
          String previous = deliveringNativePeer.get();
          deliveringNativePeer.set(peer);
          try { delivery.run(); } finally {
            if (previous == null) deliveringNativePeer.remove();
            else deliveringNativePeer.set(previous);
          }
        }

        public void candidate(IceCandidate candidate) {
          JSONObject event = valueObject("candidate", candidate.sdp);
          try {
            event.put("sdpMid", candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex);
          } catch (Exception cause) { throw new IllegalStateException(cause); }
          primaryEvent(owner, "candidate", event);
        }
        public void connection(PeerConnection.PeerConnectionState state) {
          primaryEvent(owner, "connection", valueObject("state", state.toString().toLowerCase(
            Locale.ROOT)));
        }
        public void signaling(PeerConnection.SignalingState state) {
          // Enum names are lowercased and hyphenated, so HAVE_LOCAL_OFFER is sent as
          // "have-local-offer".
          primaryEvent(owner, "signaling", valueObject("state", state.toString().toLowerCase(
            Locale.ROOT).replace('_', '-')));
        }
        public void gathering(PeerConnection.IceGatheringState state) {
          primaryEvent(owner, "gathering", valueObject("state", state.toString().toLowerCase(
            Locale.ROOT)));
        }
        public void ice(PeerConnection.IceConnectionState state) {
          primaryEvent(owner, "ice", valueObject("state", state.toString().toLowerCase(
            Locale.ROOT)));
        }
        public void track(MediaStreamTrack track) {
          // Every audio track the call reports gets the volume cap as it stands at that moment.
          if (track instanceof AudioTrack) ((AudioTrack) track).setVolume(getVolumeCap());
        }
        public void dataState(DataChannel.State state, long bufferedAmount) {
          JSONObject event = valueObject("state", state.toString().toLowerCase(Locale.ROOT));
          try { event.put("bufferedAmount", bufferedAmount); } catch (Exception cause) {
            throw new IllegalStateException(cause);
          }
          primaryEvent(owner, "data", event);
        }
        public void message(byte[] payload, boolean binary) { postNativeData(owner, payload,
          binary); }
        public void error(String message) { primaryEvent(owner, "error", valueObject("error",
          message)); }
        public void media(String type, JSONObject payload) { primaryEvent(owner, type, payload); }
      }, nativeRtcEngine);
    // The engine is passed to the first acquisition only; later acquisitions pass null.
    nativeRtcEngine = null;
    return primaryCall;
  }

  private void handlePrimaryCallCommand(Object id, String action, JSONObject message)
    throws Exception {
    NativeCallOwner owner = new NativeCallOwner();
    if ("dataAck".equals(action)) {
      int sequence = message.optInt("sequence");
      // A missing, unknown or repeated sequence removes nothing and leaves the byte count
      // unchanged; a missing sequence reads as 0.
      synchronized (nativeDataPending) {
        NativePendingFrame frame = nativeDataPending.remove(sequence);
        if (frame != null) nativeDataBytes.addAndGet(-frame.size());
      }
      sendNativeBridgeReply(id, true, true, "");
      return;
    }
    CompletableFuture<?> operation;
    if ("close".equals(action)) {
      nativePrimaryRetiredGeneration = nativeCallGeneration;
      operation = retirePrimaryCall();
    } else {
      // After "close" the retired generation equals the current one. Teardown commands then
      // succeed as no-ops, and every other command fails until the generation changes.
      if (nativePrimaryRetiredGeneration == nativeCallGeneration) {
        if ("release".equals(action) || "closePeer".equals(action)) {
          sendNativeBridgeReply(id, true, true, "");
          return;
        }
        throw new IllegalStateException("native-call-retired");
      }
      // While the service is not bound, the command is replayed in full once binding settles. If
      // the ready future is already done and there is still no service, it fails at once.
      if (primaryService == null) {
        if (primaryServiceReady.isDone()) throw new IllegalStateException(
          "native-service-unavailable");
        primaryServiceReady.whenComplete((value, cause) -> runOnUiThread(() -> {
          if (!owner.current()) return;
          if (cause != null) sendNativeBridgeReply(id, false, JSONObject.NULL,
            "native-service-unavailable");
          else try {
            handlePrimaryCallCommand(id, action, message);
          } catch (Exception delivered) { sendNativeBridgeReply(id, false, JSONObject.NULL,
            delivered.getMessage()); }
        }));
        return;
      }
      // A new call must not be acquired while the previous one is still retiring, so the command
      // is replayed after retirement ends.
      if (!primaryRetirement.isDone()) {
        primaryRetirement.whenComplete((value, cause) -> runOnUiThread(() -> {
          if (!owner.current()) return;
          if (cause != null) sendNativeBridgeReply(id, false, JSONObject.NULL,
            failureCode(cause));
          else try {
            handlePrimaryCallCommand(id, action, message);
          } catch (Exception delivered) { sendNativeBridgeReply(id, false, JSONObject.NULL,
            delivered.getMessage()); }
        }));
        return;
      }
      // Retirement is already done here, so join never blocks; it rethrows if retirement failed.
      primaryRetirement.join();
      NativeCallSession call = primaryCall();
      switch (action) {
        case "replace":
          // A missing peer reads as "" for the ownership check, and getString below then throws.
          if (!call.ownsPeer(message.optString("peer"))) throw new IllegalStateException(
            "native-peer-retired");
          operation = call.replace(message.getString("peer"), message.getString("kind"),
            message.optString("id"));
          break;
        case "release":
          if (message.has("peer") && !call.ownsPeer(message.optString("peer")))
            throw new IllegalStateException("native-peer-retired");
          for (NativeVideoSlot slot : nativeVideoSlots.values())
            if (slot.trackId().equals(message.getString("id"))) slot.bind(null);
          operation = call.release(message.getString("id"), message.optString("peer"));
          break;
        case "closePeer":
          // Remote video slots are unbound only when the call's main peer is closed.
          if (call.peerId().equals(message.optString("peer"))) {
            for (NativeVideoSlot slot : nativeVideoSlots.values()) if (slot.remote()) slot.bind(null);
          }
          // remove(key, value) subtracts a frame's size only if this loop removed it, so a racing
          // dataAck cannot subtract the same frame twice.
          synchronized (nativeDataPending) {
            for (Map.Entry<Integer, NativePendingFrame> entry : nativeDataPending.entrySet())
              if (entry.getValue().peer().equals(message.optString("peer")) && nativeDataPending
                  .remove(entry.getKey(), entry.getValue()))
                nativeDataBytes.addAndGet(-entry.getValue().size());
          }
          operation = call.closePeer(message.getString("peer"));
          break;
        case "enabled": operation = call.enabled(message.getString("id"), message.optString(
          "peer"), message.getBoolean("enabled")); break;
        case "codecSupport": operation = call.codecSupport(message); break;
        case "constraints": operation = call.constraints(message.getString("id"), message
          .getJSONObject("constraints")); break;
        case "track": operation = call.describe(message.getString("id")); break;
        case "promotionState": operation = call.promotionState(message.getString("peer")); break;
        case "present":
          presentNativeVideo(id, owner, call, message);
          return;
        case "screen":
          beginNativeScreenShareRequest(id, message, call);
          return;
        case "camera": {
          JSONArray devices = NativeCameraCatalog.inventory(this);
          JSONObject device = null;
          for (int index = 0; index < devices.length(); index += 1) {
            JSONObject entry = devices.getJSONObject(index);
            // The requested deviceId must match an id in the current inventory; otherwise the
            // request is rejected.
            if (entry.optString("id").equals(message.optString("deviceId"))) {
              device = entry;
              break;
            }
          }
          if (device == null) throw new IllegalArgumentException("native-camera-device");
          int width = message.optInt("width", 1280), height = message.optInt("height", 720),
            frameRate = message.optInt("frameRate", 30);
          // Accepted ranges are width 160–3840, height 120–3840 and 1–120 fps. The defaults are
          // 1280x720 at 30 fps, and zoom defaults to 1 when the device gives none.
          if (width < 160 || width > 3840 || height < 120 || height > 3840 || frameRate < 1
            || frameRate > 120) throw new IllegalArgumentException("native-camera-format");
          operation = call.camera(device.getString("id"), (float) device.optDouble("minimumZoom",
            1d), (float) device.optDouble("maximumZoom", 1d), device.optString("facing"), width,
            height, frameRate).thenApply(NativeCallMedia.Track::describe);
          break;
        }
        case "microphone":
          operation = call.microphone().thenApply(NativeCallMedia.Track::describe);
          break;
        case "promotePeer":
          operation = call.promotePeer(message.getString("peer")).thenCompose(ignored -> {
            CompletableFuture<Void> result = new CompletableFuture<>();
            runOnUiThread(() -> {
              try {
                // Ownership steps run on the UI thread after promotion, and they fail if the call
                // was replaced or retired while promotion was pending.
                if (primaryCall != call || call.retired()) throw new IllegalStateException(
                  "native-peer-retired");
                beginCallOwnership();
                audioRoutes.resumeAudioFocus();
                result.complete(null);
              } catch (Exception ownershipFailure) {
                result.completeExceptionally(ownershipFailure);
              }
            });
            return result;
          });
          break;
        case "createPeer": {
          List<PeerConnection.IceServer> servers = new ArrayList<>();
          JSONArray entries = message.optJSONArray("iceServers");
          if (entries != null) for (int index = 0; index < entries.length(); index += 1) {
            Object raw = entries.getJSONObject(index).opt("urls");
            // A single "urls" string is wrapped so it is handled like a list.
            JSONArray urls = raw instanceof JSONArray
              ? (JSONArray) raw : new JSONArray().put(raw);
            for (int cursor = 0; cursor < urls.length(); cursor += 1) {
              String url = urls.getString(cursor);
              // Only STUN URLs are accepted. One URL of any other scheme rejects the whole
              // createPeer.
              if (!url.startsWith("stun:") && !url.startsWith("stuns:")) throw new
                IllegalArgumentException("native-direct-ice-only");
              servers.add(PeerConnection.IceServer.builder(url).createIceServer());
            }
          }
          operation = call.createPeer(message.getString("peer"), servers, false,
            message.optBoolean("prospective", false));
          break;
        }
        case "snapshot":
        case "presentation": {
          // Slot state is read on the UI thread before the asynchronous snapshot, so the reply
          // pairs tracks with the slots as they were at request time.
          JSONObject slots = new JSONObject();
          for (Map.Entry<String, NativeVideoSlot> entry : nativeVideoSlots.entrySet())
            slots.put(entry.getKey(), entry.getValue().snapshot());
          operation = "snapshot".equals(action) ? call.snapshot().thenApply(tracks -> {
            try {
              return new JSONObject().put("tracks", tracks)
                .put("presentation", slots).put("screenLock", call.screenLockState());
            } catch (Exception cause) { throw new IllegalStateException(cause); }
          }) : CompletableFuture.completedFuture(slots);
          break;
        }
        default:
          operation = call.peerCommand(message.getString("peer"), action, message);
          break;
      }
    }
    // Replies are posted on the UI thread and dropped if the owner is no longer current. A null
    // result is sent as true.
    operation.whenComplete((value, cause) -> runOnUiThread(() -> {
      if (!owner.current()) return;
      if (cause != null) sendNativeBridgeReply(id, false, JSONObject.NULL, failureCode(cause));
      else {
        try {
          Object reply = value == null ? Boolean.TRUE : value;
          if (value instanceof SessionDescription) reply = new JSONObject()
            .put("type", ((SessionDescription) value).type.canonicalForm())
            .put("sdp", ((SessionDescription) value).description);
          else if (value instanceof RTCStatsReport) {
            JSONArray stats = new JSONArray();
            reply = stats;
            for (RTCStats item : ((RTCStatsReport) value)
              .getStatsMap().values())
              stats.put(new JSONObject(item.getMembers()).put("id", item.getId())
                .put("type", item.getType()).put("timestamp", item.getTimestampUs() / 1000d));
          }
          sendNativeBridgeReply(id, true, reply, "");
        } catch (Exception delivered) {
          sendNativeBridgeReply(id, false, JSONObject.NULL, delivered.getMessage());
        }
      }
    }));
  }

  private void closeNativeVideoSlots() {
    for (NativeVideoSlot slot : nativeVideoSlots.values()) {
      // Each slot is closed on its own, so one failure does not leave later slots open.
      try { slot.close(); } catch (Exception cause) {
        Log.e("AegisCall", "Video surface retirement failed", cause);
      }
    }
    nativeVideoSlots.clear();
    nativeVideoRevisions.clear();
    if (nativeVideoLayer != null) nativeVideoLayer.removeAllViews();
    if (webView != null) webView.setBackgroundColor(Color.BLACK);
  }

  /**
   * Per-peer cap on bytes waiting to reach the page: 1,048,576 bytes.
   */
  private static final int NATIVE_DATA_BYTES = 1_024 * 1_024;


  private NativeRtcEngine nativeRtc() {
    if (nativeRtcEngine == null) {
      nativeRtcEngine = new NativeRtcEngine(this);
    }
    return nativeRtcEngine;
  }

  /**
   * Runs on the UI thread. Replies go through sendNativeBridgeReply; errors thrown before the
   * async lookup are left to the caller.
   */
  private void presentNativeVideo(
      Object request,
      NativeCallOwner owner,
      NativeCallSession session,
      JSONObject message)
      throws Exception {
    if (!owner.current() || primaryCall != session || session.retired()) {
      throw new IllegalStateException("native-call-retired");
    }
    String slot = message.getString("slot");
    if (!"localVideo".equals(slot) && !"remoteVideo".equals(slot)) {
      throw new IllegalArgumentException("native-video-slot");
    }
    int videoAttachmentRevision = message.optInt("videoAttachmentRevision", 0);
    if (videoAttachmentRevision < 0) {
      throw new IllegalArgumentException("native-video-attachment-revision");
    }
    // The revision is taken before any async work, so a later request for the same slot supersedes
    // this one even if its track resolves first.
    int revision = nativeVideoRevisions.getOrDefault(slot, 0) + 1;
    nativeVideoRevisions.put(slot, revision);
    String trackId = message.optString("id");
    boolean visible = message.optBoolean("visible");
    boolean retainSurface = message.optBoolean("retainSurface");
    // An empty id, or a slot that is neither visible nor keeping its surface, unbinds and hides
    // the slot; the surface object is kept for reuse.
    if (trackId.isEmpty() || (!visible && !retainSurface)) {
      NativeVideoSlot hidden = nativeVideoSlots.get(slot);
      if (hidden != null) {
        hidden.bind(null);
        hidden.setVisibility(View.GONE);
      }
      sendNativeBridgeReply(request, true, true, "");
      return;
    }
    double viewportWidth = message.optDouble("viewportWidth", 0);
    if (!Double.isFinite(viewportWidth) || viewportWidth < 1) {
      throw new IllegalArgumentException("native-video-viewport");
    }
    // Page coordinates are CSS pixels. With a 1080 px wide WebView and viewportWidth 360, scale is
    // 3, so a rect 100 wide becomes 300 px.
    float scale = (float) (webView.getWidth() / viewportWidth);
    int rectLeft = (int) Math.round(message.optDouble("left") * scale);
    int rectTop = (int) Math.round(message.optDouble("top") * scale);
    int rectWidth = (int) Math.round(message.optDouble("width") * scale);
    int rectHeight = (int) Math.round(message.optDouble("height") * scale);
    if (rectWidth < 1
        || rectHeight < 1
        || rectWidth > webView.getWidth() * 2
        || rectHeight > webView.getHeight() * 2) {
      throw new IllegalArgumentException("native-video-bounds");
    }
    NativeVideoSlot existing = nativeVideoSlots.get(slot);
    NativeCallMedia.Track current = existing == null ? null : existing.boundTrack();
    // Same live track already bound (and, if remote, owned by this session's peer): only
    // reposition, skipping the async lookup and rebind.
    if (current != null
        && !current.retired
        && trackId.equals(current.id)
        && (!current.remote
            || session.peerId().equals(current.peerOwner))) {
      session.presentationSource(current, message.optBoolean("screenSource"));
      projectNativeVideo(
          existing,
          message,
          rectLeft,
          rectTop,
          rectWidth,
          rectHeight,
          scale,
          videoAttachmentRevision);
      // Must come after projectNativeVideo, which resets alpha from "opacity"; alpha 0 keeps a
      // retained surface attached but unseen.
      if (!visible) {
        existing.setAlpha(0);
      }
      sendNativeBridgeReply(request, true, existing.snapshot(), "");
      return;
    }
    session.track(trackId).whenComplete((track, failure) -> runOnUiThread(() -> {
      // The session or bridge may have changed while the track resolved; a stale result is dropped
      // without a reply.
      if (!owner.current() || primaryCall != session || session.retired()) {
        return;
      }
      if (failure != null) {
        sendNativeBridgeReply(request, false, JSONObject.NULL, failureCode(failure));
        return;
      }
      if (track.retired
          || nativeVideoRevisions.getOrDefault(slot, 0) != revision) {
        sendNativeBridgeReply(
            request, false, JSONObject.NULL, "native-presentation-superseded");
        return;
      }
      try {
        NativeVideoSlot surface = nativeVideoSlots.get(slot);
        if (surface == null) {
          surface = new NativeVideoSlot(this, session.eglContext(), slot);
          nativeVideoSlots.put(slot, surface);
          nativeVideoLayer.addView(surface);
        }
        session.presentationSource(track, message.optBoolean("screenSource"));
        surface.bind(track);
        projectNativeVideo(
            surface,
            message,
            rectLeft,
            rectTop,
            rectWidth,
            rectHeight,
            scale,
            videoAttachmentRevision);
        if (!visible) {
          surface.setAlpha(0);
        }
        sendNativeBridgeReply(request, true, surface.snapshot(), "");
      } catch (Exception error) {
        sendNativeBridgeReply(request, false, JSONObject.NULL, error.getMessage());
      }
    }));
  }

  /**
   * Rejects the whole transform on any non-finite or out-of-range value before touching the
   * surface, so a bad message leaves the previous placement intact.
   */
  private void projectNativeVideo(
      NativeVideoSlot surface,
      JSONObject message,
      int rectLeft,
      int rectTop,
      int rectWidth,
      int rectHeight,
      float scale,
      int attachmentRevision) {
    // Without a source size the surface takes the rect size in CSS pixels, e.g. width 300 px /
    // scale 3 = 100.
    double sourceWidth = message.optDouble("sourceWidth", rectWidth / scale);
    double sourceHeight = message.optDouble("sourceHeight", rectHeight / scale);
    double scaleX = message.optDouble("scaleX", 1);
    double scaleY = message.optDouble("scaleY", 1);
    double rotation = message.optDouble("rotation", 0);
    // Limit is twice the larger WebView side, e.g. 2 × 2400 = 4800 px.
    int maximumPixels = Math.max(webView.getWidth(), webView.getHeight()) * 2;
    if (!Double.isFinite(sourceWidth)
        || !Double.isFinite(sourceHeight)
        || sourceWidth < 1
        || sourceHeight < 1
        || sourceWidth * scale > maximumPixels
        || sourceHeight * scale > maximumPixels
        || !Double.isFinite(scaleX)
        || !Double.isFinite(scaleY)
        || scaleX <= 0
        || scaleY <= 0
        || scaleX > 2
        || scaleY > 2
        || !Double.isFinite(rotation)) {
      throw new IllegalArgumentException("native-video-transform");
    }
    int sourcePixelWidth = Math.max(1, (int) Math.round(sourceWidth * scale));
    int sourcePixelHeight = Math.max(1, (int) Math.round(sourceHeight * scale));
    surface.setVideoAttachmentRevision(attachmentRevision);
    surface.place(
        0,
        0,
        sourcePixelWidth,
        sourcePixelHeight,
        (float) message.optDouble("radius", 0) * scale,
        message.optBoolean("mirror"));
    surface.setContentRotation(message.optInt("contentRotation", 0));
    double blur = message.optDouble("blurRadius", 0);
    surface.setBackdropBlur(
        Double.isFinite(blur) ? (float) Math.max(0, Math.min(24, blur)) * scale : 0);
    // The surface is sized to the source and centred in the rect: rect 300 px wide at left 0 with
    // source 200 px gives translation 50.
    surface.setTranslationX(
        rectLeft + (rectWidth - sourcePixelWidth) / 2f);
    surface.setTranslationY(
        rectTop + (rectHeight - sourcePixelHeight) / 2f);
    // Pivot at the centre so scaleX/scaleY and rotation turn the video about its middle, matching
    // the page's centred placement.
    surface.setPivotX(sourcePixelWidth / 2f);
    surface.setPivotY(sourcePixelHeight / 2f);
    surface.setScaleX((float) scaleX);
    surface.setScaleY((float) scaleY);
    surface.setRotation((float) rotation);
    // Tiles sit above non-tile slots.
    surface.setZ(message.optBoolean("tile") ? 1 : 0);
    double opacity = message.optDouble("opacity", 1);
    surface.setAlpha(
        Double.isFinite(opacity) ? (float) Math.max(0, Math.min(1, opacity)) : 1);
    surface.setVisibility(View.VISIBLE);
    // A transparent WebView lets views drawn behind it show through.
    webView.setBackgroundColor(Color.TRANSPARENT);
  }

  private void handleNativeDataMessage(WebMessagePortCompat source, byte[] bytes) {
    // Frames arriving on a port that has since been replaced or closed are ignored.
    if (source != nativeBridgePort) {
      return;
    }
    try {
      NativeDataFrame frame = NativeDataFrame.decode(bytes);
      NativeCallSession call = primaryCall;
      // Frames stamped with an older call generation, or for a peer this call does not own, are
      // dropped silently.
      if (frame.generation != nativeCallGeneration
          || call == null
          || !call.ownsPeer(frame.peer)) {
        return;
      }
      NativeCallOwner owner = new NativeCallOwner();
      nativeRequestOwners.put(frame.request, owner);
      call.send(frame.peer, frame.payload, frame.binary).whenComplete((payload, failure) -> {
        runOnUiThread(() -> {
          if (!owner.current()) {
            return;
          }
          sendNativeBridgeReply(
              frame.request, failure == null, payload, failure == null ? "" : failureCode(failure));
        });
      });
    } catch (Exception error) {
      Log.w("AegisCall", "Rejected native data frame", error);
    }
  }

  private void postNativeData(NativeCallOwner owner, byte[] payload, boolean binary) {
    NativeCallSession call = primaryCall;
    if (call == null || !owner.current()) {
      return;
    }
    // While a peer's data is being delivered on this thread, frames go back to that peer;
    // otherwise to the session's own peer.
    String delivering = deliveringNativePeer.get();
    String peer = delivering == null ? call.peerId() : delivering;
    if (!call.ownsPeer(peer)) {
      return;
    }
    // Sequence is taken outside the lock, so entries may be inserted out of order; incrementAndGet
    // wraps negative past Integer.MAX_VALUE, which the check below treats as overflow.
    int sequence = nativeDataSequence.incrementAndGet();
    synchronized (nativeDataPending) {
      // Rechecked under the lock because the call, owner or peer may have changed since the first
      // check.
      if (primaryCall != call || !owner.current() || !call.ownsPeer(peer)) {
        return;
      }
      int peerBytes = nativeDataPending.values().stream()
          .filter(entry -> entry.peer().equals(peer))
          .mapToInt(NativePendingFrame::size)
          .sum();
      // Going over the per-peer budget closes that peer's data channel instead of queueing more.
      if (sequence < 1
          || peerBytes + payload.length > NATIVE_DATA_BYTES) {
        call.peerCommand(peer, "closeData", new JSONObject());
        primaryEvent(owner, "error", valueObject("error", "native-page-data-overflow"));
        return;
      }
      nativeDataBytes.addAndGet(payload.length);
      nativeDataPending.put(sequence, new NativePendingFrame(peer, payload.length));
    }
    NativeDataFrame frame =
        new NativeDataFrame(owner.generation, sequence, binary, peer, payload);
    runOnUiThread(() -> {
      boolean delivered = false;
      try {
        if (owner.current() && primaryCall == call && call.ownsPeer(peer)) {
          nativeBridgePort.postMessage(new WebMessageCompat(frame.encode()));
          delivered = true;
        }
      } catch (Exception error) {
        primaryEvent(owner, "error", valueObject("error", "native-page-data-delivery"));
      } finally {
        // Frames that were not handed to the page leave the pending budget here.
        if (!delivered) {
          synchronized (nativeDataPending) {
            // Delivered frames stay counted here.
            NativePendingFrame released = nativeDataPending.remove(sequence);
            if (released != null) {
              nativeDataBytes.addAndGet(-released.size());
            }
          }
        }
      }
    });
  }

  private void closeNativeBridge() {
    if (cancelIncomingUnlock != null) {
      cancelIncomingUnlock.run();
    }
    // The port is nulled before close so every NativeCallOwner.current() is already false and
    // handleNativeDataMessage rejects the old port.
    WebMessagePortCompat port = nativeBridgePort;
    nativeBridgePort = null;
    nativeBridgeSession = "";
    nativeRequestOwners.clear();
    if (port != null) {
      try {
        // A failing close must not stop the rest of the teardown below.
        port.close();
      } catch (Exception ignored) {
      }
    }
    retirePrimaryCall();
    if (nativeTones != null) {
      nativeTones.stopAll();
    }
    cancelNativeFileSave();
    clearPendingNativeMediaPermission("native-bridge-closed");
    clearPendingScreenShare("native-bridge-closed");
    stopNativeScreenShare();
    stopNativeCamera();
    stopNativeMicrophone();
    stopNativeAudioPlayback();
  }

  private void evaluate(String script) {
    // Script calls after the activity starts finishing are skipped.
    if (webView != null && !isFinishing() && !isDestroyed()) {
      webView.evaluateJavascript(script, null);
    }
  }

  /**
   * getPort() is -1 only when no port is written, so even an explicit ":443" is refused.
   */
  private static boolean isTrusted(Uri uri) {
    return uri != null
        && "https".equalsIgnoreCase(uri.getScheme())
        && "webapp.example".equalsIgnoreCase(uri.getHost())
        && uri.getPort() == -1;
  }

  private static String urlFromIntent(Intent intent) {
    Uri data = intent == null ? null : intent.getData();
    if (isTrusted(data)) {
      return data.toString();
    }
    if (data != null && "aegis".equalsIgnoreCase(data.getScheme())) {
      if ("home".equalsIgnoreCase(data.getHost())) {
        return "https://webapp.example/?home=1";
      }
      String line = data.getQueryParameter("line");
      String cap = data.getQueryParameter("cap");
      String key = data.getQueryParameter("k");
      // Join links need line of 1–80 chars, cap of 40–4096 chars, and k of exactly 43 chars, each
      // from the listed URL-safe sets.
      if ("join".equalsIgnoreCase(data.getHost())
          && line != null
          && line.matches("[A-Za-z0-9_-]{1,80}")
          && cap != null
          && cap.length() >= 40
          && cap.length() <= 4096
          && cap.matches("[A-Za-z0-9_.-]+")
          && key != null
          && key.matches("[A-Za-z0-9_-]{43}")) {
        // The key goes in the fragment, which browsers do not send to the server.
        return START_URL
            + "?line="
            + Uri.encode(line)
            + "&join=1&cap="
            + Uri.encode(cap)
            + "#k="
            + Uri.encode(key);
      }
      String migrationKey = data.getQueryParameter("m");
      if ("migration".equalsIgnoreCase(data.getHost())
          && migrationKey != null
          && migrationKey.length() <= 500_000
          && migrationKey.matches("[A-Za-z0-9_.-]+")) {
        // migrationKey is appended unencoded; its pattern already limits it to URL-safe
        // characters.
        return ORIGIN + "/migration?contact=1#m=" + migrationKey;
      }
      String candidate = data.getQueryParameter("url");
      if (candidate != null) {
        Uri target = Uri.parse(candidate);
        if (isTrusted(target)) {
          return target.toString();
        }
      }
    }
    // Anything unrecognised opens the home page rather than an external target.
    return START_URL;
  }

  private final class TrustedWebClient extends WebViewClient {
    @Override
    public void onPageStarted(WebView view, String url, Bitmap icon) {
      // Any navigation, trusted or not, voids an incoming-answer dispatch started for the previous
      // document.
      incomingDispatchDocumentGeneration += 1;
      incomingDispatchInFlight = false;
      if (isTrusted(Uri.parse(url))) {
        mainFrameLoadFailed = false;
        // Each trusted document starts without a bridge, so state from the previous page cannot
        // reach the new one.
        closeNativeBridge();
      }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      Uri target = request.getUrl();
      if (isTrusted(target)) {
        return false;
      }
      // Untrusted main-frame links open outside the app; untrusted subframe navigations are just
      // blocked.
      if (request.isForMainFrame()) {
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, target));
        } catch (Exception ignored) {
        }
      }
      return true;
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
      if (isTrusted(Uri.parse(url))) {
        dispatchPendingIncomingAnswer();
      }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // A page that failed to load is never recorded as the last committed URL and never gets the
      // web contract.
      if (isTrusted(Uri.parse(url)) && !mainFrameLoadFailed) {
        lastCommittedTrustedUrl = url;
        applySystemInsetsToPage();
        installWebContract();
        if (Log.isLoggable("AegisTiming", Log.DEBUG)) {
          evaluate(
              "(()=>{\n"
                  + "  if(window.__aegisCallTimingInstalled)return;\n"
                  + "  window.__aegisCallTimingInstalled=true;\n"
                  + "  for(const name of ['startMedia','acquireAvailableMedia','normalizeAcquiredCameraZoom',\n"
                  + "    'applySelectedCaptureTarget','claimEntryInvite','handleLobbyEventCore','roomAction',\n"
                  + "    'preflightRoom','ensureRoomKey','exchangeGuestAdmissionSession','connectRoom',\n"
                  + "    'flushSignalMessages','receiveOffer','receiveAnswer','buildCodecReport',\n"
                  + "    'receiveCodecReport','publishLocalDescription','announceLocalMediaReady','acceptPeerMediaReady']){\n"
                  + "    const original=window[name];if(typeof original!=='function')continue;\n"
                  + "    window[name]=async function(...args){\n"
                  + "      const at=Date.now();console.log('AegisTiming '+name+' start '+at);\n"
                  + "      if(name==='announceLocalMediaReady'||name==='acceptPeerMediaReady')try{\n"
                  + "        const expected=canonicalCallState.snapshot().peerExpectation,state=localMediaState(),token=connectionMediaReadyToken();\n"
                  + "        console.log('AegisReadiness '+[Number(remoteVideoReady),Number(remoteAudioReady),Number(pc?.connectionState==='connected'),\n"
                  + "          Number(remoteMediaExpectationSatisfied()),expected.revision||0,state.revision||0,\n"
                  + "          Number(localMediaReadyKey===mediaAckKey(token,expectedMediaReadyAck(token,expected))),\n"
                  + "          Number(peerMediaReadyKey===mediaAckKey(token,state)),Number(name==='acceptPeerMediaReady'&&validMediaReadyAck(args[0],state))].join(' '));\n"
                  + "      }catch{}\n"
                  + "      try{return await original.apply(this,args)}\n"
                  + "      finally{console.log('AegisTiming '+name+' done '+Date.now()+' '+(Date.now()-at))}\n"
                  + "    };\n"
                  + "  }\n"
                  + "})()\n");
        }
        dispatchPendingIncomingAnswer();
      }
    }

    @Override
    public void onReceivedError(
        WebView view, WebResourceRequest request, WebResourceError error) {
      if (request.isForMainFrame()) {
        mainFrameLoadFailed = true;
      }
    }

    @Override
    public void onReceivedHttpError(
        WebView view, WebResourceRequest request, WebResourceResponse response) {
      // Only 5xx responses count as failed loads; 4xx pages still finish normally.
      if (request.isForMainFrame() && response.getStatusCode() >= 500) {
        mainFrameLoadFailed = true;
      }
    }

    @Override
    public boolean onRenderProcessGone(
        WebView view, RenderProcessGoneDetail detail) {
      recoverFromRendererLoss(view, detail != null && detail.didCrash());
      // Returning true keeps the app alive after the renderer is lost; recovery is done by
      // recoverFromRendererLoss.
      return true;
    }
  }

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
    public void onProgressChanged(WebView view, int progress) {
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
          requestPermissions(missing.toArray(new String[0]), MEDIA_PERMISSION_REQUEST);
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
        WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
      // A chooser that is already open blocks new ones until its callback is resolved.
      if (pendingFileChooser != null) return false;
      pendingFileChooser = callback;
      pendingFileChooserOwner = new NativeCallOwner();
      var intent = attachmentPickerIntent(
          params.getAcceptTypes(), params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
      beginNativePromptTransition();
      try {
        // Request code for the attachment picker.
        startActivityForResult(intent, FILE_CHOOSER_REQUEST);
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
