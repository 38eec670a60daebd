/*
 * Detects a shake from accelerometer readings. Each reading is marked strong or not by its
 * magnitude and appended to ShakeWindow, a time-ordered linked list that drops old samples. When
 * the window spans at least 250 ms and about three quarters of its samples are strong, the window
 * is cleared and the listener is notified. EventPool recycles list nodes so the high-rate sensor
 * stream does not allocate a node for every event.
 */
package io.tpa.tpalib.feedback;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Shake Event Handler Detector class for ShakeBased Gesture
 */
public class ShakeDetector implements SensorEventListener {
	private SensorManager sensorManager;
	private Sensor sensor;
	private final ShakeListener listener;
	private final ShakeWindow window = new ShakeWindow();

	public interface ShakeListener {
		void onShake();
	}

	public ShakeDetector(ShakeListener listener) {
		this.listener = listener;
	}

	public boolean register(SensorManager sensorManager) {
		// If already registered, returns without adding a second listener.
		if (sensor != null) return true;

		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null) {
			this.sensorManager = sensorManager;
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
		}

		return sensor != null;
	}

	/**
	 * Does nothing when not registered, so it may be called repeatedly.
	 */
	public void unregister() {
		if (sensor != null) {
			sensorManager.unregisterListener(this, sensor);
			sensorManager = null;
			sensor = null;
		}
	}

	@Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }

	@Override public void onSensorChanged(SensorEvent event) {
		boolean accelerating = isAboveThreshold(event);
		long timestamp = event.timestamp;
		window.add(timestamp, accelerating);
		if (window.isShaking()) {
			// Clearing first means the next shake needs a fresh 250 ms of samples.
			window.clear();
			listener.onShake();
		}
	}

	private boolean isAboveThreshold(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		final float shakeThreshold = 20f;

		// Compares the squared magnitude with 20 squared (400), which avoids a square root;
		// readings include gravity, so a device at rest (about 9.8 m/s²) stays below the
		// threshold.
		return x * x + y * y + z * z > shakeThreshold * shakeThreshold;
	}

	//noinspection PointlessBooleanExpression,ConstantConditions
	static class ShakeWindow {
		/**
		 * Evaluates to 250,000,000, which is 250 ms in the nanosecond units of
		 * SensorEvent.timestamp.
		 */
		private static final long TIME_THRESHOLD = (int) (250 * 2 * 0.5f * 1000000L);
		private static final int MIN_SAMPLES = 4;

		private final EventPool pool = new EventPool();

		private EventNode head, tail;
		private int shakeCount, count;

		/**
		 * Before the new sample is appended, samples more than 500 ms older than it are expired.
		 */
		void add(long timestamp, boolean shaking) {
			// samples older than twice the shake duration are dropped
			expire(timestamp - 2 * TIME_THRESHOLD);
			EventNode node = pool.obtain();
			node.timestamp = timestamp;
			node.shake = shaking;
			node.next = null;
			if (tail != null) tail.next = node;
			tail = node;
			if (head == null) head = node;
			count++;
			if (shaking == true) shakeCount++;
		}

		void clear() {
			while (head != null) {
				final EventNode node = head;
				head = node.next;
				pool.release(node);
			}
			head = tail = null;
			count = shakeCount = 0;
		}

		void expire(long time) {
			// Expiry stops once fewer than MIN_SAMPLES remain, so it never cuts the window below
			// three samples even when they are stale.
			while (count >= MIN_SAMPLES && head != null) {
				final long delta = time - head.timestamp;
				if (delta > 0) {
					EventNode node = head;
					if (node.shake == true) shakeCount--;
					count--;
					head = node.next;
					if (head == null) tail = null;
					pool.release(node);
				} else {
					break;
				}
			}
		}

		/**
		 * The required count is count/2 + count/4 with integer division: 8 samples need 6 strong
		 * ones, and 10 samples need 7.
		 */
		boolean isShaking() {
			// at least three quarters of the samples must be above the threshold
			return tail != null && head != null && tail.timestamp - head.timestamp >= TIME_THRESHOLD && shakeCount >= (count >> 1) + (count >> 2);
		}
	}

	static class EventNode {
		EventNode next;
		long timestamp;
		boolean shake;
	}

	/**
	 * A singly linked free list: release pushes a node, and obtain pops one, allocating a new node
	 * only when the list is empty.
	 */
	static class EventPool {
		private EventNode pool;

		EventNode obtain() {
			EventNode node = pool;
			if (node == null) return new EventNode();
			pool = node.next;
			return node;
		}

		void release(EventNode node) {
			node.next = pool;
			pool = node;
		}
	}

}
