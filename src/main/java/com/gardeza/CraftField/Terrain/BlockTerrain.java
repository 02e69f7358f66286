package com.gardeza.CraftField.Terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.Pool;
import com.gardeza.CraftField.Debug.ErrorHandler;
import com.gardeza.CraftField.SkyBox.SkyBoxBlit;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds all terrain data, one grid per view. Generates grids. Renders grids.
 * 
 */
public class BlockTerrain {

	/**
	 * Shared by every BlockTerrain. Five threads let several grid saves run at once.
	 */
	private static ExecutorService executor;
	static {
		executor = Executors.newFixedThreadPool(5);
	}

	public IntMap<Grid> grids = new IntMap<Grid>();

	public Pool<Grid> gridPool = new Pool<Grid>() {
		@Override
		protected Grid newObject() {
			return new Grid();
		}
	};

	public void saveAll() {
		try {
			for (final Grid grid : this.grids.values()) {
				grid.save();
			}
		} catch (final Exception e) {
			ErrorHandler.show("Could not write to external memory.");
		}
	}

	public void saveAndFreeGrid(final int shot) {
		final Grid grid = this.grids.get(shot);
		if (grid != null) {

			// The grid stays in grids until its save finishes, so a generate(shot) call in the
			// meantime finds it and makes no second grid. The map and pool are changed on the
			// render thread, which reads them, and only while the map still holds this grid (clear
			// disposes the grids it holds).
			BlockTerrain.executor.submit(new Runnable() {

				@Override
				public void run() {
					grid.save();
					Gdx.app.postRunnable(new Runnable() {

						@Override
						public void run() {
							if (BlockTerrain.this.grids.get(shot) == grid) {
								BlockTerrain.this.grids.remove(shot);
								BlockTerrain.this.gridPool.free(grid);
							}
						}
					});
				}
			});
		}
	}

	public boolean needsUpdate(final int shot, final SkyBoxBlit.Face face) {

		boolean update = true;

		final Grid grid = this.grids.get(shot);
		if (grid != null) {
			// screenUpdate holds one bit per Face, indexed by ordinal. A shot with no grid reports
			// no update.
			update = (grid.screenUpdate >> face.ordinal() & 1) == 1;
		} else {
			update = false;
		}

		return update;
	}

	public void resetUpdate(final int shot, final SkyBoxBlit.Face face) {
		final Grid grid = this.grids.get(shot);
		if (grid != null) {
			grid.screenUpdate &= ~(1 << face.ordinal());
		}
	}

	public void generate(final int shot) {
		if (!this.grids.containsKey(shot)) {
			// The pool hands back freed grids, so init(shot) must fully reset one for the new
			// shot.
			final Grid grid = this.gridPool.obtain();
			if (grid != null) {
				grid.init(shot);
				this.grids.put(shot, grid);
				System.out.println("Generate! " + shot);
			} else {
				ErrorHandler.log("Low on memory.");
			}
		}
	}

	public boolean isPrepared(final int shot) {
		final Grid grid = this.grids.get(shot);
		return grid == null ? false : grid.isPrepared(shot);
	}

	/**
	 * Requires a grid for shot to be present; a missing one throws NullPointerException.
	 */
	public void render(final ShaderProgram shader, final int shot) {
		this.grids.get(shot).render(shader);
	}

	public void clear() {
		for (final Grid grid : this.grids.values()) {
			grid.dispose();
		}
		this.grids.clear();
	}
}
