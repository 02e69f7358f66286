/*
 * Keeps one cubic chunk of voxels, picked by the int shot, as bytes in which -128 is empty,
 * together with a mesh of its visible faces. init hands fillGrid to a shared thread pool; the fill
 * applies saved edits through load, generates every unedited cell, scatters objects and fills the
 * vertex buffer. After that, isComplete lets get, addVoxelCube and deleteVoxelCube act. Edits
 * patch the buffer in place: positionMap finds each face's offset, freed slots wait in
 * openVertexPositions, and a free tail shrinks floatCount. Faces are built only toward -x, -z, up
 * below the middle layer and down from it. save must come before a shot change, because load
 * replaces the edit flags.
 */
package com.gardeza.CanvasLand.Terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.IntIntMap;
import com.badlogic.gdx.utils.StreamUtils;
import com.gardeza.CanvasLand.Config;
import com.gardeza.CanvasLand.Debug.ErrorHandler;
import com.gardeza.CanvasLand.Geometry.ItemManager;
import com.gardeza.CanvasLand.Util.FastNoise;
import com.gardeza.CanvasLand.Util.ImprovedNoise;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * All grids share the executor, the item manager and nullArray. Each grid's own state is written
 * by a pool thread during fillGrid and by the caller during edits, with the volatile isComplete
 * passed between them.
 */
public class Grid {

    /**
     * Set through attachItemManager. save calls removeObject on it for each held item, so it must
     * be attached before any save that holds items.
     */
    private static ItemManager itemManager;

    /**
     * Face directions as the mesh code uses them: RIGHT is built when the x-1 cell is empty, LEFT
     * when the z-1 cell is, TOP when y+1 is and BOTTOM when y-1 is. The ordinal forms the low part
     * of a posToInt key.
     */
    public enum Side {
        TOP,    // index 0
        BOTTOM, // index 1
        LEFT,   // index 2
        RIGHT   // index 3
    }

    /**
     * Corners of one face. Each corner has its own bit, 1 << ordinal, in the masks the getShadows
     * methods return.
     */
    public enum Shadow {
        ZERO,
        PlUSY,
        PLUSXY,
        PLUSX
    }

    /**
     * PLUSX has ordinal 3, so this is 8. The next two are 2 for PlUSY and 4 for PLUSXY, and all
     * four together make 15.
     */
    public static int ShadowPLUSXS = 1 << Shadow.PLUSX.ordinal();
    public static int ShadowPLUSYS = 1 << Shadow.PlUSY.ordinal();
    public static int ShadowPLUSXYS = 1 << Shadow.PLUSXY.ordinal();
    public static int ShadowZEROS = 1 << Shadow.ZERO.ordinal(); // 1

    /**
     * Five threads are shared by every grid, so up to five different grids can fill at once. Two
     * fills of the same grid wait on each other because fillGrid is synchronized.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(5);

    /**
     * Gives the same bit as the constants above; for example, PLUSXY with ordinal 2 gives 4.
     */
    public static int getShadowInt(final Shadow shadow) {
        return 1 << shadow.ordinal();
    }

    /**
     * One face of zeros, shared by all grids and only ever read. clearSide writes it over a face
     * to remove that face.
     */
    static float[] nullArray = new float[Config.SIDE_SIZE];
    /**
     * Scratch face reused by every edit method: each fills it with one face and puts it into the
     * buffer before the next face is made.
     */
    private float[] tmpData = new float[Config.SIDE_SIZE];
    /**
     * Made once by the first init and kept for later shots, so its buffer is also what a late fill
     * of an older shot writes into.
     */
    private Mesh mesh;
    /**
     * Written by the pool thread at the end of fillGrid and read on other threads. It stays false
     * while a fill is pending.
     */
    public volatile boolean isComplete = false;

    /**
     * Maps a posToInt face key to the offset of that face's first float in the vertex buffer. An
     * absent key, read back as -1, means the face is not in the mesh.
     */
    private IntIntMap positionMap= new IntIntMap();

    /**
     * Indexed [x][y][z]. The value -128 is empty; any other value is a block, and that value also
     * picks its texture tile through getUVX and getUVY.
     */
    private byte[][][] grid;
    /**
     * True for cells edited on this shot or loaded as edited. fillGrid leaves these cells as they
     * are, and save writes only them.
     */
    private boolean[][][] gridChanges;
    /**
     * Offsets of zeroed face slots below floatCount, used before anything is appended. The array
     * is unordered, so pop gives whichever slot is last, not the oldest.
     */
    private IntArray openVertexPositions = new IntArray(false, 64);
    /**
     * Fill task from the latest init; empty cancels it.
     */
    Future future;
    /**
     * Bit set: 1 for any change, 2 for a change above the middle layer, 4 for a change at or below
     * it. fillGrid sets it to 7.
     */
    public int screenUpdate;
    /**
     * Objects that each save removes from the item manager and then drops.
     */
    private Array<com.gardeza.CanvasLand.Geometry.Object> items;
    /**
     * Lets the first init fill even when its shot equals the field's default of 0.
     */
    private boolean firstTime;
    public int shot;
    /**
     * Number of vertices drawn by render: floatCount / 6, as each vertex has 3 position floats, 2
     * uv floats and 1 shadow float.
     */
    private int verticesCount;
    /**
     * End of the used part of the vertex buffer, in floats. Edits append face slots of SIDE_SIZE
     * floats here and cut free slots off here.
     */
    private int floatCount;
    /**
     * Set by any edit and cleared when a fill starts. save writes a file only while it is set.
     */
    boolean hasChanged;

    /**
     * Allocates GRID_SIZE³ cells and flags. Cells stay 0 until the first fill, and until then get
     * reports 1 for every cell.
     */
    public Grid() {
        grid = new byte[Config.GRID_SIZE][Config.GRID_SIZE][Config.GRID_SIZE];
        gridChanges = new boolean[Config.GRID_SIZE][Config.GRID_SIZE][Config.GRID_SIZE];
        items = new Array<com.gardeza.CanvasLand.Geometry.Object>();
        firstTime = true;
        positionMap.ensureCapacity(Config.MAX_BLOCK_SIZE * 3);
    }

    /**
     * The field is static, so one item manager serves every grid.
     */
    public static void attachItemManager(final ItemManager itemManager_) {
        itemManager = itemManager_;
    }

    /**
     * Writes the edited cells of the current shot, then drops this grid's objects from the item
     * manager whether or not anything was written.
     */
    public void save() {
        if(hasChanged) {
            // One compressed file per shot, under the game's folder in external storage; load
            // reads the same path.
            FileHandle file = Gdx.files.external("CraftField/"+Config.GAME_NAME+"/" + shot + ".chnk");
            DataOutputStream out = null;

            try {
                // write(false) replaces any older file instead of appending to it.
                out = new DataOutputStream(new DeflaterOutputStream(file.write(false)));

                // One z row of bytes, reused for every (x, y). The file is therefore GRID_SIZE²
                // rows of GRID_SIZE bytes in x-then-y order, the order load reads back.
                byte[] row = new byte[Config.GRID_SIZE];

                for (int x = 0; x < Config.GRID_SIZE; x++)
                    for (int y = 0; y < Config.GRID_SIZE; y++) {
                        for (int z = 0; z < Config.GRID_SIZE; z++) {
                            // Unedited cells are written as 127, the marker load reads as
                            // unedited. A cell edited to 127 therefore comes back unedited and is
                            // regenerated.
                            if (gridChanges[x][y][z])
                                row[z] = grid[x][y][z];
                            else
                                row[z] = 127;
                        }
                        out.write(row);
                    }
            } catch (IOException e) {
                // The error is only printed, and hasChanged stays set.
                e.printStackTrace();
            } finally {
                System.out.println("Saved: " + shot);
                // Closing finishes the deflate stream; the tail of the compressed data is written
                // only then.
                StreamUtils.closeQuietly(out);
            }
        } else {
            System.out.println("Nothing to save: " + shot);
        }

        // Each object is removed from the shared item manager before the list is cleared.
        for(com.gardeza.CanvasLand.Geometry.Object item : items)
            itemManager.removeObject(item);
        items.clear();
    }

