/*
 * Checks the sending side of mail sharing: the MailMultiplayer that the activity puts into
 * MainMenu zips a world folder into a .cff file beside it and starts a chooser with a send intent,
 * and does nothing for names that are not folders.
 */
package com.gardeza.CanvasLand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.gardeza.CraftField.GUI.MainMenu;
import com.gardeza.CraftField.Multiplayer.MailMultiplayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class WorldShareTest extends LauncherTestBase {
	private MailMultiplayer share;
	private ShadowApplication app;

	@Before
	public void start() throws Exception {
		// Starting the activity fills MainMenu's static multiplayer field, which is read here by
		// reflection.
		Robolectric.buildActivity(CanvasLandAndroid.class).setup();
		share = (MailMultiplayer) field(MainMenu.class, null, "multiplayer");
		app = shadowOf(RuntimeEnvironment.getApplication());
	}

	@Test
	public void sendZipsTheWorldAndOffersItToAMailApp() throws Exception {
		File world = new File(worlds(), "island");
		world.mkdir();
		// Three files, one of them not a world file, each holding its own name.
		for (String name : new String[] { "-3.chnk", "position.sav", "notes.txt" }) {
			Files.write(new File(world, name).toPath(), name.getBytes("UTF-8"));
		}
		share.send("island");

		File cff = new File(worlds(), "island.cff");
		Set<String> entries = new TreeSet<String>();
		try (ZipFile zip = new ZipFile(cff)) {
			for (ZipEntry e : Collections.list(zip.entries())) {
				entries.add(e.getName());
			}
		}
		// Only the .chnk and .sav files go into the zip; the TreeSet gives a sorted, fixed string
		// to compare.
		assertEquals("[-3.chnk, position.sav]", entries.toString());

		Intent chooser = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries FLAG_ACTIVITY_NEW_TASK and wraps the ACTION_SEND intent, whose
		// stream is the .cff file's file URI.
		assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(Uri.fromFile(cff), mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void sendOfANameThatIsNoFolderStartsNothing() throws Exception {
		// flat is a plain file and nowhere does not exist; neither may start an activity or leave
		// a .cff file behind.
		new File(worlds(), "flat").createNewFile();
		share.send("flat");
		share.send("nowhere");

		assertNull(app.getNextStartedActivity());
		assertFalse(new File(worlds(), "flat.cff").exists());
		assertFalse(new File(worlds(), "nowhere.cff").exists());
	}
}
