/*
 * Samples smooth gradient noise at a 3-D point by hashing the corners of its unit cube through a
 * shuffled table, taking each corner's gradient dotted with the point's offset, and blending the
 * eight values with faded weights.
 */
package com.gardeza.CraftField.Util;

import java.util.Random;

/**
 * Ken Perlin's improved gradient noise (2002) in three dimensions, about -1..1. The permutation is
 * fixed, so the same point always gives the same value on every thread and every run.
 */
public class ImprovedNoise {
	private static final int[] p = new int[512];

	static {
		int[] permutation = new int[256];
		for (int i = 0; i < 256; i++) {
			permutation[i] = i;
		}
		// A fixed seed and java.util.Random's specified algorithm make this Fisher-Yates shuffle
		// give the same table on every run.
		Random random = new Random(2002);
		for (int i = 255; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = permutation[i];
			permutation[i] = permutation[j];
			permutation[j] = swap;
		}
		// Doubling the table lets indices such as p[A + 1] and p[AA + 1], which reach at most 511,
		// go without a wrap.
		for (int i = 0; i < 512; i++) {
			p[i] = permutation[i & 255];
		}
	}

	public static double noise(double x, double y, double z) {
		// Unit cube that contains the point, and the point's place inside it
		int X = (int) Math.floor(x) & 255, Y = (int) Math.floor(y) & 255, Z = (int) Math.floor(z) & 255;
		x -= Math.floor(x);
		y -= Math.floor(y);
		z -= Math.floor(z);
		double u = fade(x), v = fade(y), w = fade(z);
		// Hashes of the cube's eight corners
		int A = p[X] + Y, AA = p[A] + Z, AB = p[A + 1] + Z;
		int B = p[X + 1] + Y, BA = p[B] + Z, BB = p[B + 1] + Z;
		return lerp(w, lerp(v, lerp(u, grad(p[AA], x, y, z), grad(p[BA], x - 1, y, z)),
				lerp(u, grad(p[AB], x, y - 1, z), grad(p[BB], x - 1, y - 1, z))),
				lerp(v, lerp(u, grad(p[AA + 1], x, y, z - 1), grad(p[BA + 1], x - 1, y, z - 1)),
						lerp(u, grad(p[AB + 1], x, y - 1, z - 1), grad(p[BB + 1], x - 1, y - 1, z - 1))));
	}

	private static double fade(double t) {
		// 6t^5 - 15t^4 + 10t^3: 0 at 0, 1 at 1 and 0.5 at 0.5, with flat slopes at both ends.
		return t * t * t * (t * (t * 6 - 15) + 10);
	}

	private static double lerp(double t, double a, double b) {
		return a + t * (b - a);
	}

	/**
	 * Dot product of the offset with one of twelve edge gradients picked by the hash.
	 */
	private static double grad(int hash, double x, double y, double z) {
		int h = hash & 15;
		double u = h < 8 ? x : y, v = h < 4 ? y : h == 12 || h == 14 ? x : z;
		return ((h & 1) == 0 ? u : -u) + ((h & 2) == 0 ? v : -v);
	}
}
