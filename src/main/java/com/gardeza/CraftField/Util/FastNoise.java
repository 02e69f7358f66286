/*
 * Gives integer fractal noise in 0..255 for a 2-D point.
 */
package com.gardeza.CraftField.Util;

/**
 * Two-dimensional fractal noise: octaves of ImprovedNoise, each at twice the frequency and half the
 * weight of the last, scaled to 0..255.
 */
public class FastNoise {

	public static int noise(double x, double y, int octaves) {
		double sum = 0, weight = 1, totalWeight = 0, frequency = 1;
		for (int i = 0; i < octaves; i++) {
			// Each octave reads its own slice of the 3-D noise, so the octaves do not line up.
			sum += ImprovedNoise.noise(x * frequency, y * frequency, i + .5) * weight;
			totalWeight += weight;
			weight /= 2;
			frequency *= 2;
		}
		// With 3 octaves totalWeight is 1.75; a normalised sum of 0 gives 127 and one of 1 gives
		// 255. With no octaves the max keeps the divisor at 1, and the result is 127.
		int value = (int) ((sum / Math.max(totalWeight, 1) + 1) * 127.5);
		return Math.max(0, Math.min(255, value));
	}
}
