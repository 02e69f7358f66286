/*
 * Builds a world folder with a chunk, a position save and a text file, zips it into a .cff file
 * beside it, and extracts the zip into a copy folder. The test passes only if the copy holds just
 * the two save files, with their bytes and text unchanged.
 */
package com.gardeza.CraftField.Util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl.LwjglFiles;
import com.badlogic.gdx.files.FileHandle;

public class ZipUtilTest {

	@Test
	public void aWorldZippedAndUnpackedComesBackWithOnlyItsSaveFiles() {
		// The LWJGL file backend is created only when nothing has set Gdx.files, so the test runs
		// without starting the app.
		if (Gdx.files == null) Gdx.files = new LwjglFiles();
		// The nanoTime suffix keeps each run's folders apart.
		FileHandle world = Gdx.files.external("CraftField/zipped world " + System.nanoTime());
		// -128 and 127 cover both ends of the signed byte range.
		world.child("-3.chnk").writeBytes(new byte[] { 1, 2, 3, -128, 127 }, false);
		world.child("position.sav").writeString("-3", false);
		world.child("notes.txt").writeString("not a save file", false);
		FileHandle cff = Gdx.files.external(world.path() + ".cff");

		FileHandle zip = ZipUtil.zipFiles(world, cff);
		FileHandle copy = Gdx.files.external(world.path() + " copy");
		ZipUtil.extractFiles(zip.read(), copy);

		String[] names = new String[copy.list().length];
		for (int i = 0; i < names.length; i++) names[i] = copy.list()[i].name();
		// list() gives no fixed order, so the names are sorted before comparing.
		Arrays.sort(names);
		assertArrayEquals(new String[] { "-3.chnk", "position.sav" }, names);
		assertArrayEquals(world.child("-3.chnk").readBytes(), copy.child("-3.chnk").readBytes());
		assertEquals("-3", copy.child("position.sav").readString());
	}
}
