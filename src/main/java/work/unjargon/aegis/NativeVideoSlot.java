/*
 * A rounded, clipped video tile that draws one video track into a centred TextureView through its
 * own EglRenderer. bind creates a renderer and subscribes a sink to the track output. Each binding
 * gets a random id, and the sink, the render listener and posted callbacks drop their work once
 * the track or the id has changed. The sink records the rotated frame size and posts fit, which
 * letterboxes the texture inside the box set by place and allows for contentRotation. The texture
 * stays transparent until the first frame is drawn, and the SurfaceTexture callbacks create and
 * release the renderer's EGL surface as the view's surface comes and goes.
 */
package work.unjargon.aegis;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.GlRectDrawer;
import org.webrtc.NativeVideoBlurDrawer;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

final class NativeVideoSlot extends FrameLayout implements TextureView.SurfaceTextureListener {
	private final EglBase.Context sharedContext;
	private final String rendererName;
	private final TextureView texture;
	/**
	 * Counts frames drawn for the current binding. bind resets it to 0, and the first increment
	 * makes the texture visible.
	 */
	private final AtomicLong presented = new AtomicLong();
	private EglRenderer renderer;
	private NativeVideoOutput.Binding binding;
	private volatile NativeCallMedia.Track track;
	/**
	 * Random id of the current binding, or empty when nothing is bound. Callbacks compare their
	 * own id with it.
	 */
	private volatile String bindingId = "";
	/**
	 * Box size given to place, used by fit as the area the video must fit into.
	 */
	private int boxWidth;
	private int boxHeight;
	/**
	 * Rotated size of the latest frame. The sink writes it on the frame thread, and fit reads it
	 * on the UI thread.
	 */
	private volatile int frameWidth;
	private volatile int frameHeight;
	/**
	 * elapsedRealtimeNanos of the last drawn frame, which snapshot reports in milliseconds.
	 */
	private volatile long lastPresented;
	private int contentRotation;
	private volatile int videoAttachmentRevision;
	private float cornerRadius;
	private float backdropBlur;
	/**
	 * The renderer draws with this before Android 12, and setBackdropBlur sets its radius.
	 */
	private final NativeVideoBlurDrawer blurDrawer = new NativeVideoBlurDrawer();
	/**
	 * True once the texture has received a frame while a track is bound. It is cleared on resize
	 * and on surface changes.
	 */
	private boolean currentSurfaceFrame;
	private boolean released;

