/*
 * Draws textured meshes with one shader program built from the shared object vertex file and a
 * texture fragment file. Per renderable it uploads the world transform, the diffuse and specular
 * colours and the material's diffuse texture. init must run before begin, which binds the program,
 * uploads the camera's combined matrix and sets opaque, depth-tested, back-face-culled state for
 * the batch. render then binds each renderable's texture to unit 0 and draws its mesh part, and
 * end unbinds the program.
 */
package com.gardeza.CanvasLand.Shaders;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.g3d.utils.TextureDescriptor;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

public class TextureShader implements Shader {

    ShaderProgram program;
    Camera camera;
    RenderContext context;
    int uProjTrans;
    int uWorldTrans;
    int uDiffuseColor;
    int uSpecularColor;
    int uTexture;

    public TextureShader() {
    }

    @Override
    public void init() {
        String vert = "shaders/ObjectVertex.txt";
        String frag = "shaders/ObjectTextureFragment.txt";
        // Fragment path first, vertex path second, the order ShaderManager.get is called with.
        program = ShaderManager.get(frag, vert);

        uProjTrans = program.getUniformLocation("projTrans");
        uWorldTrans = program.getUniformLocation("worldTrans");
        uDiffuseColor = program.getUniformLocation("diffuseColor");
        uSpecularColor = program.getUniformLocation("specularColor");
        // Location of the sampler uniform; render sets it to texture unit 0.
        uTexture = program.getUniformLocation("texture");
    }

    @Override
    public void dispose() {
    }

    @Override
    public void begin(Camera camera, RenderContext context) {
        this.camera = camera;
        this.context = context;
        program.begin();
        program.setUniformMatrix(uProjTrans, camera.combined);
        // Render state is fixed once per batch, so every renderable drawn before end shares it.
        context.setBlending(false, 0, 0);
        context.setDepthMask(true);
        context.setDepthTest(GL20.GL_LEQUAL);
        context.setCullFace(GL20.GL_BACK);
    }

    @Override
    public void render(Renderable renderable) {
        program.setUniformMatrix(uWorldTrans, renderable.worldTransform);
        // The material needs Diffuse and Specular ColorAttributes and a Diffuse TextureAttribute;
        // if any is absent, get returns null and the field access throws.
        Color diff = ((ColorAttribute) (renderable.material.get(ColorAttribute.Diffuse))).color;
        Color spec = ((ColorAttribute) (renderable.material.get(ColorAttribute.Specular))).color;
        TextureDescriptor<Texture> tex = ((TextureAttribute) (renderable.material.get(TextureAttribute.Diffuse))).textureDescription;
        // Binds to unit 0, which must match the sampler value set below. Otherwise the shader
        // samples whatever is bound on another unit.
        tex.texture.bind(0);
        program.setUniformf(uDiffuseColor, diff.r, diff.g, diff.b);
        program.setUniformf(uSpecularColor, spec.r, spec.g, spec.b);
        // Sampler uniforms take a texture unit index, not a texture handle.
        program.setUniformi(uTexture, 0);
        renderable.mesh.render(program, renderable.primitiveType, renderable.meshPartOffset, renderable.meshPartSize);
    }

    @Override
    public void end() {
        program.end();
    }

    @Override
    public int compareTo(Shader other) {
        return 0;
    }

    @Override
    public boolean canRender(Renderable instance) {
        // Only checks that the program compiled; a renderable without a texture still passes.
        return program.isCompiled();
    }

}