    /**
     * Sets grid and gridChanges for a shot from its file, or marks every cell unedited when there
     * is no file. fillGrid calls it before generating, so only cells flagged here survive the
     * fill.
     */
    public void load(final int shot) {
        FileHandle file = Gdx.files.external("CraftField/"+Config.GAME_NAME+"/" + shot + ".chnk");
        if (file.exists()) {
            DataInputStream in = null;
            try {
                in = new DataInputStream(new InflaterInputStream(file.read()));
                // Rows a short or broken file leaves unread count as unedited, so they are
                // generated and not kept from the chunk this grid held before.
                for (boolean[][] plane : gridChanges) for (boolean[] row : plane) Arrays.fill(row, false);

                // Rows come in the order save wrote them: x outer, y inner, GRID_SIZE bytes each
                // along z.
                for (int x = 0; x < Config.GRID_SIZE; x++)
                    for (int y = 0; y < Config.GRID_SIZE; y++) {
                        // Reads straight into the grid. A file shorter than the grid makes this
                        // throw EOFException, which leaves the rows read so far in place.
                        in.readFully(grid[x][y]);
                        for (int z = 0; z < Config.GRID_SIZE; z++) {
                            // 127 is the unedited marker. The cell holds 127 for now, and fillGrid
                            // overwrites it.
                            if (grid[x][y][z] == 127)
                                gridChanges[x][y][z] = false;
                            else
                                gridChanges[x][y][z] = true;
                        }
                    }

            } catch (IOException e) {
                // The error is only printed; fillGrid then generates every cell still flagged as
                // unedited.
                e.printStackTrace();
            } finally {
                System.out.println("Loaded: " + shot);
                StreamUtils.closeQuietly(in);
            }
        } else {
            // No file: every cell becomes the unedited marker 127 and no cell is flagged, so
            // fillGrid generates all of them.
            for (int x = 0; x < Config.GRID_SIZE; x++)
                for (int y = 0; y < Config.GRID_SIZE; y++)
                    for (int z = 0; z < Config.GRID_SIZE; z++)
                        grid[x][y][z] = 127;
            for (int x = 0; x < Config.GRID_SIZE; x++)
                for (int y = 0; y < Config.GRID_SIZE; y++)
                    for (int z = 0; z < Config.GRID_SIZE; z++)
                        gridChanges[x][y][z] = false;
            System.out.println("Nothing to load: " + shot);
        }
        
    }

    /**
     * Reads a cell for callers outside the grid. Before the fill completes, and for any negative
     * coordinate, it returns 1; past the upper end of any axis it returns -128. With a GRID_SIZE
     * of 16 and a finished fill, get(-1, 5, 5) gives 1 and get(16, 5, 5) gives -128.
     */
    public int get(final int x, final int y, final int z) {
        if (!isComplete || x < 0 || y < 0 || z < 0) return 1;

        if (!isComplete || y >= Config.GRID_SIZE || x >= Config.GRID_SIZE || z >= Config.GRID_SIZE) return -128;

        return grid[x][y][z];
    }

    /**
     * Does nothing when the grid already holds this shot. Otherwise it makes the mesh, a static VBO
     * of MAX_VERTEX_SIZE vertices and no indices, on the first call and keeps it, since an older
     * fill may still write into it, then fills the grid on the executor.
     */
    public void init(final int shot) {
        // Runs on the first call or when the shot changes. A repeat call for the current shot
        // keeps the grid, its fill and its mesh.
        if (firstTime || this.shot != shot) {
            firstTime = false;
            if (mesh == null)
                mesh = new Mesh(Mesh.VertexDataType.VertexBufferObject, true, Config.MAX_VERTEX_SIZE, 0, createAttributes());
            // Cancels the previous fill before the new one is queued.
            empty();

            screenUpdate = 0;
            // shot changes before the new fill is queued. A still-running older fill then sees a
            // different shot at its end and does not set isComplete.
            this.shot = shot;
            // Makes isPrepared false and get return 1 until the new fill ends.
            isComplete = false;
            // The task captures the shot passed in, not the field, so fillGrid can tell whether it
            // has become stale.
            future = executor.submit(new Runnable() {
                @Override
                public void run() {
                    fillGrid(shot);
                }
            });
        }
    }

    /**
     * Cancels the queued or running fill. A queued fill never runs; a running one gets an
     * interrupt that fillGrid never checks, so it runs on and relies on its shot checks.
     */
    public void empty() {
        if (future != null) {
            future.cancel(true);

        }
    }

    /**
     * True only once the fill for this exact shot has finished.
     */
    public boolean isPrepared(final int shot) {
        return this.shot == shot && isComplete;
    }

