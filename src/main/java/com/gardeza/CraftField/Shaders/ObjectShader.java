/*
 * Draws opaque, untextured meshes with a program obtained from ShaderManager, passing each
 * renderable's world transform and its diffuse and specular colours as uniforms. The renderer must
 * call init once, then begin, then render for each renderable, then end. begin binds the program
 * and sets the projection matrix plus the depth, cull and blend state that render relies on; end
 * unbinds the program.
 */
package com.gardeza.CraftField.Shaders;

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
  RenderContext context;
  Camera camera;
  int uProjTrans;
  int uDiffuseColor;
  int uSpecularColor;
  int uWorldTrans;

  @Override
  public void init() {
    program = ShaderManager.get().getShader("shaders/ObjectFragment.txt",
        "shaders/ObjectVertex.txt");
    // Uniform locations are looked up once here and reused by begin and render, so init must run
    // before either.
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
    context.setBlending(false, 0, 0);
    context.setDepthMask(true);
    context.setDepthTest(GL20.GL_LEQUAL);
    context.setCullFace(GL20.GL_BACK);
  }

    /**
     * Transfer the renderable specific uniforms, then render
     */
    @Override
  public void render(Renderable renderable) {
    program.setUniformMatrix(uWorldTrans, renderable.worldTransform);
    // The material must carry both a diffuse and a specular colour attribute. Only their red,
    // green and blue reach the shader; alpha is dropped.
    Color diff = ((ColorAttribute) renderable.material.get(ColorAttribute.Diffuse)).color;
    Color spec = ((ColorAttribute) renderable.material.get(ColorAttribute.Specular)).color;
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
    // Every instance compares equal, so this shader asks for no particular order among shaders.
    return 0;
  }

  @Override
  public boolean canRender(Renderable instance) {
    // Accepts any renderable once the program has compiled; the material's contents are not
    // checked here.
    return program.isCompiled();
  }


}
