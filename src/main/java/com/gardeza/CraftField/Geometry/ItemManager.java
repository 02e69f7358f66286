/*
 * Narrows GeometryManager to the objects near the current view. Only objects whose front shot is
 * within one of the Orientation's front shot are updated and drawn, so with shot 5, objects on
 * shots 4, 5 and 6 take part. Drawing is skipped entirely until setOrientation has been given a
 * value.
 */
package com.gardeza.CraftField.Geometry;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.utils.Array;
import com.gardeza.CraftField.Terrain.BlockTerrain;

public class ItemManager extends GeometryManager {

	private Orientation orientation;
	
	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
	}
	
	@Override
	public void render(Shader shader, Array<Object> objects, PerspectiveCamera camera){
		
		if(orientation == null) return;
		
		setStates();
		
		Gdx.graphics.getGL20().glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

		modelBatch.begin(camera);
		for(Object o : objects) {
			if(o.getFrontShot() == orientation.getFrontShot() - 1 ||
				o.getFrontShot() == orientation.getFrontShot() ||
				o.getFrontShot() == orientation.getFrontShot() + 1)
				modelBatch.render(o, shader);
		}
		modelBatch.end();
	}
	
	@Override
	public void update(PerspectiveCamera camera, BlockTerrain terrain, int rotation) {
		
		// The orientation's front shot is read for every object here, so setOrientation has to
		// come before update.
		for(Object o : objects) {
			if(o.getFrontShot() == orientation.getFrontShot() - 1 ||
				o.getFrontShot() == orientation.getFrontShot() ||
				o.getFrontShot() == orientation.getFrontShot() + 1)
				o.update(camera, terrain);
		}
			
	}
	
}
