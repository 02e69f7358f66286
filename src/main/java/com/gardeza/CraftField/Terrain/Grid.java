/*
 * Holds one cube of byte voxels for a numbered shot, generates it from noise and seeded random
 * objects on a shared worker pool, and keeps a libGDX mesh of its visible faces in step with later
 * edits. init submits fillGrid, which loads saved edits, fills every unedited cell, places objects
 * and builds the mesh with createVertices before setting isComplete; until then get reports 1 and
 * the edit methods refuse. The edit methods change cells and then patch only the affected faces:
 * positionMap ties each face to its slot in the vertex buffer, freed slots go to
 * openVertexPositions for reuse, and trailing free slots shrink floatCount. save writes the edited
 * cells of the current shot to a compressed file that load reads back, with Byte.MAX_VALUE marking
 * cells left to generation.
 */
package com.gardeza.CraftField.Terrain;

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
import com.gardeza.CraftField.Config;
import com.gardeza.CraftField.Debug.ErrorHandler;
import com.gardeza.CraftField.Geometry.ItemManager;
import com.gardeza.CraftField.Util.FastNoise;
import com.gardeza.CraftField.Util.ImprovedNoise;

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

public class Grid {
	/**
	 * Vertices to draw: floatCount divided by the six floats of each vertex (three position, two
	 * uv, one shadow, as createAttributes lays out).
	 */
	private int verticesCount;
	/**
	 * Scratch buffer for one face of SIDE_SIZE floats, refilled by every in-place face rewrite
	 * before it is copied into the mesh buffer, so it only ever holds the last face generated.
	 */
	private float[] tmpData = new float[Config.get().SIDE_SIZE];
	public enum Shadow{ZERO,PlUSY,PLUSXY,PLUSX}
	public enum Side{TOP,BOTTOM,LEFT,RIGHT}
	/**
	 * One bit per Shadow ordinal: ZERO is 1, PlUSY 2, PLUSXY 4 and PLUSX 8. The getShadows methods
	 * OR these together into one int per face.
	 */
	public static int ShadowPLUSXS = 1<< Shadow.PLUSX.ordinal(),ShadowPLUSYS = 1<<Shadow.PlUSY.ordinal(),ShadowPLUSXYS = 1<<Shadow.PLUSXY.ordinal(),ShadowZEROS = 1<<Shadow.ZERO.ordinal();
	
	/**
	 * Gives the same bit as the matching constant above, e.g. PLUSX with ordinal 3 gives 8.
	 */
	public static int getShadowInt(Shadow shadow){
		return 1<<shadow.ordinal();
	}
	
	/**
	 * Cell values indexed [x][y][z]; -128 marks an empty cell and any other value a solid
	 * material, which getUVX and getUVY turn into a texture tile.
	 */
	private byte[][][]grid;
	/**
	 * True for cells set by an edit or read back from the save file; generation and object
	 * placement check this and never overwrite such cells.
	 */
	private boolean[][][]gridChanges;
	
	/**
	 * Objects held by this grid; save removes each from the shared itemManager and then clears the
	 * list.
	 */
	private Array<com.gardeza.CraftField.Geometry.Object>items;
	private static ItemManager itemManager;
	
	/**
	 * One pool shared by every Grid, so at most five fills run at the same time across all grids.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(5);
	/**
	 * The last fill submitted by init, cancelled by empty.
	 */
	Future future;
	/**
	 * Written by the fill thread and read by others, hence volatile; false while a fill is pending
	 * or running.
	 */
	public volatile boolean isComplete = false;
	
	/**
	 * Zeros of one face's length, written over a freed face slot so all its vertices sit at the
	 * origin and its triangles have no area.
	 */
	static float[]nullArray = new float[Config.get().SIDE_SIZE];
	
	public static void attachItemManager(ItemManager itemManager){
		Grid.itemManager = itemManager;
	}

	private Mesh mesh;

	/**
	 * Maps a face key from posToInt to the float offset of its slot in the vertex buffer; a face
	 * without an entry is not in the mesh.
	 */
	private IntIntMap positionMap = new IntIntMap();
	
	/**
	 * End of the used part of the vertex buffer in floats; new faces are appended here when no
	 * freed slot is left, and it shrinks when trailing slots are freed.
	 */
	private int floatCount;

	/**
	 * Offsets of freed face slots, reused before the buffer grows. The array is unordered, so
	 * removeValue may move other entries.
	 */
	private IntArray openVertexPositions = new IntArray(false,64);

	/**
	 * Set by any edit and cleared at the start of each fill, since the edits that fill loads are
	 * already on disk; save writes a file only when it is set.
	 */
	boolean hasChanged;

	/**
	 * Bit flags: every edit sets 1, plus 4 for a cell at or below the middle layer or 2 above it;
	 * a finished fill sets all three as 7, and init resets it to 0.
	 */
	public int screenUpdate;

	/**
	 * Makes the first init build even when shot already equals the requested number, e.g. shot 0
	 * on a new Grid.
	 */
	private boolean firstTime;

	/**
	 * Number of the shot this grid holds: it names the save file, seeds the random objects, shifts
	 * the noise and, by its parity, picks the shading of LEFT and RIGHT faces.
	 */
	public int shot;
	
	/**
	 * Writes GRID_SIZE*GRID_SIZE rows of GRID_SIZE bytes, x then y order, through a deflate
	 * stream. An IOException is printed, and finally closes the stream and prints the saved
	 * message in any case. Whether or not a file was written, the held objects are then removed
	 * from the item manager.
	 */
	public void save(){
		if(hasChanged){
			FileHandle handle = Gdx.files.external("CraftField/"+Config.get().GAME_NAME+"/"+shot+".chnk");
			DataOutputStream output = null;
			try {
				// write(false) replaces any older file for this shot instead of appending to it.
				output = new DataOutputStream(new DeflaterOutputStream(handle.write(false)));
				byte[]row = new byte[Config.GRID_SIZE];
				for (int x = 0; x < Config.GRID_SIZE; x++) {
					for (int y = 0; y < Config.GRID_SIZE; y++) {
						for (int z = 0; z < Config.GRID_SIZE; z++) {
							if(gridChanges[x][y][z]){
								row[z] = grid[x][y][z];
							}else {
								// Unedited cells are not stored; load turns this marker back into
								// gridChanges false.
								row[z] = Byte.MAX_VALUE;
							}
						}
						output.write(row);
					}
				}
				
			} catch (IOException e1) {
				e1.printStackTrace();
			}finally{
				System.out.println("Saved: "+shot);
				StreamUtils.closeQuietly(output);
			}
		}else{
			System.out.println("Nothing to save: "+shot);
		}
		for(com.gardeza.CraftField.Geometry.Object o:items){
			itemManager.removeObject(o);
		}
		items.clear();
	}

