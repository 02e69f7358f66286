/*
 * Feeds the activity a shared .cff world as a mail attachment and checks what lands in the
 * external CraftField folder. open registers a fake content provider under the attachment URI's
 * authority and starts the activity with a VIEW intent for it, so the activity reads the display
 * name and bytes from that provider during setup. The tests cover which zip entries are unpacked,
 * how a spaced name maps to a folder, and how a taken folder name gets a number.
 */
package com.gardeza.CanvasLand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class WorldImportTest extends LauncherTestBase {
	private static final String DONE = "Import of world complete!";

	/** A mail app's attachment: its display name and its bytes. */
	public static class Attachment extends ContentProvider {
		/**
		 * Both are set by open after the provider is created and before the activity starts, so
		 * they are never null when read.
		 */
		String name;
		byte[] bytes;

		@Override public boolean onCreate() { return true; }

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A single row with only the display-name column, whatever the projection asks for.
			MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			cursor.addRow(new Object[] { name });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) {
			try {
				// Each open writes the bytes to a fresh temp file and hands out a read-only
				// descriptor for it.
				File file = File.createTempFile("attachment", ".bin");
				Files.write(file.toPath(), bytes);
				return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override public String getType(Uri uri) { return "application/octet-stream"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** A zip whose entries hold their own names as bytes. */
	static byte[] zip(String... entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String entry : entries) {
				zip.putNextEntry(new ZipEntry(entry));
				zip.write(entry.getBytes("UTF-8"));
			}
		}
		return bytes.toByteArray();
	}

	static CanvasLandAndroid open(String name, byte[] bytes) {
		// The authority must match the host of the intent's URI so the resolver finds this
		// provider.
		Attachment attachment = Robolectric.buildContentProvider(Attachment.class).create("mail.example").get();
		attachment.name = name;
		attachment.bytes = bytes;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://mail.example/attachment/7"));
		return Robolectric.buildActivity(CanvasLandAndroid.class, intent).setup().get();
	}

	static String[] list(File dir) {
		String[] names = dir.list();
		// File.list has no set order, so names are sorted before array comparison; the folder must
		// exist, since list returns null otherwise.
		Arrays.sort(names);
		return names;
	}

	@Test
	public void unpacksOnlyChnkAndSavEntriesIntoANewWorld() throws Exception {
		File worlds = worlds();
		// The world list shows underscores as spaces, so a name with spaces lands under underscores.
		CanvasLandAndroid activity = open("my island.cff",
				zip("-3.chnk", "position.sav", "readme.txt", "../escape.sav", "..chnk"));

		File island = new File(worlds, "my_island");
		// Of five entries only -3.chnk and position.sav are unpacked: readme.txt, ../escape.sav
		// and ..chnk are all left out.
		assertArrayEquals(new String[] { "-3.chnk", "position.sav" }, list(island));
		assertArrayEquals("-3.chnk".getBytes("UTF-8"), Files.readAllBytes(new File(island, "-3.chnk").toPath()));
		// The .. entry must not reach the worlds folder itself.
		assertFalse(new File(worlds, "escape.sav").exists());
		assertTrue(ShadowToast.showedToast(DONE));
		assertNull(activity.getIntent().getData());
	}

	@Test
	public void takenNamesGetTheFirstFreeNumber() throws Exception {
		File worlds = worlds();
		new File(worlds, "island").mkdir();
		new File(worlds, "island1").mkdir();
		open("island.cff", zip("position.sav"));

		// island and island1 are taken, so the import goes to island2 and leaves island empty.
		assertEquals(0, list(new File(worlds, "island")).length);
		assertArrayEquals(new String[] { "position.sav" }, list(new File(worlds, "island2")));
		assertTrue(ShadowToast.showedToast(DONE));
	}

	@Test
	public void noImportWhenTheNameAndNumbersOneToNineAreTaken() throws Exception {
		File worlds = worlds();
		new File(worlds, "island").mkdir();
		for (int i = 1; i <= 9; i++) {
			new File(worlds, "island" + i).mkdir();
		}
		open("island.cff", zip("position.sav"));

		// island plus island1 to island9 make ten folders; with the whole range taken nothing is
		// added and no done toast shows.
		assertEquals(10, worlds.list().length);
		assertEquals(0, list(new File(worlds, "island9")).length);
		assertFalse(ShadowToast.showedToast(DONE));
	}
}
