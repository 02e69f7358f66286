/*
 * Renders terrain for each numbered shot into three pooled textures, one per Face, and moves them
 * into the skybox cubemap slots. ensureTextures queues TERRAIN jobs. loadTerrain waits for the
 * terrain manager to be prepared and then renders the full texture. updateTerrain draws a
 * scissored area into a texture through geoFBO and marks that shot and face as pending transfer.
 * transferShotInVision copies pending faces of a shot and its two neighbours. The FORWARD texture
 * goes straight to side slot shot mod 4. UP and DOWN are composited through combinedFBO over the
 * existing slot 4 or 5 image into a fresh pooled texture.
 */
package com.gardeza.CanvasLand.SkyBox;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.LongArray;
import com.badlogic.gdx.utils.Pool;
import com.gardeza.CanvasLand.Config;
import com.gardeza.CanvasLand.Debug.ErrorHandler;
import com.gardeza.CanvasLand.FullscreenQuad;
import com.gardeza.CanvasLand.Shaders.ShaderManager;
import com.gardeza.CanvasLand.SquarePerspectiveCamera;
import com.gardeza.CanvasLand.Terrain.BlockManager;
import com.gardeza.CanvasLand.WhiteSpace;

public class SkyBoxBlit {

    public Pool<Texture> texturePool = new Pool<Texture>() {
        @Override
        protected Texture newObject() {
            // Pooled textures all match the framebuffer size, so any of them can be attached to
            // geoFBO or combinedFBO.
            Texture texture = new Texture(Config.SAVE_WIDTH, Config.SAVE_HEIGHT, Pixmap.Format.RGBA8888);
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            return texture;
        }
    };

    /**
     * Maps a shot to its textures, indexed by Face ordinal: FORWARD 0, UP 1, DOWN 2.
     */
    public IntMap<Texture[]> terrainTexturesBuffer = new IntMap<>();

    private final SkyBox skybox;
    public final BlockManager terrainManager;
    private final FullscreenQuad cutQuad;
    private final SquarePerspectiveCamera camera;
    private final FrameBuffer combinedFBO;
    private final FrameBuffer geoFBO;

    // Each entry packs the shot into the upper bits and the face ordinal into the low 4 bits
    public LongArray needsTransfer = new LongArray();
    private synchronized void needsTransfer(int shot, Face face) {
        // With the ordinal in the low 4 bits, shot 3 UP packs to 3*16+1 = 49; negative shots stay
        // distinct, e.g. shot -1 DOWN gives -16+2 = -14.
        long pair = ((long) shot << 4) + face.ordinal();
        if(!needsTransfer.contains(pair))
            needsTransfer.add(pair);
    }
    private synchronized boolean getNeedsTransfer(int shot, Face face) {
        long pair = ((long) shot << 4) + face.ordinal();
        return needsTransfer.contains(pair);
    }
    private synchronized void removeNeedsTransfer(int shot, Face face) {
        long pair = ((long)shot << 4) + face.ordinal();
        if(needsTransfer.contains(pair))
            needsTransfer.removeValue(pair);
    }