	/**
	 * Reads the file written by save back into grid and rebuilds gridChanges from it. With no
	 * file, every cell becomes Byte.MAX_VALUE and unedited, a placeholder that fillGrid replaces
	 * because it writes every unedited cell. An IOException, such as a file ending early, is
	 * reported and leaves the rows read so far in place.
	 */
	public void load(int shot){
		FileHandle handle = Gdx.files.external("CraftField/"+Config.get().GAME_NAME+"/"+shot+".chnk");
		if(!handle.exists()){
			for (int x = 0; x < Config.GRID_SIZE; x++) {
				for (int y = 0; y < Config.GRID_SIZE; y++) {
					for (int z = 0; z < Config.GRID_SIZE; z++) {
						grid[x][y][z] = Byte.MAX_VALUE;
					}
				}
			}
			for (int x = 0; x < Config.GRID_SIZE; x++) {
				for (int y = 0; y < Config.GRID_SIZE; y++) {
					for (int z = 0; z < Config.GRID_SIZE; z++) {
						gridChanges[x][y][z] = false;
					}
				}
			}
			System.out.println("Nothing to load: "+shot);
			return;
		}
		DataInputStream input = null;
		try {
			input = new DataInputStream(new InflaterInputStream(handle.read()));
			// Rows a short or broken file leaves unread count as unedited, so they are generated
			// and not kept from the shot this grid held before.
			for (boolean[][] plane : gridChanges) for (boolean[] row : plane) Arrays.fill(row, false);
			for (int x = 0; x < Config.GRID_SIZE; x++) {
				for (int y = 0; y < Config.GRID_SIZE; y++) {
					// Fills one z row of the live array directly, so a failed read leaves that row
					// partly from the file.
					input.readFully(grid[x][y]);
					for(int z = 0; z < Config.GRID_SIZE; z++){
						if(grid[x][y][z]==Byte.MAX_VALUE){
							gridChanges[x][y][z] = false;
						}else{
							gridChanges[x][y][z] = true;
						}
					}
				}
			}
		} catch (IOException e) {
			System.out.println("Tossed!");		
		}finally {
			System.out.println("Loaded: "+shot);
			StreamUtils.closeQuietly(input);
		}
	}

	/**
	 * Allocates the cell arrays only; cells stay 0 and isComplete false until init starts a fill.
	 */
	public Grid() {
		grid = new byte[Config.GRID_SIZE][Config.GRID_SIZE][Config.GRID_SIZE];
		gridChanges = new boolean[Config.GRID_SIZE][Config.GRID_SIZE][Config.GRID_SIZE];
		items = new Array<com.gardeza.CraftField.Geometry.Object>();
		firstTime = true;
	}

	/**
	 * May be called from any thread. Before the fill completes, and for any negative coordinate,
	 * it reports 1, a solid value; past the upper edge it reports -128, empty. E.g. get(-1,0,0) is
	 * 1 and get(GRID_SIZE,0,0) is -128.
	 */
	public int get(int x, int y, int z) {
		if (!isComplete || x < 0 || y < 0 || z < 0)
			return 1;
		if (y >= Config.GRID_SIZE || x >= Config.GRID_SIZE || z >= Config.GRID_SIZE)
			return -128;
		return grid[x][y][z];
	}

	/**
	 * Rebuilds only on the first call or when the shot changes. The mesh is made once and kept,
	 * since an older fill may still write into it; the new fill rebuilds it. isComplete stays
	 * false until fillGrid ends, so get returns 1 and edits are refused until then.
	 */
	public void init(final int shot) {
		if(firstTime||this.shot!=shot){
			firstTime =  false;
			// Static mesh with room for MAX_VERTEX_SIZE vertices and no indices; render draws it
			// unindexed.
			if (mesh == null) mesh = new Mesh(Mesh.VertexDataType.VertexBufferObject, true, Config.get().MAX_VERTEX_SIZE, 0, createAttributes());
			// Cancels the previous fill before the new one is queued.
			empty();
			screenUpdate = 0;
			// Set before submitting, so a fill for an older shot sees the mismatch and either
			// returns at once or skips marking completion.
			this.shot = shot;
			isComplete = false;
			future = executor.submit(new Runnable() {
				@Override
				public void run() {
					fillGrid(shot);
				}
			});
		}
	}

	/**
	 * A fill still queued never runs; a running one is interrupted, and its own shot checks keep
	 * it from marking a stale grid complete.
	 */
	public void empty() {
		if (future != null) future.cancel(true);
	}

	/**
	 * Edits pass the current shot, so for them this reduces to isComplete.
	 */
	public boolean isPrepared(int shot) {
		return this.shot == shot && isComplete;
	}

