/*
 * Renders each shot's terrain into pooled textures, one per Face, and moves them into the skybox's
 * cubemap slots. ensureTextures allocates a shot's three textures and queues TERRAIN jobs. When a
 * job runs, loadTerrain waits for the grid and updateTerrain draws it through geoFBO, then records
 * the shot and face in needsTransfer. transferShotInVision later hands pending pairs near the
 * viewed shot to updateSkyBox. FORWARD textures go straight to side slot shot mod 4; UP and DOWN
 * are composited with slot 4 or 5 into a fresh pooled texture.
 */
package com.gardeza.CraftField.SkyBox;

import static com.badlogic.gdx.graphics.GL20.GL_COLOR_ATTACHMENT0;
import static com.badlogic.gdx.graphics.GL20.GL_FRAMEBUFFER;
import static com.badlogic.gdx.graphics.GL20.GL_TEXTURE_2D;
import static com.badlogic.gdx.graphics.Pixmap.Blending.None;
import static com.badlogic.gdx.graphics.Pixmap.Format.RGBA4444;
import static com.badlogic.gdx.graphics.Pixmap.Format.RGBA8888;
import static com.badlogic.gdx.graphics.Texture.TextureFilter.Linear;
import static com.badlogic.gdx.graphics.Texture.TextureFilter.Nearest;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.LongArray;
import com.badlogic.gdx.utils.Pool;
import com.gardeza.CraftField.Config;
import com.gardeza.CraftField.Debug.ErrorHandler;
import com.gardeza.CraftField.FullscreenQuad;
import com.gardeza.CraftField.Shaders.ShaderManager;
import com.gardeza.CraftField.SquarePerspectiveCamera;
import com.gardeza.CraftField.Terrain.BlockManager;
import com.gardeza.CraftField.WhiteSpace;

public class SkyBoxBlit {
    public final BlockManager terrainManager;
    private final SkyBox skybox;
    private final FullscreenQuad cutQuad;
    private final SquarePerspectiveCamera camera;
    /**
     * Maps a shot to its three textures, indexed by Face ordinal. A present key means the textures
     * were allocated, not that terrain was drawn into them.
     */
    public IntMap<Texture[]> terrainTexturesBuffer;
    /**
     * Pending shot and face pairs, packed into longs by the synchronized helpers below.
     */
    public LongArray needsTransfer;
    /**
     * Each texture is SAVE_WIDTH by SAVE_HEIGHT. The pool serves both the shot buffers and the
     * composited UP and DOWN slots.
     */
    public Pool<Texture> texturePool = new Pool<Texture>() {
        @Override
        protected Texture newObject() {
            Texture texture = new Texture(Config.get().SAVE_WIDTH, Config.get().SAVE_HEIGHT,
                    RGBA8888);
            texture.setFilter(Linear, Linear);
            return texture;
        }
    };
    /**
     * Scratch vector for projecting points in updateVoxelTexture.
     */
    Vector3 tmp;
    private Matrix3 tmpRot = new Matrix3();
    /**
     * combinedFBO composites UP and DOWN images without a depth buffer; geoFBO has a depth buffer
     * for terrain. While either is bound, its colour attachment is swapped to a target texture.
     */
    private FrameBuffer combinedFBO;
    private FrameBuffer geoFBO;

