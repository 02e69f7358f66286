/*
 * Runs the game loop of a libGDX application. create builds the audio, terrain, sky box, camera,
 * view combiner and an intro. render waits for the asset manager, then shows the intro behind the
 * main menu until the player starts a level. After that, each frame it polls for extra players,
 * updates items, refreshes sky box terrain around the character's front shot, and draws the
 * combined view with the GUI or the menu on top. Extra players live in a map from controller to
 * SecondCharacter, which seekControllers fills and the delete methods empty.
 */
package com.gardeza.CanvasLand;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Preferences;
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
import com.gardeza.CanvasLand.Character.SecondCharacter;
import com.gardeza.CanvasLand.GUI.GUI;
import com.gardeza.CanvasLand.GUI.Intro;
import com.gardeza.CanvasLand.GUI.MainMenu;
import com.gardeza.CanvasLand.GameControllers.CharacterController;
import com.gardeza.CanvasLand.GameControllers.KeyBoard2Controller;
import com.gardeza.CanvasLand.GameControllers.KeyBoardController;
import com.gardeza.CanvasLand.GameControllers.OuyaController;
import com.gardeza.CanvasLand.GameControllers.Xbox360Pad;
import com.gardeza.CanvasLand.GameControllers.XboxController;
import com.gardeza.CanvasLand.Geometry.GeometryManager;
import com.gardeza.CanvasLand.Geometry.ItemManager;
import com.gardeza.CanvasLand.Shaders.ShaderManager;
import com.gardeza.CanvasLand.SkyBox.JobManager;
import com.gardeza.CanvasLand.SkyBox.SkyBox;
import com.gardeza.CanvasLand.SkyBox.SkyBoxBlit;
import com.gardeza.CanvasLand.Terrain.BlockManager;
import com.gardeza.CanvasLand.Terrain.BlockTerrain;
import com.gardeza.CanvasLand.Terrain.Grid;
import com.gardeza.CanvasLand.Util.State;

import java.util.Iterator;

public class CanvasLand implements ApplicationListener {
	PerspectiveCamera camera;
	ItemManager item_manager;
	com.gardeza.CanvasLand.Character.Character character;
	Music music;
	BlockTerrain terrain;
	BlockManager terrain_manager;
	SkyBox skybox;
	SkyBoxBlit skybox_blit;
	ViewCombiner vc;
	FullscreenQuad quad;
	/**
	 * Extra players keyed by their controller; each value is also registered with item_manager, so
	 * adding or removing one must touch both.
	 */
	ObjectMap<CharacterController,SecondCharacter> characters = new ObjectMap<CharacterController,SecondCharacter>();
	boolean showMainMenu = false;
	/**
	 * Holds the menu button state from the previous frame, so the menu opens only on the frame the
	 * button goes down and a held button does not reopen it right after resume.
	 */
	boolean releaseMenuButton = false;
	
	Intro intro;
	Preferences prefs;
	/**
	 * Stays true until the first startLevel; while true, render shows the intro and menu instead
	 * of a level.
	 */
	boolean firstRun = true;
	CharacterController controller;
	boolean customCursor;
	
	FPSLogger fpslogger;
    
	/**
	 * The controller drives the main character and the menu; customCursor makes render call its
	 * menuControls while the menu is shown.
	 */
	public CanvasLand(CharacterController controller,boolean customCursor){
		this.controller = controller;
		this.customCursor = customCursor;
	    
	}
    
