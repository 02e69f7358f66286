/*
 * Main libGDX game loop. create resets every static singleton and builds the sky box, terrain,
 * item manager, camera and a running intro. render waits for the asset manager to finish loading,
 * then shows the intro behind the main menu until a level is started. After that it drives play:
 * it opens the pause menu, adds and removes extra local players, updates items, streams terrain
 * into the sky box and draws the HUD. startLevel swaps in a fresh terrain and character, and pause
 * saves the terrain and the player's position under CraftField/<GAME_NAME>/.
 */
package com.gardeza.CraftField;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.controllers.mappings.Ouya;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.FPSLogger;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.TimeUtils;
import com.gardeza.CraftField.Character.SecondCharacter;
import com.gardeza.CraftField.Debug.ErrorHandler;
import com.gardeza.CraftField.GUI.GUI;
import com.gardeza.CraftField.GUI.Intro;
import com.gardeza.CraftField.GUI.MainMenu;
import com.gardeza.CraftField.GameControllers.CharacterController;
import com.gardeza.CraftField.GameControllers.KeyBoard2Controller;
import com.gardeza.CraftField.GameControllers.KeyBoardController;
import com.gardeza.CraftField.GameControllers.OuyaController;
import com.gardeza.CraftField.GameControllers.Xbox360Pad;
import com.gardeza.CraftField.GameControllers.XboxController;
import com.gardeza.CraftField.Geometry.ItemManager;
import com.gardeza.CraftField.Shaders.ShaderManager;
import com.gardeza.CraftField.SkyBox.JobManager;
import com.gardeza.CraftField.SkyBox.SkyBox;
import com.gardeza.CraftField.SkyBox.SkyBoxBlit;
import com.gardeza.CraftField.Terrain.BlockManager;
import com.gardeza.CraftField.Terrain.BlockTerrain;
import com.gardeza.CraftField.Terrain.Grid;
import com.gardeza.CraftField.Util.State;

public class CanvasLand implements ApplicationListener {
	private static AssetManager assetManager;

	SkyBox skybox;
	SkyBoxBlit skyboxBlit;
	BlockTerrain terrain;
	BlockManager terrainManager;
	ItemManager itemManager;

	ViewCombiner vc;
	PerspectiveCamera camera;
	com.gardeza.CraftField.Character.Character character;

	/**
	 * Extra local players, keyed by the controller that steers them; the main character is never
	 * in this map. Its size decides whether zoom is allowed.
	 */
	ObjectMap<CharacterController,SecondCharacter> characters = new ObjectMap<CharacterController,SecondCharacter>();
	Music music;
	Preferences prefs;
	FPSLogger fpslogger;
	boolean firstRun;
	boolean customCursor;
	Intro intro;
	boolean showMainMenu;
	/**
	 * Holds whether the menu button was down on the previous frame, so holding the button opens
	 * the menu once rather than on every frame.
	 */
	boolean releaseMenuButton;

	public static AssetManager getAssetManager() {
		if (assetManager == null) {
			assetManager = new AssetManager();
		}
		return assetManager;
	}
	/**
	 * create calls this, so a restarted app in the same process, where static fields keep their
	 * values, gets a new asset manager instead of a disposed one.
	 */
	public static void refresh(){
		if(assetManager!=null){

			assetManager.dispose();
		}
		assetManager=null;
	}
	
	FullscreenQuad quad;
	CharacterController controller;
	
	public CanvasLand(CharacterController controller, boolean customCursor){
		this.controller=controller;	
		this.customCursor=customCursor;
	}
	
