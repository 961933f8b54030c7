package work.unjargon.aegis;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebMessagePortCompat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;

/**
 * Every page, intent and navigation check goes through isTrusted, which allows only https on this
 * exact host with no explicit port.
 */
public final class MainActivity extends Activity {
  private static final String TRUSTED_ORIGIN = "https://webapp.example";

  private static final String TRUSTED_HOME = "https://webapp.example/";

  private AegisWebView webView;

  private String lastCommittedTrustedUrl = TRUSTED_HOME;

  private volatile WebMessagePortCompat nativeBridgePort;

  private NativeCallSession primaryCall;

  private NativeTonePlayer nativeTones;

  private NativeRtcEngine nativeRtcEngine;

  private FrameLayout nativeVideoLayer;

  /**
   * Per-slot counter raised on every presentation request; async track lookups compare against it
   * so only the newest request for a slot takes effect.
   */
  private final Map<String, Integer> nativeVideoRevisions =
      new HashMap<>();
  private final Map<String, NativeVideoSlot> nativeVideoSlots =
      new HashMap<>();
  private volatile int nativeCallGeneration;
  private int incomingDispatchDocumentGeneration;
  private boolean incomingDispatchInFlight;
  private Runnable cancelIncomingUnlock;
  private boolean mainFrameLoadFailed;
  /**
   * Reply owners keyed by request; an owner whose current() turns false makes its late reply be
   * dropped.
   */
  private final Map<Object, NativeCallOwner> nativeRequestOwners = new ConcurrentHashMap<>();
  private volatile String nativeBridgeSession = "";
  private final ThreadLocal<String> deliveringNativePeer = new ThreadLocal<>();
  /**
   * Per-peer cap on bytes waiting to reach the page: 1,048,576 bytes.
   */
  private static final int NATIVE_DATA_BYTES = 1_024 * 1_024;

  private final AtomicInteger nativeDataBytes =
      new AtomicInteger();

  private final AtomicInteger nativeDataSequence =
      new AtomicInteger();

  private final ConcurrentHashMap<Integer, NativePendingFrame> nativeDataPending =
      new ConcurrentHashMap<>();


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
        sendNativeBridgeReply(request, false, JSONObject.NULL, failure.getMessage());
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
              frame.request, failure == null, payload, failure == null ? "" : failure.getMessage());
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
        return TRUSTED_HOME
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
        return TRUSTED_ORIGIN + "/migration?contact=1#m=" + migrationKey;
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
    return TRUSTED_HOME;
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

  /**
   * Snapshots the bridge session and call generation at creation; current() turns false once the
   * port closes, the document's session changes or the generation moves on.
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
}
