/*
 * Sends a saved world by mail. The world folder CraftField/<name>/ on external storage is zipped
 * into CraftField/<name>.cff, and that file is attached to an ACTION_SEND intent shown through a
 * chooser. attachContext must be called before send, because the chooser is started from the
 * stored context.
 */
package com.gardeza.CanvasLand;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.gardeza.CraftField.Multiplayer.MailMultiplayer;
import com.gardeza.CraftField.Util.ZipUtil;

public class MailMultiplayerAndroid implements MailMultiplayer {

	private Context context;
	public void attachContext(Context ctx){
		context=ctx;
	}
	@Override
	public void read() {
		
		
	}

	@Override
	public void send(String worldName) {
		// An empty name does nothing; a missing folder, a failed zip or a missing output file only
		// prints a line to standard output.
		if(!worldName.isEmpty()){
			
			FileHandle nameHandle=Gdx.files.external("CraftField/" + worldName + "/");
			if(!nameHandle.exists() || !nameHandle.isDirectory()){
				System.out.println("Not a directory.");
			}else{
				FileHandle outFile=Gdx.files.external("CraftField/" + worldName+".cff");
				
				 // The handle returned by zipFiles replaces the one passed in, and it is the one
				 // checked and attached. The .cff files written here are deleted again when the
				 // game's dispose runs.
				 outFile=ZipUtil.zipFiles(nameHandle,outFile);
				 
				if(outFile==null){
					 System.out.println("Returned null.");
				}else{
					 if(!outFile.exists()){
						 System.out.println("File doesn't exist.");
					 }else{
						 final Intent emailIntent = new android.content.Intent(
                                 android.content.Intent.ACTION_SEND);
							emailIntent.setType("text/plain");
							emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
							            new String[] { "" });
							emailIntent
							            .putExtra(
							                    android.content.Intent.EXTRA_SUBJECT,
							                    "I'm sending a world to see in Craft Field!");
							emailIntent
							            .putExtra(
							                    android.content.Intent.EXTRA_TEXT,
							                    "\n\n--------------------------\nIf you want to view my created world, download Craft Field from the Play Store here:\n\nhttps://play.google.com/store/apps/details?id=com.gardeza.CanvasLand \n\nThen, open the attachment in this message!\n\n\n\nHave fun!\nFor more information, see www.blockgame.example");
							
							Uri uri = Uri.fromFile(outFile.file());
							 emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
							 // FLAG_ACTIVITY_NEW_TASK is needed because the stored context is the
							 // application's base context rather than an Activity.
							 context.startActivity(Intent.createChooser(emailIntent,
								            "Send email...").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						 
					}
				}
			}
		}
        

	}
	@Override
	public void dispose() {
		
	}

}