	/**
	 * Runs on the executor thread started by init. Saved edits are loaded first so the gridChanges
	 * checks below can protect them. Fills of one grid run one at a time, and a fill whose shot
	 * was already replaced by a newer init returns at once, so the newest fill writes last and
	 * alone sets isComplete.
	 */
	public synchronized void fillGrid(final int shot) {
		if (shot != this.shot) return;
		hasChanged = false;
		load(shot);
		// Surface height of each column, used below as the base layer for placed objects.
		int[][]yAxis = new int[Config.GRID_SIZE][Config.GRID_SIZE];
		// Seeded by the shot so the same shot always places the same objects.
		Random random = new Random(shot);
		for (int x = 0, y, z; x < Config.GRID_SIZE; x++) {
			for (z = 0; z < Config.GRID_SIZE; z++) {
				// depth is the column's distance from corner (0,0) and dX its angle around that
				// corner, scaled so columns with x and z from 0 up give 0.5 to 1.5, plus shot so
				// each shot samples other noise. E.g. column (0,5) has angle 0 and dX = 0.5 +
				// shot; column (5,0) gives 1.5 + shot.
				double depth = Math.sqrt(x * x + z * z), dX = (Math.atan2(x, z) / Math.PI) * 2 + .5 + shot;
				int noiseV = (int) ((ImprovedNoise.noise(
						dX * Config.get().TERRAIN_NOISEX,
						depth * Config.get().TERRAIN_NOISEZ, 0) + 1) * 127);
				// Height grows with distance from the corner by DEPTH_NOISE per cell; the compound
				// assignment truncates the sum back to int before it is halved.
				noiseV += Config.get().DEPTH_NOISE * depth;
				noiseV /= 2;
				int superNoise = FastNoise.noise(dX * Config.get().TERRAIN2_NOISEX,
						depth * Config.get().TERRAIN2_NOISEZ, 4);
				// Column height as a share of GRID_SIZE: noiseV 0 gives 0.2 of it and noiseV 255
				// gives 0.7. E.g. noiseV 102 gives 102/255*0.5+0.2 = 0.4.
				int amplitude = (int) ((noiseV / 255f * 0.5f + .2f) * Config.GRID_SIZE);
				// The 3 by 3 columns at the corner are capped at half the grid height; otherwise
				// both branches fill the same way.
				if (x < 3 && z < 3)
					for (y = 0; y < Config.GRID_SIZE; y++) {
						if (amplitude > Config.GRID_SIZE / 2)
							amplitude = Config.GRID_SIZE / 2;
						if (y < amplitude) {
							if (!gridChanges[x][y][z]) {
								// Material cycles through three values with height, offset by
								// superNoise; Java's % keeps the result between -126 and 126, so
								// the byte cast keeps it.
								grid[x][y][z] = (byte) (((noiseV + y) % 3 + superNoise) % 127);
								// -128 is the empty marker, so a material may never take it; this
								// step would move it to -127.
								if (grid[x][y][z] == Byte.MIN_VALUE)
									grid[x][y][z]++;
							}
						} else {
							// Above the surface an unedited cell is emptied, so every unedited
							// cell of the column is written and no value from an earlier shot
							// survives.
							if (!gridChanges[x][y][z])
								grid[x][y][z] = (byte) -128;
						}
					}
				else
					for (y = 0; y < Config.GRID_SIZE; y++) {
						if (y < amplitude) {
							if (!gridChanges[x][y][z]) {
								grid[x][y][z] = (byte) (((noiseV + y) % 3 + superNoise) % 127);
								if (grid[x][y][z] == Byte.MIN_VALUE)
									grid[x][y][z]++;
							}
						} else {
							if (!gridChanges[x][y][z])
								grid[x][y][z] = (byte) -128;
						}
					}
				// Stores the capped height for corner columns, since the cap is applied to
				// amplitude itself.
				yAxis[x][z] = amplitude;
			}
		}

		// Sum of the object weights; nextInt below needs it to be positive, so an empty or
		// all-zero chances table throws.
		int totalChances = 0, index;
		for (int i = 0; i < BlockObjects.chances.length; i++) {
			totalChances += BlockObjects.chances[i];
		}

		for (int x = 0, y, z; x < Config.GRID_SIZE; x++) {
			for (z = 0; z < Config.GRID_SIZE; z++) {
				int yAt = yAxis[x][z];
				// nextFloat is drawn for every column and the pick never reads the grid, so which
				// objects land where depends only on the shot, not on edits.
				if (random.nextFloat() < .02f) {
					int chance = random.nextInt(totalChances);
					int counter = 0;
					// Weighted pick: the first index whose running total exceeds chance. E.g.
					// chances {3,1} give total 4; chance 0 to 2 picks 0 and chance 3 picks 1.
					for (index = 0; index < BlockObjects.chances.length; index++) {
						counter += BlockObjects.chances[index];
						if (counter > chance)
							break;
					}
					byte[][][] object = BlockObjects.objects[index];
					// Objects are laid out [py][pz][px] and placed with their origin on the
					// column's surface layer; cells that fall outside the grid are clipped.
					for (int px = 0, py, pz; px < object[0][0].length; px++) {
						for (pz = 0; pz < object[0].length; pz++) {
							for (py = 0; py < object.length; py++) {
								int gx = px + x, gy = py + yAt, gz = pz + z;
								if (gx >= 0 && gy >= 0 && gz >= 0
										&& gx < Config.GRID_SIZE
										&& gy < Config.GRID_SIZE
										&& gz < Config.GRID_SIZE) {
									if (!gridChanges[gx][gy][gz]) {
										// -128 cells in an object leave the terrain as it is;
										// edited cells are never overwritten, and a later object
										// overwrites an earlier one where they overlap.
										if(object[py][pz][px]!=-128)
										grid[gx][gy][gz]=object[py][pz][px];
									}
								}
							}
						}
					}
				}
			}
		}
		try {
			// Rebuilds every face from scratch, so any freed slots recorded earlier are stale and
			// are dropped.
			createVertices(mesh.getVerticesBuffer());
			openVertexPositions.clear();
		} catch (Exception e) {
			System.out.println("Canvasland: pos: "
					+ mesh.getVerticesBuffer().position());
			System.out.println("Canvasland: lim: "
					+ mesh.getVerticesBuffer().limit());
			ErrorHandler.exit(e.getMessage());
		}
		// A newer init may have changed shot while this fill ran; then the newer fill, not this
		// one, marks completion.
		if(shot==this.shot){
			isComplete = true;
			screenUpdate=7;
		}
	}

	/**
	 * Draws the first verticesCount vertices as triangles; zeroed slots inside that range are
	 * drawn as collapsed triangles.
	 */
	public void render(ShaderProgram shader) {
		mesh.render(shader, GL20.GL_TRIANGLES, 0, verticesCount);
	}

	/**
	 * Frees the mesh made by init; init only makes a mesh when none exists, so it will not replace
	 * a disposed one. mesh is null if init was never called.
	 */
	public void dispose() {
		mesh.dispose();
	}

