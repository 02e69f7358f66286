/*
 * Android activity that hosts the game. It goes full screen and gives the shared main menu two
 * things: a store-rating click action and a mail-based multiplayer helper. It then builds the
 * libGDX view around a CanvasLand game with a TouchPadController and lays a banner ad over that
 * view. Last, it checks whether the activity was opened with a shared world file, and if so
 * extracts that file with ZipUtil into a new folder under CraftField/ on external storage, beside
 * the worlds the game saves itself.
 */
package com.gardeza.CanvasLand;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.gardeza.CraftField.CanvasLand;
import com.gardeza.CraftField.Debug.ErrorHandler;
import com.gardeza.CraftField.GUI.MainMenu;
import com.gardeza.CraftField.GameControllers.TouchPadController;
import com.gardeza.CraftField.Util.ZipUtil;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class CanvasLandAndroid extends AndroidApplication {
	private final static String AD_UNIT_ID="YOUR_AD_UNIT_ID";

	  /**
	   * Only the display name column is requested, so getString(0) in importData reads that name.
	   */
	  private static final String[] projection = {
	        MediaStore.Audio.Media.DISPLAY_NAME,
	    };
	  
	private void importData() { 
		Uri data = this.getIntent().getData(); 
		if (data != null) { 
			// The data is cleared from the intent, so a later call with the same intent finds null
			// and does not import the world a second time.
			this.getIntent().setData(null);
			String scheme = data.getScheme();
			boolean isContentUri = ContentResolver.SCHEME_CONTENT.equals(scheme);
			try{
				// Only content URIs are handled; other schemes, such as a plain file URI, are
				// skipped without any message.
				if(isContentUri){
					ContentResolver resolver = getBaseContext().getContentResolver();
					// Query for the display name of the shared file
				    Cursor cursor = resolver.query(data, projection, null,null, null);
				    String name = null;
				    if (cursor != null) {
				      try {
				        if (cursor.moveToFirst()) {
				          name=cursor.getString(0);
				        }
				      } finally {
				        cursor.close();
				      }
				    }
				    
				    String resultBaseFile;
				    if(name==null){
				    	ErrorHandler.log("Name not found");
				    	
				    }else{
				    	ErrorHandler.log(name);
				    	// The name loses everything up to its last forward or back slash, then its
				    	// extension, and spaces become underscores; for example "my world.cff"
				    	// gives the folder name my_world.
				    	int separatorIndex = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
				    	if (separatorIndex >= 0) {
				    		name = name.substring(separatorIndex + 1);
				    	}
				    	int dotIndex = name.lastIndexOf('.');
				    	String baseName = dotIndex < 0 ? name : name.substring(0, dotIndex);
				    	resultBaseFile=baseName.replace(' ', '_');
				    	FileHandle resultFile = Gdx.files.external("CraftField/" + resultBaseFile + "/");
				    	String tmp;
				    	int i = 1;
				    	// The candidates are the base name, then the base name with 1 through 9
				    	// appended (my_world, my_world1 … my_world9). Each candidate adds the
				    	// counter to the base name, not to the previous candidate.
				    	while (resultFile.exists() && i<10) {
							tmp = resultBaseFile + i;
							resultFile = Gdx.files.external("CraftField/" + tmp+ "/");
							i++;
						}
				    	if (resultFile.exists()) {
							ErrorHandler.log("Tried a bunch of folders, but they all exist already.");
						} else {
							InputStream is = resolver.openInputStream(data);
							if (is != null) {
								// The completion popup appears only when extraction reports
								// success.
								if (ZipUtil.extractFiles(is, resultFile)) {
									ErrorHandler.show("Import of world complete!");
								}

							}
						}
				    	
				    }
				    
					
				}
			}catch(FileNotFoundException nfe){
				ErrorHandler.log("Could not open the shared world: " + nfe.getMessage());
			}
			
		} 
	}
	
	 @Override
	    public void onCreate (Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        RelativeLayout layout = new RelativeLayout(this);
	        
	        // requestWindowFeature has to run before setContentView adds content, or Android
	        // throws.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	              WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        
	        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	        
	        // The popup is installed first, so the loading message below and any later import
	        // message have somewhere to show.
	        ErrorHandler.setPopup(new PopupAndroid(this));
	        
	        MainMenu.initRateButton(new ClickListener(){
	        	@Override
				public void clicked(InputEvent event, float x, float y) {
	        		getBaseContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="  + "com.gardeza.CanvasLand")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
	        });
	        MailMultiplayerAndroid multiplayer = new MailMultiplayerAndroid();
	        multiplayer.attachContext(getBaseContext());
	        MainMenu.initMultiplayer(multiplayer);

	        AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
	        cfg.useAccelerometer = false;
	        cfg.useCompass = false;
	        cfg.useWakelock=true;
	        cfg.useGL20 = true;
	        ErrorHandler.show("Loading... Please wait...");

	        // initializeForView also sets up Gdx.files, which importData relies on, so the import
	        // has to come after this call.
	        View gameView = initializeForView(new CanvasLand(new TouchPadController(), false), cfg);

	        AdView adView = new AdView(getBaseContext());
	        adView.setAdSize(AdSize.BANNER);
	        adView.setAdUnitId(AD_UNIT_ID);
	        AdRequest adRequest = new AdRequest.Builder()
	        						.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	                                .addTestDevice("8F1DADD49819E0ED0850728BA92C99E9")
	                                .build();
	        adView.loadAd(adRequest);

	        // The game view is added first and the ad second, so the banner is drawn over the
	        // game, pinned to the top-right corner.
	        layout.addView(gameView);
	        RelativeLayout.LayoutParams adParams =
	                new RelativeLayout.LayoutParams(
	                    RelativeLayout.LayoutParams.WRAP_CONTENT,
	                    RelativeLayout.LayoutParams.WRAP_CONTENT);

	            adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	            adParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

	        
	        layout.addView(adView, adParams);
	        setContentView(layout); 
	        


	        importData();
	    }
}
