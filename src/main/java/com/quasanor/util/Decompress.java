/*
 * Extracts the zip entries under a city folder into a target directory and reports progress to a
 * downloader task. The constructor creates the target directory. unzip then streams the entries,
 * strips the city prefix, adds a .tile suffix to .png files and writes each one, recording
 * shortened names in a side file named after the zip plus ".done". When it succeeds the zip is
 * deleted. On any error the streams are closed and the method returns without rethrowing, so the
 * caller gets no signal of failure.
 */
package com.quasanor.util;

import android.util.Log;

import com.quasanor.arrivalguides.DownloadGuideActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class Decompress {
	private String _zipFile;
	private String _location;
	private String city;

	public Decompress(String zipFile, String location, String city) {
		_zipFile = zipFile;
		_location = location;
		this.city = city;
		// An empty name makes _dirChecker create _location itself.
		_dirChecker("");
	}

	public void unzip(DownloadGuideActivity.FileDownloader fileDownloader) {
		RandomAccessFile raf = null;
		ZipInputStream zin = null;
		ZipFile zip = null;
		try {
			// Mode "rw" creates the file if it is missing and writes from its start.
			raf = new RandomAccessFile(_zipFile + ".done", "rw");

			FileInputStream fin = new FileInputStream(_zipFile);
			zin = new ZipInputStream(fin);
			ZipEntry ze = null;
			// Opened only to get the entry count for progress. Example: entry 3 of 12 reports
			// 3*100/12 = 25.
			zip = new ZipFile(_zipFile);
			int counter = 0;
			byte[] buffer = new byte[4096];
			String baseDir = new File(_location).getCanonicalPath();
			while ((ze = zin.getNextEntry()) != null) {
				Log.v("Decompress", "Unzipping " + ze.getName());
				counter++;
				fileDownloader.publishProgress(counter * 100 / zip.size());

				// Entries outside the prefix are skipped but still count toward progress. The
				// substring drops the city name and one separator, so city "oslo" turns
				// "oslo/maps/1.png" into "maps/1.png".
				if(ze.getName().startsWith(this.city)) {
					String filename = ze.getName().substring(this.city.length() + 1);
					if (ze.isDirectory()) {
						_dirChecker(filename);
					} else {

						// Example: "maps/1.png" becomes "maps/1.png.tile".
						if (filename.endsWith(".png")) {
							filename = filename + ".tile";
							System.out.println(".tile add " + filename);
						}
						// skip entries that would be written outside the target directory
						String target = new File(_location + filename).getCanonicalPath();
						if (!target.startsWith(baseDir + File.separator)) {
							continue;
						}
						// Removes the last nine characters, which for a renamed tile is
						// ".png.tile", so "maps/1.png.tile" is recorded as "maps/1".
						raf.writeBytes(filename.substring(0,
								filename.length() - 9) + "\n");
						FileOutputStream fout = new FileOutputStream(_location
								+ filename);

						// reading and writing
						BufferedOutputStream bufferOut = new BufferedOutputStream(
								fout, buffer.length);
						int size;
						// Reads only the current entry, and read returns -1 at the end of that
						// entry.
						while ((size = zin.read(buffer, 0, buffer.length)) != -1) {
							bufferOut.write(buffer, 0, size);
						}

						bufferOut.flush();
						bufferOut.close();

						zin.closeEntry();
					}
				}

			}
			raf.close();

			zin.close();
			// The zip is deleted only after every entry has been processed without an exception.
			File file = new File(_zipFile);
			file.delete();
			zip.close();
		} catch (Exception e) {
			Log.e("Decompress", "unzip", e);
			try { raf.close(); zin.close(); zip.close(); } catch (Exception e2) { }
			return;
		}

	}

	/**
	 * Creates the directory and any missing parents when it does not already exist. The result of
	 * mkdirs is not checked.
	 */
	private void _dirChecker(String dir) {
		File f = new File(_location + dir);

		if (!f.isDirectory()) {
			f.mkdirs();
		}
	}
}
