package com.gardeza.CanvasLand.Terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.Pool;
import com.gardeza.CanvasLand.SkyBox.SkyBoxBlit;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BlockTerrain {

    /**
     * Static, so all BlockTerrain instances share these five worker threads.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(5);

    public IntMap<Grid> grids = new IntMap<>();

    public Pool<Grid> gridPool  = new Pool<Grid>() {
        @Override
        protected Grid newObject() {
            return new Grid();
        }
    };

    public void saveAll(){
        for(Grid g : grids.values()){ g.save();}
    }

    public void saveAndFreeGrid(final int shot){

        final Grid grid = grids.get(shot);
        if(grid != null){
            // Save runs before removal, so while saving, the grid stays in grids and
            // generate(shot) won't build a second one. No task is queued when shot has no grid.
            // The map and pool are changed on the render thread, which reads them, and only while
            // the map still holds this grid (clear disposes the grids it holds).
            executor.submit(new Runnable() {
                public void run() {
                    grid.save();
                    Gdx.app.postRunnable(new Runnable() {
                        public void run() { if (grids.get(shot) == grid) { grids.remove(shot); gridPool.free(grid); } }
                    });
                }
            });
        }

    }

    public boolean needsUpdate(int shot, SkyBoxBlit.Face face){
        Grid grid = grids.get(shot);
        boolean needed = true;
        if(grid != null ) {
            // Bit face.ordinal() of screenUpdate flags that face; 0b101 flags ordinals 0 and 2. A
            // missing grid never needs an update.
            if( ((grid.screenUpdate >> face.ordinal()) & 1) != 1){ needed = false; }
        } else { needed = false; }
        return needed;
    }

    public void resetUpdate(int shot, SkyBoxBlit.Face face){
        Grid grid = grids.get(shot);
        if(grid != null){
            grid.screenUpdate &= ~(1 << face.ordinal());
        }
    }

    public void generate(int shot){
        // Grids come from the pool and are re-initialised with init(shot); an existing grid is
        // left as it is.
        if(!grids.containsKey(shot)) {
            Grid grid = gridPool.obtain();
            grid.init(shot);
            grids.put(shot,grid);
            System.out.println("Generate! "+shot);
        }
    }

    /**
     * Both need generate(shot) first, since get returns null for a missing grid.
     */
    public boolean isPrepared(int shot){ return grids.get(shot).isPrepared(shot); }

    public void render(ShaderProgram shader, int shot){ grids.get(shot).render(shader); }

    public void clear(){
        for(Grid g : grids.values()) { g.dispose(); }
        grids.clear();
    }

}
