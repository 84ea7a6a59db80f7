package de.velbefen.android.generic.tasks;

import de.velbefen.android.generic.cache.Cache;

/**
 * Per-task HTTP options: the cache for GET responses and how long a cached response stays valid.
 */
public class HttpAsyncTaskConfiguration {

	/**
	 * User-Agent header sent with every request of an {@link AbstractHttpAsyncTask}.
	 */
	public static String defaultUserAgent;

	Cache cache;
	/**
	 * true: a response's Expires header, when present, sets the validity instead of cachePeriod.
	 */
	boolean useHeaderExpiresAt = true;
	/**
	 * Validity of a cached response in ms. With 0 the copy is only a fallback for connection
	 * problems.
	 */
	long cachePeriod;

	protected HttpAsyncTaskConfiguration() {
	}

	public Cache getCache() {
		return cache;
	}

	/**
	 * The time in epoch ms until which a response fetched now stays valid.
	 */
	long getValidUntil(long expiresHeader) {
		if (useHeaderExpiresAt && expiresHeader > 0) {
			return expiresHeader;
		}
		return System.currentTimeMillis() + cachePeriod;
	}

	public static class Builder {
		private final HttpAsyncTaskConfiguration configuration = new HttpAsyncTaskConfiguration();

		public Builder setCache(Cache cache) {
			configuration.cache = cache;
			return this;
		}

		public Builder setUseHeaderExpiresAt(boolean useHeaderExpiresAt) {
			configuration.useHeaderExpiresAt = useHeaderExpiresAt;
			return this;
		}

		public Builder setCachePeriod(long cachePeriod) {
			configuration.cachePeriod = cachePeriod;
			return this;
		}

		public HttpAsyncTaskConfiguration build() {
			return configuration;
		}
	}
}
