/*
 * Holds cache settings, a validity period in milliseconds defaulting to 24 hours (86,400,000 ms),
 * built only through the nested Builder.
 */
package de.velbefen.android.generic.cache;

public class CacheConfiguration
{
	protected long						cacheValidity						= 24 * 60 * 60 * 1000; 		//24h

	protected CacheConfiguration()
	{
	}

	public static class Builder
	{
		private CacheConfiguration	cacheConfiguration;

		public Builder()
		{
			cacheConfiguration = new CacheConfiguration();
		}

		public Builder setCacheValidity(long val)
		{
			cacheConfiguration.cacheValidity = val;
			return this;
		}

		/**
		 * Each builder owns one instance, so repeated build calls return the same object.
		 */
		public CacheConfiguration build()
		{
			return cacheConfiguration;
		}
	}
}
