package work.unjargon.aegis;

final class VideoOrientationPolicy {
	private VideoOrientationPolicy() {}

	/**
	 * Auto-rotate off returns 0, and a negative (unknown) sensor reading keeps the previous rotation.
	 * Example: sensor 100, previous 0 gives zone 90 and distance 100, so the result is 270.
	 */
	static int deviceRotation(
		int sensorDegrees, int previousRotation, boolean autoRotate) {
		if (!autoRotate) return 0;
		if (sensorDegrees < 0) return previousRotation;
		int zone = ((sensorDegrees + 45) / 90 * 90) % 360;
		int captureRotation = (360 - sensorDegrees) % 360;
		int distance = Math.abs(captureRotation - previousRotation);
		// Only switch once the orientation is at least 60 degrees away.
		if (Math.min(distance, 360 - distance) >= 60) return (360 - zone) % 360;
		return previousRotation;
	}

	static int frameRotation(
		int sensorRotation, int compensationRotation, boolean frontFacing) {
		// Back cameras use the inverted compensation. Sensor 90 with compensation 90 gives 0.
		int rotation = frontFacing ? compensationRotation
			: 360 - compensationRotation;
		return (sensorRotation + rotation) % 360;
	}
}
