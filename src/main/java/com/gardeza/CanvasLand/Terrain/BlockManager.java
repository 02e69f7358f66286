/*
 * Draws one skybox face for a numbered shot: first a fixed backdrop image, then the shot's block
 * terrain over it. All grid state lives in the BlockTerrain passed in, and most methods just
 * forward to it. isPrepared must run before render for a shot, because only generate creates the
 * grid that BlockTerrain.render looks up.
 */
package com.gardeza.CanvasLand.Terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.gardeza.CanvasLand.Config;
import com.gardeza.CanvasLand.FullscreenQuad;
import com.gardeza.CanvasLand.GUI.GUI;
import com.gardeza.CanvasLand.Geometry.GeometryManager;
import com.gardeza.CanvasLand.Shaders.ShaderManager;
import com.gardeza.CanvasLand.SkyBox.SkyBoxBlit;
import com.gardeza.CanvasLand.Util.State;

public class BlockManager extends GeometryManager {

    private BlockTerrain terrain;
    private FullscreenQuad backQuad;
    private ShaderProgram blockShader;
    private ShaderProgram toonShader;

    /**
     * Indexed like side in render: 0 to 3 for a shot's four horizontal directions, 4 for UP and 5
     * for DOWN.
     */
    private Texture[] backdrop = new Texture[6];
    private Matrix4 transform = new Matrix4();

    public BlockManager(BlockTerrain t){
        terrain = t;
        //Load the backdrop
        for(int side = 0; side < 6; side++) {
            backdrop[side] = new Texture(Gdx.files.internal("textures/skybox/"+side+".jpg"));
            backdrop[side].setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        }
        backQuad = new FullscreenQuad(null, true, false);
        blockShader = ShaderManager.get("shaders/TextureFragment.txt", "shaders/TextureVertex.txt");
        toonShader = ShaderManager.get("shaders/ToonFragment.txt", "shaders/ToonVertex.txt");
    }

    public boolean isPrepared(int shot){
        terrain.generate(shot);
        return terrain.isPrepared(shot);
    }

    public void saveAndFreeGrid(int shot) { terrain.saveAndFreeGrid(shot); }

    public boolean needsUpdate(int shot, SkyBoxBlit.Face face){ return terrain.needsUpdate(shot, face); }

    public void resetUpdate(int shot, SkyBoxBlit.Face face){ terrain.resetUpdate(shot, face); }

    public void render(int shot, SkyBoxBlit.Face face, PerspectiveCamera camera) {

        // Maps shot to 0 to 3 even when it is negative: shot -1 gives -1 % 4 = -1, which is
        // corrected to 3.
        int side = shot % 4;
        if (side < 0) {
            side += 4;
        }
        if(face == SkyBoxBlit.Face.DOWN){
            side = 5;
        } else if (face == SkyBoxBlit.Face.UP) {
            side = 4;
        }

        // Adding 4 keeps the angle non-negative: shot -1 gives 270 degrees, and shot 1 gives 450,
        // the same rotation as 90.
        float angle = ((shot%4)+4)*90;

        // Matrix4 post-multiplies, so vertices turn -45 degrees about Y first, then move
        // TERRAIN_OFFSET along z, then turn by the shot's angle.
        transform.idt();
        transform.rotate(Vector3.Y, angle);
        transform.translate(0, 0, Config.TERRAIN_OFFSET);
        transform.rotate(Vector3.Y, -45);

        //Render the backdrop
        State.glDisable(GL20.GL_DEPTH_TEST);
        backQuad.render(backdrop[side]);
        //Clear the depth buffer
        State.glClearDepthf(1f);
        State.glEnable(GL20.GL_DEPTH_TEST);
        State.glDepthMask(true);
        // Only alpha is writable during the clear, so the backdrop's colours survive while depth
        // and alpha are reset to 1.
        Gdx.gl20.glColorMask(false, false, false, true);
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        Gdx.gl20.glColorMask(true, true, true, true);

        Gdx.gl20.glDepthFunc(GL20.GL_LEQUAL);

        // With culling off, each quad from Block is visible from both sides, whatever its vertex
        // order.
        State.glDisable(GL20.GL_CULL_FACE);

        //Render the terrain
        blockShader.begin();
        GUI.sheet.bind(0);
        blockShader.setUniformMatrix("worldTrans", transform);
        blockShader.setUniformMatrix("projTrans", camera.combined);
        blockShader.setUniformf("diffuseColor", 1f, 1f, 1f);
        blockShader.setUniformf("specularColor", 1f, 1f, 1f);
        terrain.render(blockShader, shot);
        blockShader.end();

    }

    /**
     * Also releases the inherited shader, the six backdrop textures and both shaders, then
     * disposes every grid the terrain still holds.
     */
    @Override
    public void dispose() {
        super.dispose();
        shader.dispose();
        for(int side = 0; side < 6; side++) {
            backdrop[side].dispose();
        }
        blockShader.dispose();
        toonShader.dispose();
        backQuad.dispose();
        terrain.clear();
    }

}
