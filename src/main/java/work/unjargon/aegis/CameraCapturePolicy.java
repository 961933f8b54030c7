package work.unjargon.aegis;

/** Size decisions for Camera2ZoomCapturer: output size, high-speed mode and the frame crop. */
final class CameraCapturePolicy {
    /**
     * A centred crop of the source to the requested aspect, scaled down to the requested size but
     * never up, laid out as cropAndScale takes it: x, y, crop width, crop height, scaled width,
     * scaled height. Offsets and cut or scaled sides are even.
     */
    static int[] crop(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
        int cropWidth = sourceWidth;
        int cropHeight = sourceHeight;
        if ((long) sourceWidth * requestedHeight > (long) sourceHeight * requestedWidth) {
            cropWidth = even((int) ((long) sourceHeight * requestedWidth / requestedHeight));
        } else {
            cropHeight = even((int) ((long) sourceWidth * requestedHeight / requestedWidth));
        }
        return new int[] {(sourceWidth - cropWidth) / 2 & ~1, (sourceHeight - cropHeight) / 2 & ~1,
            cropWidth, cropHeight,
            Math.min(cropWidth, even(requestedWidth)), Math.min(cropHeight, even(requestedHeight))};
    }

    /** The smallest size that covers the request, else the largest size. */
    static int[] choose(int[][] sizes, int width, int height) {
        int[] covering = null;
        int[] largest = sizes[0];
        for (int[] size : sizes) {
            if (size[0] >= width && size[1] >= height && (covering == null || area(size) < area(covering)))
                covering = size;
            if (area(size) > area(largest)) largest = size;
        }
        return covering != null ? covering : largest;
    }

    /**
     * Only for a rate above every regular one: the smallest mode that covers the request and
     * reaches the rate, the lowest upper bound among equal sizes; null when none does.
     */
    static int[] highSpeed(int[][] candidates, int width, int height, int fps, int maximumRegularFps) {
        if (fps <= maximumRegularFps) return null;
        int[] best = null;
        for (int[] mode : candidates) {
            if (mode[0] < width || mode[1] < height || mode[3] < fps) continue;
            if (best == null || area(mode) < area(best) || area(mode) == area(best) && mode[3] < best[3])
                best = mode;
        }
        return best;
    }

    private static long area(int[] size) {
        return (long) size[0] * size[1];
    }

    private static int even(int value) {
        int positive = Math.max(2, value);
        return positive - (positive & 1);
    }
}
