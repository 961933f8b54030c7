package work.unjargon.aegis;

final class VideoOrientationPolicy {
	private VideoOrientationPolicy() {}

	/**
	 * Unlocked returns 0, and a negative display rotation passes the sensor value through.
	 * Example: display 100, sensor 0 gives zone 90 and distance 100, so the result is 270.
	 */
	static int deviceRotation(
		int displayRotation, int sensorRotation, boolean lockPortrait) {
		if (!lockPortrait) return 0;
		if (displayRotation < 0) return sensorRotation;
		int zone = ((displayRotation + 45) / 90 * 90) % 360;
		int captureRotation = (360 - displayRotation) % 360;
		int distance = Math.abs(captureRotation - sensorRotation);
		// Only switch once the orientation is at least 60 degrees away.
		if (Math.min(distance, 360 - distance) >= 60) return (360 - zone) % 360;
		return sensorRotation;
	}

	static int frameRotation(
		int sensorRotation, int compensationRotation, boolean frontFacing) {
		// Back cameras use the inverted compensation. Sensor 90 with compensation 90 gives 0.
		int rotation = frontFacing ? compensationRotation
			: 360 - compensationRotation;
		return (sensorRotation + rotation) % 360;
	}
}