    public SkyBoxBlit(SkyBox skybox, BlockManager terrainManager) {

        this.skybox = skybox;
        this.terrainManager = terrainManager;
        // Static switch: pixmap drawing overwrites pixels instead of blending them.
        Pixmap.setBlending(Pixmap.Blending.None);
        final ShaderProgram cutShader = ShaderManager.get("shaders/CutFragment.txt", "shaders/CutVertex.txt");
        cutQuad = new FullscreenQuad(cutShader, true, false);
        // A 90 degree square frustum spans one cube face, so the four horizontal directions in
        // rotateCamera cover a full turn.
        camera = new SquarePerspectiveCamera(90, Config.SAVE_WIDTH, Config.SAVE_HEIGHT);
        camera.near = Config.NEAR;
        camera.far = Config.FAR;
        camera.position.set(0, 0, 0);
        camera.update(true);
        combinedFBO = new FrameBuffer(Pixmap.Format.RGBA8888, Config.SAVE_WIDTH, Config.SAVE_HEIGHT, false);
        combinedFBO.getColorBufferTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest); // To supress AA
        // Only geoFBO gets a depth buffer, because it renders 3D terrain; combinedFBO only draws a
        // fullscreen quad.
        geoFBO = new FrameBuffer(Pixmap.Format.RGBA8888, Config.SAVE_WIDTH, Config.SAVE_HEIGHT, true);
        geoFBO.getColorBufferTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest); // To supress AA
    }

    public void ensureTextures(int shot) {
        // On the first call for a shot it takes three textures and queues one TERRAIN job per
        // face. Later calls only mark the three faces for transfer, so existing textures are
        // copied into the skybox again.
        if(!terrainTexturesBuffer.containsKey(shot)) {
            Texture[] terrainTextures = new Texture[]{texturePool.obtain(), texturePool.obtain(), texturePool.obtain()};
            terrainTexturesBuffer.put(shot, terrainTextures);
            for(Face face: Face.values()) {
                Job item = JobManager.obtain();
                item.init(this, shot, face, terrainManager, JobType.TERRAIN);
                JobManager.add(item);
            }
        } else {
            needsTransfer(shot, Face.DOWN);
            needsTransfer(shot, Face.FORWARD);
            needsTransfer(shot, Face.UP);
        }
    }

    public void addJobsForLoadingShot(int shot) {
        ensureTextures(shot);
    }



    private Matrix3 tmpRot = new Matrix3();

    Vector3 tmp = new Vector3();
    private void rotateCamera(Face face, int shot) {
        // Reduces the shot to 0..3, so shot -1 gives -1 % 4 = -1, then 3, and faces (-1,0,0); UP
        // and DOWN override this with 4 and 5.
        int side = shot;
        side %= 4;
        if(side < 0) side += 4;
        if(face == Face.DOWN)
            side = 5;
        else if(face == Face.UP)
            side = 4;

        // Horizontal faces use up (0,-1,0); the vertical cases below replace it, because up cannot
        // be parallel to the view direction.
        camera.up.set(0,-1,0);
        switch(side) {
            case 0: camera.direction.set(0,0,1); break;
            case 1: camera.direction.set(1,0,0); break;
            case 2: camera.direction.set(0,0,-1); break;
            case 3: camera.direction.set(-1,0,0); break;
            case 4: camera.direction.set(0,1,0); camera.up.set(0,0,1); break;
            case 5: camera.direction.set(0,-1,0); camera.up.set(0,0,-1); break;
            default: ErrorHandler.exit("Unknown face for cubemap");
        }
        camera.update(false);
    }

    /**
     * Frees the shot's textures and pending transfers, then saves its grid. A side slot still
     * showing the freed FORWARD texture is emptied. Always returns true.
     */
    public boolean removeShot(int shot) {
        Texture[] terrainTextures = terrainTexturesBuffer.get(shot);
        if(terrainTextures != null) {
            for(Face face: Face.values()) {
                Texture texture = terrainTextures[face.ordinal()];
                if (texture != null) {
                    texturePool.free(texture);
                }
                int side = (shot % 4 + 4) % 4;
                // Cleared only when the slot holds this exact texture, so a slot now showing
                // another shot's FORWARD texture stays.
                if(face == Face.FORWARD && skybox.getCubemapTextures(side) == texture)
                    skybox.setCubemapTextures(side, null);
                // Clearing pending transfers keeps transferShotInVision from reaching this shot's
                // textures after they return to the pool.
                removeNeedsTransfer(shot, face);
            }
            terrainTexturesBuffer.remove(shot);
        }
        terrainManager.saveAndFreeGrid(shot);
        return true;
    }

    public enum JobType {
        SAVE,
        TERRAIN,
        UPDATE
    }

    public void updateVoxelTexture(int shot, Face face, int x, int y, int z) {
        // Orientation uses shot 0 whatever shot is given. With the extra turn below, FORWARD ends
        // at -90 degrees, DOWN at 45-45 = 0 and UP at -90.
        rotateCamera(face,0);
        switch (face) {
            case FORWARD:
                camera.rotate(-45,0,1,0);
                break;
            case DOWN:
                camera.rotate(45,0,1,0);
                break;
            case UP:
                camera.rotate(-45, 0, 1, 0);
                break;
        }
        camera.rotate(-45,0,1,0);
        camera.update(false);
        // Four offset points around the voxel are projected, and their screen x or y (truncated to
        // int) give the rectangle's edges.
        tmp.set(-x+2+Config.TERRAIN_OFFSET, y, z+Config.TERRAIN_OFFSET);
        camera.project(tmp);
        float minx = (int)tmp.x;
        tmp.set(-x+Config.TERRAIN_OFFSET, y, z+2+Config.TERRAIN_OFFSET);
        camera.project(tmp);
        float maxx = (int)tmp.x;
        tmp.set(-(x-1)+Config.TERRAIN_OFFSET, y-2, z+Config.TERRAIN_OFFSET-1);
        camera.project(tmp);
        float maxy = (int)tmp.y;
        tmp.set(-(x-2)+Config.TERRAIN_OFFSET, y+1, z+2+Config.TERRAIN_OFFSET);
        camera.project(tmp);
        float miny = (int)tmp.y;
        int width = (int)maxx - (int)minx;
        if(width > 0 && width <= Config.SAVE_WIDTH) {
            int height = (int) maxy - (int) miny;
            // Redraws only a positive rectangle that stays strictly inside the texture; one
            // touching or crossing an edge is skipped.
            if(height > 0 && height <= Config.SAVE_HEIGHT &&
                    !(minx <= 0 || maxx >= Config.SAVE_WIDTH || miny <= 0 || maxy >= Config.SAVE_HEIGHT)) {
                updateTerrain(shot, face, (int)minx, (int)miny, width, height);
            }
        }

    }

    /**
     * True when there is nothing to render (shot unloaded or face texture missing) or after a full
     * render. It returns false only while the terrain manager reports the shot unprepared.
     */
    public boolean loadTerrain(int shot, Face face) {
        boolean done = false;
        if(!terrainTexturesBuffer.containsKey(shot)) {
            done = true;
        } else if(terrainTexturesBuffer.get(shot)[face.ordinal()] == null) {
            done = true;
        } else if(terrainManager.isPrepared(shot)) {
            System.out.println("Loaded terrain, now rendering "+shot +" face:"+face.name());
            updateTerrain(shot, face, 0, 0, Config.SAVE_WIDTH, Config.SAVE_HEIGHT);
            done = true;
        }
        return done;
    }

    public boolean updateTerrain(int shot, Face face, int x, int y, int width, int height) {
        if(!terrainTexturesBuffer.containsKey(shot) || terrainTexturesBuffer.get(shot)[face.ordinal()] == null) {
            return true;
        }
        Texture terrainTexture = terrainTexturesBuffer.get(shot)[face.ordinal()];
        rotateCamera(face, shot);
        // The shot's texture temporarily replaces geoFBO's colour attachment, so terrain lands
        // directly in it while geoFBO's depth buffer is still used.
        geoFBO.begin();
            Gdx.graphics.getGL20().glScissor(x,y, width, height);
            Gdx.graphics.getGL20().glFramebufferTexture2D(GL20.GL_FRAMEBUFFER, GL20.GL_COLOR_ATTACHMENT0, GL20.GL_TEXTURE_2D, terrainTexture.getTextureObjectHandle(), 0);
            terrainManager.render(shot, face, camera);
            // Reattaches geoFBO's own colour texture and restores the full scissor, so later users
            // of geoFBO don't draw into this shot's texture or a clipped area.
            Gdx.graphics.getGL20().glFramebufferTexture2D(GL20.GL_FRAMEBUFFER, GL20.GL_COLOR_ATTACHMENT0, GL20.GL_TEXTURE_2D, geoFBO.getColorBufferTexture().getTextureObjectHandle(), 0);
            Gdx.graphics.getGL20().glScissor(0,0, Config.SAVE_WIDTH, Config.SAVE_HEIGHT);
        geoFBO.end();
        // Clears the manager's update mark and queues this face for transferShotInVision.
        terrainManager.resetUpdate(shot, face);
        needsTransfer(shot, face);
        return true;
    }

    public void transferShotInVision(int middleshot) {
        for(int i = 0; i < 3; i++) {
            // Covers the shots on both sides of the middle one, e.g. middle 5 gives 4, 5 and 6.
            int shot = (middleshot + i - 1);
            for(Face face: Face.values()) {
                if(getNeedsTransfer(shot, face)) {
                    updateSkyBox(shot, face);
                }
            }
        }
    }

    public void updateSkyBox(int shot, Face face) {
        Texture[] terrainTextures = terrainTexturesBuffer.get(shot);
        if(terrainTextures == null) return;
        Texture terrainTexture = terrainTextures[face.ordinal()];
        if(terrainTexture == null)
            return;
        // Normalised to 0..3 as in rotateCamera: shot -3 gives -3 % 4 = -3, then 1.
        int side = shot % 4;
        if(side < 0) side += 4;

        if(face == Face.FORWARD) {
            skybox.setCubemapTextures(side, terrainTexture);
        } else {
            Texture firstTexture;
            // UP and DOWN use slots ordinal+3, i.e. 4 and 5. The current slot image, or WhiteSpace
            // when the slot is empty, is the base the new terrain is cut over.
            if(skybox.getCubemapTextures(face.ordinal()+3) != null) {
                firstTexture = skybox.getCubemapTextures(face.ordinal()+3);
            } else {
                firstTexture = WhiteSpace.get();
            }
            Texture finalTexture = texturePool.obtain();
            combinedFBO.begin();
                Gdx.graphics.getGL20().glFramebufferTexture2D(GL20.GL_FRAMEBUFFER, GL20.GL_COLOR_ATTACHMENT0, GL20.GL_TEXTURE_2D, finalTexture.getTextureObjectHandle(), 0);
                // Quarter turns by side: for side 3, UP rotates (2-3)*90 = -90 and DOWN 3*90 =
                // 270.
                if(face == Face.UP) {
                    tmpRot.idt();
                    tmpRot.rotate((2 - side) * 90);
                } else {
                    tmpRot.idt();
                    tmpRot.rotate(side * 90);
                }
                cutQuad.render(tmpRot, terrainTexture, firstTexture);
            combinedFBO.end();
            // This begin/end pair only reattaches combinedFBO's own colour texture, so
            // finalTexture is no longer a render target.
            combinedFBO.begin();
                Gdx.graphics.getGL20().glFramebufferTexture2D(GL20.GL_FRAMEBUFFER, GL20.GL_COLOR_ATTACHMENT0, GL20.GL_TEXTURE_2D, combinedFBO.getColorBufferTexture().getTextureObjectHandle(), 0);
            combinedFBO.end();
            // The old slot texture is freed only after it was read as the composite base, then
            // replaced by finalTexture.
            if(skybox.getCubemapTextures(face.ordinal()+3) != null)
                texturePool.free(skybox.getCubemapTextures(face.ordinal()+3));
            skybox.setCubemapTextures(face.ordinal() + 3, finalTexture);
        }
        removeNeedsTransfer(shot, face);

    }

    public void dispose() {
        geoFBO.dispose();
        combinedFBO.dispose();
        cutQuad.dispose();
        // Shot textures, the pool's free textures and the UP/DOWN slots are disposed. Side slots 0
        // to 3 only receive FORWARD textures taken from terrainTexturesBuffer.
        for(Texture[] terrainTextures: terrainTexturesBuffer.values())
            for(Texture texture: terrainTextures) texture.dispose();
        while(texturePool.getFree() > 0) texturePool.obtain().dispose();
        for(int slot = 4; slot < 6; slot++)
            if(skybox.getCubemapTextures(slot) != null) skybox.getCubemapTextures(slot).dispose();
    }

    public enum Face {
        /**
         * Ordinals index each shot's texture array and, plus 3, the skybox slot for UP and DOWN.
         */
        FORWARD, UP, DOWN
    }
}
