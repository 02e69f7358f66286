package com.gardeza.CraftField.Terrain;

import com.gardeza.CraftField.Config;
import com.gardeza.CraftField.Debug.ErrorHandler;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class Block {

	/**
	 * One atlas tile in UV units, shrunk to 99% so that uv + slice stays short of the next tile's
	 * start. With UVSLICES 16: 0.99 / 16 = 0.061875, against a tile width of 0.0625.
	 */
	static final float[] slice = new float[2];

	static {
		slice[0] = 0.99f / Config.get().UVSLICES;
		slice[1] = 0.99f / Config.get().UVSLICES;
	}

	/**
	 * Writes one vertical face as two triangles: 6 vertices of 6 floats (x, y, z, u, v, shade), so
	 * 36 floats from index i, and returns i + 36. The face runs from y down to y - 1. LR true
	 * spans it along z (x fixed), LR false along x (z fixed). vertices must hold at least i + 36
	 * floats or the writes throw.
	 */
	public static int generateSide(final float[] vertices, final int i, final float light, final int shadows,
			final boolean LR, final float x, final float y, final float z, final int tx, final int ty) {
		final float ofsX;
		final float ofsZ;
		if (LR) {
			ofsX = 0;
		} else {
			ofsX = 1;
		}
		if (LR) {
			ofsZ = 1;
		} else {
			ofsZ = 0;
		}

		int n;
		final float[] uv = new float[2];
		// Top-left corner of tile (tx, ty) in the atlas; with UVSLICES 16, tx 3 gives 0.1875.
		uv[0] = (float) tx / Config.get().UVSLICES;
		uv[1] = (float) ty / Config.get().UVSLICES;
		// First triangle
		n = i;
		vertices[n++] = x; // POS: x
		vertices[n++] = y; // POS: y
		vertices[n++] = z; // POS: z
		vertices[n++] = uv[0]; // UV: U
		vertices[n++] = uv[1]; // UV: V
		// Each corner takes SHADE instead of light when its own bit is set in shadows. The two
		// triangles reuse the same mask for a shared corner, so both halves of the face get the
		// same shade there.
		vertices[n++] = (Grid.ShadowZEROS & shadows) > 0 ? Config.get().SHADE : light; // Shadow

		vertices[n++] = x + ofsX; // POS: x
		vertices[n++] = y - 1; // POS: y
		vertices[n++] = z + ofsZ; // POS: z
		vertices[n++] = uv[0] + Block.slice[0]; // UV: U
		vertices[n++] = uv[1] + Block.slice[1]; // UV: V
		vertices[n++] = (Grid.ShadowPLUSXYS & shadows) > 0 ? Config.get().SHADE : light; // Shadow

		vertices[n++] = x; // POS: x
		vertices[n++] = y - 1; // POS: y
		vertices[n++] = z; // POS: z
		vertices[n++] = uv[0]; // UV: U
		vertices[n++] = uv[1] + Block.slice[1]; // UV: V
		vertices[n++] = (Grid.ShadowPLUSYS & shadows) > 0 ? Config.get().SHADE : light; // Shadow

		// Seconds triangle
		vertices[n++] = x; // POS: x
		vertices[n++] = y; // POS: y
		vertices[n++] = z; // POS: z
		vertices[n++] = uv[0]; // UV: U
		vertices[n++] = uv[1]; // UV: V
		vertices[n++] = (Grid.ShadowZEROS & shadows) > 0 ? Config.get().SHADE : light; // Shadow

		vertices[n++] = x + ofsX; // POS: x
		vertices[n++] = y - 1; // POS: y
		vertices[n++] = z + ofsZ; // POS: z
		vertices[n++] = uv[0] + Block.slice[0]; // UV: U
		vertices[n++] = uv[1] + Block.slice[1]; // UV: V
		vertices[n++] = (Grid.ShadowPLUSXYS & shadows) > 0 ? Config.get().SHADE : light; // Shadow

		vertices[n++] = x + ofsX; // POS: x
		vertices[n++] = y; // POS: y
		vertices[n++] = z + ofsZ; // POS: z
		vertices[n++] = uv[0] + Block.slice[0]; // UV: U
		vertices[n++] = uv[1]; // UV: V
		vertices[n++] = (Grid.ShadowPLUSXS & shadows) > 0 ? Config.get().SHADE : light; // Shadow
		return n;
	}

	/**
	 * Writes one horizontal face covering x..x+1 and z..z+1, in the same 36-float layout, and
	 * returns i + 36. UD true puts it at height y, UD false at y - 1.
	 */
	public static int generateVert(final float[] vertices, final int i, final float light, final int shadows,
			final boolean UD, final float x, final float y, final float z, final int tx, final int ty) {
		final float ofsY;
		if (UD) {
			ofsY = 0;
		} else {
			ofsY = -1;
		}
		int n;
		final float[] uv = new float[2];
		uv[0] = (float) tx / Config.get().UVSLICES;
		uv[1] = (float) ty / Config.get().UVSLICES;

		// First
		n = i;
		vertices[n++] = x; // POS: x
		vertices[n++] = y + ofsY; // POS: y
		vertices[n++] = z; // POS: z
		vertices[n++] = uv[0]; // UV: U
		vertices[n++] = uv[1]; // UV: V
		vertices[n++] = (Grid.ShadowZEROS & shadows) > 0 ? Config.get().SHADE : light; // Shadow

		vertices[n++] = 1 + x; // POS: x
		vertices[n++] = y + ofsY; // POS: y
		vertices[n++] = 1 + z; // POS: z
		vertices[n++] = uv[0] + Block.slice[0]; // UV: U
		vertices[n++] = uv[1] + Block.slice[1]; // UV: V
		vertices[n++] = (Grid.ShadowPLUSXYS & shadows) > 0 ? Config.get().SHADE : light; // Shadow

		vertices[n++] = 1 + x; // POS: x
		vertices[n++] = y + ofsY; // POS: y
		vertices[n++] = z; // POS: z
		vertices[n++] = uv[0] + Block.slice[0]; // UV: U
		vertices[n++] = uv[1]; // UV: V
		vertices[n++] = (Grid.ShadowPLUSXS & shadows) > 0 ? Config.get().SHADE : light; // Shadow
		// Seconds
		vertices[n++] = x; // POS: x
		vertices[n++] = y + ofsY; // POS: y
		vertices[n++] = z; // POS: z
		vertices[n++] = uv[0]; // UV: U
		vertices[n++] = uv[1]; // UV: V
		vertices[n++] = (Grid.ShadowZEROS & shadows) > 0 ? Config.get().SHADE : light; // Shadow

		vertices[n++] = 1 + x; // POS: x
		vertices[n++] = y + ofsY; // POS: y
		vertices[n++] = 1 + z; // POS: z
		vertices[n++] = uv[0] + Block.slice[0]; // UV: U
		vertices[n++] = uv[1] + Block.slice[1]; // UV: V
		vertices[n++] = (Grid.ShadowPLUSXYS & shadows) > 0 ? Config.get().SHADE : light; // Shadow

		vertices[n++] = x; // POS: x
		vertices[n++] = y + ofsY; // POS: y
		vertices[n++] = 1 + z; // POS: z
		vertices[n++] = uv[0]; // UV: U
		vertices[n++] = uv[1] + Block.slice[1]; // UV: V
		vertices[n++] = (Grid.ShadowPLUSYS & shadows) > 0 ? Config.get().SHADE : light; // Shadow
		return n;
	}

	/**
	 * Buffer variant of the array method, with the same vertex order. The limit is set to i +
	 * SIDE_SIZE before the position is moved to i, so moving the position never overshoots the old
	 * limit. SIDE_SIZE must be at least 36, or the puts throw BufferOverflowException.
	 */
	public static int generateSide(final FloatBuffer f, final int i, final float light, final int shadows,
			final boolean LR, final float x, final float y, final float z, final int tx, final int ty) {
		final float ofsX;
		final float ofsZ;
		if (LR) {
			ofsX = 0;
		} else {
			ofsX = 1;
		}
		if (LR) {
			ofsZ = 1;
		} else {
			ofsZ = 0;
		}

		final float[] uv = new float[2];
		uv[0] = (float) tx / Config.get().UVSLICES;
		uv[1] = (float) ty / Config.get().UVSLICES;
		// First
		((Buffer) f).limit(i + Config.get().SIDE_SIZE);
		((Buffer) f).position(i);
		if (f.limit() < i + Config.get().SIDE_SIZE)
			ErrorHandler.exit("V" + f.limit() + " C:" + (i + Config.get().SIDE_SIZE));
		f.put(x); // POS: x
		f.put(y); // POS: y
		f.put(z); // POS: z
		f.put(uv[0]); // UV: U
		f.put(uv[1]); // UV: V
		f.put((Grid.ShadowZEROS & shadows) > 0 ? Config.get().SHADE : light); // Shadow

		f.put(x + ofsX); // POS: x
		f.put(y - 1); // POS: y
		f.put(z + ofsZ); // POS: z
		f.put(uv[0] + Block.slice[0]); // UV: U
		f.put(uv[1] + Block.slice[1]); // UV: V
		f.put((Grid.ShadowPLUSXYS & shadows) > 0 ? Config.get().SHADE : light); // Shadow

		f.put(x); // POS: x
		f.put(y - 1); // POS: y
		f.put(z); // POS: z
		f.put(uv[0]); // UV: U
		f.put(uv[1] + Block.slice[1]); // UV: V
		f.put((Grid.ShadowPLUSYS & shadows) > 0 ? Config.get().SHADE : light); // Shadow

		// Seconds
		f.put(x); // POS: x
		f.put(y); // POS: y
		f.put(z); // POS: z
		f.put(uv[0]); // UV: U
		f.put(uv[1]); // UV: V
		f.put((Grid.ShadowZEROS & shadows) > 0 ? Config.get().SHADE : light); // Shadow

		f.put(x + ofsX); // POS: x
		f.put(y - 1); // POS: y
		f.put(z + ofsZ); // POS: z
		f.put(uv[0] + Block.slice[0]); // UV: U
		f.put(uv[1] + Block.slice[1]); // UV: V
		f.put((Grid.ShadowPLUSXYS & shadows) > 0 ? Config.get().SHADE : light); // Shadow

		f.put(x + ofsX); // POS: x
		f.put(y); // POS: y
		f.put(z + ofsZ); // POS: z
		f.put(uv[0] + Block.slice[0]); // UV: U
		f.put(uv[1]); // UV: V
		f.put((Grid.ShadowPLUSXS & shadows) > 0 ? Config.get().SHADE : light); // Shadow

		// Each put advanced the position, so this is i plus the 36 floats written.
		return f.position();
	}

	/**
	 * Buffer variant of generateVert, with the same limit-then-position setup and the same
	 * 36-float return rule.
	 */
	public static int generateVert(final FloatBuffer f, final int i, final float light, final int shadows,
			final boolean UD, final float x, final float y, final float z, final int tx, final int ty) {

		final float ofsY;
		if (UD) {
			ofsY = 0;
		} else {
			ofsY = -1;
		}
		final float[] uv = new float[2];
		uv[0] = (float) tx / Config.get().UVSLICES;
		uv[1] = (float) ty / Config.get().UVSLICES;
		// First
		((Buffer) f).limit(i + Config.get().SIDE_SIZE);
		((Buffer) f).position(i);
		f.put(x); // POS: x
		f.put(y + ofsY); // POS: y
		f.put(z); // POS: z
		f.put(uv[0]); // UV: U
		f.put(uv[1]); // UV: V
		f.put((Grid.ShadowZEROS & shadows) > 0 ? Config.get().SHADE : light); // Shadow

		f.put(1 + x); // POS: x
		f.put(y + ofsY); // POS: y
		f.put(1 + z); // POS: z
		f.put(uv[0] + Block.slice[0]); // UV: U
		f.put(uv[1] + Block.slice[1]); // UV: V
		f.put((Grid.ShadowPLUSXYS & shadows) > 0 ? Config.get().SHADE : light); // Shadow

		f.put(1 + x); // POS: x
		f.put(y + ofsY); // POS: y
		f.put(z); // POS: z
		f.put(uv[0] + Block.slice[0]); // UV: U
		f.put(uv[1]); // UV: V
		f.put((Grid.ShadowPLUSXS & shadows) > 0 ? Config.get().SHADE : light); // Shadow
		// Seconds
		f.put(x); // POS: x
		f.put(y + ofsY); // POS: y
		f.put(z); // POS: z
		f.put(uv[0]); // UV: U
		f.put(uv[1]); // UV: V
		f.put((Grid.ShadowZEROS & shadows) > 0 ? Config.get().SHADE : light); // Shadow

		f.put(1 + x); // POS: x
		f.put(y + ofsY); // POS: y
		f.put(1 + z); // POS: z
		f.put(uv[0] + Block.slice[0]); // UV: U
		f.put(uv[1] + Block.slice[1]); // UV: V
		f.put((Grid.ShadowPLUSXYS & shadows) > 0 ? Config.get().SHADE : light); // Shadow

		f.put(x); // POS: x
		f.put(y + ofsY); // POS: y
		f.put(1 + z); // POS: z
		f.put(uv[0]); // UV: U
		f.put(uv[1] + Block.slice[1]); // UV: V
		f.put((Grid.ShadowPLUSYS & shadows) > 0 ? Config.get().SHADE : light); // Shadow
		return f.position();
	}
}
