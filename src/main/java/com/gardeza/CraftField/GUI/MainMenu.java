/*
 * Builds and runs the game's start menu as one lazily created scene2d stage laid out in a fixed
 * 1000 by 1000 unit space. It offers a switch between loading a saved world and naming a new one,
 * field of view, resolution and zoom choices kept in Preferences, Resume and Start buttons, and a
 * controls panel that depends on the platform. The buttons only raise the started and resumed
 * flags; getStart and getResume act on them, and getStart checks the name, creates the world
 * folder and writes the name and resolution into Config. Saved worlds are the subfolders of the
 * external CraftField directory, stored with underscores and shown with spaces. A virtual cursor
 * driven by moveX, moveY and press turns controller input into stage mouse events, and the static
 * rate, buy and multiplayer hooks are read only by the constructor, so they must be set before the
 * first get() or after refresh().
 */
package com.gardeza.CraftField.GUI;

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
import com.gardeza.CraftField.Config;
import com.gardeza.CraftField.Debug.ErrorHandler;
import com.gardeza.CraftField.Multiplayer.MailMultiplayer;
import com.gardeza.CraftField.Time;

public class MainMenu{
	/**
	 * Created by the first get(); refresh() clears it without freeing anything, while dispose()
	 * frees its stage and textures but leaves this field set.
	 */
	private static MainMenu instance;
	public static MainMenu get(){
		if(instance == null){
			instance = new MainMenu();
		}
		return instance;
	}
	public static void refresh(){
		instance = null;
	}
	
	/**
	 * Both are in stage units; rows that are shown get cellHeight, and hidden rows are collapsed
	 * to height 0.
	 */
	private final int padding = 10;
	private final int cellHeight = 60;
	
	private Stage stage;
	private Skin prepSkin;
	private Texture whiteTex;
	private Texture bgTex;
	private Image bg;
	private Texture cursorTex;
	private Image cursor;
	private Texture bgMenuTex;
	private Image bgMenu;
	private Texture bgInputTex;
	private Image bgInput;
	
	private Label blackTitleLabel;
	private Label titleLabel;
	
	private Table table;
	/**
	 * True in New game mode: getStart then creates a folder instead of requiring an existing
	 * world, and the dropdown listener stops overwriting the typed name.
	 */
	private boolean newGameSelected = false;
	private SelectBox dropdown;
	/**
	 * The world name getStart uses, fed by the dropdown, the text field and the mode buttons; it
	 * may hold spaces until getStart swaps them for underscores.
	 */
	private String gameName;
	private TextField textField;
	private TextButton delete;
	/**
	 * started and resumed are raised by the Start and Resume clicks and cleared by reset();
	 * getStart also clears started when its checks fail.
	 */
	private boolean started;
	private final SelectBox dropdownRes;
	private TextButton cancel;
	private boolean resumed;
	private Table controlsTable;

	/**
	 * Read only by the constructor and only on Android, so setting it later does not change a menu
	 * that already exists.
	 */
	private static ClickListener rateListener;
	public static void initRateButton(ClickListener listener){
		rateListener = listener;
	}
	private static ClickListener buyListener;
	public static void initBuyButton(ClickListener listener){
		buyListener = listener;
	}
	/**
	 * When set before construction, the constructor adds a share button that passes the current
	 * world's folder name to it.
	 */
	private static MailMultiplayer multiplayer;
	public static void initMultiplayer(MailMultiplayer mult){
		multiplayer = mult;
	}

