/*
 * Draws meshes with one shader program loaded from two shader text files, feeding it each
 * renderable's world transform and its diffuse and specular material colours. init must run first:
 * it fetches the program and caches the uniform locations. begin then binds the program, uploads
 * the camera's combined matrix once per batch and sets opaque, depth-tested, back-face-culled
 * state. render is called per renderable between begin and end, and end unbinds the program.
 */
package com.gardeza.CanvasLand.Shaders;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

public class ObjectShader implements Shader {

    ShaderProgram program;
    Camera camera;
    RenderContext context;
    int uProjTrans;
    int uWorldTrans;
    int uDiffuseColor;
    int uSpecularColor;

    public ObjectShader() {
    }

    @Override
    public void init() {
        String vert = "shaders/ObjectVertex.txt";
        String frag = "shaders/ObjectFragment.txt";
        // ShaderManager.get takes the fragment path first and the vertex path second.
        program = ShaderManager.get(frag, vert);

        // Locations are looked up once here, so later calls only pass the cached ints.
        uProjTrans = program.getUniformLocation("projTrans");
        uWorldTrans = program.getUniformLocation("worldTrans");
        uDiffuseColor = program.getUniformLocation("diffuseColor");
        uSpecularColor = program.getUniformLocation("specularColor");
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
        // Blending off, depth writes on, LEQUAL depth test and back-face culling are set once per
        // batch, not per renderable.
        context.setBlending(false, 0, 0);
        context.setDepthMask(true);
        context.setDepthTest(GL20.GL_LEQUAL);
        context.setCullFace(GL20.GL_BACK);
    }

    @Override
    public void render(Renderable renderable) {
        program.setUniformMatrix(uWorldTrans, renderable.worldTransform);
        // The material must carry both a Diffuse and a Specular ColorAttribute; if one is absent,
        // get returns null and reading its color throws. Only r, g and b are sent, so alpha is
        // dropped.
        Color diff = ((ColorAttribute) (renderable.material.get(ColorAttribute.Diffuse))).color;
        Color spec = ((ColorAttribute) (renderable.material.get(ColorAttribute.Specular))).color;
        program.setUniformf(uDiffuseColor, diff.r, diff.g, diff.b);
        program.setUniformf(uSpecularColor, spec.r, spec.g, spec.b);
        renderable.mesh.render(program, renderable.primitiveType, renderable.meshPartOffset, renderable.meshPartSize);
    }

    @Override
    public void end() {
        program.end();
    }

    @Override
    public int compareTo(Shader other) {
        // Every shader compares equal, so this gives no ordering among shaders.
        return 0;
    }

    @Override
    public boolean canRender(Renderable instance) {
        // Accepts any renderable once the program compiled, without checking that the material has
        // the colour attributes render needs.
        return program.isCompiled();
    }

}