    public SkyBoxBlit(SkyBox skybox, BlockManager terrainManager) {
        this.terrainTexturesBuffer = new IntMap<Texture[]>();
        this.needsTransfer = new LongArray();
        this.tmp = new Vector3();

        this.skybox = skybox;
        this.terrainManager = terrainManager;


        // Sets Pixmap's global blending to none, so pixmap draws overwrite pixels instead of
        // blending them.
        Pixmap.setBlending(None);
        ShaderProgram cutShader = ShaderManager.get().getShader("shaders/CutFragment.txt",
                "shaders/CutVertex.txt");
        this.cutQuad = new FullscreenQuad(cutShader, true, false);
        this.camera = new SquarePerspectiveCamera(90, Config.get().SAVE_WIDTH, Config.get().SAVE_HEIGHT);
        camera.near = Config.get().NEAR;
        camera.far = Config.get().FAR;
        camera.position.set(0f, 0f, 0f);
        camera.update(true);


        // RGBA4444 buffers are tried first. If creation throws, both are rebuilt as RGBA8888, and
        // a combined buffer that was already made is disposed first.
        try {
            this.combinedFBO = new FrameBuffer(RGBA4444, Config.get().SAVE_WIDTH, Config.get().SAVE_HEIGHT, false);
            this.combinedFBO.getColorBufferTexture().setFilter(Nearest, Nearest);
            this.geoFBO = new FrameBuffer(RGBA4444, Config.get().SAVE_WIDTH, Config.get().SAVE_HEIGHT, true);
            this.geoFBO.getColorBufferTexture().setFilter(Nearest, Nearest);
        } catch (Exception e) {
            if (this.combinedFBO != null) this.combinedFBO.dispose();
            this.combinedFBO = new FrameBuffer(RGBA8888, Config.get().SAVE_WIDTH, Config.get().SAVE_HEIGHT, false);
            this.combinedFBO.getColorBufferTexture().setFilter(Nearest, Nearest);
            this.geoFBO = new FrameBuffer(RGBA8888, Config.get().SAVE_WIDTH, Config.get().SAVE_HEIGHT, true);
            this.geoFBO.getColorBufferTexture().setFilter(Nearest, Nearest);
        }
    }

    private synchronized void needsTransfer(int shot, Face face) {
        // Packs shot and face into one long: the shot shifted left four bits plus the ordinal,
        // which is below 16. Shot 3 with UP gives 48 + 1 = 49; shot -1 with DOWN gives -16 + 2 =
        // -14.
        long pair = (((long) shot) << 4) +face.ordinal();
        // Duplicates are skipped, so each pair is queued at most once.
        if (!needsTransfer.contains(pair)) {
            needsTransfer.add(pair);
        }
    }

    private synchronized boolean getNeedsTransfer(int shot, Face face) {
        long pair = (((long) shot) << 4) +face.ordinal();
        return needsTransfer.contains(pair);
    }

    private synchronized void removeNeedsTransfer(int shot, Face face) {
        long pair = (((long) shot) << 4) +face.ordinal();
        if (needsTransfer.contains(pair)) {
            needsTransfer.removeValue(pair);
        }
    }

    public void ensureTextures(int shot) {
        if (!terrainTexturesBuffer.containsKey(shot)) {
            // One texture per Face in ordinal order, matching the three values of Face.
            Texture[] terrainTextures = {texturePool.obtain(), texturePool.obtain(), texturePool.obtain()};
            terrainTexturesBuffer.put(shot, terrainTextures);

            // Queues one TERRAIN job per face; the jobs fill the textures once the grid is
            // prepared.
            for (Face face : Face.values()) {
                Job item = JobManager.get().obtain();
                item.init(this, shot, face, terrainManager, JobType.TERRAIN);
                JobManager.get().add(item);
            }
        } else {
            // Already allocated: nothing is re-rendered, but all three faces are queued to be
            // copied to the skybox again.
            needsTransfer(shot, Face.DOWN);
            needsTransfer(shot, Face.FORWARD);
            needsTransfer(shot, Face.UP);
        }
    }

    public void addJobsForLoadingShot(int shot) {
        // Ensure all textures are allocated
        ensureTextures(shot);
    }