	public MainMenu(){
		// Keys used: "fov" and "res" hold dropdown indexes, not values, and "zoom" holds a
		// boolean.
		Preferences prefs = Gdx.app.getPreferences("My Preferences");

		// Every position and size below is in these 1000 by 1000 virtual units.
		stage = new Stage(1000f, 1000f, true);
		
		prepSkin = new Skin();
		
		// A single white pixel; every tinted drawable below is newDrawable("white", r, g, b, a) of
		// it, and the pixmap can be disposed once the texture has been created from it.
		Pixmap p = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
		p.setColor(Color.WHITE);
		p.fill();
		whiteTex = new Texture(p);
		prepSkin.add("white", whiteTex);
		p.dispose();
		prepSkin.add("default", Config.get().FONT);

		TextButton.TextButtonStyle textButtonStyle = new TextButton.TextButtonStyle();		
		textButtonStyle.downFontColor = Color.BLACK;
		textButtonStyle.checkedFontColor = Color.BLACK;
		textButtonStyle.fontColor = Color.WHITE;
		textButtonStyle.overFontColor = Color.BLACK;
		// Up and down are fully transparent, so an idle button shows only white text, while the
		// half-white checked background with black text marks the active mode and half-yellow
		// marks hover.
		textButtonStyle.up = prepSkin.newDrawable("white", 1f, 1f, 1f, 0f);
		textButtonStyle.down = prepSkin.newDrawable("white", 1f, 1f, 1f, 0f);
		textButtonStyle.checked = prepSkin.newDrawable("white", 1f, 1f, 1f, 0.5f);
		textButtonStyle.over = prepSkin.newDrawable("white", 1f, 1f, 0f, 0.5f);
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
		
		bgTex = new Texture(Gdx.files.internal("textures/curvymenu.png"));
		bg = new Image(bgTex);
		bg.setPosition(0, 0);
		stage.addActor(bg);
		cursorTex = new Texture(Gdx.files.internal("textures/hand2.png"));
		cursor = new Image(cursorTex);
		cursor.setPosition(0, 0);
		
		bgMenuTex = new Texture(Gdx.files.internal("textures/wood2.jpg"));
		bgMenu = new Image(bgMenuTex);
		bgMenu.setColor(1, 1, 1, 0.7f);
		stage.addActor(bgMenu);
		
		bgInputTex = new Texture(Gdx.files.internal("textures/metal.jpg"));
		bgInput = new Image(bgInputTex);

		// The black copy is added first, so it sits behind the white one, and render places it 4
		// units down and left as a shadow.
		blackTitleLabel = new Label("Craft Field", blackTextStyle); 
		blackTitleLabel.setFontScale(2f);
		stage.addActor(blackTitleLabel);
		titleLabel = new Label("Craft Field", textStyle); 
		titleLabel.setFontScale(2f);
		stage.addActor(titleLabel);
		
		table = new Table();
		table.setTransform(true);
		table.debug();

		SelectBox.SelectBoxStyle selectboxstyle = new SelectBox.SelectBoxStyle();
		selectboxstyle.font = Config.get().FONT;
		selectboxstyle.background = bgInput.getDrawable();
		selectboxstyle.scrollStyle = new ScrollPane.ScrollPaneStyle(bgInput.getDrawable(), prepSkin.newDrawable("white", 1f, 0f, 1f, 0.5f), prepSkin.newDrawable("white", 1f, 0f, 0f, 0.5f), prepSkin.newDrawable("white", 0f, 0f, 0f, 0.5f), prepSkin.newDrawable("white", 1f, 1f, 1f, 0.5f));
		selectboxstyle.listStyle = new List.ListStyle(Config.get().FONT, Color.BLACK, Color.WHITE, prepSkin.newDrawable("white", 1f, 1f, 0f, 0.5f));
 			
		// Starts with one empty item; setLoadList replaces the items right after.
		dropdown = new SelectBox(new String[]{ "" }, selectboxstyle);
		dropdown.addListener(new ChangeListener(){

			@Override
			public void changed(ChangeEvent event, Actor actor) {
				// setLoadList refills the list on resume and when the menu reopens; a typed new
				// name stays.
				if(!newGameSelected) gameName = dropdown.getSelection();
			}});
		// Counts only real worlds, not the empty placeholder, and decides below which mode the
		// menu opens in.
		int listsize = setLoadList();
		gameName = dropdown.getSelection();
		
		TextField.TextFieldStyle style = new TextField.TextFieldStyle();
		style.background = bgInput.getDrawable();
		style.font = Config.get().FONT;
		style.fontColor = new Color(Color.WHITE);
		style.selection = prepSkin.newDrawable("white", 1f, 1f, 0f, 0.5f);
		style.cursor = style.selection;
		style.cursor.setMinWidth(2);
		// This is real text, not a hint: with no saved worlds the constructor copies it into
		// gameName, so starting without typing creates the folder "Insert_name_for_world".
		textField = new TextField("Insert name for world", style);
		textField.setMaxLength(30);
		// Only letters, digits and spaces get in, so after getStart swaps spaces the folder name
		// holds only letters, digits and underscores, at most 30 characters.
		TextField.TextFieldFilter filter = new TextField.TextFieldFilter(){
			public boolean acceptChar(TextField textField, char key) {
				return Character.isLetterOrDigit(key) || key == ' ';
			}};
		textField.setTextFieldFilter(filter);
		// On Ouya, names come from the system text dialog. Its result, filtered by the field, sets
		// both the field and gameName.
		if(Ouya.runningOnOuya){
			final Input.TextInputListener nameListener = new Input.TextInputListener(){
				public void input (String text) {
					textField.setText(text);
					gameName = textField.getText();
				}
				public void canceled () {}
			};
			textField.addListener(new ClickListener(){
				@Override
				public void clicked(InputEvent event, float x, float y) {
					Gdx.input.getTextInput(nameListener, "Please insert world name", "");
				}
			});
		}
		// Keeps gameName in step with the raw text on every keystroke, spaces included.
		textField.setTextFieldListener(new TextField.TextFieldListener(){
			@Override
			public void keyTyped(TextField textField, char key) {
				gameName = textField.getText();
			}
		});
		
		// The layout works on a 12-column grid: this row is 6 plus 6, the dropdown row 9 plus 3,
		// and the name row 12.
		final TextButton newG = new TextButton("New game", prepSkin);
		table.add(newG).height(100).width(200).colspan(6).pad(padding);
		final TextButton loadG = new TextButton("Load game", prepSkin);
		table.add(loadG).height(100).width(200).colspan(6).pad(padding);
		loadG.setChecked(true);
		newGameSelected = false;
		table.row();
		delete = new TextButton("Delete", textButtonStyle);
		delete.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Skips the empty placeholder that setLoadList adds when no world exists.
				if(dropdown.getSelection() != ""){
					// Maps the shown name back to its folder, so "My World" deletes
					// "CraftField/My_World/".
					String name = dropdown.getSelection().replace(' ', '_');
					FileHandle dirHandle = Gdx.files.external("CraftField/"+name+"/");
					if(dirHandle.exists() && dirHandle.isDirectory()){
						dirHandle.deleteDirectory();
						setLoadList();
						// When the deleted world is the one Config holds as the current game, the
						// Resume button is hidden.
						if(Config.get().GAME_NAME.equals(name)){
							cancel.setVisible(false);
						}
						ErrorHandler.show("World deleted!");
					}
				}
			}});
		
		// The cells are kept so that the mode handlers can set a row's height to 0 to collapse it
		// or back to cellHeight to show it.
		final Cell saveCell = table.add(dropdown).width(280).colspan(9);
		final Cell saveDelCell = table.add(delete).width(80).colspan(3);
		table.row();
		final Cell newCell = table.add(textField).width(360).colspan(12);
		table.row();
		
		TextButton share = null;
		if(multiplayer != null){
			share = new TextButton("SHARE THIS WORLD!", textButtonStyle);
			// share is assigned after its null start, so it is not effectively final; the
			// anonymous listeners need these final copies to capture it.
			final TextButton finalShare = share;
			share.addListener(new ClickListener(){
				@Override
				public void clicked(InputEvent event, float x, float y) {
					// Sends the folder form of the current name, e.g. "My World" becomes
					// "My_World".
					multiplayer.send(gameName.replace(' ', '_'));
					// A click on a Button toggles its checked state before this listener runs, so
					// this keeps the share button always highlighted.
					finalShare.setChecked(true);
				}});
			share.setChecked(true);
			table.add(share).colspan(9).pad(20);
			table.row();
		}
		final TextButton finalShare = share;
		
		// With saved worlds the menu opens in Load mode, otherwise in New mode; the settings match
		// the click handlers below, and the later table.pack() does the layout.
		if(listsize > 0){
			loadG.setChecked(true);
			newG.setChecked(false);
			newGameSelected = false;
			gameName = dropdown.getSelection();
			saveCell.height(cellHeight);
			saveDelCell.height(cellHeight);
			dropdown.setVisible(true);
			delete.setVisible(true);
			textField.setDisabled(true);
			if(finalShare != null){
				finalShare.setVisible(true);
			}
			newCell.height(0);
			textField.setVisible(false);
		}
		else{
			loadG.setChecked(false);
			newG.setChecked(true);
			newGameSelected = true;
			gameName = textField.getText();
			saveCell.height(0);
			saveDelCell.height(0);
			dropdown.setVisible(false); 
			delete.setVisible(false);
			textField.setDisabled(false);
			if(finalShare != null){
				finalShare.setVisible(false);
			}
			newCell.height(cellHeight);
			textField.setVisible(true);
		}
		loadG.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				loadG.setChecked(true);
				newG.setChecked(false);
				newGameSelected = false;
				gameName = dropdown.getSelection();
				// Stored with underscores here, though getStart would convert it anyway.
				gameName = gameName.replace(' ', '_');

				saveCell.height(cellHeight);
				saveDelCell.height(cellHeight);
				dropdown.setVisible(true);
				delete.setVisible(true);
				textField.setDisabled(true);
				newCell.height(0);
				textField.setVisible(false);
				if(finalShare != null){
					finalShare.setVisible(true);
				}
				// Row heights changed, so the table has to be measured again and shrunk or grown
				// to fit.
				table.invalidate();
				table.pack();
			}
		});
		newG.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				loadG.setChecked(false);
				newG.setChecked(true);
				newGameSelected = true;
				gameName = textField.getText();
				gameName = gameName.replace(' ', '_');
				saveCell.height(0);
				saveDelCell.height(0);
				dropdown.setVisible(false);
				delete.setVisible(false);
				textField.setDisabled(false);
				newCell.height(cellHeight);
				textField.setVisible(true);
				if(finalShare != null){
					finalShare.setVisible(false);
				}
				table.invalidate();
				table.pack();
			}
		});

		// The stored preference is the index, so the default of 1 gives a field of view of 75.
		String[] values = new String[]{ "60", "75", "90", "110" };
		final SelectBox dropdownFOV = new SelectBox(values, selectboxstyle); 
		dropdownFOV.setSelection(prefs.getInteger("fov", 1));
		// Config gets the saved field of view when the menu is built, not only when the choice
		// changes.
		Config.get().FOV = Integer.valueOf(dropdownFOV.getSelection());
		dropdownFOV.addListener(new ChangeListener(){
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				Config.get().FOV = Integer.valueOf(dropdownFOV.getSelection());
				prefs.putInteger("fov", dropdownFOV.getSelectionIndex());
				prefs.flush();
			}});
		table.add(new Label("Field of View", textStyle)).width(200).height(100).colspan(6).pad(padding);
		table.add(dropdownFOV).width(200).height(cellHeight).colspan(6).pad(padding);
		table.row();
		
		// Config's save size is not written here; it is written by the change handler, which
		// getStart also fires.
		dropdownRes = new SelectBox(new String[]{ "Low", "Medium", "High" }, selectboxstyle); 
		dropdownRes.setSelection(prefs.getInteger("res", 0));
		dropdownRes.addListener(new ChangeListener(){
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				// Index 0 gives 256, 1 gives 512 and 2 gives 1024, used for both SAVE_WIDTH and
				// SAVE_HEIGHT; any other index keeps 512.
				int res = 512;
				switch(dropdownRes.getSelectionIndex()){
				case 0:
					res = 256;
					break;
				case 1:
					res = 512;
					break;
				case 2:
					res = 1024;
					break;
				default:
					break;
				}
				prefs.putInteger("res", dropdownRes.getSelectionIndex());
				prefs.flush();
				// getStart fires this event with started already true, so the notice shows only
				// when the user changes the choice in the menu.
				if(!started){
					ErrorHandler.show("Start a new game to change the resolution.");
				}
				Config.get().SAVE_WIDTH = res;
				Config.get().SAVE_HEIGHT = res;
			}});
		table.add(new Label("Resolution", textStyle)).width(200).height(100).colspan(6).pad(padding);
		table.add(dropdownRes).width(200).height(cellHeight).colspan(6).pad(padding);
		table.row();
		
		SelectBox dropdownZoom = new SelectBox(new String[]{ "Yes", "No" }, selectboxstyle); 
		// A stored true selects index 0, "Yes"; the default with nothing stored is true.
		dropdownZoom.setSelection(prefs.getBoolean(
				"zoom", true)?
				0:
				1);
		Config.get().ENABLE_ZOOM = dropdownZoom.getSelectionIndex() == 0;
		dropdownZoom.addListener(new ChangeListener(){
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				switch(dropdownZoom.getSelectionIndex()){
				case 0:
					Config.get().ENABLE_ZOOM = true;
					break;
				case 1:
					Config.get().ENABLE_ZOOM = false;
					break;
				default:
					break;
				}
				prefs.putBoolean("zoom", Config.get().ENABLE_ZOOM);
				prefs.flush();
			}});
		table.add(new Label("Enable Zoom", textStyle)).width(200).height(100).colspan(6).pad(padding);
		table.add(dropdownZoom).width(200).height(cellHeight).colspan(6).pad(padding);
		table.row();
		
		// This "Resume" button stays hidden until getStart succeeds.
		cancel = new TextButton("Resume", prepSkin);
		cancel.setTransform(true);
		cancel.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				resumed = true;
				// Undoes the checked toggle the click just applied, so the button does not stay
				// highlighted; start does the same below.
				cancel.setChecked(false);
			}});
		
		table.add(cancel).height(100).width(200).colspan(6).center().pad(padding);
		final TextButton start = new TextButton("Start new game", prepSkin);
		start.setTransform(true);
		start.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				started = true;
				start.setChecked(false);
			}});
		
		table.add(start).height(100).width(200).colspan(6).center().pad(padding);
		
		table.pack();
		stage.addActor(table);
		
		// The panel shows Ouya buttons, an Android hint with optional rate and buy buttons, or two
		// keyboard layouts on any other platform.
		controlsTable = new Table();
		controlsTable.add(new Label("Instructions", prepSkin)).height(110).colspan(2);
		controlsTable.row();
		if(Ouya.runningOnOuya){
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
		else if(Gdx.app.getType() == Application.ApplicationType.Android){
			controlsTable.add(new Label("Add a keyboard, Ouya,", prepSkin)).colspan(2);
			controlsTable.row();
			controlsTable.add(new Label("Xbox or PS3 controller", prepSkin)).colspan(2);
			controlsTable.row();
			controlsTable.add(new Label("for local multiplayer!", prepSkin)).colspan(2);
			controlsTable.row();
			
			// The rate and buy buttons appear only if their listeners were registered before this
			// constructor ran.
			if(rateListener != null){
				TextButton.TextButtonStyle rateButtonStyle = new TextButton.TextButtonStyle();		
				rateButtonStyle.downFontColor = Color.GREEN;
				rateButtonStyle.checkedFontColor = Color.BLACK;
				rateButtonStyle.fontColor = Color.BLACK;
				rateButtonStyle.overFontColor = Color.DARK_GRAY;
				rateButtonStyle.up = prepSkin.newDrawable("white", 1f, 1f, 1f, 0.5f);
				rateButtonStyle.down = prepSkin.newDrawable("white", 1f, 1f, 1f, 0.5f);
				rateButtonStyle.checked = prepSkin.newDrawable("white", 1f, 1f, 1f, 0.5f);
				rateButtonStyle.over = prepSkin.newDrawable("white", 1f, 1f, 0f, 0.5f);
				rateButtonStyle.font = prepSkin.getFont("default");
				final TextButton rate = new TextButton("If you enjoy Craft Field,\nplease rate this app,\nby clicking here!\nThanks for the support!", rateButtonStyle);
				rate.addListener(rateListener);
				controlsTable.row();
				controlsTable.add(rate).colspan(2);
				controlsTable.row();
			}
			
			if(buyListener != null){
				TextButton.TextButtonStyle buyButtonStyle = new TextButton.TextButtonStyle();		
				buyButtonStyle.downFontColor = Color.GREEN;
				buyButtonStyle.checkedFontColor = Color.BLACK;
				buyButtonStyle.fontColor = Color.BLACK;
				buyButtonStyle.overFontColor = Color.DARK_GRAY;
				buyButtonStyle.up = prepSkin.newDrawable("white", 0f, 1f, 0f, 0.5f);
				buyButtonStyle.down = prepSkin.newDrawable("white", 0f, 1f, 0f, 0.5f);
				buyButtonStyle.checked = prepSkin.newDrawable("white", 0f, 1f, 0f, 0.5f);
				buyButtonStyle.over = prepSkin.newDrawable("white", 1f, 1f, 0f, 0.5f);
				buyButtonStyle.font = prepSkin.getFont("default");
				final TextButton buy = new TextButton("Dislike the ads?\nGet rid of them with\n the Pro version here.", buyButtonStyle);
				buy.addListener(buyListener);
				controlsTable.row();
				controlsTable.add(buy).colspan(2);
				controlsTable.row();
			}
		}
		else{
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

		// Placed after table.pack(), so the table's size is known; bgMenu matches it, plus
		// padding, and sits behind it because it was added to the stage first.
		table.setPosition(450f, 100);
		bgMenu.setPosition(450f, 100);
		bgMenu.setWidth(table.getWidth()+padding);
		bgMenu.setHeight(table.getHeight());
		controlsTable.setPosition(250f, 500f);
		bg.setHeight(1000f);
		bg.setWidth(1000f);
		
		// The menu takes input focus as soon as it is built.
		setAsInput();
		
		cursor.setPosition(500, 500);
		cursor.setVisible(false);
		// Added last, so it is drawn above every other actor; it stays hidden until viewCursor.
		stage.addActor(cursor);
		
		// Clears the flags and reloads the world list; Resume is hidden because no game has
		// started yet.
		reset();
		cancel.setVisible(false);
	}

	/**
	 * Prepares the menu to be shown again: clears both flags so an earlier click does not count
	 * again, reloads the list so folders made by getStart appear, and unlocks the name field that
	 * resume() locked. The mode and the settings are left as they are.
	 */
	public void reset(){
		started = false;
		resumed = false;
		setLoadList();
		textField.setDisabled(false);
	}
	/**
	 * A z-index past the child count moves the cursor to the end of the stage's children, so it is
	 * drawn on top.
	 */
	public void viewCursor(){
		cursor.setVisible(true);
		cursor.setZIndex(1000000000);
	}
	// The cursor lives in 1000x1000 stage units; events are sent in screen pixels with y pointing down.
	public void moveX(float x){
		// x is subtracted, so positive x moves the cursor left; e.g. x = 1 with a raw delta of
		// 0.016 and a speed of 500 moves 8 units left. A step that would leave 0 to 1000 is
		// dropped, not clamped.
		if(x != 0.0f){
			float newX = cursor.getX()-Gdx.graphics.getRawDeltaTime()*x*Config.get().MENU_CURSOR_SPEED;
			if(!(newX > 1000f) && !(newX < 0.0f)){
				cursor.setX(newX);
				// E.g. cursor (500, 250), an offset of 0 and a 1920 by 1080 window give the screen
				// point (960, 810).
				stage.mouseMoved((int)(cursor.getX()/1000f*Gdx.graphics.getWidth()), (int)((1000f-(cursor.getY()+Config.get().CURSOR_OFFSET_Y))/1000f*Gdx.graphics.getHeight()));
			}
		}
	}
	public void moveY(float y){
		if(y != 0.0f){
			// y is added, so positive y moves the cursor up in stage units.
			float newY = cursor.getY()+Gdx.graphics.getRawDeltaTime()*y*Config.get().MENU_CURSOR_SPEED;
			if(!(newY > 1000f) && !(newY < 0.0f)){
				cursor.setY(newY);
				stage.mouseMoved((int)(cursor.getX()/1000f*Gdx.graphics.getWidth()), (int)((1000f-(cursor.getY()+Config.get().CURSOR_OFFSET_Y))/1000f*Gdx.graphics.getHeight()));
			}
		}
	}
	/**
	 * Sends a touch down and then a touch up at the cursor's screen point, so ClickListeners under
	 * it see a full click.
	 */
	public void press(){
		System.out.println("Press");
		stage.touchDown((int)(cursor.getX()/1000f*Gdx.graphics.getWidth()), (int)((1000f-(cursor.getY()+Config.get().CURSOR_OFFSET_Y))/1000f*Gdx.graphics.getHeight()), 1, 1);
		stage.touchUp((int)(cursor.getX()/1000f*Gdx.graphics.getWidth()), (int)((1000f-(cursor.getY()+Config.get().CURSOR_OFFSET_Y))/1000f*Gdx.graphics.getHeight()), 1, 1);
	}
	/**
	 * With the back key not caught, the system handles it while the menu has input.
	 */
	public void setAsInput(){
		Gdx.input.setCatchBackKey(false);
		Gdx.input.setInputProcessor(stage);
	}

	/**
	 * The title sways along a diagonal: both axes get sin(t * 4) * 25, so x runs from 25 to 75 and
	 * y from 875 to 925, with the shadow 4 units down and left. act runs before draw so the actors
	 * update before they are drawn.
	 */
	public void render(){
		titleLabel.setPosition(50f+MathUtils.sin(Time.getTime()*4f)*25f, 900f+MathUtils.sin(Time.getTime()*4f)*25f);
		blackTitleLabel.setPosition(50f+MathUtils.sin(Time.getTime()*4f)*25f-4, 900f+MathUtils.sin(Time.getTime()*4f)*25f-4);
		
		stage.act(Gdx.graphics.getDeltaTime());
		stage.draw();
	}
	
	/**
	 * The window size is ignored: the stage stays 1000 by 1000 units stretched to the window,
	 * without the aspect lock the constructor asked for.
	 */
	public void resize(int width, int height){
		stage.setViewport(1000f, 1000f, false);
	}
	
	/**
	 * Acts on the current instance, if any; it frees the stage and the textures but does not clear
	 * the instance.
	 */
	public static void dispose(){
		if(instance != null){
			instance.stage.dispose();
			instance.bgTex.dispose();
			instance.bgMenuTex.dispose();
			instance.cursorTex.dispose();
			instance.bgInputTex.dispose();
			instance.whiteTex.dispose();
		}
	}

	/**
	 * When started is set, converts spaces to underscores and checks the name: in New mode "My
	 * World" creates CraftField/My_World/, while an existing folder or an empty name shows an
	 * error, clears started and returns false; in Load mode only an empty name is rejected. On
	 * success it applies the resolution, stores the name in Config, locks the name field and shows
	 * Resume. started stays true, so reset() must clear it before the next call.
	 */
	public boolean getStart() {
		if(started){
			gameName = gameName.replace(' ', '_');
			if(newGameSelected){
				FileHandle file = Gdx.files.external("CraftField/"+gameName+"/");
				if(gameName.length() > 0){
					if(!file.exists()){
						file.mkdirs();
					}
					else{
						ErrorHandler.show("Game name already taken.");
						started = false;
						return false;
					}
				}
				else{
					ErrorHandler.show("Game name can not be empty.");
					started = false;
					return false;
				}
			}
			else{
				if(gameName.length() <= 0){
					ErrorHandler.show("Create a game first.");
					started = false;
					return false;
				}
			}
			// Runs the resolution handler so Config's save size matches the stored choice even if
			// the dropdown was never touched.
			dropdownRes.fire(new ChangeListener.ChangeEvent());
			Config.get().GAME_NAME = gameName;
			resume();
			cancel.setVisible(true);
		}
		return started;
	}
	/**
	 * resumed stays true until reset(), so every call until then locks the field again and returns
	 * true.
	 */
	public boolean getResume() {
		if(resumed){
			resume();
		}
		return resumed;
	}
	/**
	 * Locks the name field while a game runs; reset() unlocks it.
	 */
	public void resume(){
		textField.setDisabled(true);
	}
	/**
	 * Lists the subfolders of the external CraftField directory, shows them with spaces, and
	 * returns the number of real worlds. E.g. folders "My_World" and "Test" plus a file give "My
	 * World" and "Test" and return 2; with none the dropdown gets one empty item and 0 is
	 * returned.
	 */
	public int setLoadList(){
		FileHandle dirHandle = Gdx.files.external("CraftField/");
		Array<String> list = new Array<String>();
		for(FileHandle entry : dirHandle.list()) {
			if(entry.isDirectory()){
				list.add(entry.name().replace('_', ' '));
			}
		}
		
		int worldCount = list.size;
		if(list.size == 0){
			// The dropdown always keeps one item; the empty string is the value that the delete,
			// load and start checks treat as no world.
			list.add("");
		}
		dropdown.setItems(list.toArray());
		return worldCount;
	}
}
