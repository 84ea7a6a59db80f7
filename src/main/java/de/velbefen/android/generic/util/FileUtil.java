package de.velbefen.android.generic.util;

import de.velbefen.android.generic.app.GenericAppContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class FileUtil {

	/**
	 * Overwrites any existing file of that name. The absolute path is returned even when writing
	 * failed, because errors are only logged.
	 */
	public static String saveFile(File dir, String filename, byte[] bytes) {

		File file = new File(dir, filename);
		FileOutputStream stream = null;

		try {
			stream = new FileOutputStream(file);
			stream.write(bytes);
		} catch (Exception e) {
			Log.error("File - Could not save file, filename: " + filename, e);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception x) {
					// ignore
				}
			}
		}

		return file.getAbsolutePath();
	}

	public static void addFileLine(File file, String line) {

		try {
			// Append mode adds the line at the end and creates the file if it is missing. Each
			// call writes one "\n"-terminated line.
			FileWriter writer = new FileWriter(file, true);
			try {
				writer.write(line + "\n");
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			Log.error("Could not add line to a file: " + file.getAbsolutePath(), e);
		}

	}

	/**
	 * Call this to check if it is kind of safe to delete given path.
	 * @param file
	 * @return true, if it is safe according to implemented rules
	 */
	public static boolean isPathSafeToBeDeleted(File file) {
		boolean deletionAllowed = false;

		// Plain substring test: the package name may appear anywhere in the absolute path. This
		// method only decides; it deletes nothing.
		if (file.getAbsolutePath().contains(GenericAppContext.context().getPackageName())) {
			Log.info("Path can be safely deleted : "+file.getAbsolutePath());
			deletionAllowed = true;
		} else {
			// The new exception is passed only so the log carries the caller's stack trace.
			Log.error("Path is not safe to be deleted. '"+file.getAbsolutePath()+"' doesn't contain package name '"+GenericAppContext.context().getPackageName()+"'", new RuntimeException());
		}

		return deletionAllowed;
	}

	public static List<String> getFileLines(File file) {
		return getFileLines(file, 0);
	}

	/*
	 * Reads all the lines of a file, returns them in a list
	 */
	public static List<String> getFileLines(File file, int estimatedLinesCount) {

		// Returns null on any failure, including a missing file, but an empty list for an empty
		// file.
		InputStream inputStream = null;

		try {
			inputStream = new FileInputStream(file);
			InputStreamReader isReader = new InputStreamReader(inputStream);

			// Reading the file line by line
			BufferedReader buffReader = new BufferedReader(isReader);
			String line = null;
			// 0 keeps the default capacity. A negative estimate makes the constructor throw, which
			// also ends in the null return.
			List<String> lines = (estimatedLinesCount == 0 ? new ArrayList<String>() : new ArrayList<String>(estimatedLinesCount));

			// Loop through all the lines and add each one to the List until you
			// reach the end of file
			do {
				line = buffReader.readLine();
				if (line != null) {
					lines.add(line);
				}
			} while (line != null);

			return lines;
		} catch (Exception e) {
			Log.error("Cannot read file lines for file: " + file.getAbsolutePath(), e);
			return null;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception x) {
					// ignore
				}
			}
		}
	}

	public static void removeLineFromFile(File inFile, String lineToBeDeleted, Comparator<String> comp) {
		// Nothing is written unless the input is a readable regular file.
		if (!inFile.isFile() || !inFile.canRead()) {
			Log.error("Cannot remove line from a file as it cannot be read.");
			return;
		}

		try {
			// construct the new file that will later be renamed to the
			// original file
			File tempFile = new File(inFile.getAbsolutePath() + ".tmp");

			BufferedReader br = new BufferedReader(new FileReader(inFile));
			PrintWriter pw = new PrintWriter(new FileWriter(tempFile));
			String line = null;

			// read from the original file and write to the new
			// unless content matches data to be removed.
			while ((line = br.readLine()) != null) {
				// Every line the comparator reports as equal is dropped, not just the first one.
				if (comp.compare(line, lineToBeDeleted) != 0) {
					pw.println(line);
					pw.flush();
				}
			}

			// Both streams are closed before the delete and rename, so the temp file holds all
			// written lines when it replaces the original.
			pw.close();
			br.close();

			// Delete the original file
			if (!inFile.delete()) {
				Log.error("Could not remove line from file: original file cannot be removed.");
				return;
			}

			// Rename the new file to the filename the original file had.
			if (!tempFile.renameTo(inFile)) {
				System.out.println("Could not remove line from file: temp file cannot be renamed.");
			}

		} catch (Exception e) {
			Log.error("Could not remove line from file: " + inFile.getAbsolutePath(), e);
		}

	}

}
