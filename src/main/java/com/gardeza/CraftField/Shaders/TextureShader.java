/*
 * Draws opaque, textured meshes whose fragment program samples the material's diffuse texture.
 * init caches the uniform locations. begin binds the program with the camera's combined matrix and
 * sets depth-tested, back-face-culled, unblended state. render, called between begin and end,
 * binds each renderable's texture, sets its colours and world transform, and draws its mesh part.
 */
package com.gardeza.CraftField.Shaders;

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
    RenderContext context;
    Camera camera;
    int uProjTrans;
    int uDiffuseColor;
    int uSpecularColor;
    int uTexture;
    int uWorldTrans;

    @Override
    public void init() {
        program = ShaderManager.get().getShader("shaders/ObjectTextureFragment.txt",
                "shaders/ObjectVertex.txt");
        uProjTrans = program.getUniformLocation("projTrans");
        uWorldTrans = program.getUniformLocation("worldTrans");
        uDiffuseColor = program.getUniformLocation("diffuseColor");
        uSpecularColor = program.getUniformLocation("specularColor");
        // Sampler uniform location; render always points it at texture unit 0.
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
        context.setBlending(false, 0, 0);
        context.setDepthMask(true);
        context.setDepthTest(GL20.GL_LEQUAL);
        context.setCullFace(GL20.GL_BACK);
    }

    /**
     * Bind the texture and transfer the renderable specific uniforms, then render
     */
    @Override
    public void render(Renderable renderable) {
        program.setUniformMatrix(uWorldTrans, renderable.worldTransform);
        Color diff = ((ColorAttribute) renderable.material.get(ColorAttribute.Diffuse)).color;
        Color spec = ((ColorAttribute) renderable.material.get(ColorAttribute.Specular)).color;
        // The material needs a diffuse texture attribute in addition to the diffuse and specular
        // colours.
        TextureDescriptor<Texture> tex= ((TextureAttribute) renderable.material.get(TextureAttribute.Diffuse)).textureDescription;
        // Unit 0 must match the sampler value 0 set below; changing one without the other samples
        // a different unit.
        tex.texture.bind(0);
        program.setUniformf(uDiffuseColor, diff.r, diff.g, diff.b);
        program.setUniformf(uSpecularColor, spec.r, spec.g, spec.b);
        program.setUniformi(uTexture, 0);
        renderable.mesh.render(program, renderable.primitiveType, renderable.meshPartOffset, renderable.meshPartSize);
    }

    @Override
    public void end() {
        program.end();
    }

    @Override
    public int compareTo(Shader other) {
        // All instances compare equal, so no ordering is imposed.
        return 0;
    }

    @Override
    public boolean canRender(Renderable instance) {
        // Only compilation is checked; the material, including whether it has a texture, is not
        // inspected.
        return program.isCompiled();
    }


}
