/*
 * Stores cache entries as files under a subclass-supplied root directory and records each entry's
 * expiry in a hidden ".meta" text file there, one "name validUntil" line per save. saveFile writes
 * the content and appends that line. isValid and existsAndIsValid scan the lines for the name and
 * compare the stored time with the current millisecond clock. removeFile drops the matching line
 * before deleting the file. Every meta access first goes through isMetaPrepared, which creates the
 * meta file on demand.
 */
package de.velbefen.android.generic.cache;

import android.content.Context;

import de.velbefen.android.generic.util.FileUtil;
import de.velbefen.android.generic.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;

public abstract class AbstractCache implements CacheInterface {
	private static final String	META_FILENAME							= ".meta";

	protected final Context		context;
	private final File			meta;

	/**
	 * Line-count hint passed to FileUtil.getFileLines; after each read it becomes 110% of the
	 * lines seen, e.g. 100 lines gives 110.
	 */
	private int					metaFileLineCount;
	private final RemoveRecordFromCacheMeta	comparator;

	//
	// c'tor
	//
	public AbstractCache(Context c) {
		context = c;
		// getRootDirectory is called from this constructor, so a subclass must be able to answer
		// it before its own fields are set.
		meta = new File(getRootDirectory(), META_FILENAME);
		comparator = new RemoveRecordFromCacheMeta();
	}

	//
	// private class
	//

	private class RemoveRecordFromCacheMeta implements Comparator<String> {
		@Override public int compare(String lhs, String rhs) {
			// A meta line counts as equal when it begins with the given file name; no ordering is
			// defined, since any other case returns -1.
			return lhs.startsWith(rhs) ? 0 : -1;
		}
		@Override public boolean equals(Object object) {
			return false;
		}
	}

	//
	// public implementation
	//

	@Override
	public String saveFile(String link, byte[] fileContent, long validUntil) {
		String fullPath = FileUtil.saveFile(getRootDirectory(), link, fileContent);

		// If the meta file cannot be prepared, the content is still saved but gets no expiry line,
		// so isValid later reports it as invalid.
		if (isMetaPrepared())
			FileUtil.addFileLine(meta, link + " " + validUntil);

		return fullPath;
	}

	@Override
	public boolean isValid(String filename) {
		return isValid(getFile(filename));
	}

	private boolean isValid(File f) {
		boolean isValid = false;

		if (isMetaPrepared()) {
			List<String> fileLines = FileUtil.getFileLines(meta, metaFileLineCount);
			if (fileLines != null) {
				metaFileLineCount = (int) (fileLines.size() * 1.1F);
				String[] split;
				try {
					for (String line : fileLines) {
						// The first matching line whose time is still in the future makes the file
						// valid; expired matches keep the scan going.
						if (line.startsWith(f.getName())) {
							split = line.split(" ");
							long validUntil = Long.valueOf(split[1]);
							if (System.currentTimeMillis() < validUntil) {
								isValid = true;
								break;
							}
						}
					}
				}
				catch (Exception e) {
				}
			}
		}

		return isValid;
	}

	@Override
	public boolean existsAndIsValid(String filename, boolean ignoreExpiration) {
		File f = getFile(filename);
		// Short-circuits, so the meta file is read only when the file exists, is readable and
		// expiry is not ignored.
		return f.exists() && f.canRead() && (ignoreExpiration || isValid(f));
	}

	private File getFile(String filename) {
		return new File(getRootDirectory(), filename);
	}

	@Override
	public byte[] readFile(String filename, boolean ignoreExpiration) {
		boolean isValid = existsAndIsValid(filename, ignoreExpiration);

		if (isValid) {
			DataInputStream dis = null;
			File f = getFile(filename);
			// The buffer is sized from the file length read before opening, cast to int.
			byte[] buffer = new byte[(int) f.length()];

			try {
				dis = new DataInputStream(new FileInputStream(f));
				dis.readFully(buffer);
				dis.close();
			}
			catch (Exception e) {
				// A failed read yields null, the same result as a missing or expired entry.
				buffer = null;
				Log.error("File - Could not read file into byte[], filename: " + f.getAbsolutePath(), e);
			}
			finally {
				if (dis != null) {
					try {
						dis.close();
					}
					catch (Exception e) {
					}
				}
			}

			return buffer;
		}

		return null;
	}

	@Override
	public File[] getCacheFiles() {
		FilenameFilter filter = new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				// Hides dot-prefixed names, which keeps the ".meta" file out of the entry list.
				return !filename.startsWith(".");
			}
		};

		return getRootDirectory().listFiles(filter);
	}

	@Override
	public void removeFile(String link) {
		Log.debug("Cache - removeFile(), filename: " + link);

		File f = getFile(link);

		// The meta line and the file are removed only when FileUtil.isPathSafeToBeDeleted approves
		// the path.
		if (FileUtil.isPathSafeToBeDeleted(f)) {

			if (isMetaPrepared()) {
				FileUtil.removeLineFromFile(meta, f.getName(), comparator);
			}

			f.delete();
		}
	}

	//
	// meta file stuff
	//

	private boolean isMetaPrepared() {
		if (!meta.exists())
			try {
				Log.debug("Cache - try to create new meta file.");
				meta.createNewFile();
			}
			catch (IOException e) {
				Log.error("Cache - Could not create cache metaFile.", e);
			}

		// True only when the meta file ends up as a readable, writable regular file; a failed
		// creation is logged, not thrown.
		return meta.exists() && meta.isFile() && meta.canRead() && meta.canWrite();
	}

	public abstract File getRootDirectory();

}
