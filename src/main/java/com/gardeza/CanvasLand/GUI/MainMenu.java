/*
 * Builds and runs the game's start menu as one static scene2d stage laid out in a 1000 by 1000
 * virtual space. init() must run before any other method; it creates the styles, textures,
 * saved-world list, settings dropdowns and buttons, and writes the FOV, resolution and zoom
 * choices into Config and Preferences. Button listeners only set flags; getStart() and getResume()
 * are polled to act on them, and getStart() checks the chosen name, creates a new world's
 * directory under external storage and sets Config.GAME_NAME. The cursor and key methods let a
 * controller drive the same stage by moving a drawn cursor, injecting mouse events and editing the
 * name one character at a time. All state is static, so reset() clears the start and resume flags
 * and reloads the world list when the menu is reused.
 */
package com.gardeza.CanvasLand.GUI;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.controllers.mappings.Ouya;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.tablelayout.Cell;
import com.gardeza.CanvasLand.Config;
import com.gardeza.CanvasLand.Time;

public class MainMenu {
	
	/**
	 * Created in init and released in dispose; whiteTex backs every tinted drawable in the skin.
	 */
	private static Texture bgTex, bgMenuTex, cursorTex, bgInputTex, whiteTex;
	
	/**
	 * Used both as cell padding and to widen the menu background beyond the packed table.
	 */
	private static final int padding = 10;

	/**
	 * Height of an input row while it is shown; hidden rows get height 0 so they collapse in the
	 * layout.
	 */
	private static final int cellHeight = 60;

	private static Stage stage;
	private static Skin prepSkin;
	private static Image bg;
	private static Image bgMenu;
	private static Image cursor;
	private static Image bgInput;
	private static Label blackTitleLabel;
	private static Label titleLabel;
	private static Label parseErrorLabel;
	private static TextField textField;
	/**
	 * Set by the Start button, and read and possibly cleared by getStart() when the name fails its
	 * checks.
	 */
	private static boolean started;
	private static TextButton cancel;
	/**
	 * Set by the Resume button and cleared only by reset().
	 */
	private static boolean resumed;
	private static Table table;
	private static Table controlsTable;

	private static SelectBox dropdown;
	/**
	 * The world name a start would use: the dropdown selection in load mode, or the text field
	 * contents in new mode.
	 */
	private static String gameName;
	/**
	 * Chooses which control feeds gameName and which checks getStart() applies.
	 */
	private static boolean newGameSelected = false;
	private static ClickListener rateListener;
	
	/**
	 * Takes effect only if called before init(), because the rate button is built once there, and
	 * only on Android.
	 */
	public static void initRateButton(ClickListener listener){
		rateListener=listener;
	}

