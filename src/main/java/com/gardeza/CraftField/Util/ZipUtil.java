package com.gardeza.CraftField.Util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.StreamUtils;
import com.gardeza.CraftField.Debug.ErrorHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	/**
	 * A list of files that are allowed to be read in a save file
	 */
	public static final String[] allowedExtensions = { ".chnk", ".sav" };

	/**
	 * Extract all the files contained in a zip InputStream to a folder
	 * 
	 * @param inputStream
	 *            The zip InputStream
	 * @param destFolder
	 *            The destination folder
	 * @return false when reading the archive failed
	 */
	public static boolean extractFiles(InputStream inputStream, FileHandle destFolder) {
		byte[] buf = new byte[1024];
		ZipInputStream zis = null;
		try {
			File destFile = destFolder.file();
			if (!destFile.exists()) {
				destFile.mkdir();
			}
			zis = new ZipInputStream(inputStream);
			ZipEntry ze = zis.getNextEntry();
			while (ze != null) {
				String fileName = ze.getName();
				FileHandle newFile = Gdx.files.external(destFolder + File.separator + fileName);

				boolean allowed = false;
				// Checks for file allowance
				for (String ext : allowedExtensions) {
					// The extension runs from the last dot, e.g. "r.0.chnk" gives ".chnk"; a name
					// without a dot stays whole and matches nothing.
					String filext = fileName.substring(Math.max(0, fileName.lastIndexOf(".")));
					ErrorHandler.log(filext);
					if (filext.equalsIgnoreCase(ext)) {
						allowed = true;
						break;
					}
				}
				// Entries must not escape the destination folder
				if (allowed && !fileName.contains("..")) {
					ErrorHandler.log("File unzip : " + newFile.name());
					// write(false) overwrites any existing file of the same name.
					OutputStream fos = newFile.write(false);
					try {
						int len;
						// read stops at the end of the current entry, and getNextEntry skips the
						// unread bytes of rejected entries.
						while ((len = zis.read(buf)) > 0) {
							fos.write(buf, 0, len);
						}
					} finally {
						fos.close();
					}
				} else {
					ErrorHandler.log("Unallowed file: " + fileName);
				}
				ze = zis.getNextEntry();
			}
			zis.closeEntry();
			zis.close();
			System.out.println("Done");
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			StreamUtils.closeQuietly(zis);
		}
	}

	/**
	 * Makes a zip file from a given folder
	 * 
	 * @param srcFolder
	 *            The folder to zip
	 * @param destZipFile
	 *            The destination zip archive
	 * @return A FileHandle of the zipfile
	 */
	public static FileHandle zipFiles(FileHandle srcFolder, FileHandle destZipFile) {
		FileHandle result = null;
		try {
			try {
				System.out.println("Program Start zipping the given files");
				System.out.println(srcFolder.path());
				System.out.println(destZipFile.path());
				zipFolder(srcFolder.file(), destZipFile.file());
				System.out.println("Given files are successfully zipped");
				result = destZipFile;

			} catch (Exception e) {
				System.out.println("Some Errors happned during the zip process");
				// A failed archive is removed so callers never see a partial zip and get null
				// instead.
				if (destZipFile.exists())
					destZipFile.delete();

			}
		} catch (Throwable e) {
			// any other failure is ignored and yields null
		}
		return result;
	}

	/**
	 * Zips a folder to a zip archive
	 * 
	 * @param srcFolder
	 *            The folder to zip
	 * @param destZipFile
	 *            The destination zip archive
	 * @throws Exception
	 */
	private static void zipFolder(File srcFolder, File destZipFile) throws Exception {
		FileOutputStream fileWriter = new FileOutputStream(destZipFile);
		ZipOutputStream zip = new ZipOutputStream(fileWriter);
		try {
			/* get the list of files in directory */
			for (File fil : srcFolder.listFiles()) {
				addFileToZip(fil, zip);
			}
			zip.flush();
		} finally {
			zip.close();
		}
	}

	/**
	 * Adds a file to a zip archive
	 * 
	 * @param folder
	 *            The file to add
	 * @param zip
	 *            The ZipOutputStream
	 * @throws Exception
	 */
	private static void addFileToZip(File folder, ZipOutputStream zip) throws Exception {
		if (folder.isDirectory()) {
			// sub-folders are skipped
		} else {
			// if file is only a file then check the extension if it's allowed

			// Gets the extension of the file
			String filext = folder.getName().substring(Math.max(0, folder.getName().lastIndexOf(".")));

			boolean allowed = false;
			// Checks for file allowance
			for (String ext : allowedExtensions) {
				if (filext.equalsIgnoreCase(ext)) {
					allowed = true;
					break;
				}
			}

			if (allowed) {
				byte[] buf = new byte[1024];
				/* get the input file stream */
				FileInputStream in = new FileInputStream(folder);
				try {
					// Entries use the bare file name, so the archive is flat and extractFiles writes
					// them straight into its destination folder.
					zip.putNextEntry(new ZipEntry(folder.getName()));
					int len;
					while ((len = in.read(buf)) > 0) {
						zip.write(buf, 0, len);
					}
				} finally {
					in.close();
				}
			}

		}

	}
}