    /**
     * Builds the terrain for a shot on a pool thread: it loads edits, generates every unedited
     * cell, scatters objects, then builds the mesh. The same shot always gives the same result,
     * because the noise depends only on position and shot and the random generator is seeded with
     * shot. Fills of one grid run one at a time, and a fill whose shot was already replaced by a
     * newer init returns at once.
     */
    public synchronized void fillGrid(final int shot) {
        // shot may still change while this fill runs; the check at the end covers that case.
        if (shot != this.shot) return;
        // Edits on the previous shot were either saved already or are dropped here; new edits set
        // the flag again.
        hasChanged = false;
        // Loads this shot's edit flags, so the cells left unflagged are the ones generated below.
        load(shot);
        // Surface height of each column, kept for placing objects in the second pass.
        final int[][] topYs = new int[Config.GRID_SIZE][Config.GRID_SIZE];
        // Seeded with shot and drawn from in a fixed order, so object placement repeats for the
        // same shot.
        Random random = new Random(shot);
        // The coordinates are floats so the polar math below needs no casts; they are cast back to
        // int for every array index.
        for (float x = 0; x < Config.GRID_SIZE; x++) {
            for (float z = 0; z < Config.GRID_SIZE; z++) {
                // Distance of this column from the column at (0, 0).
                double r = Math.sqrt(x * x + z * z);
                // Angle of the column around (0, 0), offset by shot. With x and z both
                // non-negative, atan2 lies in 0 to π/2, so f runs from shot + 0.5 along x = 0 to
                // shot + 1.5 along z = 0. The z = 0 edge of shot n and the x = 0 edge of shot n +
                // 1 therefore read the same f.
                double f = (Math.atan2(x, z) / Math.PI) * 2 + 0.5 + shot;
                // A noise result of 0 gives v = 127, -1 gives 0 and 1 gives 254.
                int v = (int) ((ImprovedNoise.noise(f * Config.TERRAIN_NOISEX, r * Config.TERRAIN_NOISEZ, 0) + 1) * 127);
                // The cast to int comes before the halving, which is integer division. For
                // example, v = 100 with DEPTH_NOISE * r = 40.6 gives (int) 140.6 = 140, and then
                // 70.
                int v2 = (int) (v + Config.DEPTH_NOISE * r) / 2;
                // Second noise value, added to the block value below.
                int v3 = FastNoise.noise(f * Config.TERRAIN2_NOISEX, r * Config.TERRAIN2_NOISEZ, 4);

                // Maps v2 in 0..255 to a height between 0.2 and 0.7 of the grid. For example, v2 =
                // 70 with a GRID_SIZE of 16 gives (70 / 255 * 0.5 + 0.2) * 16 = 5.4, so topY = 5.
                int topY = (int) (((v2 / 255.0f) * 0.5f + 0.2f) * Config.GRID_SIZE);

                // The nine columns with x and z both below 3, at the (0, 0) corner, are capped at
                // half the grid height.
                if (x < 3 && z < 3) {
                    for (int y = 0; y < Config.GRID_SIZE; y++) {
                        // With a GRID_SIZE of 16, a topY of 11 becomes 8 here.
                        if (topY > Config.GRID_SIZE/2)
                            topY = Config.GRID_SIZE/2;

                        // Cells under the surface get a block value unless they were edited; cells
                        // at or above it become empty.
                        if (y < topY) {
                            if (!gridChanges[(int) x][y][(int) z]) {
                                // The value cycles with height through (v2 + y) % 3, and % 127
                                // keeps it inside byte range. For example, v2 = 70, y = 2 and v3 =
                                // 5 give (72 % 3 + 5) % 127 = 5.
                                grid[(int) x][y][(int) z] = (byte) ((((v2 + y) % 3) + v3) % 127);
                                if (grid[(int) x][y][(int) z] == -128)
                                    grid[(int) x][y][(int) z]++;
                            }
                        } else {
                            // Edited cells keep their loaded value on both sides of the surface.
                            if (!gridChanges[(int) x][y][(int) z])
                                grid[(int) x][y][(int) z] = -128;
                        }
                    }

                } else {
                    // Same rule as above, without the height cap.
                    for (int y = 0; y < Config.GRID_SIZE; y++) {
                        if (y < topY) {
                            if (!gridChanges[(int) x][y][(int) z]) {
                                grid[(int) x][y][(int) z] = (byte) ((((v2 + y) % 3) + v3) % 127);
                                if (grid[(int) x][y][(int) z] == -128)
                                    grid[(int) x][y][(int) z]++;
                            }
                        } else {
                            if (!gridChanges[(int) x][y][(int) z])
                                grid[(int) x][y][(int) z] = -128;
                        }
                    }
                }


                topYs[(int)x][(int)z] = topY;

            }
        }

        /*
        add some random objects
         */
        int totalChances = 0;
        // Weighted choice. totalChances is the sum of all chances, and the winner is the first index
        // whose running sum exceeds a random j in [0, totalChances - 1]. With chances 3 and 1, a j of
        // 0 to 2 picks index 0 and a j of 3 picks index 1.
        for (int i = 0; i < BlockObjects.chances.length; i++) {
            totalChances += BlockObjects.chances[i];
        }
        // Second pass over every column: about 2% of columns get one object standing on their
        // surface.
        for (float x = 0; x < Config.GRID_SIZE; x++) {
            for (float z = 0; z < Config.GRID_SIZE; z++) {
                int i = 0;
                int topY = topYs[(int)x][(int)z];

                // One nextFloat is drawn per column in a fixed order, so the same shot picks the
                // same columns.
                if (random.nextFloat() < 0.02f) {
                    int j = random.nextInt(totalChances);
                    int k = 0;
                    // k ends at totalChances, which is above j, so the loop always breaks on some
                    // index and i stays inside chances.
                    for (i = 0; i < BlockObjects.chances.length; i++) {
                        k += BlockObjects.chances[i];
                        if (k > j) {
                            break;
                        }
                    }

                    // The object is indexed [y][z][x]; its three lengths give its height, depth
                    // and width.
                    byte[][][] object = BlockObjects.objects[i];
                    for (int xx = 0; xx < object[0][0].length; xx++) {
                        for (int zz = 0; zz < object[0].length; zz++) {
                            for (int yy = 0; yy < object.length; yy++) {
                                // The object's low corner sits on the column at topY, the first
                                // empty layer, and the object extends toward +x, +y and +z.
                                int x_ = (int) x + xx;
                                int y_ = topY + yy;
                                int z_ = (int) z + zz;

                                // Parts outside the grid or on edited cells are dropped, so an
                                // object can be cut at the grid's far edges. Parts of -128 are
                                // skipped, so they leave whatever is already there.
                                if (x_ >= 0 && y_ >= 0 && z_ >= 0 &&
                                        x_ < Config.GRID_SIZE && y_ < Config.GRID_SIZE && z_ < Config.GRID_SIZE
                                        && !gridChanges[x_][y_][z_] && object[yy][zz][xx] != -128) {

                                   grid[x_][y_][z_] = object[yy][zz][xx];
                                }
                            }
                        }
                    }
                }
            }
        }

        try{
            // Builds the mesh data from the finished grid straight into the mesh's vertex buffer.
            createVertices(mesh.getVerticesBuffer());
            // The buffer was rebuilt from offset 0, so no slot from earlier edits is free any
            // longer.
            openVertexPositions.clear();
        } catch(Exception e) {
            // On failure, the buffer's position and limit are printed before ErrorHandler.exit is
            // given the message.
            System.out.println("Canvasland: pos: "+mesh.getVerticesBuffer().position());
            System.out.println("Canvasland: lim: "+mesh.getVerticesBuffer().limit());
            ErrorHandler.exit(e.getMessage());
        }

        // Marks the grid ready only if no newer init changed shot in the meantime.
        if (shot == this.shot) {
            isComplete = true;
            // 7 sets all three change bits.
            screenUpdate = 7;
        }
    }

    /**
     * Draws the first verticesCount vertices as triangles. Freed slots inside that range are zeros
     * and cover no area.
     */
    public void render(final ShaderProgram shader) {
        mesh.render(shader, GL20.GL_TRIANGLES, 0, verticesCount);
    }

    /**
     * Releases the mesh. init does not make a new one afterwards, because it only creates a mesh
     * when the field is null.
     */
    public void dispose() {
        mesh.dispose();
    }

