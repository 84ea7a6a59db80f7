package de.velbefen.android.generic.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import de.velbefen.android.generic.tasks.AbstractHttpAsyncTask;
import de.velbefen.android.generic.tasks.HttpAsyncTaskConfiguration;
import de.velbefen.android.generic.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * Loads images by URL through {@link AbstractHttpAsyncTask}, so they are kept in the configured
 * {@link Cache} and come from there while valid (or when the connection fails).
 */
public class ImageCache {

	public interface OnImageLoadedInterface {
		/**
		 * @param bitmap null if the image could not be loaded
		 */
		void onImageLoaded(String url, Bitmap bitmap);
	}

	private final HttpAsyncTaskConfiguration configuration;

	public ImageCache(HttpAsyncTaskConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Loads in the background; the listener is called on the UI thread.
	 */
	public void displayImage(String url, OnImageLoadedInterface listener) {
		displayImage(url, null, listener);
	}

	public void displayImage(String url, ImageView imageView) {
		displayImage(url, imageView, null);
	}

	/**
	 * Loads in the background, sets a loaded bitmap into the image view (if given) and then calls
	 * the listener (if given) on the UI thread.
	 */
	public void displayImage(String url, ImageView imageView, OnImageLoadedInterface listener) {
		new ImageTask(url, imageView, listener, 0, 0).executeOnSeparateThread();
	}

	/**
	 * Loads on the calling thread; the listener has been called when this returns. The bitmap is
	 * scaled down to fit maxWidth x maxHeight.
	 *
	 * @param allowExpired an expired cached copy is used without asking the network
	 */
	public void displayImageNow(String url, OnImageLoadedInterface listener, boolean allowExpired, int maxWidth, int maxHeight) {
		if (allowExpired) {
			byte[] data = configuration.getCache().load(url, true);
			if (data != null) {
				listener.onImageLoaded(url, decode(data, maxWidth, maxHeight));
				return;
			}
		}
		new ImageTask(url, null, listener, maxWidth, maxHeight).executeOnCurrentThread();
	}

	/**
	 * @return the bitmap stored under the key, or null
	 */
	public Bitmap findImageInCache(String key, boolean allowExpired) {
		byte[] data = configuration.getCache().load(key, allowExpired);
		return data != null ? decode(data, 0, 0) : null;
	}

	/**
	 * Stores the bitmap under the key on the calling thread.
	 *
	 * @param validity ms the entry stays valid, 0 for no expiry
	 */
	public void storeImageInCacheNow(String key, int validity, Bitmap bitmap) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
		long validUntil = validity == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + validity;
		configuration.getCache().save(key, bos.toByteArray(), validUntil);
	}

	/**
	 * Decodes the image, subsampled to fit maxWidth x maxHeight if both are above 0.
	 */
	private static Bitmap decode(byte[] data, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (maxWidth > 0 && maxHeight > 0) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int sampleSize = 1;
			while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
				sampleSize *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (bitmap == null) {
			Log.warn("ImageCache - could not decode image");
		}
		return bitmap;
	}

	private class ImageTask extends AbstractHttpAsyncTask<Bitmap> {
		private final ImageView imageView;
		private final OnImageLoadedInterface listener;
		private final int maxWidth;
		private final int maxHeight;

		ImageTask(String url, ImageView imageView, OnImageLoadedInterface listener, int maxWidth, int maxHeight) {
			super(url, configuration);
			this.imageView = imageView;
			this.listener = listener;
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
		}

		@Override
		protected Bitmap extendedPostDoInBackground(byte[] response) {
			return response != null ? decode(response, maxWidth, maxHeight) : null;
		}

		@Override
		public void onSuccess(Bitmap bitmap) {
			if (imageView != null) {
				imageView.setImageBitmap(bitmap);
			}
			if (listener != null) {
				listener.onImageLoaded(url, bitmap);
			}
		}

		@Override
		public void onFailed(FailHolder failHolder, Bitmap bitmap) {
			if (listener != null) {
				listener.onImageLoaded(url, null);
			}
		}
	}
}
