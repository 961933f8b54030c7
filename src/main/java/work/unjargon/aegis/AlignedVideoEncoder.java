/*
 * Forwards every VideoEncoder call to a wrapped encoder, but rounds the configured width and
 * height down to even numbers in initEncode. encode crops each odd-sized frame to the same even
 * size, so the delegate sees sizes that agree with its settings. getEncoderInfo reports an even
 * resolution alignment, which requests even sizes upstream as well.
 */
package work.unjargon.aegis;

import org.webrtc.VideoCodecStatus;
import org.webrtc.VideoEncoder;
import org.webrtc.VideoFrame;

/**
 * Wraps an encoder so that its input dimensions are always even.
 */
final class AlignedVideoEncoder implements VideoEncoder {
    private final VideoEncoder delegate;

    AlignedVideoEncoder(VideoEncoder delegate) {
        this.delegate = delegate;
    }

    static VideoEncoder wrap(VideoEncoder candidate) {
        // A null candidate stays null, so callers can wrap a lookup result without checking it.
        return candidate == null ? null : new AlignedVideoEncoder(candidate);
    }

    static int even(int value) {
        // Clears the low bit and floors at 2. For example, 641 gives 640 and 1 gives 2.
        return Math.max(2, value & ~1);
    }

    @Override
    public long createNative(long codecAndImpl) {
        return delegate.createNative(codecAndImpl);
    }

    @Override
    public boolean isHardwareEncoder() {
        return delegate.isHardwareEncoder();
    }

    @Override
    public VideoCodecStatus initEncode(Settings settings, Callback callback) {
        return delegate.initEncode(new Settings(
                settings.numberOfCores,
                even(settings.width),
                even(settings.height),
                settings.startBitrate,
                settings.maxFramerate,
                settings.numberOfSimulcastStreams,
                settings.automaticResizeOn,
                settings.capabilities
        ), callback);
    }

    @Override
    public VideoCodecStatus encode(VideoFrame frame, EncodeInfo info) {
        VideoFrame.Buffer source = frame.getBuffer();
        int width = even(source.getWidth());
        int height = even(source.getHeight());
        // Even-sized frames go through unchanged, with no new buffer.
        if (width == source.getWidth() && height == source.getHeight()) {
            return delegate.encode(frame, info);
        }
        // Cropping from the top-left at the same output size drops only the last odd column or
        // row, with no scaling. For example, 641×481 becomes 640×480.
        VideoFrame.Buffer cropped =
                source.cropAndScale(0, 0, width, height, width, height);
        VideoFrame aligned = new VideoFrame(cropped, frame.getRotation(), frame.getTimestampNs());
        try {
            return delegate.encode(aligned, info);
        } finally {
            // Releases the cropped buffer this method created. The delegate must retain it itself
            // if it keeps it past encode.
            aligned.release();
        }
    }

    @Override
    public VideoCodecStatus release() {
        return delegate.release();
    }

    @Override
    public VideoCodecStatus setRateAllocation(BitrateAllocation allocation, int framerate) {
        return delegate.setRateAllocation(allocation, framerate);
    }

    @Override
    public VideoCodecStatus setRates(RateControlParameters parameters) {
        return delegate.setRates(parameters);
    }

    @Override
    public ScalingSettings getScalingSettings() {
        return delegate.getScalingSettings();
    }

    @Override
    public ResolutionBitrateLimits[] getResolutionBitrateLimits() {
        return delegate.getResolutionBitrateLimits();
    }

    @Override
    public String getImplementationName() {
        return delegate.getImplementationName();
    }

    @Override
    public EncoderInfo getEncoderInfo() {
        // An alignment below 1 becomes 1, and an odd one is doubled: 1 gives 2, 3 gives 6, and 4
        // stays 4. true applies the alignment to all simulcast layers.
        int alignment = Math.max(1, delegate.getEncoderInfo().requestedResolutionAlignment);
        if (alignment % 2 != 0) alignment *= 2;
        return new EncoderInfo(alignment, true);
    }
}
