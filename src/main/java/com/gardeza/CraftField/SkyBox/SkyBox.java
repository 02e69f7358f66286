/*
 * Builds one mesh of six textured squares around the origin and draws them as a backdrop that
 * moves with the camera. init takes the shader from ShaderManager and fills the mesh, so it must
 * run before render and dispose. render clears the colour buffer first, so anything drawn earlier
 * in the same frame is lost, and it writes no depth.
 */
package com.gardeza.CraftField.SkyBox;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.gardeza.CraftField.Shaders.ShaderManager;
import com.gardeza.CraftField.Util.State;

/**
 * Draws six captured images as the inside of a cube around the camera. Slots 0..3 are the sides
 * +Z, +X, -Z, -X, slot 4 is up and slot 5 down, each in the orientation SkyBoxBlit captured it.
 * The slot textures belong to SkyBoxBlit; empty slots are skipped.
 */
public class SkyBox {
	/**
	 * Half the cube's edge: between the camera's near and far planes in every corner.
	 */
	private static final float SIZE = 10f;
	/**
	 * Per slot: view direction d, capture up vector, and r = d x up.
	 */
	private static final Vector3[][] FACES = {
			{ new Vector3(0, 0, 1), new Vector3(0, -1, 0) },
			{ new Vector3(1, 0, 0), new Vector3(0, -1, 0) },
			{ new Vector3(0, 0, -1), new Vector3(0, -1, 0) },
			{ new Vector3(-1, 0, 0), new Vector3(0, -1, 0) },
			{ new Vector3(0, 1, 0), new Vector3(0, 0, 1) },
			{ new Vector3(0, -1, 0), new Vector3(0, 0, -1) } };

	private final Texture[] slots = new Texture[6];
	private final Matrix4 projTrans = new Matrix4();
	private Mesh mesh;
	private ShaderProgram shader;

	public void init() {
		shader = ShaderManager.get().getShader("shaders/SkyBoxFragment.txt", "shaders/SkyBoxVertex.txt");
		// Texel (u, v) of a capture shows direction d + (2u - 1) r + (2v - 1) up.
		float[] corners = { 0, 0, 1, 0, 1, 1, 0, 1 };
		// Six faces of four vertices, each vertex three position floats then two texture floats:
		// 120 floats.
		float[] vertices = new float[6 * 4 * 5];
		Vector3 r = new Vector3();
		int i = 0;
		for (Vector3[] face : FACES) {
			// For slot 0, d = (0, 0, 1) and up = (0, -1, 0) give r = (1, 0, 0); corner (u, v) =
			// (0, 0) then lands at 10 × (d - r - up) = (-10, 10, 10).
			r.set(face[0]).crs(face[1]);
			// The corners go round the square in order, as a triangle fan of four vertices needs.
			for (int c = 0; c < 8; c += 2) {
				float u = corners[c], v = corners[c + 1];
				vertices[i++] = SIZE * (face[0].x + (2 * u - 1) * r.x + (2 * v - 1) * face[1].x);
				vertices[i++] = SIZE * (face[0].y + (2 * u - 1) * r.y + (2 * v - 1) * face[1].y);
				vertices[i++] = SIZE * (face[0].z + (2 * u - 1) * r.z + (2 * v - 1) * face[1].z);
				vertices[i++] = u;
				vertices[i++] = v;
			}
		}
		mesh = new Mesh(true, 24, 0, new VertexAttribute(Usage.Position, 3, "position"),
				new VertexAttribute(Usage.TextureCoordinates, 2, "texCoords"));
		mesh.setVertices(vertices);
	}

	public void render(PerspectiveCamera camera) {
		State.glDisable(GL20.GL_DEPTH_TEST);
		// Culling stays off so each face shows whatever its winding looks like from inside the
		// cube.
		State.glDisable(GL20.GL_CULL_FACE);
		State.glDisable(GL20.GL_BLEND);
		State.glDepthMask(false);
		Gdx.graphics.getGL20().glColorMask(true, true, true, true);
		Gdx.graphics.getGL20().glClearColor(0, 0, 0, 1);
		// The clear leaves the area of empty slots black.
		Gdx.graphics.getGL20().glClear(GL20.GL_COLOR_BUFFER_BIT);

		// The cube moves with the camera, so only its turn shows.
		projTrans.set(camera.combined).translate(camera.position);
		shader.begin();
		shader.setUniformMatrix("projTrans", projTrans);
		shader.setUniformi("texture0", 0);
		for (int slot = 0; slot < 6; slot++) {
			if (slots[slot] != null) {
				slots[slot].bind(0);
				// Each slot's four vertices start at index slot * 4 in the shared mesh.
				mesh.render(shader, GL20.GL_TRIANGLE_FAN, slot * 4, 4);
			}
		}
		shader.end();
	}

	/**
	 * slot must be 0..5; the texture is only referenced here, never disposed.
	 */
	public void setCubemapTextures(int slot, Texture texture) {
		slots[slot] = texture;
	}

	/**
	 * Null for an empty slot.
	 */
	public Texture getCubemapTextures(int slot) {
		return slots[slot];
	}

	/**
	 * Forgets the six references; the textures stay with their owner.
	 */
	public void emptyCubemapTextures() {
		for (int slot = 0; slot < 6; slot++) {
			slots[slot] = null;
		}
	}

	public void dispose() {
		// Only the mesh is owned here: the shader belongs to ShaderManager and the textures to
		// their owner.
		mesh.dispose();
	}
}
