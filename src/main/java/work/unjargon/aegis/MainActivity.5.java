package work.unjargon.aegis;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebMessagePortCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private final ExecutorService fileSaveExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AegisFileSave");
        thread.setDaemon(true);
        return thread;
    });

    private final Map<Object, NativeCallOwner> nativeRequestOwners = new ConcurrentHashMap<>();
    private volatile String nativeBridgeSession = "";
    private volatile WebMessagePortCompat nativeBridgePort;
    private NativeRtcEngine nativeRtcEngine;
    private volatile int nativeCallGeneration;

    private final CompletableFuture<Void> primaryServiceReady = new CompletableFuture<>();
    private CompletableFuture<Void> primaryRetirement = CompletableFuture.completedFuture(null);
    private String screenShareServiceOwner = "";

    private static WeakReference<MainActivity> current = new WeakReference<>(null);
    private static boolean visible;

    private AegisWebView webView;
    private FrameLayout activityRoot;
    private FrameLayout callContent;
    private FrameLayout floatingRoot;
    private FrameLayout floatingSurface;
    private WindowManager.LayoutParams floatingParameters;
    private View floatingFoldHandle;
    private GradientDrawable floatingBackground;
    private WindowManager floatingWindowManager;
    private AlertDialog floatingPermissionDialog;
    private ValueAnimator floatingSettleAnimator;
    private int floatingAttachedSide;
    private int floatingDockSide;
    private int floatingFoldAnimationGeneration;
    private int floatingTouchAttachedSide;
    private boolean floatingFolded;
    private boolean floatingTouchActive;
    private boolean floatingTransitioning;
    private boolean inFloatingWindow;
    private boolean callActive;
    private boolean awaitingFloatingWindowPermission;
    private boolean callResourcesOwned;
    private boolean incomingWindowHandoff;
    private boolean floatingHasPrimary;
    private float floatingPrimaryAspect = 1f;
    private int systemInsetBottom;
    private int systemInsetTop;

    private boolean nativePromptResultDelivered;
    private boolean nativePromptTransition;
    private ValueCallback<Uri[]> pendingFileChooser;
    private PermissionRequest pendingWebPermission;
    private CallForegroundService primaryService;
    private boolean primaryServiceBound;

    private CameraManager cameraManager;
    private CameraManager.AvailabilityCallback cameraAvailabilityCallback;

    private AudioRouteController audioRoutes;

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
        final WebMessagePortCompat[] endpoints = ports;
        // Each bridge gets a fresh session, a call generation of -1 and no request owners, all set
        // before the callback below can deliver a message.
        nativeBridgeSession = UUID.randomUUID().toString();
        nativeCallGeneration = -1;
        nativeRequestOwners.clear();
        // endpoints[0] stays here and receives messages; endpoints[1] is transferred to the page
        // inside the init message.
        nativeBridgePort = endpoints[0];
        final WebMessagePortCompat documentPort = nativeBridgePort;
        endpoints[0].setWebMessageCallback(new WebMessagePortCompat.WebMessageCallbackCompat() {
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
                init.put("v", 1);
                init.put("session", nativeBridgeSession);
                init.put("platform", "android");
                init.put("applicationId", getPackageName());
                init.put("capabilities", capabilities);
                WebViewCompat.postWebMessage(webView, new WebMessageCompat(init.toString(),
                        new WebMessagePortCompat[] { endpoints[1] }), Uri.parse("https://app.example"));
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
}
