/*
 * Draws a screen-filling rectangle through a shader, binding up to five textures to the sampler
 * uniforms texture0 to texture4. The shader is either compiled here from the plain shader files or
 * supplied by the caller. The flip flags mirror the quad's positions, so a texture can be shown
 * upside down or mirrored.
 */
package com.gardeza.CraftField;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix3;
import com.gardeza.CraftField.Debug.ErrorHandler;
import com.gardeza.CraftField.Util.State;

public class FullscreenQuad{
	private String[] textureStrings = { "texture0", "texture1", "texture2", "texture3", "texture4" };
	private final ShaderProgram shader;
	private final Mesh mesh;
	private final boolean ownShader;
	public FullscreenQuad(ShaderProgram shader_override,boolean flip_vertical,boolean flip_horizontal) {
		ownShader = shader_override==null;
		if (shader_override==null){
			FileHandle vertex = Gdx.files.internal("shaders/PlainVertex.txt");
			FileHandle fragment = Gdx.files.internal("shaders/PlainFragment.txt");
			if (!vertex.exists() || !fragment.exists()) ErrorHandler.exit("Shaders file not found!");
			shader = new ShaderProgram(vertex, fragment);
			if (!shader.isCompiled()) ErrorHandler.exit(fragment.name(), shader);
		}else{
			shader = shader_override;
		}
		
		// Four vertices of five floats each: x, y, z, then u, v. Unflipped, the corners run
		// (-1,-1) with uv (0,1), (1,-1) with (1,1), (1,1) with (1,0) and (-1,1) with (0,0), drawn
		// as a triangle fan. flip_vertical swaps the y signs and flip_horizontal the x signs,
		// while the uvs stay.
		float[] vertices = new float[20];
		vertices[0] = flip_horizontal ? 1 : -1;
		vertices[1] = flip_vertical ? 1 : -1;
		vertices[2] = 0;
		vertices[3] = 0;
		vertices[4] = 1;

		vertices[5] = flip_horizontal ? -1 : 1;
		vertices[6] = flip_vertical ? 1 : -1;
		vertices[7] = 0;
		vertices[8] = 1;
		vertices[9] = 1;

		vertices[10] = flip_horizontal ? -1 : 1;
		vertices[11] = flip_vertical ? -1 : 1;
		vertices[12] = 0;
		vertices[13] = 1;
		vertices[14] = 0;

		vertices[15] = flip_horizontal ? 1 : -1;
		vertices[16] = flip_vertical ? -1 : 1;
		vertices[17] = 0;
		vertices[18] = 0;
		vertices[19] = 0;
		VertexAttribute attr1 = new VertexAttribute(Usage.Position,3,"position");
		VertexAttribute attr2 = new VertexAttribute(Usage.TextureCoordinates,2,"texCoords");
		mesh = new Mesh(true, 4,0,attr1, attr2);
		mesh.setVertices(vertices);
	}
	public void render(Texture... textures) {
		setStates();
		shader.begin();
		// Binds from the last texture down, so unit 0 is bound last and left active; more than
		// five textures run past textureStrings and throw.
		for (int i = textures.length - 1; i>=0;i--) {
			textures[i].bind(i);
			shader.setUniformi(textureStrings[i], i);
		}
		mesh.render(shader, GL20.GL_TRIANGLE_FAN);
		shader.end();
	}
	
	public static void setStates(){
		State.glDisable(GL20.GL_DEPTH_TEST);
		State.glDisable(GL20.GL_BLEND);
		State.glDepthMask(false);
		Gdx.graphics.getGL20().glColorMask(true,true,true,true);
	}
	
	public void render(Matrix3 rotation,Texture... textures) {
		setStates();
		shader.begin();
		for (int i = textures.length - 1; i>=0;i--) {
			textures[i].bind(i);
			shader.setUniformi(textureStrings[i], i);
		}
		shader.setUniformMatrix("rotation",rotation);
		mesh.render(shader, GL20.GL_TRIANGLE_FAN);
		shader.end();
	}
	public void dispose() {
		// The default shader compiled here is released with the mesh. An override shader is not.
		mesh.dispose();
		if (ownShader) shader.dispose();
	}
}
