/*
 * Singleton HUD overlay on a scene2d Stage with a fixed 2000×1000 virtual size. get creates the
 * instance lazily, and refresh drops it so the next get builds a fresh one. dispose frees the
 * current instance's stage and tile sheet but leaves the reference set. render draws the labels
 * with blending on, while renderCube draws only the chosen cube tile through the stage's batch
 * with blending off.
 */
package com.gardeza.CraftField.GUI;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.controllers.mappings.Ouya;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.gardeza.CraftField.Config;
import com.gardeza.CraftField.Terrain.Grid;

/**
 * This class draws a HUD overlay with the title and some text elements.
 *
 */
public class GUI {

	private static GUI instance;

	/**
	 * The Integer.MAX_VALUE start makes the first renderCube call select a region, unless that
	 * call asks for cube Integer.MAX_VALUE itself.
	 */
	private int bufferCube = Integer.MAX_VALUE;

	public static GUI get() {
		if (instance == null) {
			instance = new GUI();
		}
		return instance;
	}

	public static void refresh() {
		instance = null;
	}

	private Label titleLabel;
	private Label joinLabel;
	
	public Texture sheet;
	private TextureRegion region;
	private Image cubeImage;
	
	private Stage stage;

	public GUI() {
		Skin skin = new Skin();

		Label.LabelStyle style = new Label.LabelStyle();
		style.fontColor = Color.WHITE;
		style.font = Config.get().FONT;
		skin.add("default", style);

		titleLabel = new Label("Craft Field", style);
		titleLabel.setPosition(50, 900);
		titleLabel.setFontScale(2f);

		joinLabel = new Label("Press O (Ouya), X (PS3), A (Xbox), Space or Enter to join".toUpperCase(), style);
		joinLabel.setPosition(800 , 900);
		joinLabel.setFontScale(1f);

		sheet = new Texture(Gdx.files.internal("textures/finalpack.png"));
		sheet.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
		sheet.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
		region = new TextureRegion(sheet);

		cubeImage = new Image(region);
		cubeImage.setPosition(900, 20);
		cubeImage.setColor(2, 2, 2, 1);
		cubeImage.setScale(1.6f);
		
		stage = new Stage(2000, 1000, true);
		stage.addActor(titleLabel);

		// The join hint is added on Ouya and on every non-Android platform; other Android devices
		// show only the title.
		if (Ouya.runningOnOuya || Gdx.app.getType() !=  Application.ApplicationType.Android) {
			stage.addActor(joinLabel);	
		}

	}

	public void render() {
		stage.act(Gdx.graphics.getDeltaTime());
		stage.getSpriteBatch().enableBlending();
		stage.draw();
	}
	
	public void renderCube(int cube, int x, int y, float scale) {
		if (cube != bufferCube) {
			setCube(cube);
			bufferCube = cube;
		}

		cubeImage.setPosition(x, y);
		cubeImage.setScale(scale);
		
		stage.getSpriteBatch().disableBlending();
		// renderCube runs its own begin/end pass on the shared batch, so call it outside
		// stage.draw, which drives the same batch.
		stage.getSpriteBatch().begin();
		cubeImage.draw(stage.getSpriteBatch(), 1);
		stage.getSpriteBatch().end();
	}

	
	public void resize(int width, int height) {
		// The passed size is ignored, and the viewport is reset to the same 2000×1000 virtual
		// size, here with false for keeping aspect ratio.
		stage.setViewport(2000, 1000, false);
	}
	
	/**
	 * Dispose of the stage and the sheet texture used by the HUD overlay
	 */
	public static void dispose() {
		if (instance != null) {
			instance.stage.dispose();
			instance.sheet.dispose();
		}
	}

	// select the texture region of the given cube
	public void setCube(int cube) {		
		// Grid gives the tile's column and row in a sheet cut into UVSLICES tiles per side; with
		// 16 slices, column 3 spans u from 3/16 = 0.1875 to 0.25.
		float startx = (float)Grid.getUVX(cube) / Config.get().UVSLICES;
		float starty = (float)Grid.getUVY(cube) / Config.get().UVSLICES;
		float slice = 1f / Config.get().UVSLICES;
		
		region.setRegion(startx, starty, startx+slice, starty+slice);
	}
}