	@Override
	public void create () {
		// Static singletons outlive the listener on Android, so they are all reset before anything
		// is built from them; the Config.get calls below then create a fresh configuration.
		ShaderManager.refresh();
		Config.refresh();
		MainMenu.refresh();
		GUI.refresh();
		WhiteSpace.refresh();
		JobManager.refresh();
		refresh();
		
		ErrorHandler.exitOnGLError();
		State.clear();
		ErrorHandler.log("Version: "+Config.VERSION);
		
		showMainMenu=false;
		releaseMenuButton=false;
		firstRun = true;
		music = Gdx.audio.newMusic(Gdx.files.internal("sounds/Olan Mill - Pine.mp3"));
		music.setVolume(0.3f);
		music.play();
		music.setLooping(true);
		prefs=Gdx.app.getPreferences("My Preferences");
		ErrorHandler.exitOnGLError();

		terrain=new BlockTerrain();
		fpslogger=new FPSLogger();
		
		ErrorHandler.exitOnGLError();
		skybox=new SkyBox();
		skybox.init();
		
		ErrorHandler.exitOnGLError();
		quad=new FullscreenQuad(null, false, false);
	
		ErrorHandler.exitOnGLError();
		com.gardeza.CraftField.Geometry.Object.initModels();

		ErrorHandler.exitOnGLError();
		itemManager=new ItemManager();
		Grid.attachItemManager(itemManager);

		terrainManager=new BlockManager(terrain);
		// Camera
		camera = new PerspectiveCamera(Config.get().FOV, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		camera.near = Config.get().NEAR;
		camera.far = Config.get().FAR;
		camera.position.set(0.0f, 0.0f, 0.0f);
		camera.direction.set(0.0f, 0.0f, -1.0f);
		camera.up.set(0,1,0);
		camera.update(true);

		// Seeding from the clock gives a different intro on each launch, and a different starting
		// shot when no position has been saved.
		MathUtils.random.setSeed(TimeUtils.millis());
		vc=new ViewCombiner(itemManager, skybox, camera);

		if (controller != null) {
			controller.init(0);
		}
		
		State.glDisable(GL20.GL_BLEND);
		skyboxBlit=new SkyBoxBlit(skybox, terrainManager);
		intro=new Intro(camera, skyboxBlit, MathUtils.random.nextInt());
		intro.start();
		itemManager.setOrientation(intro);

		
		FileHandle dir=Gdx.files.external("CraftField/");
		if(!dir.exists() || !dir.isDirectory()){
			dir.mkdirs();
		}
	}
	
	/**
	 * Called every frame during play. Enter adds a second-keyboard player, Space a keyboard
	 * player, and the join button on an OUYA, PLAYSTATION-named or Xbox pad adds a pad player. A
	 * player is added only if neither the main controller nor an existing extra player already has
	 * that ID, which keeps a held key or button from adding a new player every frame.
	 */
	public void seekControllers(){
		if (Gdx.input.isKeyPressed(Input.Keys.ENTER)) {

			boolean seek = !controller.getID().equals("Keyboard2");
			for (CharacterController charac : characters.keys()) {
				if ("Keyboard2".equals(charac.getID())) {
					seek = false;
					break;
				}
			}
			if (seek) {
				CharacterController secondContr = new KeyBoard2Controller();
				secondContr.init(1);
				SecondCharacter second = new SecondCharacter(character, secondContr, camera, skyboxBlit);
				characters.put(secondContr, second);
				itemManager.addObject(second);
			}
		}

		if (Gdx.input.isKeyPressed(Input.Keys.SPACE)) {

			boolean seek = !controller.getID().equals("Keyboard");
			for (CharacterController charac : characters.keys()) {
				if ("Keyboard".equals(charac.getID())) {
					seek = false;
					break;
				}
			}
			if (seek) {
				CharacterController secondContr = new KeyBoardController();
				secondContr.init(1);
				SecondCharacter second = new SecondCharacter(character, secondContr, camera, skyboxBlit);
				characters.put(secondContr, second);
				itemManager.addObject(second);
			}
		}
		for (int i = 0; i < Controllers.getControllers().size; i++) {
			final Controller controller = Controllers.getControllers().get(i);
			if ( !this.controller.getID().equals(controller.toString()) && (controller.getName().equals("OUYA Game Controller") || controller.getName().contains("PLAYSTATION") || Xbox360Pad.isXboxController(controller))) {
				// Xbox pads join with button 0, the others with Ouya.BUTTON_O.
				boolean seek=(!Xbox360Pad.isXboxController(controller)?controller.getButton(Ouya.BUTTON_O):controller.getButton(0));
				if(seek){
					for (CharacterController charac : characters.keys()) {
						if(controller.toString().equals(charac.getID())){
							seek=false;
							break;
						}
					}
					if (seek) {
						CharacterController secondContr;
						if(Xbox360Pad.isXboxController(controller)){
							secondContr=new XboxController();
						}else{
							secondContr=new OuyaController();
						}
						
						// Pads are initialised with their index in the controller list, while
						// keyboard players always use index 1.
						secondContr.init(i);
						SecondCharacter second = new SecondCharacter(character, secondContr, camera, skyboxBlit);
						characters.put(secondContr, second);
						itemManager.addObject(second);
					}
				}

			}
		}
		
	}
	
	
	/**
	 * At most one disconnected player is removed per call, and the loop stops right after removing
	 * from the map it is iterating; any others are removed on later frames.
	 */
	public void deleteDisconnectedControllers(){
		for (CharacterController charac : characters.keys()) {
			if (charac.isDisconnected()) {
				SecondCharacter second = characters.get(charac);
				itemManager.removeObject(second);
				second.dispose();
				characters.remove(charac);
				break;
			}
		}
	}
	
	public void forceDeleteControllers(){
		for (SecondCharacter second : characters.values()) {
			itemManager.removeObject(second);
			second.dispose();
		}
		// The map is cleared only after the loop, so it is not changed while its values are being
		// iterated.
		characters.clear();
	}

	@Override
	public void render () {

		ErrorHandler.exitOnGLError();
		if (getAssetManager().update()) {

			Time.tick();
			// Before the first level, only the intro and main menu run, and the frame returns here
			// until start is chosen. This guarantees character has been set by startLevel before
			// the code below reads it.
			if (firstRun) {
				controller.setAsInput();
				MainMenu.get().setAsInput();
				intro.update();
				updateSkyBox(intro.getFrontShot());
				Gdx.graphics.getGL20().glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
				ErrorHandler.exitOnGLError();
				vc.renderCombination();
				ErrorHandler.exitOnGLError();
				if (customCursor) {
					controller.menuControls();
				}	
				ErrorHandler.exitOnGLError();
				MainMenu.get().render();
				ErrorHandler.exitOnGLError();
				Time.emptyDelta = false;
				if (MainMenu.get().getStart()) {
					startLevel();
				} else {
					return;
				}
			}
			
			if (showMainMenu == false) {
				// The menu opens on the frame the button goes down, and pause() saves the terrain
				// and position at that moment.
				if(!releaseMenuButton && controller.showMainMenu()){
					showMainMenu=true;
					Time.emptyDelta = showMainMenu;
					MainMenu.get().reset();
					pause();
					MainMenu.get().setAsInput();
				}			
				releaseMenuButton=controller.showMainMenu();
				
				seekControllers();	
				deleteDisconnectedControllers();

				itemManager.update(camera, terrain, 1);		
				
			}
			// Zoom is turned off whenever extra players share the screen; otherwise it follows the
			// saved zoom preference, which defaults to on.
			if (characters.size > 0) {
				Config.get().ENABLE_ZOOM = false;
			} else {
				Config.get().ENABLE_ZOOM = prefs.getBoolean("zoom", true);
			}
			updateSkyBox(character.getFrontShot());
			Gdx.graphics.getGL20().glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
			vc.renderCombination();

			if (showMainMenu == false) {
				controller.render(camera);
				Gdx.graphics.getGL20().glActiveTexture(GL20.GL_TEXTURE0);

				GUI.get().render();
				GUI.get().renderCube(character.cube, 910, 50, 1.5f);
				int i=0;
				for (SecondCharacter secCharac : characters.values()) {
					i++;
					Gdx.graphics.getGL20().glActiveTexture(GL20.GL_TEXTURE0);
					// Extra player cubes sit to the right along one row: the first at x = 1400,
					// the second at 1600, each step adding 200.
					GUI.get().renderCube(secCharac.cube, i * 200 + 1200, 70, 1.0f);
				}
				
			} else {
				MainMenu.get().setAsInput();
				if (customCursor) {
					controller.menuControls();
				}
				MainMenu.get().render();

				// From the pause menu, start begins a new level and resume hands input back to the
				// main controller; otherwise the frame ends here, before the FPS log.
				if (MainMenu.get().getStart()) {
					startLevel();
					showMainMenu = false;
				} else {
					if(MainMenu.get().getResume()){
						controller.setAsInput();
						showMainMenu = false;
					}else{
						return;
					}
				}

			}
			fpslogger.log();
			Time.emptyDelta = false;
		} else {
			State.glDisable(GL20.GL_DEPTH_TEST);
			State.glDepthMask(false);
			Gdx.graphics.getGL20().glColorMask(true, true, true, true);
			// Loading screen colour fades with progress: progress 0 gives full red, 0.5 half red,
			// 1 black.
			Gdx.graphics.getGL20().glClearColor(1 - getAssetManager().getProgress(), 0, 0, 1);
			Gdx.graphics.getGL20().glClear(GL20.GL_COLOR_BUFFER_BIT);
		}
	}


	/**
	 * The order matters. Extra players and queued jobs are dropped, and the old SkyBoxBlit is
	 * disposed before a new one is built on the cleared terrain. The object list is cleared before
	 * the new character is added as its only object.
	 */
	public void startLevel() {
		forceDeleteControllers();
		
		JobManager.get().clearAll();
		skyboxBlit.dispose();
		skybox.emptyCubemapTextures();
		terrain.clear();
		skyboxBlit = new SkyBoxBlit(skybox, terrainManager);
		character = new com.gardeza.CraftField.Character.Character(controller, camera, skyboxBlit, readPosition(), 3, 1);
		itemManager.setOrientation(character);
		itemManager.clearObjects();

		itemManager.addObject(character);
		character.start();
		firstRun = false;
		showMainMenu = false;
		Time.emptyDelta = true;
		controller.setAsInput();
	}

	public void updateSkyBox (int shot) {
		JobManager.get().workBatch();
		int k = 0;
		// Spread terrain updates for the neighbouring shots over several ticks
		for(int i=-1;i<2;i++){
			for (SkyBoxBlit.Face face : SkyBoxBlit.Face.values()) {
				k++;
				if ((int) Time.getTicks() % 11 == k) {
					if (terrainManager.needsUpdate(shot + i, face)) {
						this.skyboxBlit.updateTerrain(shot + i, face, 0, 0, Config.get().SAVE_WIDTH, Config.get().SAVE_HEIGHT);
					}
				}
			}
		}
		skyboxBlit.transferShotInVision(shot);
	}
	
	/**
	 * Writes the character's front shot and Config.VERSION as decimal text, replacing older files;
	 * any failure only shows a popup.
	 */
	public void writePosition(){
		try{
			FileHandle file=Gdx.files.external("CraftField/" + Config.get().GAME_NAME + "/position.sav");
			file.writeString(character.getFrontShot()+"", false);
			System.out.println("Written position "+character.getFrontShot());
			FileHandle fileVersion=Gdx.files.external("CraftField/" + Config.get().GAME_NAME + "/version.sav");
			fileVersion.writeString(Config.VERSION+"", false);
			System.out.println("Written version ID "+Config.VERSION);
		
		}catch(Exception e){
			ErrorHandler.show("Could not write to external memory.");
		}
	}
	
	/**
	 * With no save file for the current game, a random shot is returned, so a new world starts
	 * somewhere random; otherwise the saved decimal text is parsed.
	 */
	public int readPosition(){
		FileHandle file=Gdx.files.external("CraftField/" + Config.get().GAME_NAME + "/position.sav");
		int res=MathUtils.random.nextInt();
		
			if(file.exists()){
				String string = file.readString();
				System.out.println("Read position"+string);
				res= Integer.valueOf(string);

			}else{
				System.out.println("Create position");
			}
		
		return res;
	}
	
	@Override
	public void resize (int width, int height) {
		camera.viewportWidth = width;
		camera.viewportHeight = height;
		controller.resize(width, height);
		GUI.get().resize(width, height);
		MainMenu.get().resize(width, height);
		vc.initFBOs(width, height);
	}

	@Override
	public void pause () {
		// Also called from render when the pause menu opens. The position is written only once a
		// level has created a character.
		terrain.saveAll();
		if(character!=null){
			writePosition();
		}
		controller.pause();
		ErrorHandler.exitOnGLError();
		Time.emptyDelta = true;
	}

	@Override
	public void resume () {
		controller.resume();
		MainMenu.get().setLoadList();
		ErrorHandler.exitOnGLError();
	}

	@Override
	public void dispose () {
		quad.dispose();
		vc.dispose();
		skyboxBlit.dispose();
		skybox.dispose();
		itemManager.dispose();
		music.dispose();
		if (character != null) {
			character.dispose();
		}
		
		
		terrainManager.dispose();
		ShaderManager.disposeAll();
		MainMenu.dispose();
		WhiteSpace.dispose();
		GUI.dispose();
		// Exported .cff archives made by the mail sender are removed on exit. Only plain files
		// directly in CraftField with that extension, in any letter case, are deleted.
		FileHandle dirHandle=Gdx.files.external("CraftField");
	   for (FileHandle entry: dirHandle.list()) {
	       if(!entry.isDirectory() && entry.extension().equalsIgnoreCase("cff")){
	    	   entry.delete();
	       }
	   }
	}

}