    /**
     * Six floats per vertex: position x, y and z, texture u and v, and one shadow value. This 6 is
     * the divisor in verticesCount.
     */
    private VertexAttribute[] createAttributes() {
        VertexAttribute attr = new VertexAttribute(VertexAttributes.Usage.Position, 3, "position");
        VertexAttribute attr2 = new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "uv");
        VertexAttribute attr3 = new VertexAttribute(VertexAttributes.Usage.Generic, 1, "shadow");
        return new VertexAttribute[]{attr, attr2, attr3};
    }

    /**
     * Shadow mask for a LEFT face, which looks toward -z. It reads the nine cells of layer z-1
     * around (x, y), so a face at z = 0 gets 0. If only (x+1, y, z-1) is solid, the mask is PLUSX
     * | PLUSXY = 8 | 4 = 12.
     */
    private int getShadowsLeft(final int x, final int y, final int z) {
        int result = 0;
        if (z > 0) {
            // A solid cell sharing an edge with the face darkens the two corners on that edge.
            if (x + 1 < Config.GRID_SIZE && grid[x + 1][y][z - 1] != -128)
                result |= ShadowPLUSXS | ShadowPLUSXYS;
            if (x > 0 && grid[x - 1][y][z - 1] != -128)
                result |= ShadowZEROS | ShadowPLUSYS;

            if (y + 1 < Config.GRID_SIZE && grid[x][y + 1][z - 1] != -128)
                result |= ShadowZEROS | ShadowPLUSXS;
            if (y > 0 && grid[x][y - 1][z - 1] != -128)
                result |= ShadowPLUSYS | ShadowPLUSXYS;

            // A solid diagonal cell darkens only the one corner it touches.
            if (y > 0 && x > 0 && grid[x - 1][y - 1][z - 1] != -128)
                result |= ShadowPLUSYS;
            if (x > 0 && y + 1 < Config.GRID_SIZE && grid[x - 1][y + 1][z - 1] != -128)
                result |= ShadowZEROS;
            if (x + 1 < Config.GRID_SIZE && y + 1 < Config.GRID_SIZE && grid[x + 1][y + 1][z - 1] != -128)
                result |= ShadowPLUSXS;
            if (x + 1 < Config.GRID_SIZE && y > 0 && grid[x + 1][y - 1][z - 1] != -128)
                result |= ShadowPLUSXYS;
        }
        return result;
    }

    /**
     * Shadow mask for a RIGHT face, which looks toward -x. It reads layer x-1, with z in the place
     * x has for LEFT. If only (x-1, y+1, z) is solid, the mask is ZERO | PLUSX = 1 | 8 = 9.
     */
    private int getShadowsRight(final int x, final int y, final int z) {
        int result = 0;
        if (x > 0) {
            if (z + 1 < Config.GRID_SIZE && grid[x - 1][y][z + 1] != -128)
                result |= ShadowPLUSXS | ShadowPLUSXYS;
            if (z > 0 && grid[x - 1][y][z - 1] != -128)
                result |= ShadowZEROS | ShadowPLUSYS;

            if (y + 1 < Config.GRID_SIZE && grid[x - 1][y + 1][z] != -128)
                result |= ShadowZEROS | ShadowPLUSXS;
            if (y > 0 && grid[x - 1][y - 1][z] != -128)
                result |= ShadowPLUSYS | ShadowPLUSXYS;

            if (y > 0 && z > 0 && grid[x - 1][y - 1][z - 1] != -128)
                result |= ShadowPLUSYS;
            if (z > 0 && y + 1 < Config.GRID_SIZE && grid[x - 1][y + 1][z - 1] != -128)
                result |= ShadowZEROS;
            if (z + 1 < Config.GRID_SIZE && y + 1 < Config.GRID_SIZE && grid[x - 1][y + 1][z + 1] != -128)
                result |= ShadowPLUSXS;
            if (z + 1 < Config.GRID_SIZE && y > 0 && grid[x - 1][y - 1][z + 1] != -128)
                result |= ShadowPLUSXYS;
        }
        return result;
    }

    /**
     * Shadow mask for a TOP face, read from layer y+1. x+1 darkens the PLUSX and PLUSXY corners,
     * and z+1 darkens PlUSY and PLUSXY. If only (x-1, y+1, z-1) is solid, the mask is ZERO = 1; a
     * face on the top layer gets 0.
     */
    private int getShadowsTop(final int x, final int y, final int z) {
        int result = 0;
        if (y + 1 < Config.GRID_SIZE) {
            if (z + 1 < Config.GRID_SIZE && grid[x][y + 1][z + 1] != -128)
                result |= ShadowPLUSYS | ShadowPLUSXYS;
            if (z > 0 && grid[x][y + 1][z - 1] != -128)
                result |= ShadowZEROS | ShadowPLUSXS;

            if (x + 1 < Config.GRID_SIZE && grid[x + 1][y + 1][z] != -128)
                result |= ShadowPLUSXS | ShadowPLUSXYS;
            if (x > 0 && grid[x - 1][y + 1][z] != -128)
                result |= ShadowZEROS | ShadowPLUSYS;

            if (x > 0 && z > 0 && grid[x - 1][y + 1][z - 1] != -128)
                result |= ShadowZEROS;
            if (x > 0 && z + 1 < Config.GRID_SIZE && grid[x - 1][y + 1][z + 1] != -128)
                result |= ShadowPLUSYS;
            if (x + 1 < Config.GRID_SIZE && z + 1 < Config.GRID_SIZE && grid[x + 1][y + 1][z + 1] != -128)
                result |= ShadowPLUSXYS;
            if (x + 1 < Config.GRID_SIZE && z > 0 && grid[x + 1][y + 1][z - 1] != -128)
                result |= ShadowPLUSXS;
        }
        return result;
    }

    /**
     * Shadow mask for a BOTTOM face, read from layer y-1 with the same corner mapping as
     * getShadowsTop. A face on layer 0 gets 0.
     */
    private int getShadowsBottom(final int x, final int y, final int z) {
        int result = 0;
        if (y > 0) {
            if (z + 1 < Config.GRID_SIZE && grid[x][y - 1][z + 1] != -128)
                result |= ShadowPLUSYS | ShadowPLUSXYS;
            if (z > 0 && grid[x][y - 1][z - 1] != -128)
                result |= ShadowZEROS | ShadowPLUSXS;

            if (x + 1 < Config.GRID_SIZE && grid[x + 1][y - 1][z] != -128)
                result |= ShadowPLUSXS | ShadowPLUSXYS;
            if (x > 0 && grid[x - 1][y - 1][z] != -128)
                result |= ShadowZEROS | ShadowPLUSYS;

            if (x > 0 && z > 0 && grid[x - 1][y - 1][z - 1] != -128)
                result |= ShadowZEROS;
            if (x > 0 && z + 1 < Config.GRID_SIZE && grid[x - 1][y - 1][z + 1] != -128)
                result |= ShadowPLUSYS;
            if (x + 1 < Config.GRID_SIZE && z + 1 < Config.GRID_SIZE && grid[x + 1][y - 1][z + 1] != -128)
                result |= ShadowPLUSXYS;
            if (x + 1 < Config.GRID_SIZE && z > 0 && grid[x + 1][y - 1][z - 1] != -128)
                result |= ShadowPLUSXS;
        }
        return result;
    }

    /**
     * Packs a face into one int: ((x * GRID_SIZE + y) * GRID_SIZE + z) * 4 + side ordinal, unique
     * for each cell and side inside the grid. With a GRID_SIZE of 16, LEFT of (1, 2, 3) gives 291
     * * 4 + 2 = 1166.
     */
    private int posToInt(final int x, final int y, final int z, final Side side) {
        return Config.GRID_SIZE * x * Config.GRID_SIZE * 4 + Config.GRID_SIZE * y * 4 + z * 4 + side.ordinal();
    }

    /**
     * Zeroes one face slot of SIDE_SIZE floats at pos, so all its vertices collapse to one point
     * and draw nothing. The buffer position is left after the slot, and every later writer sets it
     * again.
     */
    private void clearSide(final int pos) {
        mesh.getVerticesBuffer().position(pos);
        mesh.getVerticesBuffer().put(nullArray);
    }

    /**
     * Column of the block's tile in an atlas UVSLICES tiles wide; with UVSLICES 16, value 37 gives
     * column 5.
     */
    public static int getUVX(final int in) {
        return in % Config.UVSLICES;
    }

    /**
     * Row of the tile, equal to in / UVSLICES for non-negative values; 37 gives (37 - 5) / 16 = 2.
     */
    public static int getUVY(final int in) {
        return (in - (in % Config.UVSLICES)) / Config.UVSLICES;
    }

    /**
     * After the cell at (x, y, z) changes, refreshes the mask of every existing face whose shadow
     * reads that cell. Each face is regenerated into tmpData and written over its own slot, so no
     * slot is added or freed and floatCount stays the same.
     */
    public void updateShadowsAround(final int x, final int y, final int z) {
        int newy, newx, newz;

        // Bottom faces of the 3×3 cells one layer up, whose masks read layer y.
        newy = y + 1;
        if (newy < Config.GRID_SIZE)
            for (int xx = -1; xx < 2; xx++)
                for (int zz = -1; zz < 2; zz++) {
                    newx = x + xx;
                    newz = z + zz;

                    // Only solid cells with a face in positionMap are rewritten.
                    if (newx >= 0 && newx < Config.GRID_SIZE && newz >= 0 && newz < Config.GRID_SIZE && grid[newx][newy][newz] != -128) {
                        int key = posToInt(newx, newy, newz, Side.BOTTOM);
                        int writeTo = positionMap.get(key, -1);

                        if (writeTo >= 0) {
                            Block.generateVert(tmpData, 0, Config.SHADE_VALUE_BOTTOM, getShadowsBottom(newx, newy, newz), false,
                                    newx, newy - Config.GRID_SIZE / 2, newz,
                                    getUVX(grid[newx][newy][newz]),
                                    getUVY(grid[newx][newy][newz]));

                            mesh.getVerticesBuffer().position(writeTo);
                            mesh.getVerticesBuffer().put(tmpData);
                        }
                    }
                }

        // Top faces of the 3×3 cells one layer down.
        newy = y - 1;
        if (newy >= 0) for (int xx = -1; xx < 2; xx++)
            for (int zz = -1; zz < 2; zz++) {
                newx = x + xx;
                newz = z + zz;

                if (newx >= 0 && newx < Config.GRID_SIZE && newz >= 0 && newz < Config.GRID_SIZE && grid[newx][newy][newz] != -128) {
                    int key = posToInt(newx, newy, newz, Side.TOP);
                    int writeTo = positionMap.get(key, -1);

                    if (writeTo >= 0) {
                        Block.generateVert(tmpData, 0, Config.SHADE_VALUE_DEFAULT, getShadowsTop(newx, newy, newz), true,
                                newx, newy - Config.GRID_SIZE / 2, newz,
                                getUVX(grid[newx][newy][newz]),
                                getUVY(grid[newx][newy][newz]));

                        mesh.getVerticesBuffer().position(writeTo);
                        mesh.getVerticesBuffer().put(tmpData);
                    }
                }
            }

        // LEFT faces in the z+1 layer, whose masks read layer z.
        newz = z + 1;
        if (newz < Config.GRID_SIZE) for (int xx = -1; xx < 2; xx++)
            for (int yy = -1; yy < 2; yy++) {
                newy = y + yy;
                newx = x + xx;

                if (newy >= 0 && newy < Config.GRID_SIZE && newx >= 0 && newx < Config.GRID_SIZE && grid[newx][newy][newz] != -128) {
                    int key = posToInt(newx, newy, newz, Side.LEFT);
                    int writeTo = positionMap.get(key, -1);

                    if (writeTo >= 0) {
                        // LEFT faces get SHADE_VALUE_SIDE on even shots and SHADE_VALUE_DEFAULT on
                        // odd ones, and RIGHT faces get the reverse. This matches createVertices,
                        // so a rewritten face keeps its shade.
                        Block.generateSide(tmpData, 0, (shot % 2 == 0) ? Config.SHADE_VALUE_SIDE : Config.SHADE_VALUE_DEFAULT, getShadowsLeft(newx, newy, newz), false,
                                newx, newy - Config.GRID_SIZE / 2, newz,
                                getUVX(grid[newx][newy][newz]),
                                getUVY(grid[newx][newy][newz]));

                        mesh.getVerticesBuffer().position(writeTo);
                        mesh.getVerticesBuffer().put(tmpData);
                    }
                }
            }

        // RIGHT faces in the x+1 layer, whose masks read layer x.
        newx = x + 1;
        if (newx < Config.GRID_SIZE) for (int zz = -1; zz < 2; zz++)
            for (int yy = -1; yy < 2; yy++) {
                newy = y + yy;
                newz = z + zz;

                if (newz >= 0 && newz < Config.GRID_SIZE && newy >= 0 && newy < Config.GRID_SIZE && grid[newx][newy][newz] != -128) {
                    int key = posToInt(newx, newy, newz, Side.RIGHT);
                    int writeTo = positionMap.get(key, -1);

                    if (writeTo >= 0) {
                        Block.generateSide(tmpData, 0, (shot % 2 == 0) ? Config.SHADE_VALUE_DEFAULT : Config.SHADE_VALUE_SIDE, getShadowsRight(newx, newy, newz), true,
                                newx, newy - Config.GRID_SIZE / 2, newz,
                                getUVX(grid[newx][newy][newz]),
                                getUVY(grid[newx][newy][newz]));

                        mesh.getVerticesBuffer().position(writeTo);
                        mesh.getVerticesBuffer().put(tmpData);
                    }
                }
            }

    }

    /**
     * Called once (x, y, z) is solid. Removes the neighbour faces that looked into it: the RIGHT
     * face of x+1, the LEFT face of z+1, the TOP face of y-1 and the BOTTOM face of y+1, each only
     * where such a face can exist. Freed slots are zeroed and queued for reuse.
     */
    private void removeUnnecessarySidesAround(final int x, final int y, final int z) {
        int pos, key;

        int rightx = x + 1;
        if (rightx < Config.GRID_SIZE && grid[rightx][y][z] != -128) {
            key = posToInt(rightx, y, z, Side.RIGHT);
            pos = positionMap.get(key, -1);
            if (pos >= 0) {
                openVertexPositions.add(pos);
                positionMap.remove(key, -1);
                clearSide(pos);
            }
        }

        int leftz = z + 1;
        if (leftz < Config.GRID_SIZE && grid[x][y][leftz] != -128) {
            key = posToInt(x, y, leftz, Side.LEFT);
            pos = positionMap.get(key, -1);
            if (pos >= 0) {
                openVertexPositions.add(pos);
                positionMap.remove(key, -1);
                clearSide(pos);
            }
        }

        int topy = y - 1;
        // A TOP face exists only below the middle layer. With a GRID_SIZE of 16, placing at y 8
        // removes the top face of y 7. Placing at y 9 leaves y 8 alone, since that cell has a
        // bottom face instead.
        if (y > 0 && grid[x][topy][z] != -128 && topy < Config.GRID_SIZE / 2) {
            key = posToInt(x, topy, z, Side.TOP);
            pos = positionMap.get(key, -1);
            if (pos >= 0) {
                openVertexPositions.add(pos);
                positionMap.remove(key, -1);
                clearSide(pos);
            }
        }

        int bottomy = y + 1;
        // Mirror rule: BOTTOM faces exist only from the middle layer up.
        if (bottomy < Config.GRID_SIZE && grid[x][bottomy][z] != -128 && bottomy >= Config.GRID_SIZE / 2) {
            key = posToInt(x, bottomy, z, Side.BOTTOM);
            pos = positionMap.get(key, -1);
            if (pos >= 0) {
                openVertexPositions.add(pos);
                positionMap.remove(key, -1);
                clearSide(pos);
            }
        }

        // Cuts free slots off the end. With slots at 0, S and 2S and floatCount 3S (S being
        // SIDE_SIZE), freeing 2S and then S brings floatCount to S; freeing only S keeps
        // floatCount at 3S, and S waits for reuse. The limit follows the new end.
        while (openVertexPositions.contains(floatCount - Config.SIDE_SIZE)) {
            openVertexPositions.removeValue(floatCount - Config.SIDE_SIZE);
            floatCount -= Config.SIDE_SIZE;
            verticesCount = floatCount / 6;
            mesh.getVerticesBuffer().limit(floatCount);
        }
    }


    /**
     * Called once (x, y, z) is empty. Gives each neighbour that now looks into it its face: the
     * RIGHT face of x+1, the LEFT face of z+1, the TOP face of y-1 and the BOTTOM face of y+1,
     * where such faces can exist.
     */
    private void addMissingSidesAround(final int x, final int y, final int z) {

        int rightx = x + 1;
        if (rightx < Config.GRID_SIZE && grid[rightx][y][z] != -128) {
            // Freed slots are used first, so the buffer grows only when none are left.
            if (openVertexPositions.size > 0) {
                int writeTo = openVertexPositions.pop();
                Block.generateSide(tmpData, 0, (shot % 2 == 0) ? Config.SHADE_VALUE_DEFAULT : Config.SHADE_VALUE_SIDE,
                        getShadowsRight(rightx, y, z), true,
                        rightx, y - Config.GRID_SIZE / 2, z,
                        getUVX(grid[rightx][y][z]),
                        getUVY(grid[rightx][y][z]));

                positionMap.put(posToInt(rightx, y, z, Side.RIGHT), writeTo);
                mesh.getVerticesBuffer().position(writeTo);
                mesh.getVerticesBuffer().put(tmpData);
            } else {
                // Appending: the face's offset is the current end of the used floats.
                positionMap.put(posToInt(rightx, y, z, Side.RIGHT), floatCount);
                Block.generateSide(tmpData, 0, (shot % 2 == 0) ? Config.SHADE_VALUE_DEFAULT : Config.SHADE_VALUE_SIDE,
                        getShadowsRight(rightx, y, z), true,
                        rightx, y - Config.GRID_SIZE / 2, z,
                        getUVX(grid[rightx][y][z]),
                        getUVY(grid[rightx][y][z]));

                // The limit is raised before the put, because a relative put past the limit would
                // throw BufferOverflowException.
                mesh.getVerticesBuffer().limit(floatCount + Config.SIDE_SIZE);
                mesh.getVerticesBuffer().position(floatCount);
                mesh.getVerticesBuffer().put(tmpData);
                floatCount += Config.SIDE_SIZE;

            }
        }

        int leftz = z + 1;
        if (leftz < Config.GRID_SIZE && grid[x][y][leftz] != -128) {
            if (openVertexPositions.size > 0) {
                int writeTo = openVertexPositions.pop();
                Block.generateSide(tmpData, 0, (shot % 2 == 0) ? Config.SHADE_VALUE_SIDE : Config.SHADE_VALUE_DEFAULT,
                        getShadowsLeft(x, y, leftz), false,
                        x, y - Config.GRID_SIZE / 2, leftz,
                        getUVX(grid[x][y][leftz]),
                        getUVY(grid[x][y][leftz]));

                positionMap.put(posToInt(x, y, leftz, Side.LEFT), writeTo);
                mesh.getVerticesBuffer().position(writeTo);
                mesh.getVerticesBuffer().put(tmpData);
            } else {
                positionMap.put(posToInt(x, y, leftz, Side.LEFT), floatCount);
                Block.generateSide(tmpData, 0, (shot % 2 == 0) ? Config.SHADE_VALUE_SIDE : Config.SHADE_VALUE_DEFAULT,
                        getShadowsLeft(x, y, leftz), false,
                        x, y - Config.GRID_SIZE / 2, leftz,
                        getUVX(grid[x][y][leftz]),
                        getUVY(grid[x][y][leftz]));

                mesh.getVerticesBuffer().limit(floatCount + Config.SIDE_SIZE);
                mesh.getVerticesBuffer().position(floatCount);
                mesh.getVerticesBuffer().put(tmpData);
                floatCount += Config.SIDE_SIZE;
            }
        }

        int topy = y - 1;
        if (y > 0 && grid[x][topy][z] != -128 && topy < Config.GRID_SIZE / 2) {
            if (openVertexPositions.size > 0) {
                int writeTo = openVertexPositions.pop();
                Block.generateVert(tmpData, 0, 1.0f, getShadowsTop(x, topy, z), true,
                        x, topy - Config.GRID_SIZE / 2, z,
                        getUVX(grid[x][topy][z]),
                        getUVY(grid[x][topy][z]));

                positionMap.put(posToInt(x, topy, z, Side.TOP), writeTo);
                mesh.getVerticesBuffer().position(writeTo);
                mesh.getVerticesBuffer().put(tmpData);
            } else {
                positionMap.put(posToInt(x, topy, z, Side.TOP), floatCount);
                Block.generateVert(tmpData, 0, 1.0f, getShadowsTop(x, topy, z), true,
                        x, topy - Config.GRID_SIZE / 2, z,
                        getUVX(grid[x][topy][z]),
                        getUVY(grid[x][topy][z]));

                mesh.getVerticesBuffer().limit(floatCount + Config.SIDE_SIZE);
                mesh.getVerticesBuffer().position(floatCount);
                mesh.getVerticesBuffer().put(tmpData);
                floatCount += Config.SIDE_SIZE;
            }
        }

        int bottomy = y + 1;
        if (bottomy < Config.GRID_SIZE && grid[x][bottomy][z] != -128 && bottomy >= Config.GRID_SIZE / 2) {
            if (openVertexPositions.size > 0) {
                int writeTo = openVertexPositions.pop();
                Block.generateVert(tmpData, 0, Config.SHADE_VALUE_BOTTOM, getShadowsBottom(x, bottomy, z), false,
                        x, bottomy - Config.GRID_SIZE / 2, z,
                        getUVX(grid[x][bottomy][z]),
                        getUVY(grid[x][bottomy][z]));

                positionMap.put(posToInt(x, bottomy, z, Side.BOTTOM), writeTo);
                mesh.getVerticesBuffer().position(writeTo);
                mesh.getVerticesBuffer().put(tmpData);
            } else {
                positionMap.put(posToInt(x, bottomy, z, Side.BOTTOM), floatCount);
                Block.generateVert(tmpData, 0, Config.SHADE_VALUE_BOTTOM, getShadowsBottom(x, bottomy, z), false,
                        x, bottomy - Config.GRID_SIZE / 2, z,
                        getUVX(grid[x][bottomy][z]),
                        getUVY(grid[x][bottomy][z]));

                mesh.getVerticesBuffer().limit(floatCount + Config.SIDE_SIZE);
                mesh.getVerticesBuffer().position(floatCount);
                mesh.getVerticesBuffer().put(tmpData);
                floatCount += Config.SIDE_SIZE;
            }
        }

        // Recomputed once after all four checks, covering every face appended above.
        verticesCount = floatCount / 6;
    }

    /**
     * Gives the newly solid cell (x, y, z) its own faces toward empty neighbours, by the same
     * rules as createVertices. It gets RIGHT if x-1 is empty, LEFT if z-1 is, and one vertical
     * face. Cells at x = 0 or z = 0 get no RIGHT or LEFT face.
     */
    private void addMissingSides(final int x, final int y, final int z) {

        if (x != 0 && grid[x - 1][y][z] == -128) {
            if (openVertexPositions.size > 0) {
                int writeTo = openVertexPositions.pop();
                Block.generateSide(tmpData, 0, (shot % 2 == 0) ? Config.SHADE_VALUE_DEFAULT : Config.SHADE_VALUE_SIDE,
                        getShadowsRight(x, y, z), true,
                        x, y - Config.GRID_SIZE / 2, z,
                        getUVX(grid[x][y][z]),
                        getUVY(grid[x][y][z]));

                positionMap.put(posToInt(x, y, z, Side.RIGHT), writeTo);
                mesh.getVerticesBuffer().position(writeTo);
                mesh.getVerticesBuffer().put(tmpData);
            } else {
                positionMap.put(posToInt(x, y, z, Side.RIGHT), floatCount);
                Block.generateSide(tmpData, 0, (shot % 2 == 0) ? Config.SHADE_VALUE_DEFAULT : Config.SHADE_VALUE_SIDE,
                        getShadowsRight(x, y, z), true,
                        x, y - Config.GRID_SIZE / 2, z,
                        getUVX(grid[x][y][z]),
                        getUVY(grid[x][y][z]));
                mesh.getVerticesBuffer().limit(floatCount + Config.SIDE_SIZE);
                mesh.getVerticesBuffer().position(floatCount);
                mesh.getVerticesBuffer().put(tmpData);
                floatCount += Config.SIDE_SIZE;
            }
        }

        if (z != 0 && grid[x][y][z - 1] == -128) {
            if (openVertexPositions.size > 0) {
                int writeTo = openVertexPositions.pop();
                Block.generateSide(tmpData, 0, (shot % 2 == 0) ? Config.SHADE_VALUE_SIDE : Config.SHADE_VALUE_DEFAULT,
                        getShadowsLeft(x, y, z), false,
                        x, y - Config.GRID_SIZE / 2, z,
                        getUVX(grid[x][y][z])
                        ,
                        getUVY(grid[x][y][z]));

                positionMap.put(posToInt(x, y, z, Side.LEFT), writeTo);
                mesh.getVerticesBuffer().position(writeTo);
                mesh.getVerticesBuffer().put(tmpData);
            } else {
                positionMap.put(posToInt(x, y, z, Side.LEFT), floatCount);
                Block.generateSide(tmpData, 0, (shot % 2 == 0) ? Config.SHADE_VALUE_SIDE : Config.SHADE_VALUE_DEFAULT,
                        getShadowsLeft(x, y, z), false,
                        x, y - Config.GRID_SIZE / 2, z,
                        getUVX(grid[x][y][z]),
                        getUVY(grid[x][y][z]));

                mesh.getVerticesBuffer().limit(floatCount + Config.SIDE_SIZE);
                mesh.getVerticesBuffer().position(floatCount);
                mesh.getVerticesBuffer().put(tmpData);
                floatCount += Config.SIDE_SIZE;
            }
        }

        // Which half the cell is in decides the single vertical face checked: TOP below the middle
        // layer, BOTTOM from it up. The split keeps y + 1 and y - 1 inside the grid.
        if (y < Config.GRID_SIZE / 2) {
            if (grid[x][y + 1][z] == -128) {
                if (openVertexPositions.size > 0) {
                    int writeTo = openVertexPositions.pop();
                    Block.generateVert(tmpData, 0, Config.SHADE_VALUE_DEFAULT, getShadowsTop(x, y, z), true,
                            x, y - Config.GRID_SIZE / 2, z,
                            getUVX(grid[x][y][z]),
                            getUVY(grid[x][y][z]));

                    positionMap.put(posToInt(x, y, z, Side.TOP), writeTo);
                    mesh.getVerticesBuffer().position(writeTo);
                    mesh.getVerticesBuffer().put(tmpData);
                } else {
                    positionMap.put(posToInt(x, y, z, Side.TOP), floatCount);
                    Block.generateVert(tmpData, 0, Config.SHADE_VALUE_DEFAULT, getShadowsTop(x, y, z), true,
                            x, y - Config.GRID_SIZE / 2, z,
                            getUVX(grid[x][y][z]),
                            getUVY(grid[x][y][z]));

                    mesh.getVerticesBuffer().limit(floatCount + Config.SIDE_SIZE);
                    mesh.getVerticesBuffer().position(floatCount);
                    mesh.getVerticesBuffer().put(tmpData);
                    floatCount += Config.SIDE_SIZE;
                }
            }
        } else if (grid[x][y - 1][z] == -128) {
            if (openVertexPositions.size > 0) {
                int writeTo = openVertexPositions.pop();
                Block.generateVert(tmpData, 0, Config.SHADE_VALUE_BOTTOM, getShadowsBottom(x, y, z), false,
                        x, y - Config.GRID_SIZE / 2, z,
                        getUVX(grid[x][y][z]),
                        getUVY(grid[x][y][z]));

                positionMap.put(posToInt(x, y, z, Side.BOTTOM), writeTo);
                mesh.getVerticesBuffer().position(writeTo);
                mesh.getVerticesBuffer().put(tmpData);
            } else {
                positionMap.put(posToInt(x, y, z, Side.BOTTOM), floatCount);
                Block.generateVert(tmpData, 0, Config.SHADE_VALUE_BOTTOM, getShadowsBottom(x, y, z), false,
                        x, y - Config.GRID_SIZE / 2, z,
                        getUVX(grid[x][y][z]),
                        getUVY(grid[x][y][z]));

                mesh.getVerticesBuffer().limit(floatCount + Config.SIDE_SIZE);
                mesh.getVerticesBuffer().position(floatCount);
                mesh.getVerticesBuffer().put(tmpData);
                floatCount += Config.SIDE_SIZE;
            }
        }

        verticesCount = floatCount / 6;
    }

    /**
     * Fills the box from (x-w, y-h, z-d) to (x+w, y+h, z+d) inclusive with cube. w = h = d = 0
     * sets one cell, and w = 1 spans three cells along x.
     */
    public boolean addVoxelCube(final int x, final int y, final int z, final int w, final int h, final int d, final byte cube) {

        // Returns false, changing nothing, until the fill for the current shot has finished.
        if (!isPrepared(shot)) return false;

        int key, pos;

        // The loops visit x slowest and z fastest, so a cell's -x and -z neighbours inside the box
        // are already filled when it is reached.
        for (int xx = -w; xx < w + 1; xx++)
            for (int yy = -h; yy < h + 1; yy++)
                for (int zz = -d; zz < d + 1; zz++) {
                    int blockX = x + xx;
                    int blockY = y + yy;
                    int blockZ = z + zz;

                    // Cells outside the grid are skipped; the rest of the box is still filled.
                    if (blockX >= 0 && blockY >= 0 && blockZ >= 0 && blockX < Config.GRID_SIZE && blockY < Config.GRID_SIZE && blockZ < Config.GRID_SIZE) {
                        // A cell that was already solid may own faces. They are freed before it is
                        // refilled, so none are left behind.
                        if (grid[blockX][blockY][blockZ] != -128) {
                            for (Side s : Side.values()) {
                                key = posToInt(blockX, blockY, blockZ, s);
                                pos = positionMap.get(key, -1);
                                if (pos >= 0) {
                                    openVertexPositions.add(pos);
                                    positionMap.remove(key, -1);
                                    clearSide(pos);
                                }
                            }
                        }

                        // The edit flag keeps this value through later fills of the shot and makes
                        // save write it.
                        grid[blockX][blockY][blockZ] = cube;
                        gridChanges[blockX][blockY][blockZ] = true;
                        hasChanged = true;

                        // Bit 2 marks a change above the middle layer, bit 4 one at or below it,
                        // and bit 1 any change.
                        screenUpdate |= (blockY > Config.GRID_SIZE / 2) ? 2 : 4;
                        screenUpdate |= 1;

                        // A cell needs no faces of its own when every cell its faces could look
                        // toward lies in the box. That holds when it is not on the -x side, not on
                        // the -z side, and not on the box side its vertical face looks through:
                        // the top side under the middle layer, the bottom side at or above it.
                        if (xx != -w && zz != -d && (yy != -h || blockY < Config.GRID_SIZE / 2) && (yy != h || blockY >= Config.GRID_SIZE / 2)) {
                            removeUnnecessarySidesAround(blockX, blockY, blockZ);

                            for (Side s : Side.values()) {
                                key = posToInt(blockX, blockY, blockZ, s);
                                pos = positionMap.get(key, -1);
                                if (pos >= 0) {
                                    openVertexPositions.add(pos);
                                    positionMap.remove(key, -1);
                                    clearSide(pos);
                                }
                            }

                        } else {
                            // A cell on the box's -x or -z side, or on the side its vertical face
                            // looks through, hides its neighbours' faces and gets its own faces
                            // where neighbours are empty.
                            removeUnnecessarySidesAround(blockX, blockY, blockZ);
                            addMissingSides(blockX, blockY, blockZ);
                        }
                        // Interior cells skip the refresh, because the faces it would touch all
                        // belong to cells inside the box.
                        if (xx == -w || zz == -d || yy == -h || xx == w || zz == d || yy == h)
                            updateShadowsAround(blockX, blockY, blockZ);
                    }
                }
        System.out.println("Place cube");
        // Same tail cut as in removeUnnecessarySidesAround, now covering slots freed anywhere in
        // the box.
        while (openVertexPositions.contains(floatCount - Config.SIDE_SIZE)) {
            openVertexPositions.removeValue(floatCount - Config.SIDE_SIZE);
            floatCount -= Config.SIDE_SIZE;
            verticesCount = floatCount / 6;
            mesh.getVerticesBuffer().limit(floatCount);
        }
        return true;
    }

    /**
     * Empties the same box shape that addVoxelCube fills.
     */
    public boolean deleteVoxelCube(final int x, final int y, final int z, final int w, final int h, final int d) {
        // Returns false, changing nothing, until the current fill has finished.
        if (!isPrepared(shot)) return false;
        int key, pos;

        for (int xx = -w; xx < w +1; xx++)
            for (int yy = -h; yy < h +1; yy++)
                for (int zz = -d; zz < d +1; zz++) {
                    int blockX = x + xx;
                    int blockY = y + yy;
                    int blockZ = z + zz;

                    if (blockX >= 0 && blockY >= 0 && blockZ >= 0 && blockX < Config.GRID_SIZE && blockY < Config.GRID_SIZE && blockZ < Config.GRID_SIZE) {
                        // Already-empty cells are skipped and keep their edit flag.
                        if (grid[blockX][blockY][blockZ] == -128) continue;
                        grid[blockX][blockY][blockZ] = -128;
                        gridChanges[blockX][blockY][blockZ] = true;
                        hasChanged = true;
                        // Same change bits as in addVoxelCube.
                        screenUpdate |= (blockY > Config.GRID_SIZE / 2) ? 2 : 4;
                        screenUpdate |= 1;

                        // Frees every face the cell had, whichever sides they were on.
                        for (Side s : Side.values()) {
                            key = posToInt(blockX, blockY, blockZ, s);
                            pos = positionMap.get(key, -1);
                            if (pos >= 0) {
                                openVertexPositions.add(pos);
                                positionMap.remove(key, -1);
                                clearSide(pos);
                            }
                        }

                        // Only cells on these box sides have neighbours outside the box whose
                        // faces now show: the +x side, the +z side, the bottom side at or below
                        // the middle layer, and the top side from just below it up.
                        if (xx == w || zz == d || ((yy == -h && blockY <= Config.GRID_SIZE / 2) || (yy == h && blockY >= Config.GRID_SIZE / 2 - 1)))
                            addMissingSidesAround(blockX, blockY, blockZ);
                        // Interior cells skip the refresh, because the faces it would touch all
                        // belong to cells inside the box.
                        if (xx == -w || zz == -d || yy == -h || xx == w || zz == d || yy == h)
                            updateShadowsAround(blockX, blockY, blockZ);
                    }
                }
        // Cuts the free tail left by all the removals, as in addVoxelCube.
        while (openVertexPositions.contains(floatCount - Config.SIDE_SIZE)) {
            openVertexPositions.removeValue(floatCount - Config.SIDE_SIZE);
            floatCount -= Config.SIDE_SIZE;
            verticesCount = floatCount / 6;
            mesh.getVerticesBuffer().limit(floatCount);
        }
        return true;
    }

    /**
     * Rebuilds the whole vertex buffer from grid, starting at offset 0, and records each face's
     * offset in positionMap. All earlier offsets, including freed ones, become meaningless.
     */
    private void createVertices(FloatBuffer vertices) {
        // Old keys would point at slots that are about to be overwritten.
        positionMap.clear();
        floatCount = 0;
        // First pass: the two side faces of each solid cell, RIGHT where the x-1 cell is empty and
        // LEFT where the z-1 cell is.
        for (int x = 0; x < Config.GRID_SIZE; x++)
            for (int y = 0; y < Config.GRID_SIZE; y++)
                for (int z = 0; z < Config.GRID_SIZE; z++) {
                    if (grid[x][y][z] == -128)
                        continue;

                    if (x != 0 && grid[x - 1][y][z] == -128) {
                        int key = posToInt(x, y, z, Side.RIGHT);
                        positionMap.put(key, floatCount);
                        // generateSide writes one face at floatCount, and its return value becomes
                        // the next write offset.
                        floatCount = Block.generateSide(vertices, floatCount,
                                (shot % 2 == 0) ? Config.SHADE_VALUE_DEFAULT : Config.SHADE_VALUE_SIDE,
                                getShadowsRight(x, y, z), true,
                                x, y - Config.GRID_SIZE / 2, z,
                                getUVX(grid[x][y][z]),
                                getUVY(grid[x][y][z]));
                    }
                    if (z != 0 && grid[x][y][z - 1] == -128) {
                        int key = posToInt(x, y, z, Side.LEFT);
                        positionMap.put(key, floatCount);

                        floatCount = Block.generateSide(vertices, floatCount,
                                (shot % 2 == 0) ? Config.SHADE_VALUE_SIDE : Config.SHADE_VALUE_DEFAULT,
                                getShadowsLeft(x, y, z), false,
                                x, y - Config.GRID_SIZE / 2, z,
                                getUVX(grid[x][y][z]),
                                getUVY(grid[x][y][z]));
                    }
                }
        // Second pass: TOP faces for the lower half only. y + 1 is at most GRID_SIZE / 2, so it
        // stays in range.
        for (int x = 0; x < Config.GRID_SIZE; x++)
            for (int y = 0; y < Config.GRID_SIZE / 2; y++)
                for (int z = 0; z < Config.GRID_SIZE; z++) {
                    if (grid[x][y][z] != -128 && grid[x][y + 1][z] == -128) {
                        int key = posToInt(x, y, z, Side.TOP);
                        positionMap.put(key, floatCount);
                        floatCount = Block.generateVert(vertices, floatCount,
                                Config.SHADE_VALUE_DEFAULT, getShadowsTop(x, y, z), true,
                                x, y - Config.GRID_SIZE / 2, z,
                                getUVX(grid[x][y][z]),
                                getUVY(grid[x][y][z]));
                    }
                }

        // Third pass: BOTTOM faces from the middle layer up. y - 1 is at least GRID_SIZE / 2 - 1.
        for (int x = 0; x < Config.GRID_SIZE; x++)
            for (int y = Config.GRID_SIZE / 2; y < Config.GRID_SIZE; y++)
                for (int z = 0; z < Config.GRID_SIZE; z++) {
                    if (grid[x][y][z] != -128 && grid[x][y - 1][z] == -128) {
                        int key = posToInt(x, y, z, Side.BOTTOM);
                        positionMap.put(key, floatCount);
                        floatCount = Block.generateVert(vertices, floatCount,
                                Config.SHADE_VALUE_BOTTOM, getShadowsBottom(x, y, z), false,
                                x, y - Config.GRID_SIZE / 2, z,
                                getUVX(grid[x][y][z]),
                                getUVY(grid[x][y][z]));
                    }
                }
        // Sets the count render draws from the final float offset.
        verticesCount = floatCount / 6;
    }

}