    private void rotateCamera(Face face, int shot) {
        // Shot modulo 4, moved into 0..3 for negative shots: shot -1 gives -1 and then 3, the -X
        // side. UP and DOWN ignore the shot and use 4 and 5.
        int side = shot;
        side %= 4;
        if (side < 0) side += 4;

        if (face == Face.DOWN) {
            side = 5;
        } else if (face == Face.UP) {
            side = 4;
        }

        // Side views share a -Y up vector. UP and DOWN need a Z up vector because their direction
        // is parallel to Y.
        camera.up.set(0f, -1f, 0f);
        switch (side) {
            case 0:
                //+Z
                camera.direction.set(0, 0, 1);
                break;
            case 1:
                //+X
                camera.direction.set(1, 0, 0);
                break;
            case 2:
                //-Z
                camera.direction.set(0, 0, -1);
                break;
            case 3:
                //-X
                camera.direction.set(-1, 0, 0);
                break;
            case 4:
                //UP
                camera.direction.set(0, 1, 0);
                camera.up.set(0, 0, 1);
                break;
            case 5:
                //DOWN
                camera.direction.set(0, -1, 0);
                camera.up.set(0, 0, -1);
                break;
            default:
                ErrorHandler.exit("Unknown face for cubemap");
                break;
        }

        camera.update(false);
    }

    /**
     * Returns the shot's textures to the pool and drops their pending transfers. A side slot still
     * showing the freed FORWARD texture is emptied. The grid is saved and freed even when no
     * textures were buffered. Always returns true.
     */
    public boolean removeShot(int shot) {
        Texture[] terrainTextures = terrainTexturesBuffer.get(shot);
        if (terrainTextures != null) {
            for (Face face : Face.values()) {
                Texture texture = terrainTextures[face.ordinal()];
                if (texture != null) {
                    texturePool.free(texture);
                }
                // Adding 4 before the second modulo keeps the index in 0..3: shot -5 gives -1 and
                // then 3.
                int side = (shot % 4 + 4) % 4;
                if (face == Face.FORWARD && skybox.getCubemapTextures(side) == texture) {
                    skybox.setCubemapTextures(side, null);
                }
                removeNeedsTransfer(shot, face);
            }
            terrainTexturesBuffer.remove(shot);
        }
        terrainManager.saveAndFreeGrid(shot);
        return true;
    }

    public void updateVoxelTexture(int shot, Face face, int x, int y, int z) {
        // Starts from the face's base orientation with side 0, then yaws about Y. FORWARD and UP
        // turn -45 twice, -90 in all; DOWN turns +45 then -45, no net yaw.
        rotateCamera(face, 0); // Shot not needed

        switch (face) {
            case FORWARD:
                camera.rotate(-45, 0, 1, 0);
                break;
            case DOWN:
                camera.rotate(45, 0, 1, 0);
                break;
            case UP:
                camera.rotate(-45, 0, 1, 0);
                break;
        }
        camera.rotate(-45, 0, 1, 0);

        camera.update(false);
        // Each bound comes from projecting its own point near the voxel, with x negated and
        // TERRAIN_OFFSET added to x and z. The projected coordinates are truncated to ints.
        tmp.set(-x + 2 + Config.get().TERRAIN_OFFSET, y, z + Config.get().TERRAIN_OFFSET);
        camera.project(tmp);
        float minx = (int) tmp.x;
        tmp.set(-x + Config.get().TERRAIN_OFFSET, y, z + 2 + Config.get().TERRAIN_OFFSET);
        camera.project(tmp);
        float maxx = (int) tmp.x;
        tmp.set(-(x - 1) + Config.get().TERRAIN_OFFSET, y - 2, z + Config.get().TERRAIN_OFFSET - 1);
        camera.project(tmp);
        float maxy = (int) tmp.y;
        tmp.set(-(x - 2) + Config.get().TERRAIN_OFFSET, y + 1, z + 2 + Config.get().TERRAIN_OFFSET);
        camera.project(tmp);
        float miny = (int) tmp.y;
        int width = ((int) maxx) - ((int) minx);
        // Rejects empty or reversed extents and ones larger than the texture. For example, minx 10
        // and maxx 10 give width 0, and nothing is redrawn.
        if (width <= 0 || width > Config.get().SAVE_WIDTH) {
            return;
        }
        int height = ((int) maxy) - ((int) miny);
        if (height <= 0 || height > Config.get().SAVE_HEIGHT) {
            return;
        }
        // The rectangle must also lie strictly inside the texture; a region touching any edge is
        // skipped, not clipped.
        if (minx <= 0 || maxx >= Config.get().SAVE_WIDTH || miny <= 0 || maxy >= Config.get().SAVE_HEIGHT) {
            return;
        }
        // Redraws only this rectangle of the face texture; updateTerrain rotates the camera again,
        // this time for the real shot.
        updateTerrain(shot, face, (int) minx, (int) miny, width, height);
    }