	@Override
	public void create() {
		music = Gdx.audio.newMusic(Gdx.files.internal("sounds/Olan Mill - Pine.mp3"));
		music.setVolume(0.3f);
		music.play();
		music.setLooping(true);
		prefs = Gdx.app.getPreferences("My Preferences");
		terrain = new BlockTerrain();
		fpslogger = new FPSLogger();
		skybox = new SkyBox();
		skybox.init();
		quad = new FullscreenQuad(null,false,false);
		
		
		
		WhiteSpace.init();
		GeometryManager.initStatic();
		
		
		com.gardeza.CanvasLand.Geometry.Object.initModels();
		
		item_manager = new ItemManager();
		Grid.attachItemManager(item_manager);
		terrain_manager = new BlockManager(terrain);
		
		camera = new PerspectiveCamera(Config.FOV, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		camera.near = Config.NEAR;
		camera.far = Config.FAR;
		camera.position.set(0, 0, 0);
		camera.direction.set(0, 0, -1);
		camera.up.set(0, 1, 0);
		camera.update(true);
		// Seeds the shared generator from the clock, so the intro seed and the fallback start
		// position in readPosition differ between runs.
		MathUtils.random.setSeed(TimeUtils.millis());
		vc = new ViewCombiner(item_manager, skybox, camera);
		
		if (controller!=null) controller.init(0);
		State.glDisable(GL20.GL_BLEND);
		
		GUI.start();
		skybox_blit = new SkyBoxBlit(skybox,terrain_manager);
		intro = new Intro(camera,skybox_blit,MathUtils.random.nextInt());
		intro.start();
		item_manager.setOrientation(intro);
		
		MainMenu.init();
	}
	
	/**
	 * libGDX calls resize after create, so the view combiner's frame buffers exist before the
	 * first renderCombination.
	 */
	@Override
	public void resize(int width, int height) {
		camera.viewportWidth = width;
		camera.viewportHeight = height;
		controller.resize(width, height);
		GUI.resize(width, height);
		MainMenu.resize(width, height);
		vc.initFBOs(width, height);
	}
	
	/**
	 * Adds a player for each join input. ENTER adds a Keyboard2 controller, SPACE a Keyboard one,
	 * and button O on a supported pad (button 0 on Xbox pads) adds a pad controller. An input is
	 * ignored when the main controller uses it or a player with that ID already exists, so holding
	 * a key adds only one player.
	 */
	public void seekControllers(){
		if(Gdx.input.isKeyPressed(Keys.ENTER)){
			boolean create = !controller.getID().equals("Keyboard2");
			for(CharacterController c: characters.keys()){
				if("Keyboard2".equals(c.getID())){
					create = false;
					break;
				}
			}
			if(create){
				CharacterController secondContr = new KeyBoard2Controller();
				secondContr.init(1);
				SecondCharacter second = new SecondCharacter(character, secondContr,camera,skybox_blit);
				characters.put(secondContr, second);
				item_manager.addObject(second);
			}
		}
		if(Gdx.input.isKeyPressed(Keys.SPACE)){
			boolean create = !controller.getID().equals("Keyboard");
			for(CharacterController c: characters.keys()){
				if("Keyboard".equals(c.getID())){
					create = false;
					break;
				}
			}
			if(create){
				CharacterController secondContr = new KeyBoardController();
				secondContr.init(1);
				SecondCharacter second = new SecondCharacter(character, secondContr,camera,skybox_blit);
				characters.put(secondContr, second);
				item_manager.addObject(second);
			}
		}

		for(int i = 0;i<Controllers.getControllers().size;i++){
			Controller current = Controllers.getControllers().get(i);
			// Pads are matched to controllers by their toString against getID; the main
			// controller's own pad is skipped.
			if(controller.getID().equals(current.toString())) continue;
			if(current.getName().equals("OUYA Game Controller") || current.getName().contains("PLAYSTATION") || Xbox360Pad.isXboxController(current)){
				boolean pressO = Xbox360Pad.isXboxController(current) ? current.getButton(0):current.getButton(Ouya.BUTTON_O);
				if(pressO){
					boolean create = true;
					for(CharacterController contr: characters.keys()){
						if(current.toString().equals(contr.getID())){
							create = false;
							break;
						}
					}
					if(create){
						CharacterController secondContr;
						if(Xbox360Pad.isXboxController(current)){
							secondContr = new XboxController();
						}else{
							secondContr = new OuyaController();
						}
						// The pad's index in the Controllers list goes to init, while the keyboard
						// players above always use 1.
						secondContr.init(i);
						SecondCharacter second = new SecondCharacter(character, secondContr,camera,skybox_blit);
						characters.put(secondContr, second);
						item_manager.addObject(second);
					}
				}
			}
		}
	}
	
	/**
	 * Removes at most one disconnected player per call, leaving the loop right after the map
	 * changes; any others go on later frames.
	 */
	public void deleteDisconnectedControllers(){
		for(CharacterController c: characters.keys()){
			if(c.isDisconnected()){
				SecondCharacter second = characters.get(c);
				item_manager.removeObject(second);
				second.dispose();
				characters.remove(c);
				break;
			}
		}
	}
	
	/**
	 * The key iterator's remove lets every player be dropped inside the loop; each is also taken
	 * out of item_manager and disposed.
	 */
	public void forceDeleteControllers(){
		Iterator<CharacterController> keys = characters.keys().iterator();
		while(keys.hasNext()){
			CharacterController c = keys.next();
			SecondCharacter second = characters.get(c);
			item_manager.removeObject(second);
			second.dispose();
			keys.remove();
		}
	}
	
	@Override
	public void render() {
		// Until the asset manager reports loading done, only the progress colour below is drawn.
		if (ItemManager.getAssetManager().update()){
			Time.tick();
			// Before the first level, the intro supplies the shot, and render returns here each
			// frame until the menu's start choice calls startLevel.
			if (firstRun) {
				controller.setAsInput();
				MainMenu.setAsInput();
				Time.emptyDelta = false;
				intro.update();
				
				updateSkyBox(intro.getFrontShot());
				Gdx.graphics.getGL20().glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
				vc.renderCombination();
				if(customCursor) controller.menuControls();
				MainMenu.render();
				
				if(!MainMenu.getStart()) return;
				
				else startLevel();
			}
			if (!showMainMenu){
				// Opening the menu pauses the game, saving terrain and position, and sets
				// emptyDelta so Time.getDelta returns 0 while the menu is open.
				if (!releaseMenuButton){
				if (controller.showMainMenu()){
					showMainMenu = true;
					Time.emptyDelta = showMainMenu;
					MainMenu.reset();
					pause();
					MainMenu.setAsInput();
				}
				}
				releaseMenuButton = controller.showMainMenu();
				seekControllers();
				deleteDisconnectedControllers();
				item_manager.update(camera,terrain,1);
			}
			if(characters.size>0){
				// Zoom stays off while a second player is in the game; the saved setting returns
				// when the last one leaves.
				Config.ENABLE_ZOOM = false;
			}else{
				Config.ENABLE_ZOOM = prefs.getBoolean("zoom", true);
			}
			updateSkyBox(character.getFrontShot());
			
			Gdx.graphics.getGL20().glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
			vc.renderCombination();

			if (!showMainMenu){
				controller.render(camera);
				
				Gdx.graphics.getGL20().glActiveTexture(GL20.GL_TEXTURE0);
				GUI.render();
				// The main player's cube is drawn at x 910; extra players follow at 1200 + 200*i,
				// so the first is at 1400 and the second at 1600.
				GUI.renderCube(character.cube, 910, 50, 1.5f);
				int i = 0;
				for(SecondCharacter sec_charac: characters.values()){
					i++;
					Gdx.graphics.getGL20().glActiveTexture(GL20.GL_TEXTURE0);
					GUI.renderCube(sec_charac.cube, i*200 + 1200, 70, 1);
				}
			}  else{
				if(customCursor) controller.menuControls();
				MainMenu.render();
				if(MainMenu.getStart()){
					startLevel();
					showMainMenu = false;
				} else if(MainMenu.getResume()){
					controller.setAsInput();
					showMainMenu = false;
				}else{
					// While the menu stays open, this return skips the FPS log and the emptyDelta
					// reset below, so delta stays 0 until start or resume.
					return;
				}
			}
			fpslogger.log();
			Time.emptyDelta = false;
		} else {
			// Draw progress while loading
			State.glDisable(GL20.GL_DEPTH_TEST);
			State.glDepthMask(false);
			Gdx.graphics.getGL20().glColorMask(true,true,true,true);
			// The red channel follows load progress, so the screen goes from black to full red as
			// assets load.
			Gdx.graphics.getGL20().glClearColor(ItemManager.getAssetManager().getProgress(), 0, 0, 1);
			Gdx.graphics.getGL20().glClear(GL20.GL_COLOR_BUFFER_BIT);
		}
	}

	/**
	 * Drops all extra players, finishes pending sky box jobs, then clears the cube map textures
	 * and terrain and builds a new SkyBoxBlit and character at the saved front shot. emptyDelta is
	 * set so the first frame after starting moves nothing.
	 */
	public void startLevel(){
		forceDeleteControllers();
		JobManager.finishAllJobs();
		skybox_blit.dispose();
		skybox.emptyCubemapTextures();
		terrain.clear();
		skybox_blit = new SkyBoxBlit(skybox,terrain_manager);
		character = new com.gardeza.CanvasLand.Character.Character(controller, camera, skybox_blit,readPosition(),3f,1f);
		item_manager.setOrientation(character);
		item_manager.clearObjects();
		item_manager.addObject(character);
		character.start();
		firstRun = false;
		showMainMenu = false;
		Time.emptyDelta = true;
		controller.setAsInput();
	}
	
	/**
	 * Runs one batch of sky box jobs, then spreads terrain updates for shots shot-1 to shot+1 and
	 * every face over frames. k numbers each shot/face pair from 1, and a pair is updated only
	 * when ticks % 11 equals its k and the terrain manager says it needs it. At tick 25, 25 % 11 =
	 * 3, so only the third pair visited is considered.
	 */
	public void updateSkyBox(int shot){
		JobManager.workBatch();
		int k = 0;
		for(int i = -1;i<2;i++){
			for(SkyBoxBlit.Face f: SkyBoxBlit.Face.values()){
				k++;
				if((int)Time.getTicks() % 11 == k && terrain_manager.needsUpdate(shot+i,f)){
					skybox_blit.updateTerrain(shot+i,f,0,0,Config.SAVE_WIDTH,Config.SAVE_HEIGHT);	
				}
			}
		}
		skybox_blit.transferShotInVision(shot);
	}
	/**
	 * Saves the front shot as decimal text, overwriting the file; readPosition reads the same
	 * path.
	 */
	public void writePosition() {
		FileHandle file = Gdx.files.external("CanvasLand/"+Config.GAME_NAME+"/"+"position.sav");
		file.writeString(character.getFrontShot() + "", false);
		System.out.println("Written position " + character.getFrontShot());
	}
	
	/**
	 * Returns the saved front shot, or a random one when no save exists; text that is not a whole
	 * number makes Integer.valueOf throw NumberFormatException.
	 */
	public int readPosition(){
		FileHandle file = Gdx.files.external("CanvasLand/"+Config.GAME_NAME+"/"+"position.sav");
		int res = MathUtils.random.nextInt();
		if(file.exists()){
			String string = file.readString();
			System.out.println("Read position" + string);
			res = Integer.valueOf(string);
		} else{
			System.out.println("Create position");
		}
		return res;
	}
	
	@Override
	public void pause() {
		terrain.saveAll();
		// No position is written before the first level, since only startLevel creates the
		// character.
		if(character!=null) writePosition();
		controller.pause();
		Time.emptyDelta = true;
	}

	@Override
	public void resume() {
		controller.resume();
	}

	@Override
	public void dispose() {
		quad.dispose();
		vc.dispose();
		if(skybox_blit!=null) skybox_blit.dispose();
		if(skybox!=null) skybox.dispose();
		item_manager.dispose();
		music.dispose();
		if (character!=null) character.dispose();
		terrain_manager.dispose();
		com.gardeza.CanvasLand.Geometry.Object.disposeModels();
		MainMenu.dispose();
		GeometryManager.disposeStatic();
		ShaderManager.disposeAll();
		WhiteSpace.dispose();
	}
}