	/**
	 * Six floats per vertex in this order, matching the floatCount / 6 divisions; libGDX binds
	 * each attribute to the shader by its alias.
	 */
	private VertexAttribute[] createAttributes() {
		VertexAttribute position = new VertexAttribute(VertexAttributes.Usage.Position, 3, "position");
		VertexAttribute uvFactor = new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "uv");
		VertexAttribute shadowFactor = new VertexAttribute(VertexAttributes.Usage.Generic, 1, "shadow");
		return new VertexAttribute[]{position,uvFactor,shadowFactor};
	}

	/**
	 * Shadow bits for the LEFT face of (x,y,z), which faces -z, from the eight cells around (x,y)
	 * in layer z-1. An edge neighbour sets two bits and a diagonal one bit, so each bit gathers
	 * the three cells touching one corner; e.g. a solid cell at x+1 sets PLUSX and PLUSXY, 12. At
	 * z 0 there is no layer in front and the result is 0.
	 */
	private int getShadowsLeft(int x, int y, int z) {
		int shadowInt = 0;
		if(z>0){
			if (x + 1 < Config.GRID_SIZE && grid[x + 1][y][z-1] != -128)
				shadowInt |= ShadowPLUSXS | ShadowPLUSXYS;
			if (x > 0 && grid[x - 1][y][z-1] != -128)
				shadowInt |= ShadowZEROS | ShadowPLUSYS;
			if (y + 1 < Config.GRID_SIZE && grid[x][y + 1][z-1] != -128)
				shadowInt |= ShadowZEROS | ShadowPLUSXS;
			if (y > 0 && grid[x][y - 1][z-1] != -128)
				shadowInt |= ShadowPLUSYS | ShadowPLUSXYS;
			if (y > 0 && x > 0 && grid[x - 1][y - 1][z-1] != -128)
				shadowInt |= ShadowPLUSYS;
			if (x > 0 && y + 1 < Config.GRID_SIZE
					&& grid[x - 1][y + 1][z-1] != -128)
				shadowInt |= ShadowZEROS;
			if (x + 1 < Config.GRID_SIZE
					&& y + 1 < Config.GRID_SIZE && grid[x + 1][y + 1][z-1] != -128)
				shadowInt |= ShadowPLUSXS;
			if (x + 1 < Config.GRID_SIZE && y > 0
					&& grid[x + 1][y - 1][z-1] != -128)
				shadowInt |= ShadowPLUSXYS;
		}
		return shadowInt;
	}
	
	/**
	 * Same scheme for the RIGHT face, which faces -x: neighbours in layer x-1, with z taking the
	 * part x has for LEFT faces. At x 0 the result is 0.
	 */
	private int getShadowsRight(int x, int y, int z) {
		int shadowInt = 0;
		if(x>0){
			if (z + 1 < Config.GRID_SIZE && grid[x-1][y][z + 1] != -128)
				shadowInt |= ShadowPLUSXS | ShadowPLUSXYS;
			if (z > 0 && grid[x-1][y][z - 1] != -128)
				shadowInt |= ShadowZEROS | ShadowPLUSYS;
			if (y + 1 < Config.GRID_SIZE && grid[x-1][y + 1][z] != -128)
				shadowInt |= ShadowZEROS | ShadowPLUSXS;
			if (y > 0 && grid[x-1][y - 1][z] != -128)
				shadowInt |= ShadowPLUSYS | ShadowPLUSXYS;
			if (y > 0 && z > 0 && grid[x-1][y - 1][z - 1] != -128)
				shadowInt |= ShadowPLUSYS;
			if (z > 0 && y + 1 < Config.GRID_SIZE
					&& grid[x-1][y + 1][z - 1] != -128)
				shadowInt |= ShadowZEROS;
			if (z + 1 < Config.GRID_SIZE
					&& y + 1 < Config.GRID_SIZE && grid[x-1][y + 1][z + 1] != -128)
				shadowInt |= ShadowPLUSXS;
			if (z + 1 < Config.GRID_SIZE && y > 0
					&& grid[x-1][y - 1][z + 1] != -128)
				shadowInt |= ShadowPLUSXYS;
		}
		return shadowInt;
	}

	/**
	 * For a TOP face, neighbours in layer y+1 around (x,z): z+1 sets PLUSY and PLUSXY, x+1 sets
	 * PLUSX and PLUSXY. E.g. solid cells at x-1 and z-1 give 3 | 9 = 11. On the top layer the
	 * result is 0.
	 */
	private int getShadowsTop(int x, int y, int z) {
		int shadowInt = 0;
		if(y+1<Config.GRID_SIZE){
			if (z + 1 < Config.GRID_SIZE && grid[x][y+1][z + 1] != -128)
				shadowInt |= ShadowPLUSYS | ShadowPLUSXYS;
			if (z > 0 && grid[x][y+1][z - 1] != -128)
				shadowInt |= ShadowZEROS | ShadowPLUSXS;
			if (x + 1 < Config.GRID_SIZE && grid[x + 1][y+1][z] != -128)
				shadowInt |= ShadowPLUSXS | ShadowPLUSXYS;
			if (x > 0 && grid[x - 1][y+1][z] != -128)
				shadowInt |= ShadowZEROS | ShadowPLUSYS;
			if (x > 0 && z > 0 && grid[x - 1][y+1][z - 1] != -128)
				shadowInt |= ShadowZEROS;
			if (x > 0 && z + 1 < Config.GRID_SIZE
					&& grid[x - 1][y+1][z + 1] != -128)
				shadowInt |= ShadowPLUSYS;
			if (x + 1 < Config.GRID_SIZE
					&& z + 1 < Config.GRID_SIZE && grid[x + 1][y+1][z + 1] != -128)
				shadowInt |= ShadowPLUSXYS;
			if (x + 1 < Config.GRID_SIZE && z > 0
					&& grid[x + 1][y+1][z - 1] != -128)
				shadowInt |= ShadowPLUSXS;
		}
		return shadowInt;
	}

	/**
	 * Mirror of getShadowsTop for a BOTTOM face, reading layer y-1 with the same bit for each
	 * neighbour; at y 0 the result is 0.
	 */
	private int getShadowsBottom(int x, int y, int z) {
		int shadowInt = 0;
		if(y>0){
			if (z + 1 < Config.GRID_SIZE && grid[x][y-1][z + 1] != -128)
				shadowInt |= ShadowPLUSYS | ShadowPLUSXYS;
			if (z > 0 && grid[x][y-1][z - 1] != -128)
				shadowInt |= ShadowZEROS | ShadowPLUSXS;
			if (x + 1 < Config.GRID_SIZE && grid[x + 1][y-1][z] != -128)
				shadowInt |= ShadowPLUSXS | ShadowPLUSXYS;
			if (x > 0 && grid[x - 1][y-1][z] != -128)
				shadowInt |= ShadowZEROS | ShadowPLUSYS;
			if (x > 0 && z > 0 && grid[x - 1][y-1][z - 1] != -128)
				shadowInt |= ShadowZEROS;
			if (x > 0 && z + 1 < Config.GRID_SIZE
					&& grid[x - 1][y-1][z + 1] != -128)
				shadowInt |= ShadowPLUSYS;
			if (x + 1 < Config.GRID_SIZE
					&& z + 1 < Config.GRID_SIZE && grid[x + 1][y-1][z + 1] != -128)
				shadowInt |= ShadowPLUSXYS;
			if (x + 1 < Config.GRID_SIZE && z > 0
					&& grid[x + 1][y-1][z - 1] != -128)
				shadowInt |= ShadowPLUSXS;
		}
		return shadowInt;
	}
	
	/**
	 * Packs a cell and side into (((x*G)+y)*G+z)*4 + side, with G the GRID_SIZE and sides TOP 0,
	 * BOTTOM 1, LEFT 2, RIGHT 3. With G 10, cell (1,2,3) LEFT gives 400+80+12+2 = 494. Every pair
	 * gets its own key as long as 4*G*G*G fits in an int.
	 */
	private int posToInt(int x,int y,int z,Side side){
		return x*Config.GRID_SIZE*Config.GRID_SIZE*4 + y*Config.GRID_SIZE*4 + z*4 + side.ordinal();
	}

	/**
	 * Leaves the buffer position just past the slot; every caller sets the position again before
	 * its next write.
	 */
	private void clearSide(int pos) {
		mesh.getVerticesBuffer().position(pos);
		mesh.getVerticesBuffer().put(nullArray);
	}

	/**
	 * Recomputes the shadow bits of existing faces whose front layer holds the changed cell:
	 * BOTTOM faces one layer up, TOP faces one layer down, LEFT faces at z+1 and RIGHT faces at
	 * x+1, each over the 3 by 3 cells around it. Faces are rewritten in their own slots; cells
	 * with no face in positionMap are skipped.
	 */
	public void updateShadowsAround(int cx,int cy,int cz) {
		// top
		int y = cy+1;
		if(y<Config.GRID_SIZE){
			for (int z = -1, x = -1; z < 2; z++) {
				for (x = -1; x < 2; x++) {
					int gx = cx + x, gz = cz + z;
					if (gx >= 0 && gx < Config.GRID_SIZE && gz >= 0
							&& gz < Config.GRID_SIZE && grid[gx][y][gz] != -128) {
						int key = posToInt(gx, y, gz, Side.BOTTOM);
						int writeTo = positionMap.get(key, -1);
						if(writeTo>=0){
							// Uses the same shading createVertices gives BOTTOM faces, so a
							// rewritten face keeps its look apart from the new shadow bits.
							Block.generateVert(tmpData, 0,
									Config.get().SHADE_VALUE_BOTTOM,
									getShadowsBottom(gx, y, gz), false,
									gx, y - Config.GRID_SIZE / 2, gz,
									getUVX(grid[gx][y][gz]),
									getUVY(grid[gx][y][gz]));
							mesh.getVerticesBuffer().position(writeTo);
							mesh.getVerticesBuffer()
									.put(tmpData);
						}
					}
				}
			}
		}
		y = cy-1;
		if(y>=0){
			for (int z = -1, x = -1; z < 2; z++) {
				for (x = -1; x < 2; x++) {
					int gx = cx + x, gz = cz + z;

					if (gx >= 0 && gx < Config.GRID_SIZE && gz >= 0
							&& gz < Config.GRID_SIZE && grid[gx][y][gz] != -128) {
						int key = posToInt(gx, y, gz, Side.TOP);
						int writeTo = positionMap.get(key, -1);
						if(writeTo>=0){
							Block.generateVert(tmpData, 0,
									Config.get().SHADE_VALUE_DEFAULT,
									getShadowsTop(gx, y, gz), true, gx,
									y - Config.GRID_SIZE / 2, gz,
									getUVX(grid[gx][y][gz]),
									getUVY(grid[gx][y][gz]));
							mesh.getVerticesBuffer().position(writeTo);
							mesh.getVerticesBuffer()
									.put(tmpData);
						}
					}
				}
			}
		}
		
		int z = cz+1;
		if(z<Config.GRID_SIZE){
			for (int x = -1, gy = -1; x < 2; x++) {
				for (gy = -1; gy < 2; gy++) {
					y = cy + gy;
					int gx = cx + x;
					if (y >= 0 && y < Config.GRID_SIZE && gx >= 0
							&& gx < Config.GRID_SIZE && grid[gx][y][z] != -128) {
						int key = posToInt(gx, y, z, Side.LEFT);
						int writeTo = positionMap.get(key, -1);
						if(writeTo>=0){
							// LEFT and RIGHT shading swap with the shot's parity, matching
							// createVertices.
							Block.generateSide(tmpData, 0,
									shot % 2 == 0 ? Config.get().SHADE_VALUE_SIDE
											: Config.get().SHADE_VALUE_DEFAULT,
									getShadowsLeft(gx, y, z), false, gx,
									y - Config.GRID_SIZE / 2, z,
									getUVX(grid[gx][y][z]),
									getUVY(grid[gx][y][z]));
							mesh.getVerticesBuffer().position(writeTo);
							mesh.getVerticesBuffer()
									.put(tmpData);
						}
					}
				}
			}
		}
		int x = cx+1;
		if(x<Config.GRID_SIZE){
			for (int dz = -1, dy = -1; dz < 2; dz++) {
				for (dy = -1; dy < 2; dy++) {
					y = cy + dy;
					z = cz + dz;
					if (z >= 0 && z < Config.GRID_SIZE && y >= 0
							&& y < Config.GRID_SIZE && grid[x][y][z] != -128) {
						int key = posToInt(x, y, z, Side.RIGHT);
						int writeTo = positionMap.get(key, -1);
						if(writeTo>=0){
							Block.generateSide(tmpData, 0,
									shot % 2 == 0 ? Config.get().SHADE_VALUE_DEFAULT
											: Config.get().SHADE_VALUE_SIDE,
									getShadowsRight(x, y, z), true, x,
									y - Config.GRID_SIZE / 2, z,
									getUVX(grid[x][y][z]),
									getUVY(grid[x][y][z]));
							mesh.getVerticesBuffer().position(writeTo);
							mesh.getVerticesBuffer()
									.put(tmpData);
						}
					}
				}
			}
		}
	}

	/**
	 * Sets every cell of the box from c-width to c+width on each axis, so width 1 covers 3 cells,
	 * to cube, clipped to the grid, and patches the mesh. Returns false with no change until the
	 * fill is complete. Cells are visited x, then y, then z, each ascending.
	 */
	public boolean addVoxelCube(int cx,int cy,int cz,int width, int height, int depth,
			byte cube) {
		if(!isPrepared(shot))return false;
		for (int x = -width; x < 1 + width; x++) {
			for (int y = -height; y < 1 + height; y++) {
				for (int z = -depth; z < 1+depth; z++) {
					int gx = cx + x, gy = cy + y, gz = cz + z;
					if (gx < 0 || gy < 0 || gz < 0 || gx >= Config.GRID_SIZE
							|| gy >= Config.GRID_SIZE || gz >= Config.GRID_SIZE)continue;
					
					// Faces of the cell being replaced are freed first; the ones it still needs
					// are rebuilt below.
					if (grid[gx][gy][gz] != -128) {
						for (Side side:Side.values()) {//delete sides in place
							int key = posToInt(gx, gy, gz, side);
							int vertexPos = positionMap.get(key, -1);
							if (vertexPos >= 0){
								openVertexPositions.add(vertexPos);
								positionMap.remove(key, -1);
								clearSide(vertexPos);
							}
						}
					}

					grid[gx][gy][gz] = cube;
					gridChanges[gx][gy][gz] = true;
					hasChanged = true;
					screenUpdate|=gy<=Config.GRID_SIZE / 2?4:2;
					screenUpdate|=1;
					
					// A cell's own faces point to -x, -z, up below the middle layer and down from
					// it, so only cells on those box faces can have an exposed face of their own;
					// inner cells are covered by the box and only have their neighbours' faces
					// toward them removed.
					if(x==-width||z==-depth)
						{
						//left sides
						removeUnnecessarySidesAround(gx, gy, gz);
						addMissingSides(gx, gy, gz);
						}
					else if(y==-height&&gy>=Config.GRID_SIZE / 2){
						removeUnnecessarySidesAround(gx, gy, gz);
						addMissingSides(gx, gy, gz);
					}
					else if(y==height&&gy<Config.GRID_SIZE / 2){
						removeUnnecessarySidesAround(gx, gy, gz);
						addMissingSides(gx, gy, gz);
					}
					else {						
						removeUnnecessarySidesAround(gx, gy, gz);
						for (Side side:Side.values()) {//delete sides in place
							int key = posToInt(gx, gy, gz, side);
							int vertexPos = positionMap.get(key, -1);
							if (vertexPos >= 0){
								openVertexPositions.add(vertexPos);
								positionMap.remove(key, -1);
								clearSide(vertexPos);
							}
						}
					}
					// Only cells on the box surface update shadows, since every neighbour of an
					// inner cell lies inside the box.
					if(x<=-width||z<=-depth||y<=-height||x>=width||z>=depth||y>=height){
						updateShadowsAround(gx, gy, gz);	
					}
				}
			}
		}
		System.out.println("Place cube");
		// Drops trailing freed slots so the drawn range ends at the last live face. E.g. with S =
		// SIDE_SIZE, floatCount 10·S and slots 9·S and 8·S free, both are removed and floatCount
		// becomes 8·S; the buffer limit shrinks with it.
		while(openVertexPositions.contains(floatCount-Config.get().SIDE_SIZE)){
			openVertexPositions.removeValue(floatCount-Config.get().SIDE_SIZE);
			floatCount-=Config.get().SIDE_SIZE;
			verticesCount = floatCount/6;
			mesh.getVerticesBuffer().limit(floatCount);
		}
		
		return true;
	}
	
	/**
	 * Empties every solid cell of the same kind of box as addVoxelCube, frees their faces and adds
	 * the neighbour faces they uncover. Cells already empty are skipped entirely, so a box with
	 * nothing solid leaves hasChanged and screenUpdate alone. Returns false until the fill is
	 * complete.
	 */
	public boolean deleteVoxelCube(int cx,int cy,int cz,int width,int height,int depth){
		if(!isPrepared(shot))return false;
		for (int x = -width; x < 1 + width; x++) {
			for (int y = -height; y < 1 + height; y++) {
				for (int z = -depth; z < 1+depth; z++) {
					int gx = cx + x, gy = cy + y, gz = cz + z;
					if (gx < 0 || gy < 0 || gz < 0 || gx >= Config.GRID_SIZE
							|| gy >= Config.GRID_SIZE || gz >= Config.GRID_SIZE)continue;
					if (grid[gx][gy][gz] == -128)
						continue;
					grid[gx][gy][gz] = -128;
					gridChanges[gx][gy][gz] = true;
					hasChanged = true;
					screenUpdate|=gy<=Config.GRID_SIZE / 2?4:2;
					screenUpdate|=1;
					// A deleted cell keeps no faces, whichever side they were on.
					for (Side side:Side.values()) {//delete sides in place
						int key = posToInt(gx, gy, gz, side);
						int vertexPos = positionMap.get(key, -1);
						if (vertexPos >= 0){
							openVertexPositions.add(vertexPos);
							positionMap.remove(key, -1);
							clearSide(vertexPos);
						}
					}
					// Only cells on the +x or +z edge of the box, on its bottom face up to layer
					// 25 or on its top face from layer 24 up can uncover a neighbour's face.
					if(x==width||z==depth)
						{
						//left sides
						addMissingSidesAround(gx, gy, gz);
						}
					else if(y==-height&&gy<=Config.GRID_SIZE / 2){
						addMissingSidesAround(gx, gy, gz);
					}
					else if(y==height&&gy>=Config.GRID_SIZE / 2 - 1){
						addMissingSidesAround(gx, gy, gz);
					}
					// As in addVoxelCube, only cells on the box surface can change shadows outside
					// the box.
					if(x<=-width||z<=-depth||y<=-height||x>=width||z>=depth||y>=height){
						updateShadowsAround(gx, gy, gz);
					}
				}
			}
		}
		// Same trailing-slot trim as in addVoxelCube.
		while(openVertexPositions.contains(floatCount-Config.get().SIDE_SIZE)){
			openVertexPositions.removeValue(floatCount-Config.get().SIDE_SIZE);
			floatCount-=Config.get().SIDE_SIZE;
			verticesCount = floatCount/6;
			mesh.getVerticesBuffer().limit(floatCount);
		}
		return true;
	}

	/**
	 * Tile column of a material in a texture with UVSLICES tiles per row; getUVY gives the row.
	 * E.g. UVSLICES 16 and material 37 give column 5, row 2. Java's % keeps the sign, so material
	 * -3 gives column -3 and row 0.
	 */
	public static int getUVX(int in) {
		return in % Config.get().UVSLICES;
	}

	public static int getUVY(int in) {
		return (in - in % Config.get().UVSLICES) / Config.get().UVSLICES;
	}

	/**
	 * Called after (x,y,z) is emptied: adds the neighbour faces that now look into it, namely the
	 * RIGHT face of x+1, the LEFT face of z+1, the TOP face of y-1 below the middle and the BOTTOM
	 * face of y+1 from the middle up. Each face takes a freed slot when one exists, else it is
	 * appended at floatCount.
	 */
	private void addMissingSidesAround(int x, int y, int z) {
		int gx = x + 1;
		if (gx < Config.GRID_SIZE && grid[gx][y][z] != -128) {
			if (openVertexPositions.size > 0) {
				int vertexPos = openVertexPositions.pop();
				Block.generateSide(tmpData, 0,
						shot % 2 == 0 ? Config.get().SHADE_VALUE_DEFAULT
								: Config.get().SHADE_VALUE_SIDE, getShadowsRight(
								gx, y, z), true, gx, y - Config.GRID_SIZE / 2, z,
						getUVX(grid[gx][y][z]), getUVY(grid[gx][y][z]));
				positionMap.put(posToInt(gx, y, z, Side.RIGHT), vertexPos);
				mesh.getVerticesBuffer().position(vertexPos);
				mesh.getVerticesBuffer().put(tmpData);
			} else {
				positionMap.put(posToInt(gx, y, z, Side.RIGHT), floatCount);
				Block.generateSide(tmpData, 0,
						shot % 2 == 0 ? Config.get().SHADE_VALUE_DEFAULT
								: Config.get().SHADE_VALUE_SIDE, getShadowsRight(
								gx, y, z), true, gx, y - Config.GRID_SIZE / 2, z,
						getUVX(grid[gx][y][z]), getUVY(grid[gx][y][z]));
				// The limit is raised first so the put fits, then floatCount moves past the new
				// face.
				mesh.getVerticesBuffer().limit(floatCount + Config.get().SIDE_SIZE);
				mesh.getVerticesBuffer().position(floatCount);
				mesh.getVerticesBuffer().put(tmpData);
				floatCount += Config.get().SIDE_SIZE;
			}
		}

		int gz = z + 1;
		if (gz < Config.GRID_SIZE && grid[x][y][gz] != -128) {
			if (openVertexPositions.size > 0) {
				int vertexPos = openVertexPositions.pop();
				Block.generateSide(tmpData, 0,
						shot % 2 == 0 ? Config.get().SHADE_VALUE_SIDE
								: Config.get().SHADE_VALUE_DEFAULT, getShadowsLeft(
								x, y, gz), false, x, y - Config.GRID_SIZE / 2, gz,
						getUVX(grid[x][y][gz]), getUVY(grid[x][y][gz]));
				positionMap.put(posToInt(x, y, gz, Side.LEFT), vertexPos);
				mesh.getVerticesBuffer().position(vertexPos);
				mesh.getVerticesBuffer().put(tmpData);
			} else {
				positionMap.put(posToInt(x, y, gz, Side.LEFT), floatCount);
				Block.generateSide(tmpData, 0,
						shot % 2 == 0 ? Config.get().SHADE_VALUE_SIDE
								: Config.get().SHADE_VALUE_DEFAULT, getShadowsLeft(
								x, y, gz), false, x, y - Config.GRID_SIZE / 2, gz,
						getUVX(grid[x][y][gz]), getUVY(grid[x][y][gz]));
				mesh.getVerticesBuffer().limit(floatCount + Config.get().SIDE_SIZE);
				mesh.getVerticesBuffer().position(floatCount);
				mesh.getVerticesBuffer().put(tmpData);
				floatCount += Config.get().SIDE_SIZE;
			}
		}

		int gy = y - 1;
		// TOP faces exist only below the middle layer, as in createVertices.
		if (gy >= 0 && grid[x][gy][z] != -128 && gy<Config.GRID_SIZE / 2) {
			if (openVertexPositions.size > 0) {
				int vertexPos = openVertexPositions.pop();
				Block.generateVert(tmpData, 0, 1,
						getShadowsTop(x, gy, z), true, x,
						gy - Config.GRID_SIZE / 2, z, getUVX(grid[x][gy][z]),
						getUVY(grid[x][gy][z]));
				positionMap.put(posToInt(x, gy, z, Side.TOP), vertexPos);
				mesh.getVerticesBuffer().position(vertexPos);
				mesh.getVerticesBuffer().put(tmpData);
			} else {
				positionMap.put(posToInt(x, gy, z, Side.TOP), floatCount);
				Block.generateVert(tmpData, 0, 1,
						getShadowsTop(x, gy, z), true, x,
						gy - Config.GRID_SIZE / 2, z, getUVX(grid[x][gy][z]),
						getUVY(grid[x][gy][z]));
				mesh.getVerticesBuffer().limit(floatCount + Config.get().SIDE_SIZE);
				mesh.getVerticesBuffer().position(floatCount);
				mesh.getVerticesBuffer().put(tmpData);
				floatCount += Config.get().SIDE_SIZE;
			}
		}

		gy = y + 1;
		if (gy < Config.GRID_SIZE && grid[x][gy][z] != -128 && gy>=Config.GRID_SIZE / 2) {
			if (openVertexPositions.size > 0) {
				int vertexPos = openVertexPositions.pop();
				Block.generateVert(tmpData, 0,
						Config.get().SHADE_VALUE_BOTTOM,
						getShadowsBottom(x, gy, z), false, x,
						gy - Config.GRID_SIZE / 2, z, getUVX(grid[x][gy][z]),
						getUVY(grid[x][gy][z]));
				positionMap.put(posToInt(x, gy, z, Side.BOTTOM), vertexPos);
				mesh.getVerticesBuffer().position(vertexPos);
				mesh.getVerticesBuffer().put(tmpData);
			} else {
				positionMap.put(posToInt(x, gy, z, Side.BOTTOM), floatCount);
				Block.generateVert(tmpData, 0,
						Config.get().SHADE_VALUE_BOTTOM,
						getShadowsBottom(x, gy, z), false, x,
						gy - Config.GRID_SIZE / 2, z, getUVX(grid[x][gy][z]),
						getUVY(grid[x][gy][z]));
				mesh.getVerticesBuffer().limit(floatCount + Config.get().SIDE_SIZE);
				mesh.getVerticesBuffer().position(floatCount);
				mesh.getVerticesBuffer().put(tmpData);
				floatCount += Config.get().SIDE_SIZE;
			}
		}
		verticesCount = floatCount / 6;
	}

	/**
	 * Adds the own faces of (x,y,z) whose front cell is empty, by the rules of createVertices:
	 * RIGHT if x-1 is empty, LEFT if z-1 is empty, TOP below the middle layer if y+1 is empty,
	 * else BOTTOM if y-1 is empty. Cells at x 0 or z 0 get no face on that side.
	 */
	private void addMissingSides(int x, int y, int z) {
		if (x != 0 && grid[x - 1][y][z] == -128) {
			if (openVertexPositions.size > 0) {
				int vertexPos = openVertexPositions.pop();
				Block.generateSide(tmpData, 0,
						shot % 2 == 0 ? Config.get().SHADE_VALUE_DEFAULT
								: Config.get().SHADE_VALUE_SIDE, getShadowsRight(
								x, y, z), true, x, y - Config.GRID_SIZE / 2, z,
						getUVX(grid[x][y][z]), getUVY(grid[x][y][z]));
				positionMap.put(posToInt(x, y, z, Side.RIGHT), vertexPos);
				mesh.getVerticesBuffer().position(vertexPos);
				mesh.getVerticesBuffer().put(tmpData);
			} else {
				positionMap.put(posToInt(x, y, z, Side.RIGHT), floatCount);
				Block.generateSide(tmpData, 0,
						shot % 2 == 0 ? Config.get().SHADE_VALUE_DEFAULT
								: Config.get().SHADE_VALUE_SIDE, getShadowsRight(
								x, y, z), true, x, y - Config.GRID_SIZE / 2, z,
						getUVX(grid[x][y][z]), getUVY(grid[x][y][z]));
				mesh.getVerticesBuffer().limit(floatCount + Config.get().SIDE_SIZE);
				mesh.getVerticesBuffer().position(floatCount);
				mesh.getVerticesBuffer().put(tmpData);
				floatCount += Config.get().SIDE_SIZE;
			}
		}

		if (z != 0 && grid[x][y][z - 1] == -128) {
			if (openVertexPositions.size > 0) {
				int vertexPos = openVertexPositions.pop();
				Block.generateSide(tmpData, 0,
						shot % 2 == 0 ? Config.get().SHADE_VALUE_SIDE
								: Config.get().SHADE_VALUE_DEFAULT, getShadowsLeft(
								x, y, z), false, x, y - Config.GRID_SIZE / 2, z,
						getUVX(grid[x][y][z]), getUVY(grid[x][y][z]));
				positionMap.put(posToInt(x, y, z, Side.LEFT), vertexPos);
				mesh.getVerticesBuffer().position(vertexPos);
				mesh.getVerticesBuffer().put(tmpData);
			} else {
				positionMap.put(posToInt(x, y, z, Side.LEFT), floatCount);
				Block.generateSide(tmpData, 0,
						shot % 2 == 0 ? Config.get().SHADE_VALUE_SIDE
								: Config.get().SHADE_VALUE_DEFAULT, getShadowsLeft(
								x, y, z), false, x, y - Config.GRID_SIZE / 2, z,
						getUVX(grid[x][y][z]), getUVY(grid[x][y][z]));
				mesh.getVerticesBuffer().limit(floatCount + Config.get().SIDE_SIZE);
				mesh.getVerticesBuffer().position(floatCount);
				mesh.getVerticesBuffer().put(tmpData);
				floatCount += Config.get().SIDE_SIZE;
			}
		}

		// Below the middle, y+1 is at most the middle layer, and from the middle up y-1 is at
		// least the layer below it, so neither index leaves the grid.
		if (y < Config.GRID_SIZE / 2) {
			if (grid[x][y + 1][z] == -128) {
				if (openVertexPositions.size > 0) {
					int vertexPos = openVertexPositions.pop();
					Block.generateVert(tmpData, 0,
							Config.get().SHADE_VALUE_DEFAULT,
							getShadowsTop(x, y, z), true, x,
							y - Config.GRID_SIZE / 2, z, getUVX(grid[x][y][z]),
							getUVY(grid[x][y][z]));
					positionMap.put(posToInt(x, y, z, Side.TOP), vertexPos);
					mesh.getVerticesBuffer().position(vertexPos);
					mesh.getVerticesBuffer().put(tmpData);
				} else {
					positionMap.put(posToInt(x, y, z, Side.TOP), floatCount);
					Block.generateVert(tmpData, 0,
							Config.get().SHADE_VALUE_DEFAULT,
							getShadowsTop(x, y, z), true, x,
							y - Config.GRID_SIZE / 2, z, getUVX(grid[x][y][z]),
							getUVY(grid[x][y][z]));
					mesh.getVerticesBuffer().limit(floatCount + Config.get().SIDE_SIZE);
					mesh.getVerticesBuffer().position(floatCount);
					mesh.getVerticesBuffer().put(tmpData);
					floatCount += Config.get().SIDE_SIZE;
				}
			}
		} else {
			if (grid[x][y - 1][z] == -128) {
				if (openVertexPositions.size > 0) {
					int vertexPos = openVertexPositions.pop();
					Block.generateVert(tmpData, 0,
							Config.get().SHADE_VALUE_BOTTOM,
							getShadowsBottom(x, y, z), false, x,
							y - Config.GRID_SIZE / 2, z, getUVX(grid[x][y][z]),
							getUVY(grid[x][y][z]));
					positionMap.put(posToInt(x, y, z, Side.BOTTOM), vertexPos);
					mesh.getVerticesBuffer().position(vertexPos);
					mesh.getVerticesBuffer().put(tmpData);
				} else {
					positionMap.put(posToInt(x, y, z, Side.BOTTOM), floatCount);
					Block.generateVert(tmpData, 0,
							Config.get().SHADE_VALUE_BOTTOM,
							getShadowsBottom(x, y, z), false, x,
							y - Config.GRID_SIZE / 2, z, getUVX(grid[x][y][z]),
							getUVY(grid[x][y][z]));
					mesh.getVerticesBuffer().limit(floatCount + Config.get().SIDE_SIZE);
					mesh.getVerticesBuffer().position(floatCount);
					mesh.getVerticesBuffer().put(tmpData);
					floatCount += Config.get().SIDE_SIZE;
				}
			}
		}
		verticesCount = floatCount / 6;
	}

	/**
	 * Called after (x,y,z) becomes solid: frees the same four neighbour faces that
	 * addMissingSidesAround adds, zeroes their slots and then trims trailing free slots.
	 */
	private void removeUnnecessarySidesAround(int x, int y, int z) {
		int gx = x + 1;
		if (gx < Config.GRID_SIZE && grid[gx][y][z] != -128) {
			int key = posToInt(gx, y, z, Side.RIGHT);
			int vertexPos = positionMap.get(key, -1);
			if (vertexPos >= 0) {
				openVertexPositions.add(vertexPos);
				positionMap.remove(key, -1);
				clearSide(vertexPos);
			}
		}

		int gz = z + 1;
		if (gz < Config.GRID_SIZE && grid[x][y][gz] != -128) {
			int key = posToInt(x, y, gz, Side.LEFT);
			int vertexPos = positionMap.get(key, -1);
			if (vertexPos >= 0) {
				openVertexPositions.add(vertexPos);
				positionMap.remove(key, -1);
				clearSide(vertexPos);
			}
		}

		int gy = y - 1;
		if (gy >= 0 && grid[x][gy][z] != -128 && gy<Config.GRID_SIZE / 2) {
			int key = posToInt(x, gy, z, Side.TOP);
			int vertexPos = positionMap.get(key, -1);
			if (vertexPos >= 0) {
				openVertexPositions.add(vertexPos);
				positionMap.remove(key, -1);
				clearSide(vertexPos);
			}
		}

		gy = y + 1;
		if (gy < Config.GRID_SIZE && grid[x][gy][z] != -128 && gy>=Config.GRID_SIZE / 2) {
			int key = posToInt(x, gy, z, Side.BOTTOM);
			int vertexPos = positionMap.get(key, -1);
			if (vertexPos >= 0) {
				openVertexPositions.add(vertexPos);
				positionMap.remove(key, -1);
				clearSide(vertexPos);
			}
		}
		while(openVertexPositions.contains(floatCount-Config.get().SIDE_SIZE)){
			openVertexPositions.removeValue(floatCount-Config.get().SIDE_SIZE);
			floatCount-=Config.get().SIDE_SIZE;
			verticesCount = floatCount/6;
			mesh.getVerticesBuffer().limit(floatCount);
		}
	}

	/**
	 * Writes every visible face into vertices from offset 0 and records its slot; each
	 * Block.generate call returns the offset after the face it wrote. Side faces come first, then
	 * TOP faces of the lower half, then BOTTOM faces of the upper half, so the layout depends only
	 * on the cells.
	 */
	private void createVertices(FloatBuffer vertices) {
		positionMap.clear();
		floatCount = 0;
		for (int x = 0; x < Config.GRID_SIZE; x++) {
			for (int y = 0; y < Config.GRID_SIZE; y++) {
				for (int z = 0; z < Config.GRID_SIZE; z++) {
					if (grid[x][y][z] == -128)
						continue;

					// A RIGHT face faces -x and is made only where x-1 is empty; at x 0 no face is
					// made.
					if (x != 0 && grid[x - 1][y][z] == -128) {
						int key = posToInt(x, y, z, Side.RIGHT);
						positionMap.put(key, floatCount);
						// y - GRID_SIZE/2 puts the middle layer at height 0 in the mesh.
						floatCount = Block
								.generateSide(vertices, floatCount,
										shot % 2 == 0 ? Config.get().SHADE_VALUE_DEFAULT
												: Config.get().SHADE_VALUE_SIDE,
										getShadowsRight(x, y, z), true, x,
										y - Config.GRID_SIZE / 2, z,
										getUVX(grid[x][y][z]),
										getUVY(grid[x][y][z]));
					}

					if (z != 0 && grid[x][y][z - 1] == -128) {
						int key = posToInt(x, y, z, Side.LEFT);
						positionMap.put(key, floatCount);
						floatCount = Block
								.generateSide(vertices, floatCount,
										shot % 2 == 0 ? Config.get().SHADE_VALUE_SIDE
												: Config.get().SHADE_VALUE_DEFAULT,
										getShadowsLeft(x, y, z), false, x,
										y - Config.GRID_SIZE / 2, z,
										getUVX(grid[x][y][z]),
										getUVY(grid[x][y][z]));
					}
				}
			}
		}

		// top
		for (int x = 0; x < Config.GRID_SIZE; x++) {
			// Lower half only, so y+1 stays within the grid.
			for (int y = 0; y < Config.GRID_SIZE / 2; y++) {
				for (int z = 0; z < Config.GRID_SIZE; z++) {
					if (grid[x][y][z] == -128)
						continue;

					if (grid[x][y + 1][z] == -128) {
						int key = posToInt(x, y, z, Side.TOP);
						positionMap.put(key, floatCount);
						floatCount = Block.generateVert(vertices, floatCount,
								Config.get().SHADE_VALUE_DEFAULT,
								getShadowsTop(x, y, z), true, x,
								y - Config.GRID_SIZE / 2, z, getUVX(grid[x][y][z]),
								getUVY(grid[x][y][z]));
					}
				}
			}
		}

		for (int x = 0; x < Config.GRID_SIZE; x++) {
			// From the middle layer up, so y-1 is never negative.
			for (int y = Config.GRID_SIZE / 2; y < Config.GRID_SIZE; y++) {
				for (int z = 0; z < Config.GRID_SIZE; z++) {
					if (grid[x][y][z] == -128)
						continue;

					if (grid[x][y - 1][z] == -128) {
						int key = posToInt(x, y, z, Side.BOTTOM);
						positionMap.put(key, floatCount);
						floatCount = Block
								.generateVert(vertices, floatCount,
										Config.get().SHADE_VALUE_BOTTOM,
										getShadowsBottom(x, y, z), false, x,
										y - Config.GRID_SIZE / 2, z,
										getUVX(grid[x][y][z]),
										getUVY(grid[x][y][z]));
					}
				}
			}
		}
		verticesCount = floatCount / 6;
	}
}