	public static void init() {
		
		Preferences prefs = Gdx.app.getPreferences("My Preferences");

		// Every position and size below uses this 1000 by 1000 virtual space, not screen pixels.
		stage = new Stage(1000, 1000, true);
		prepSkin = new Skin();

		// A 1x1 white texture
		Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
		pixmap.setColor(Color.WHITE);
		pixmap.fill();
		whiteTex = new Texture(pixmap);
		prepSkin.add("white", whiteTex);
		pixmap.dispose();
		// Registering Config.FONT as "default" lets the skin-based TextButton and Label
		// constructors below find the default styles added next.
		prepSkin.add("default", Config.FONT);

		TextButton.TextButtonStyle textButtonStyle = new TextButton.TextButtonStyle();
		textButtonStyle.downFontColor = Color.BLACK;
		textButtonStyle.checkedFontColor = Color.BLACK;
		textButtonStyle.fontColor = Color.WHITE;
		textButtonStyle.overFontColor = Color.BLACK;
		// Up and down backgrounds are fully transparent; checked is half-white and hover
		// half-yellow, so the font turns black in those states to stay readable.
		textButtonStyle.up = prepSkin.newDrawable("white", Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 0.0f);
		textButtonStyle.down = prepSkin.newDrawable("white", Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 0.0f);
		textButtonStyle.checked = prepSkin.newDrawable("white", Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 0.5f);
		textButtonStyle.over = prepSkin.newDrawable("white", Color.YELLOW.r, Color.YELLOW.g, Color.YELLOW.b, 0.5f);
		textButtonStyle.font = prepSkin.getFont("default");
		prepSkin.add("default", textButtonStyle);

		Label.LabelStyle textStyle = new Label.LabelStyle();
		textStyle.fontColor = Color.WHITE;
		textStyle.font = prepSkin.getFont("default");
		prepSkin.add("default", textStyle);

		Label.LabelStyle blackTextStyle = new Label.LabelStyle();
		blackTextStyle.fontColor = Color.BLACK;
		blackTextStyle.font = prepSkin.getFont("default");
		prepSkin.add("black", blackTextStyle);

		Label.LabelStyle redTextStyle = new Label.LabelStyle();
		redTextStyle.fontColor = Color.RED;
		redTextStyle.font = prepSkin.getFont("default");
		redTextStyle.background = prepSkin.newDrawable("white", Color.YELLOW.r, Color.YELLOW.g, Color.YELLOW.b, 0.5f);
		prepSkin.add("red", redTextStyle);

		// Texture file paths resolve against the internal assets directory.
		bgTex = new Texture(Gdx.files.internal("textures/curvymenu.png"));
		bg = new Image(bgTex);
		bg.setPosition(0, 0);
		stage.addActor(bg);

		cursorTex = new Texture(Gdx.files.internal("textures/hand2.png"));
		cursor = new Image(cursorTex);
		// The cursor is added to the stage last, in the closing steps of init, so it draws above
		// the menu.
		cursor.setPosition(0, 0);

		bgMenuTex = new Texture(Gdx.files.internal("textures/wood2.jpg"));
		bgMenu = new Image(bgMenuTex);
		// Alpha 0.7 lets the title background show through the wood panel.
		bgMenu.setColor(1, 1, 1, 0.7f);
		stage.addActor(bgMenu);
		
		bgInputTex = new Texture(Gdx.files.internal("textures/metal.jpg"));
		bgInput = new Image(bgInputTex);

		// The black copy is added before the white one so it draws behind it; render offsets it by
		// 4 units to form a drop shadow.
		blackTitleLabel = new Label("Craft Field", blackTextStyle);
		blackTitleLabel.setFontScale(2f);
		stage.addActor(blackTitleLabel);

		titleLabel = new Label("Craft Field", textStyle);
		titleLabel.setFontScale(2f);
		stage.addActor(titleLabel);

		// Starts empty; getStart() writes validation messages and the success notice here.
		parseErrorLabel = new Label("", redTextStyle);
		parseErrorLabel.setFontScale(1f);
		stage.addActor(parseErrorLabel);
		parseErrorLabel.setPosition(400, 850);

		table = new Table();
		table.setTransform(true);
		table.debug();

		SelectBox.SelectBoxStyle selectboxstyle = new SelectBox.SelectBoxStyle();
		selectboxstyle.font = Config.FONT;
		selectboxstyle.background = bgInput.getDrawable();

		selectboxstyle.scrollStyle = new ScrollPane.ScrollPaneStyle(bgInput.getDrawable(), prepSkin.newDrawable("white", 1, 0, 1, 0.5f),
				prepSkin.newDrawable("white", 1, 0, 0, 0.5f), prepSkin.newDrawable("white", 0, 0, 0, 0.5f), prepSkin
						.newDrawable("white", 1, 1, 1, 0.5f));
		selectboxstyle.listStyle = new List.ListStyle(Config.FONT, Color.BLACK, Color.WHITE, prepSkin.newDrawable("white", 1, 1, 0, 0.5f));
		// A single empty item is a placeholder until setLoadList() fills in the saved worlds.
		dropdown = new SelectBox(new String[] { "" }, selectboxstyle);
		dropdown.addListener(new ChangeListener() {
			public void changed(ChangeEvent event, Actor actor) {
				// setLoadList() refills the list when the menu reopens; a typed new name stays.
				if(!newGameSelected) gameName = dropdown.getSelection();
			}
		});

		// Must run after the dropdown exists, since setLoadList() writes into it; the returned
		// count selects the initial mode further down.
		final int listsize = setLoadList();

		gameName = dropdown.getSelection();
		TextField.TextFieldStyle style = new TextField.TextFieldStyle();
		style.background = bgInput.getDrawable();
		style.font = Config.FONT;
		style.fontColor = new Color(Color.WHITE);
		style.selection = prepSkin.newDrawable("white", 1, 1, 0, 0.5f);
		style.cursor = style.selection;
		// The cursor shares the selection drawable, so this minimum width gives a 2-unit caret.
		style.cursor.setMinWidth(2);

		textField = new TextField("Insert name for world", style);
		// Only letters, digits and spaces get through; getStart() later turns spaces into
		// underscores for the directory name. isLetterOrDigit also accepts non-ASCII letters.
		textField.setMaxLength(30);
		final TextField.TextFieldFilter filter = new TextField.TextFieldFilter() {
			@Override
			public boolean acceptChar(TextField textField, char key) {
				return Character.isLetterOrDigit(key) || key == ' ';
			}
		};
		textField.setTextFieldFilter(filter);
		
		// On Ouya a click opens the platform text dialog, whose text the field filters; on cancel the
		// field and gameName stay unchanged.
		if(Ouya.runningOnOuya){
			final Input.TextInputListener nameListener = new Input.TextInputListener(){
				public void input(String text) {
					textField.setText(text);
					gameName=textField.getText();
				}
				public void canceled() {
					
				}
			};
			textField.addListener(new ClickListener() {
				public void clicked(InputEvent event, float x, float y) {
					Gdx.input.getTextInput(nameListener, "Please insert world name", "");
	
				}
			});
		}
		// Keeps gameName in step with each typed key, so a later start sees the current text.
		textField.setTextFieldListener(new TextField.TextFieldListener() {
			public void keyTyped(TextField textField, char key) {
				gameName = textField.getText();
			}
		});

		final TextButton newG = new TextButton("New game", prepSkin);
		table.add(newG).height(100).width(200).colspan(6).pad(padding);

		final TextButton loadG = new TextButton("Load game", prepSkin);
		table.add(loadG).height(100).width(200).colspan(6).pad(padding);

		loadG.setChecked(true);
		newGameSelected = false;
		table.row();
		
		// The delete field is declared near the end of the class but assigned only here.
		delete = new TextButton("Delete", textButtonStyle);
		delete.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				if (dropdown.getSelection() != "") {
					// Display names use spaces, while directories use underscores, so the name is
					// converted back before the lookup.
					final String name = dropdown.getSelection().replace(' ', '_');
					final FileHandle dirHandle = Gdx.files.external("CraftField/" + name + "/");
					if (dirHandle.exists() && dirHandle.isDirectory()) {
						dirHandle.deleteDirectory();
						setLoadList();
						// Config.GAME_NAME is stored with underscores, so it compares directly;
						// deleting the world in play hides Resume because nothing is left to
						// resume.
						if(Config.GAME_NAME.equals(name)){
							cancel.setVisible(false);
						}
					}
				}
			}
		});

		// The rows share a 12-column grid: the two mode buttons take 6 each, the dropdown 9 and
		// Delete 3, and the name field all 12.
		final Cell saveCell = table.add(dropdown).width(280).colspan(9);
		final Cell saveDelCell = table.add(delete).width(80).colspan(3);
		table.row();

		final Cell newCell = table.add(textField).width(360).colspan(12);
		table.row();

		// With saved worlds the menu opens in load mode; with none it opens in new mode. Both
		// branches match the button listeners below, which also repack the table.
		if (listsize > 0) {
			loadG.setChecked(true);
			newG.setChecked(false);
			newGameSelected = false;
			gameName = dropdown.getSelection();
			saveCell.height(cellHeight);
			saveDelCell.height(cellHeight);
			dropdown.setVisible(true);
			delete.setVisible(true);
			textField.setDisabled(true);
			newCell.height(0);
			textField.setVisible(false);
		} else {
			loadG.setChecked(false);
			newG.setChecked(true);
			newGameSelected = true;
			gameName = textField.getText();
			saveCell.height(0);
			saveDelCell.height(0);
			dropdown.setVisible(false);
			delete.setVisible(false);
			textField.setDisabled(false);
			newCell.height(cellHeight);
			textField.setVisible(true);
		}
		
		loadG.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				loadG.setChecked(true);
				newG.setChecked(false);
				newGameSelected = false;
				gameName = dropdown.getSelection();
				saveCell.height(cellHeight);
				saveDelCell.height(cellHeight);
				dropdown.setVisible(true);
				delete.setVisible(true);
				textField.setDisabled(true);
				newCell.height(0);
				textField.setVisible(false);
				// invalidate() then pack() recompute the table's size after the cell heights
				// change, so the collapsed row actually shrinks.
				table.invalidate();
				table.pack();
			}
		});

		newG.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				loadG.setChecked(false);
				newG.setChecked(true);
				newGameSelected = true;
				gameName = textField.getText();
				saveCell.height(0);
				saveDelCell.height(0);
				dropdown.setVisible(false);
				delete.setVisible(false);
				textField.setDisabled(false);
				newCell.height(cellHeight);
				textField.setVisible(true);
				table.invalidate();
				table.pack();
			}
		});

		// Overwritten at once from the saved index; the default index 1 selects "75".
		Config.FOV = 75;
		final SelectBox dropdownFOV = new SelectBox(new String[] { "60", "75", "90", "110" }, selectboxstyle);
		dropdownFOV.setSelection(prefs.getInteger("fov", 1));
		Config.FOV = Integer.valueOf(dropdownFOV.getSelection());
		dropdownFOV.addListener(new ChangeListener() {
			public void changed(ChangeEvent event, Actor actor) {
				Config.FOV = Integer.valueOf(dropdownFOV.getSelection());
				// The index is stored rather than the value, so the saved entry depends on the
				// order of the options array.
				prefs.putInteger("fov", dropdownFOV.getSelectionIndex());
				prefs.flush();
			}
		});
		table.add(new Label("Field of View", textStyle)).width(200).height(100).colspan(6).pad(padding);
		table.add(dropdownFOV).width(200).height(cellHeight).colspan(6).pad(padding);
		table.row();

		// Replaced when the change event is fired below; with no saved choice, index 0 ("Fast")
		// gives 512 by 512.
		Config.SAVE_WIDTH = 1024;
		Config.SAVE_HEIGHT = 1024;
		final SelectBox dropdownRes = new SelectBox(new String[] { "Fast", "Nice" }, selectboxstyle);
		dropdownRes.setSelection(prefs.getInteger("res", 0));
		dropdownRes.addListener(new ChangeListener() {
			public void changed(ChangeEvent event, Actor actor) {
				int res = 1024;
				switch (dropdownRes.getSelectionIndex()) {
				case 0:
					res = 512;
					break;
				case 1:
					res = 1024;
					break;
				case 2:
					res = 2048;
					break;
				}
				// The forced change event also writes the same index back and flushes.
				prefs.putInteger("res", dropdownRes.getSelectionIndex());
				prefs.flush();
				Config.SAVE_WIDTH = res;
				Config.SAVE_HEIGHT = res;
			}
		});
		// setSelection fires no change, so the saved choice reaches Config here.
		dropdownRes.fire(new ChangeListener.ChangeEvent());
		table.add(new Label("Resolution", textStyle)).width(200).height(100).colspan(6).pad(padding);
		table.add(dropdownRes).width(200).height(cellHeight).colspan(6).pad(padding);
		table.row();

		final SelectBox dropdownZoom = new SelectBox(new String[] { "Yes", "No" }, selectboxstyle);
		// The saved flag maps true to index 0 ("Yes") and false to 1 ("No"), with zoom on by
		// default.
		dropdownZoom.setSelection(prefs.getBoolean("zoom", true) ? 0 : 1);
		Config.ENABLE_ZOOM = dropdownZoom.getSelectionIndex() == 0;
		dropdownZoom.addListener(new ChangeListener() {
			public void changed(ChangeEvent event, Actor actor) {
				switch (dropdownZoom.getSelectionIndex()) {
				case 0:
					Config.ENABLE_ZOOM = true;
					break;
				case 1:
					Config.ENABLE_ZOOM = false;
					break;
				}
				prefs.putBoolean("zoom", Config.ENABLE_ZOOM);
				prefs.flush();
			}
		});
		table.add(new Label("Enable Zoom", textStyle)).width(200).height(100).colspan(6).pad(padding);
		table.add(dropdownZoom).width(200).height(cellHeight).colspan(6).pad(padding);
		table.row();

		// Kept in the cancel field and shown only after getStart() succeeds.
		cancel = new TextButton("Resume", prepSkin);
		cancel.setTransform(true);
		cancel.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				resumed = true;
				// Clicking toggles a button's checked state; clearing it stops Resume from keeping
				// its checked look.
				cancel.setChecked(false);
			}
		});
		table.add(cancel).height(100).width(200).colspan(6).center().pad(padding);

		TextButton start = new TextButton("Start new game", prepSkin);
		start.setTransform(true);
		start.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				// The click only sets the flag; name checks and directory creation happen in
				// getStart().
				started = true;
				start.setChecked(false);
			}
		});
		table.add(start).height(100).width(200).colspan(6).center().pad(padding);

		table.pack();
		stage.addActor(table);
		
		// Shows the controls for the running platform: Ouya buttons, a short Android note with the
		// optional rate button, or both desktop keyboard layouts.
		controlsTable = new Table();
		controlsTable.add(new Label("Instructions", prepSkin)).height(110).colspan(2);
		controlsTable.row();
		
		if (Ouya.runningOnOuya){
			controlsTable.add(new Label("Left", prepSkin));
			controlsTable.add(new Label("Prev voxel", prepSkin));
			controlsTable.row();
			
			controlsTable.add(new Label("Right", prepSkin));
			controlsTable.add(new Label("Next voxel", prepSkin));
			controlsTable.row();
			
			controlsTable.add(new Label("U", prepSkin));
			controlsTable.add(new Label("Jump", prepSkin));
			controlsTable.row();
			
			controlsTable.add(new Label("O", prepSkin));
			controlsTable.add(new Label("Place", prepSkin));
			controlsTable.row();
			
			controlsTable.add(new Label("A", prepSkin));
			controlsTable.add(new Label("Bomb", prepSkin));
			controlsTable.row();
			
		}
		else if (Gdx.app.getType() == Application.ApplicationType.Android) {
			controlsTable.add(new Label("Add a keyboard, Ouya,", prepSkin)).colspan(2);
			controlsTable.row();
		
			controlsTable.add(new Label("Xbox or PS3 controller", prepSkin)).colspan(2);
			controlsTable.row();
			
			controlsTable.add(new Label("for local multiplayer!", prepSkin)).colspan(2);
			controlsTable.row();
			
			// Null unless initRateButton() was called before init().
			if (rateListener != null){
				TextButton.TextButtonStyle rateButtonStyle = new TextButton.TextButtonStyle();
				rateButtonStyle.downFontColor = Color.GREEN;
				rateButtonStyle.checkedFontColor = Color.BLACK;
				rateButtonStyle.fontColor = Color.BLACK;
				rateButtonStyle.overFontColor = Color.DARK_GRAY;
				rateButtonStyle.up = prepSkin.newDrawable("white", Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 0.5f);
				rateButtonStyle.down = prepSkin.newDrawable("white", Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 0.5f);
				rateButtonStyle.checked = prepSkin.newDrawable("white", Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 0.5f);
				rateButtonStyle.over = prepSkin.newDrawable("white", Color.YELLOW.r, Color.YELLOW.g, Color.YELLOW.b, 0.5f);
				rateButtonStyle.font = prepSkin.getFont("default");
				TextButton rate = new TextButton("If you enjoy Craft Field,\n" + "please rate this app,\n" + "by clicking here!\n" + "Thanks for the support!",
						rateButtonStyle);
				rate.addListener(rateListener);
				controlsTable.row();
				controlsTable.add(rate).colspan(2);
				controlsTable.row();
			}
		}
		else {
			controlsTable.add(new Label("Player 1:", prepSkin)).colspan(2);
			controlsTable.row();
			
			controlsTable.add(new Label("W,A,S,D", prepSkin));
			controlsTable.add(new Label("Move", prepSkin));
			controlsTable.row();
			
			controlsTable.add(new Label("Z", prepSkin));
			controlsTable.add(new Label("Prev voxel", prepSkin));
			controlsTable.row();
			
			controlsTable.add(new Label("X", prepSkin));
			controlsTable.add(new Label("Next voxel", prepSkin));
			controlsTable.row();
			
			controlsTable.add(new Label("C", prepSkin));
			controlsTable.add(new Label("Jump", prepSkin));
			controlsTable.row();
			
			controlsTable.add(new Label("Space", prepSkin));
			controlsTable.add(new Label("Place", prepSkin));
			controlsTable.row();
			
			controlsTable.add(new Label("Left Ctrl", prepSkin));
			controlsTable.add(new Label("Bomb", prepSkin));
			controlsTable.row();
			
			controlsTable.add(new Label("Player 2:", prepSkin)).colspan(2);
			controlsTable.row();

			controlsTable.add(new Label("I,J,K,L", prepSkin));
			controlsTable.add(new Label("Move", prepSkin));
			controlsTable.row();
			
			controlsTable.add(new Label("M", prepSkin));
			controlsTable.add(new Label("Prev voxel", prepSkin));
			controlsTable.row();
			
			controlsTable.add(new Label("Comma", prepSkin));
			controlsTable.add(new Label("Next voxel", prepSkin));
			controlsTable.row();
			
			controlsTable.add(new Label("Dot", prepSkin));
			controlsTable.add(new Label("Jump", prepSkin));
			controlsTable.row();
			
			controlsTable.add(new Label("Enter", prepSkin));
			controlsTable.add(new Label("Place", prepSkin));
			controlsTable.row();
			
			controlsTable.add(new Label("Backslash", prepSkin));
			controlsTable.add(new Label("Bomb", prepSkin));
			controlsTable.row();
			
			controlsTable.add(new Label("Backspace", prepSkin));
			controlsTable.add(new Label("Disconnect", prepSkin));
			controlsTable.row();
		}
		stage.addActor(controlsTable);
		
		table.setPosition(400, 150);
		bgMenu.setPosition(400, 150);
		// Background size is taken after pack(), so it matches the table's size at this point;
		// padding widens it slightly.
		bgMenu.setWidth(table.getWidth() + padding);
		bgMenu.setHeight(table.getHeight());
		
		controlsTable.setPosition(250, 500);
		

		bg.setHeight(1000);
		bg.setWidth(1000);

		// Hands input to the stage and leaves the back key to the system.
		setAsInput();
		cursor.setPosition(500, 500);
		cursor.setVisible(false);
		stage.addActor(cursor);
		// Running reset() here reloads the world list a second time and enables the text field.
		reset();
		// Resume stays hidden until a game has started.
		cancel.setVisible(false);
	}


	/**
	 * Clears both poll flags so the menu can be shown again, and refreshes the world list in case
	 * worlds were added or deleted.
	 */
	public static void reset() {
		started = false;
		resumed = false;
		setLoadList();
		textField.setDisabled(false);
	}

	/**
	 * Reveals the controller cursor; the large z-index moves it to the end of the stage's actors
	 * so it draws over them.
	 */
	public static void viewCursor() {
		cursor.setVisible(true);
		cursor.setZIndex(1000000000);
	}

	/**
	 * Moves the cursor horizontally by x times the raw frame time and the menu speed; a positive x
	 * moves it left because of the subtraction. A step that would leave the range 0 to 1000 is
	 * dropped, not clamped.
	 */
	public static void moveX(float x) {
		if (x != 0) {
			final float newX = cursor.getX() - Gdx.graphics.getRawDeltaTime() * x * Config.MENU_CURSOR_SPEED;
			if (newX > 1000 || newX < 0) {
				return;
			}
			cursor.setX(newX);
			// Converts stage units to screen pixels and flips y, since screen y grows downward.
			// With a 1920 by 1080 screen, cursor (500, 500) and no y offset, this sends (960,
			// 540).
			stage.mouseMoved((int) ((cursor.getX()) / 1000f * Gdx.graphics.getWidth()),(int) ((1000 - (cursor.getY() + Config.CURSOR_OFFSET_Y)) / 1000f * Gdx.graphics.getHeight()));
		}
	}

	/**
	 * Same as moveX, but a positive y moves the cursor up in stage coordinates.
	 */
	public static void moveY(float y) {
		if (y != 0) {
			final float newY = cursor.getY() + Gdx.graphics.getRawDeltaTime() * y * Config.MENU_CURSOR_SPEED;
			if (newY > 1000 || newY < 0) {
				return;
			}
			cursor.setY(newY);
			stage.mouseMoved((int) ((cursor.getX()) / 1000f * Gdx.graphics.getWidth()),(int) ((1000 - (cursor.getY() + Config.CURSOR_OFFSET_Y)) / 1000f * Gdx.graphics.getHeight()));
		}
	}

	/**
	 * Sends a down and then an up at the cursor's screen point, so listeners on that actor see a
	 * full click.
	 */
	public static void press() {
		System.out.println("Press");
		stage.touchDown((int) ((cursor.getX()) / 1000f * Gdx.graphics.getWidth()), (int) ((1000 - (cursor.getY() + Config.CURSOR_OFFSET_Y)) / 1000f * Gdx.graphics.getHeight()), 1,
				1);
		stage.touchUp((int) ((cursor.getX()) / 1000f * Gdx.graphics.getWidth()), (int) ((1000 - (cursor.getY() + Config.CURSOR_OFFSET_Y)) / 1000f * Gdx.graphics.getHeight()), 1, 1);
	}

	/**
	 * Deletes the last character of the name; an empty field is left unchanged.
	 */
	public static void removeKey() {
		String text = textField.getText();
		if (text.length() > 0) {
			text = text.substring(0, text.length() - 1);
			textField.setText(text);
			gameName = textField.getText();
		}
	}

	/**
	 * Steps the last character forward until it is a letter or a space. The cycle runs from space
	 * to A through Z and then to a through z, and from 'z' the char wraps past its maximum to 0
	 * and stops at space. An empty field is unchanged.
	 */
	public static void nextKey() {
		char character;
		String text = textField.getText();
		if (text.length() > 0) {
			character = text.charAt(text.length() - 1);
			do {
				character++;
			} while ((character > 'Z' || character < 'A')
					&& (character > 'z' || character < 'a')
					&& (character != ' '));
			text = text.substring(0, text.length() - 1);
			text += character;
			textField.setText(text);
			gameName = textField.getText();
		}

	}

	/**
	 * Mirror of nextKey: 'a' goes back to 'Z', 'A' to space, and space wraps down past 0 to reach
	 * 'z'.
	 */
	public static void prevKey() {
		char character;
		String text = textField.getText();
		if (text.length() > 0) {
			character = text.charAt(text.length() - 1);
			do {
				character--;
			} while ((character > 'Z' || character < 'A')
					&& (character > 'z' || character < 'a')
					&& (character != ' '));

			text = text.substring(0, text.length() - 1);
			text += character;
			textField.setText(text);
			gameName = textField.getText();
		}

	}

	/**
	 * Repeats the last character, or starts the name with "a" when it is empty, so nextKey and
	 * prevKey then have a character to change.
	 */
	public static void addKey() {

		String text = textField.getText();
		if (text.length() > 0) {
			text += text.charAt(text.length() - 1);
		} else {
			text += "a";
		}
		textField.setText(text);
		gameName = textField.getText();

	}

	public static void setAsInput() {
		Gdx.input.setCatchBackKey(false);
		Gdx.input.setInputProcessor(stage);
	}

	public static void render() {
		// Both labels bob along a diagonal with amplitude 25 around (50, 900), repeating every
		// 2π/4 time units; the shadow copy follows at 4 units left and down.
		titleLabel.setPosition(MathUtils.sin(Time.getTime() * 4f) * 25 + 50, MathUtils.sin(Time.getTime() * 4f) * 25 + 900);
		blackTitleLabel.setPosition((MathUtils.sin(Time.getTime() * 4f) * 25 + 50) - 4, MathUtils.sin(Time.getTime() * 4f) * 25 + 900 - 4);
		stage.act(Gdx.graphics.getDeltaTime());
		stage.draw();
	}
		

	public static void resize(int width, int height) {
		// Ignores the window size and stretches the 1000 by 1000 space over the whole window
		// without keeping the aspect ratio. The cursor methods rely on this when they scale x and
		// y to the screen separately.
		stage.setViewport(1000, 1000, false);
	}

	/**
	 * Frees the stage and the five textures that init created.
	 */
	public static void dispose() {
		stage.dispose();
		bgTex.dispose();
		bgMenuTex.dispose();
		cursorTex.dispose();
		bgInputTex.dispose();
		whiteTex.dispose();
	}

	private static TextButton delete;

	/**
	 * Checks a pending start. A new name fails if it is empty or its directory exists, and
	 * otherwise the directory is created. In load mode, the placeholder empty selection fails with
	 * "Create a game first". Any failure clears started and returns false. Because started stays
	 * true after success, calling again for a new game finds the directory just made and reports
	 * the name as taken, so the first true should be acted on.
	 */
	public static boolean getStart() {
		if (started) {
			// The conversion is written back into gameName, so later checks and Config.GAME_NAME
			// use the underscored form.
			gameName = gameName.replace(' ', '_');
			if (newGameSelected) {
				final FileHandle file = Gdx.files.external("CraftField/" + gameName + "/");
				if (gameName.length() <= 0) {
					parseErrorLabel.setText("Gamename empty");
					started = false;
					return false;
				} else if (file.exists()) {
					parseErrorLabel.setText("Gamename already taken");
					started = false;
					return false;
				}
				file.mkdirs();
			} else {
				if (gameName.length() <= 0) {
					parseErrorLabel.setText("Create a game first");
					started = false;
					return false;
				}

			}
			parseErrorLabel.setText("To change the resolution restart the game");
			Config.GAME_NAME = gameName;
			resume();
			cancel.setVisible(true);
		}
		return started;
	}

	/**
	 * Returns true from the first Resume click until reset(), disabling the name field each time
	 * it is polled while true.
	 */
	public static boolean getResume() {
		if (resumed) {
			resume();
		}
		return resumed;
	}

	public static void resume() {
		textField.setDisabled(true);
	}

	/**
	 * Lists subdirectories of the external "CraftField/" directory and shows them with underscores
	 * turned into spaces; plain files are skipped. The count is taken before the placeholder is
	 * added, so directories "My_World" and "b" return 2, while none return 0 with the dropdown
	 * holding one empty item.
	 */
	public static int setLoadList() {
		final FileHandle dirHandle = Gdx.files.external("CraftField/");
		final Array<String> list = new Array<String>();
		for (final FileHandle entry : dirHandle.list()) {
			if (entry.isDirectory()) {
				list.add(entry.name().replace('_', ' '));
			}
		}
		final int worldCount = list.size;
		if (list.size == 0) {
			list.add("");
		}
		dropdown.setItems(list.toArray());
		return worldCount;
	}

}
