package work.unjargon.aegis;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import java.util.HashMap;
import java.util.Map;

public final class MainActivity extends Activity {
  private AegisWebView webView;
  private FrameLayout activityRoot;
  private FrameLayout floatingRoot;
  private FrameLayout floatingSurface;
  private FrameLayout callContent;
  private WindowManager floatingWindowManager;
  private WindowManager.LayoutParams floatingParameters;
  private GradientDrawable floatingBackground;
  private View floatingFoldHandle;
  private ValueAnimator floatingSettleAnimator;
  private boolean inFloatingWindow;
  private boolean floatingTouchActive;
  private boolean floatingFolded;
  private boolean floatingTransitioning;
  private float floatingTouchDownX;
  private float floatingTouchDownY;
  private int floatingStartX;
  private int floatingStartY;
  private int floatingAttachedSide;
  private int floatingDockSide;
  private int floatingTouchAttachedSide;
  private int floatingExpandedY;
  private int floatingRememberedX;
  private int floatingRememberedY;
  private int floatingRememberedDockY;
  private int floatingRememberedDockSide;
  private boolean floatingRememberedFolded;
  private boolean floatingPositionKnown;
  private float floatingFoldVisual;
  private int floatingFoldAnimationGeneration;
  private int systemInsetTop;
  private int systemInsetBottom;
  private boolean callActive;
  private final Map<String, NativeVideoSlot> nativeVideoSlots = new HashMap<>();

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
        int edgeBounds = getResources().getDisplayMetrics().widthPixels;
        int bounds = getResources().getDisplayMetrics().heightPixels;
        if (floatingFolded) {
          // A folded window stays on its edge and only moves vertically.
          floatingParameters.x = floatingDockSide >= 0 ? edgeBounds - floatingParameters.width : 0;
          floatingParameters.y = Math.max(systemInsetTop,
              Math.min(bounds - systemInsetBottom - floatingParameters.height,
                  floatingStartY + Math.round(event.getRawY() - floatingTouchDownY)));
          try { floatingWindowManager.updateViewLayout(floatingRoot, floatingParameters); } catch (Exception ignored) {}
          rememberFloatingExpandedPosition();
          return true;
        }
        int foldedWidth = floatingFoldedWidth();
        int expandedMax = edgeBounds - floatingParameters.width;
        int requestedX = floatingStartX + Math.round(event.getRawX() - floatingTouchDownX);
        if (floatingTouchAttachedSide == 0) {
          floatingParameters.x = Math.max(0, Math.min(expandedMax, requestedX));
        } else {
          // A window attached to an edge may be pushed past it, leaving a folded-width strip visible.
          floatingParameters.x = Math.max(
              -floatingParameters.width + foldedWidth,
              Math.min(edgeBounds - foldedWidth, requestedX)
          );
        }
        floatingParameters.y = Math.max(systemInsetTop,
            Math.min(bounds - systemInsetBottom - floatingParameters.height,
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
    int screen = getResources().getDisplayMetrics().widthPixels;
    int visibleMaximum = screen - floatingParameters.width;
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
    int screen = getResources().getDisplayMetrics().widthPixels;
    int screenHeight = getResources().getDisplayMetrics().heightPixels;
    int dockedX = floatingFolded ? (floatingDockSide < 0 ? 0 : screen - size[0]) : floatingParameters.x;
    // A folded strip is recentred to the expanded height. A 240 px strip at y = 600 with a 480 px
    // expanded height gives 600 + (240 - 480) / 2 = 480, then clamped within the insets.
    int dockedY = floatingFolded
        ? floatingParameters.y + (floatingParameters.height - size[1]) / 2
        : floatingParameters.y;
    floatingRememberedX = Math.max(0, Math.min(screen - size[0], dockedX));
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
      float innerRadius = expandedRadius * (1f - clamped);
      int side = floatingDockSide;
      // An undocked window pushed past an edge is rounded as if docked on that side.
      if (side == 0 && clamped > 0f && floatingParameters != null) {
        int screen = getResources().getDisplayMetrics().widthPixels;
        int visibleMaximum = screen - floatingParameters.width;
        if (floatingParameters.x < 0) side = -1;
        else if (floatingParameters.x > visibleMaximum) side = 1;
      }
      if (side < 0) {
        float docked = innerRadius;
        // Radii pairs run top-left, top-right, bottom-right, bottom-left, so here the left corners
        // take the docked radius.
        floatingBackground.setCornerRadii(new float[] {
            docked, docked, outerRadius, outerRadius,
            outerRadius, outerRadius, docked, docked
        });
      } else if (side > 0) {
        float docked = innerRadius;
        floatingBackground.setCornerRadii(new float[] {
            outerRadius, outerRadius, docked, docked,
            docked, docked, outerRadius, outerRadius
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

    int screen = getResources().getDisplayMetrics().widthPixels;
    int height = getResources().getDisplayMetrics().heightPixels;
    int startingWidth = floatingParameters.width;
    int startingHeight = floatingParameters.height;
    int startingX = floatingParameters.x;
    int startingY = floatingParameters.y;
    int[] expanded = floatingWindowSize();
    int contentWidth = folding ? startingWidth : expanded[0];
    int contentHeight = folding ? startingHeight : expanded[1];
    int targetWidth = folding ? floatingFoldedWidth() : contentWidth;
    int targetHeight = folding ? floatingFoldedHeight() : contentHeight;
    int targetX = side < 0 ? 0 : screen - targetWidth;
    // The target keeps the window's vertical centre, clamped between the system insets.
    int targetY = Math.max(
        systemInsetTop,
        Math.min(
            height - systemInsetBottom - targetHeight,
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
      float height2 = startingHeight + (targetHeight - startingHeight) * progress;
      float visibleX = startingX + (targetX - startingX) * progress;
      float visibleY = startingY + (targetY - startingY) * progress;
      floatingSurface.setScaleX(width / contentWidth);
      floatingSurface.setScaleY(height2 / contentHeight);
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
}
