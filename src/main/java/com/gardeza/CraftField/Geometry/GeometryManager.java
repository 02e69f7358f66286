/*
 * Holds a list of Object instances, steps each one against the block terrain, and draws them in
 * one ModelBatch pass. Models come from the shared asset manager: load queues a file, modelsLoaded
 * reports progress from 0 to 1, and addObject(String) needs the file fully loaded. Every render
 * overload ends in the three-argument one. That one resets GL state and clears the colour and
 * depth buffers before drawing, so anything drawn earlier in the frame is erased.
 */
package com.gardeza.CraftField.Geometry;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.utils.Array;
import com.gardeza.CraftField.CanvasLand;
import com.gardeza.CraftField.Shaders.TextureShader;
import com.gardeza.CraftField.Terrain.BlockTerrain;
import com.gardeza.CraftField.Util.State;

/**
 * Updates and draws a list of Objects with its own TextureShader; models load through
 * CanvasLand's asset manager.
 */
public class GeometryManager {
	
	protected Shader shader;
	
	public Array<Object> objects = new Array<Object>();
	protected ModelBatch modelBatch = new ModelBatch();
	
	/**
	 * The shader is built and initialised once here and reused by every render call that doesn't
	 * pass its own.
	 */
	public GeometryManager() {
		shader = new TextureShader();
		shader.init();
	}
	
	public static float modelsLoaded(){
		return getAssetManager().getProgress();
	}
	
	public static AssetManager getAssetManager(){
		return CanvasLand.getAssetManager();
	}
	
	public void addObject(Object o) {
		objects.add(o);
	}
	
	public void removeObject(Object o){
		// Matches by identity and removes the first entry that is this same instance.
		objects.removeValue(o, true);
	}
	
	public void clearObjects() {
		objects.clear();
	}
	
	public Object addObject(com.gardeza.CraftField.Geometry.Object.ModelType type) {
		Object o = new Object(type);
		addObject(o);
		return o;
	}
	
	public Object addObject(Model model){
		Object o = new Object(model);
		addObject(o);
		return o;
	}
	
	public Object addObject(String filename) {
		// AssetManager.get throws when the file isn't loaded yet, so load must have been called
		// and loading finished before this.
		Model model = getAssetManager().get(filename, Model.class);
		Object o = new Object(model);
		addObject(o);
		return o;
	}
	
	public void load(String filename){
		// Files already loaded are not queued again.
		if(!getAssetManager().isLoaded(filename, Model.class)){
			getAssetManager().load(filename, Model.class);
			System.out.println("loading");
		}
	}
	
	/**
	 * Updates run in list order, and the rotation argument is not used here.
	 */
	public void update(PerspectiveCamera camera, BlockTerrain terrain, int rotation) {
		
		for(int i = 0; i < objects.size; i++) {
			objects.get(i).update(camera, terrain);
		}
	
	}
	
	public void render(PerspectiveCamera camera) {
		render(objects, camera);
	}
		
	public void render(Array<Object> objects, PerspectiveCamera camera){
		render(shader, objects, camera);
	}
	
	public void render(Shader shader, PerspectiveCamera camera) {
		render(shader, objects, camera);
	}
	
	public static void setStates(){
		// Culling is off, so faces draw from both sides; depth testing and writing are on with a
		// clear depth of 1, and the clear colour is opaque black.
		State.glDisable(GL20.GL_CULL_FACE);
		State.glDepthMask(true);
		State.glClearDepthf(1.0f);
		State.glEnable(GL20.GL_DEPTH_TEST);
		Gdx.graphics.getGL20().glColorMask(true, true, true, true);
		Gdx.graphics.getGL20().glClearColor(0, 0, 0, 1);
	}
	
	public void render(Shader shader, Array<Object> objects, PerspectiveCamera camera) {
		
		setStates();
		
		Gdx.graphics.getGL20().glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

		modelBatch.begin(camera);
		modelBatch.render(objects, shader);
		modelBatch.end();
		
	}
	
	public void dispose(){
		modelBatch.dispose();
	}
}
