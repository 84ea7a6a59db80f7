package de.velbefen.android.generic.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.PictureDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Util {

	private static final String[] SIZE_UNITS = new String[] { "B", "KB", "MB", "GB", "TB" };
	private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

	private Util() {
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes, or null if it cannot be computed.
	 */
	public static String getMd5Hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			Log.error("Util - could not compute MD5 hash", e);
			return null;
		}
	}

	/**
	 * Byte count with a binary unit for memory logging, e.g. 1536 gives "1.5 KB".
	 */
	public static String formatSize(long bytes) {
		return readableFileSize(bytes);
	}

	/**
	 * Human readable size, e.g. 12900000 gives "12.3 MB".
	 */
	public static String readableFileSize(long bytes) {
		if (bytes <= 0) {
			return "0 B";
		}
		int unit = Math.min((int) (Math.log10(bytes) / Math.log10(1024)), SIZE_UNITS.length - 1);
		return new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024, unit)) + " " + SIZE_UNITS[unit];
	}

	public static String formatDate(long timestamp) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timestamp));
	}

	/**
	 * Joins the parts with the separator, skipping null parts.
	 */
	public static String join(String[] parts, String separator) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (part == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(part);
		}
		return sb.toString();
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String readFile(File file) {
		return readFile(file, true);
	}

	/**
	 * The file content as UTF-8 text, or null if it cannot be read. logErrors false keeps a
	 * missing or unreadable file out of the log.
	 */
	public static String readFile(File file, boolean logErrors) {
		DataInputStream dis = null;
		try {
			byte[] buffer = new byte[(int) file.length()];
			dis = new DataInputStream(new FileInputStream(file));
			dis.readFully(buffer);
			return new String(buffer, "UTF-8");
		} catch (Exception e) {
			if (logErrors) {
				Log.error("Util - could not read file: " + file.getAbsolutePath(), e);
			}
			return null;
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Takes the first four numbers of the string as left, top, right, bottom, e.g.
	 * "[[0.1,0.2],[0.5,0.6]]" or "0.1,0.2,0.5,0.6". Null if there are fewer than four.
	 */
	public static RectF rectFromString(String value) {
		if (value == null) {
			return null;
		}
		float[] v = new float[4];
		int i = 0;
		Matcher m = NUMBER.matcher(value);
		while (i < 4 && m.find()) {
			v[i++] = Float.parseFloat(m.group());
		}
		return i == 4 ? new RectF(v[0], v[1], v[2], v[3]) : null;
	}

	public static String rectToString(Rect rect) {
		return rect == null ? "null" : rect.left + "," + rect.top + "," + rect.right + "," + rect.bottom;
	}

	public static RectF createRectFfromRect(Rect rect) {
		return new RectF(rect);
	}

	public static Bitmap pictureDrawable2Bitmap(PictureDrawable drawable) {
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawPicture(drawable.getPicture());
		return bitmap;
	}

	/**
	 * Form-encodes the params ("a=1&b=2"), the inverse of deserializePostParams.
	 */
	public static String serializePostParams(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(Uri.encode(e.getKey())).append('=').append(Uri.encode(e.getValue()));
			}
		}
		return sb.toString();
	}

	public static Map<String, String> deserializePostParams(String serialized) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (serialized != null && serialized.length() > 0) {
			for (String pair : serialized.split("&")) {
				int i = pair.indexOf('=');
				if (i < 0) {
					params.put(Uri.decode(pair), "");
				} else {
					params.put(Uri.decode(pair.substring(0, i)), Uri.decode(pair.substring(i + 1)));
				}
			}
		}
		return params;
	}

	/**
	 * Shows the text as a long toast, times times in a row. Safe to call from any thread.
	 */
	public static void toastMeLonger(final Context context, final String text, final int times) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < times; i++) {
					Toast.makeText(context, text, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