	NativeVideoSlot(
		Context context, EglBase.Context shared, String name) {
		super(context);
		setBackgroundColor(Color.BLACK);
		setClipChildren(true);
		setClipToOutline(true);
		setOutlineProvider(new ViewOutlineProvider() {
			@Override public void getOutline(View view, Outline outline) {
				outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
			}
		});
		sharedContext = shared;
		rendererName = "Aegis-" + name;
		texture = new TextureView(context);
		texture.setOpaque(true);
		texture.setSurfaceTextureListener(this);
		addView(texture, new LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
	}

	void setBackdropBlur(float blurRadius) {
		// The radius is clamped to 0..96, so 120 becomes 96. An unchanged value returns early.
		float radius = Math.max(0f, Math.min(96f, blurRadius));
		if (backdropBlur == radius) return;
		backdropBlur = radius;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// From Android 12 a RenderEffect blurs the whole view, and a radius of 0 removes it.
			setRenderEffect(radius > 0f
				? RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP) : null);
		} else {
			// Older releases blur inside the GL drawer instead.
			blurDrawer.radius = radius;
		}
	}

	boolean hasCurrentSurfaceFrame() {
		// A frame counts only while the texture has a live surface and is visible. bind sets alpha
		// to 0, so this stays false until the first frame is drawn.
		return currentSurfaceFrame && texture.isAvailable() && texture.getAlpha() > 0f;
	}

	NativeCallMedia.Track boundTrack() {
		return track;
	}

	void setContentRotation(int degrees) {
		if (degrees != 0 && degrees != 90 && degrees != 180 && degrees != 270)
			throw new IllegalArgumentException("native-content-rotation");
		if (contentRotation == degrees) return;
		contentRotation = degrees;
		// The texture view itself is rotated, and fit then resizes it for the new orientation.
		texture.setRotation(degrees);
		fit();
	}

	String trackId() {
		NativeCallMedia.Track current = track;
		return current == null ? "" : current.id;
	}

	boolean remote() {
		NativeCallMedia.Track current = track;
		return current != null && current.remote;
	}

	boolean screen() {
		NativeCallMedia.Track current = track;
		return current != null && current.screen != null;
	}

	void setVideoAttachmentRevision(int revision) {
		videoAttachmentRevision = revision;
	}

	void bind(NativeCallMedia.Track next) {
		// Binding the same track again does nothing. Otherwise the old subscription and renderer
		// are dropped and all per-binding state is reset, which hides the texture until a frame
		// arrives.
		if (track == next) return;
		detach();
		if (renderer != null) {
			renderer.release();
			renderer = null;
		}
		presented.set(0);
		lastPresented = 0;
		frameWidth = 0;
		frameHeight = 0;
		texture.setAlpha(0f);
		bindingId = "";
		videoAttachmentRevision = 0;
		currentSurfaceFrame = false;
		// A null track leaves the slot empty after the reset.
		if (next == null) return;
		if (!(next.value instanceof VideoTrack))
			throw new IllegalArgumentException("native-video-slot-track");
		track = next;
		// Callbacks from an earlier binding are ignored once the id changes.
		String renderBinding = UUID.randomUUID().toString();
		bindingId = renderBinding;
		EglRenderer current = new EglRenderer(rendererName);
		// Uses the shared EGL context given to the constructor. Before Android 12 it draws with
		// the blur drawer, so the blur happens in GL.
		current.init(sharedContext, EglBase.CONFIG_PLAIN,
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
				? new GlRectDrawer() : blurDrawer);
		current.addRenderListener(frame -> {
			if (track != next || !renderBinding.equals(bindingId)) return;
			long count = presented.incrementAndGet();
			lastPresented = SystemClock.elapsedRealtimeNanos();
			// Only the first frame posts to the UI thread to show the texture. Later frames only
			// update the counters.
			if (count != 1) return;
			post(() -> {
				if (track == next && renderBinding.equals(bindingId))
					texture.setAlpha(1f);
			});
		});
		renderer = current;
		// If the surface is not ready yet, onSurfaceTextureAvailable creates the EGL surface
		// later.
		if (texture.isAvailable()) current.createEglSurface(texture.getSurfaceTexture());
		VideoSink sink = video -> {
			if (track != next || !renderBinding.equals(bindingId)) return;
			int nextWidth = video.getRotatedWidth();
			int nextHeight = video.getRotatedHeight();
			// Only a change in rotated size posts fit, for example when frames turn from 1280x720
			// to 720x1280.
			if (nextWidth != frameWidth || nextHeight != frameHeight) {
				frameWidth = nextWidth;
				frameHeight = nextHeight;
				post(() -> {
					if (track == next && renderBinding.equals(bindingId)) fit();
				});
			}
			current.onFrame(video);
		};
		try {
			// If subscribing fails, track is cleared and the new renderer is released before the
			// exception is rethrown, leaving the slot unbound.
			binding = next.output.subscribe(sink);
		} catch (RuntimeException error) {
			track = null;
			renderer = null;
			current.release();
			throw error;
		}
	}

	void place(
		int left, int top, int width, int height, float radius,
		boolean mirrored) {
		// A new box size means the texture is no longer showing a frame at that size.
		if (boxWidth != width || boxHeight != height) currentSurfaceFrame = false;
		boxWidth = width;
		boxHeight = height;
		cornerRadius = Math.max(0f, radius);
		LayoutParams current = (LayoutParams) getLayoutParams();
		// Layout params are replaced only when the geometry changes, so a repeated call does not
		// trigger another layout.
		if (current == null || current.width != width || current.height != height
			|| current.leftMargin != left || current.topMargin != top) {
			LayoutParams geometry = new LayoutParams(width, height);
			geometry.leftMargin = left;
			geometry.topMargin = top;
			setLayoutParams(geometry);
		}
		if (renderer != null) renderer.setMirror(mirrored);
		// Refreshes the rounded outline for the new corner radius.
		invalidateOutline();
		fit();
	}

	/**
	 * Scales the frame to the largest size that fits the box and keeps its aspect ratio. Example:
	 * box 400x300 and frame 1280x720 at rotation 0 give scale min(0.3125, 0.4167) = 0.3125, so the
	 * texture is 400x225. At rotation 90 the sides swap: scale min(300/1280, 400/720) = 0.234375
	 * gives 300x169, which the rotated view shows 169 wide and 300 tall. Until a frame size is
	 * known, the texture fills the box.
	 */
	private void fit() {
		if (boxWidth <= 0 || boxHeight <= 0) return;
		int width = boxWidth;
		int height = boxHeight;
		if (frameWidth > 0 && frameHeight > 0) {
			// A quarter turn swaps the box sides the frame has to fit into.
			boolean quarter = contentRotation == 90 || contentRotation == 270;
			double scale = Math.min(
				(double) (quarter ? boxHeight : boxWidth) / frameWidth,
				(double) (quarter ? boxWidth : boxHeight) / frameHeight);
			width = Math.max(1, (int) Math.round(frameWidth * scale));
			height = Math.max(1, (int) Math.round(frameHeight * scale));
		}
		LayoutParams current = (LayoutParams) texture.getLayoutParams();
		if (current.width != width || current.height != height)
			texture.setLayoutParams(
				new LayoutParams(width, height, Gravity.CENTER));
		// Gives the renderer the texture's width-to-height ratio so frames are drawn at that
		// shape.
		if (renderer != null) renderer.setLayoutAspectRatio((float) width / height);
	}

	/**
	 * presentable needs a bound track, a visible slot with nonzero size and alpha, and a visible
	 * texture with a live surface. JSON errors are rethrown unchecked.
	 */
	JSONObject snapshot() {
		try {
			NativeCallMedia.Track current = track;
			return new JSONObject()
				.put("id", current == null ? "" : current.id)
				.put("peer", current == null ? "" : current.peerOwner)
				.put("bindingId", bindingId)
				.put("videoAttachmentRevision", videoAttachmentRevision)
				.put("presentable", current != null && getVisibility() == VISIBLE
					&& getAlpha() > .01f && texture.isAvailable()
					&& texture.getAlpha() > 0f && getWidth() > 0 && getHeight() > 0)
				.put("frames", presented.get())
				.put("timestamp", lastPresented / 1_000_000.0)
				.put("width", frameWidth)
				.put("height", frameHeight)
				.put("baseWidth", boxWidth).put("baseHeight", boxHeight)
				.put("left", getLeft()).put("top", getTop())
				.put("translationX", getTranslationX())
				.put("translationY", getTranslationY())
				.put("blurRadius", backdropBlur)
				.put("contentRotation", contentRotation)
				.put("scaleX", getScaleX()).put("scaleY", getScaleY())
				.put("rotation", getRotation()).put("alpha", getAlpha());
		} catch (Exception error) {
			throw new IllegalStateException(error);
		}
	}

	void detach() {
		// Clearing track first makes in-flight sink and listener callbacks return early. The
		// renderer stays until bind or close releases it.
		track = null;
		if (binding != null) binding.close();
		binding = null;
	}

	void close() {
		// Runs only once. The renderer is released even if closing the subscription throws.
		if (released) return;
		released = true;
		try {
			detach();
		} finally {
			if (renderer != null) {
				renderer.release();
				renderer = null;
			}
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// A new surface has not shown a frame yet.
		currentSurfaceFrame = false;
		if (!released && renderer != null) renderer.createEglSurface(surface);
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		currentSurfaceFrame = false;
		// Returning true lets the TextureView release the surface itself when there is no
		// renderer.
		if (released || renderer == null) return true;
		// The surface is released once the renderer has let go of it.
		renderer.releaseEglSurface(surface::release);
		// Returning false keeps the TextureView from releasing the surface, because the callback
		// passed to releaseEglSurface does that.
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		// Updated frames count only while a track is bound.
		currentSurfaceFrame = track != null;
	}
}
