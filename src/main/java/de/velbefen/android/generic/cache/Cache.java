/*
 * Turns each link into a file name with Util.getMd5Hash and forwards save, load and remove to a
 * CacheInterface. The storage layer therefore only ever sees hashed names. clearExpiredCache walks
 * the listed cache files and removes each regular file that fails the validity check.
 */
package de.velbefen.android.generic.cache;

import de.velbefen.android.generic.util.Util;

import java.io.File;

public class Cache
{

	private CacheInterface mInterface;
	private CacheConfiguration cacheConfiguration;

	public Cache(CacheInterface cacheInterface, CacheConfiguration config) {
		mInterface = cacheInterface;
		cacheConfiguration = config;
	}

	public void save(String link, byte[] data, long validUntil) {
		mInterface.saveFile(hash(link), data, validUntil);
	}

	public byte[] load(String link, boolean allowExpired) {
		return mInterface.readFile(hash(link), allowExpired);
	}

	public boolean isValid(String link) {
		return mInterface.isValid(link);
	}

	public boolean existsAndIsValid(String link, boolean ignoreExpiration) {
		return mInterface.existsAndIsValid(link, ignoreExpiration);
	}

	private String hash(String link) {
		return Util.getMd5Hash(link);
	}

	public void clearExpiredCache() {
		File[] allFilesAndFolders = mInterface.getCacheFiles();
		for (File f : allFilesAndFolders) { // delete all expired files
			// Directories are skipped, and the names listed are already hashes, so they go to
			// isValid and removeFile unchanged.
			if (f.isFile() && !isValid(f.getName()))
				mInterface.removeFile(f.getName());
		}
	}

	public void remove(String link) {
		mInterface.removeFile(hash(link));
	}

}
