/*
 * Contract for file-backed cache storage: entries are addressed by file name, saved with an expiry
 * time, and read back only while valid unless ignoreExpiration is set.
 */
package de.velbefen.android.generic.cache;

import java.io.File;

public interface CacheInterface {

	/**
	 * @param filename
	 * @param fileContent
	 * @return full path of file
	 */
	public String saveFile(String filename, byte[] fileContent, long validUntil);

	public byte[] readFile(String filename, boolean ignoreExpiration);

	public boolean isValid(String filename);

	public boolean existsAndIsValid(String filename, boolean ignoreExpiration);

	public File[] getCacheFiles();

	public void removeFile(String filename);

}
