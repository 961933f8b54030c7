package work.unjargon.aegis;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.FrameLayout;
import androidx.webkit.WebMessagePortCompat;

import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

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
    private final Map<String, Integer> nativeVideoRevisions = new HashMap<>();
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
    private int nativePrimaryRetiredGeneration = -1;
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

    // Captures the bridge document and call generation at creation time.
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
        nativeTones = new NativeTonePlayer(this, audioRoutes, this::rampPlaybackVolume);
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
}