    /**
     * Returns true when the job is finished: either there is no texture to fill, or the grid was
     * prepared and rendered in full. false leaves the TERRAIN job queued, so JobManager retries
     * it.
     */
    public boolean loadTerrain(int shot, Face face) {
        boolean done = false;
        if (!terrainTexturesBuffer.containsKey(shot)) {
            done = true; // no textures to load into
        } else if (terrainTexturesBuffer.get(shot)[face.ordinal()] == null) {
            done = true; // no textures to load into
        } else {
            if (terrainManager.isPrepared(shot)) {
                System.out.println("Loaded terrain, now rendering "+shot+" face:"+face.name());
                updateTerrain(shot, face, 0, 0, Config.get().SAVE_WIDTH, Config.get().SAVE_HEIGHT);
                done = true;
            }
        }
        return done;
    }

    public boolean updateTerrain(int shot, Face face, int x, int y, int width, int height) {
        // If it is buffered
        if (terrainTexturesBuffer.containsKey(shot)
                && terrainTexturesBuffer.get(shot)[face.ordinal()] != null) {
            // geoFBO is bound for its depth buffer, then its colour attachment is pointed at the
            // shot's texture, so terrain draws straight into that texture within the scissor
            // rectangle.
            Texture terrainTexture = terrainTexturesBuffer.get(shot)[face.ordinal()];// Render this
            rotateCamera(face, shot);

            ErrorHandler.exitOnGLError();
            this.geoFBO.begin();
            ErrorHandler.exitOnGLError();
            Gdx.graphics.getGL20()
                    .glScissor(x, y, width, height);
            ErrorHandler.exitOnGLError();
            Gdx.graphics.getGL20()
                    .glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0,
                            GL_TEXTURE_2D, terrainTexture.getTextureObjectHandle(), 0);
            ErrorHandler.exitOnGLError();

            terrainManager.render(shot, face, camera);
            // Restores geoFBO's own colour texture and the full scissor rectangle before end, so a
            // later bind of geoFBO neither writes into this shot texture nor stays limited to a
            // partial region.
            Gdx.graphics.getGL20()
                    .glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0,
                            GL_TEXTURE_2D, this.geoFBO.getColorBufferTexture().getTextureObjectHandle(),
                            0);
            Gdx.graphics.getGL20().glScissor(0, 0, Config.get().SAVE_WIDTH, Config.get().SAVE_HEIGHT);
            this.geoFBO.end();
            // Clears the grid's update mark for this face and queues the face for copying into the
            // skybox.
            terrainManager.resetUpdate(shot, face);
            needsTransfer(shot, face);
            return true;
        } else {
            // No texture to render into so no update
            return true;
        }
    }

    public void transferShotInVision(int middleshot) {
        // Covers the shot on each side of the middle one: middleshot 5 checks 4, 5 and 6.
        for (int i = 0; i < 3; i++) {
            int shot = middleshot + i - 1;
            for (Face face : Face.values()) {
                // Pairs with no pending transfer are skipped; updateSkyBox clears the flag after
                // it copies.
                if (getNeedsTransfer(shot, face)) {
                    updateSkyBox(shot, face);
                }
            }
        }
    }

    public void updateSkyBox(int shot, Face face) {
        // Look for buffered textures
        Texture[] terrainTextures = terrainTexturesBuffer.get(shot);
        // IF we have not buffered  the region all is clear
        if (terrainTextures != null) {
            // If not loaded the texture is null
            Texture terrainTexture = terrainTextures[face.ordinal()];
            if (terrainTexture != null) {


                // Construct location from shot clock value
                int side = (shot % 4);
                if (side < 0) side += 4;

                // FORWARD hands the same texture object to the side slot, so the slot and the shot
                // buffer share it; removeShot empties the slot when that texture goes back to the
                // pool.
                if (face == Face.FORWARD) {
                    // Only transfer it to the skybox
                    skybox.setCubemapTextures(side, terrainTexture);
                } else {
                    // Combine it with the transformation here
                    Texture firstTexture = null;
                    // UP and DOWN use slots ordinal + 3, that is 4 and 5, the same numbers
                    // rotateCamera uses for those views. New terrain is drawn over whatever the
                    // slot holds, or over WhiteSpace's texture when the slot is empty.
                    if (skybox.getCubemapTextures(face.ordinal() + 3) != null) {
                        // If we have something in the axes, therefore combine
                        firstTexture = skybox.getCubemapTextures(face.ordinal() + 3);
                    } else {
                        // Otherwise combine with an empty image
                        firstTexture = WhiteSpace.get().getFBO();
                    }
                    // Result saved into other texture
                    Texture finalTexture = texturePool.obtain();

                    // Draw to temp FBO

                    this.combinedFBO.begin();
                    // The result goes into a fresh pooled texture attached as combinedFBO's colour
                    // target, so the previous slot texture can still be read as an input.
                    Gdx.graphics.getGL20()
                            .glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0,
                                    GL_TEXTURE_2D, finalTexture.getTextureObjectHandle(), 0);

                    // UP turns by (2 - side) quarter turns and DOWN by side quarter turns. For
                    // side 1 both turn 90 degrees; for side 3, UP turns -90 and DOWN 270.
                    if (face == Face.UP) {
                        tmpRot.idt();
                        tmpRot.rotate((2 - side) * 90);
                        cutQuad.render(tmpRot, terrainTexture, firstTexture);
                    } else {
                        tmpRot.idt();
                        tmpRot.rotate(side * 90);
                        cutQuad.render(tmpRot, terrainTexture, firstTexture);
                    }
                    this.combinedFBO.end();

                    // Re-attaches combinedFBO's own colour texture, so later binds no longer write
                    // into finalTexture, which now belongs to the slot.
                    this.combinedFBO.begin();
                    Gdx.graphics.getGL20()
                            .glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0,
                                    GL_TEXTURE_2D, this.combinedFBO.getColorBufferTexture().getTextureObjectHandle(), 0);
                    this.combinedFBO.end();

                    // The old slot texture goes back to the pool only after it has been read as
                    // the compositing input.
                    if (skybox.getCubemapTextures(face.ordinal() + 3) != null) {
                        // If target is already there, free since the combination is where its used
                        texturePool.free(skybox.getCubemapTextures(face.ordinal() + 3));
                    }
                    skybox.setCubemapTextures(face.ordinal() + 3, finalTexture);
                }
                // Cleared only when a texture existed, so a pair whose texture is missing stays
                // pending.
                removeNeedsTransfer(shot, face);
            }
        }
    }

    /**
     * Frees GPU resources: every buffered shot texture, the free textures left in the pool (obtain
     * hands them out until none remain) and slots 4 and 5. In updateSkyBox, side slots 0 to 3
     * receive only buffered FORWARD textures, which the first loop disposes.
     */
    public void dispose() {
        this.geoFBO.dispose();
        this.combinedFBO.dispose();
        this.cutQuad.dispose();
        for (Texture[] terrainTextures : terrainTexturesBuffer.values()) {
            for (Texture texture : terrainTextures) texture.dispose();
        }
        while (texturePool.getFree() > 0) texturePool.obtain().dispose();
        for (int slot = 4; slot < 6; slot++) {
            if (skybox.getCubemapTextures(slot) != null) skybox.getCubemapTextures(slot).dispose();
        }
    }

    /**
     * Ordinals index each shot's texture array and the transfer key. UP and DOWN plus 3 give
     * skybox slots 4 and 5.
     */
    public enum Face {
        FORWARD, UP, DOWN,
    }

    /**
     * Job.work acts only on TERRAIN; the other types finish immediately.
     */
    public enum JobType {
        SAVE, TERRAIN, UPDATE
    }
}
