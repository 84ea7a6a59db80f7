/*
 * Holds a bookmark into a document page (title, page, position, zoom, view mode, timestamps, hash,
 * deletion flag) and moves it between several formats: SQLite cursor rows via fromCursor, Jackson
 * JSON binding through field and setter annotations, org.json output via toJSONObject, and Android
 * Parcels. Timestamps are kept in milliseconds in memory. The server JSON carries them in seconds,
 * so setUpdatedAt multiplies by 1000 and toJSONObject divides by 1000. The Parcel constructor must
 * read arrays in exactly the order and lengths that writeToParcel writes them.
 */
package de.velbefen.epaper.android.base.backend.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.velbefen.android.generic.util.Log;
import de.velbefen.android.generic.util.Util;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.plugins.renderer.AbstractRenderActivity;

import org.json.JSONObject;

public class Bookmark implements Parcelable {
	private long id;
	/**
	 * Bound to the JSON key "text", which toJSONObject also writes.
	 */
	@JsonProperty("text")
	private String title;
	/**
	 * Bound to the JSON key "tag", which toJSONObject also writes.
	 */
	@JsonProperty("tag")
	private long documentRemoteId;
	private int page;
	private double x;
	private double y;
	private boolean layer;
	private double zoom;
	private int orientation;
	/**
	 * Filled from the bookmark_id column in fromCursor, and carried through Parcels but not
	 * written to JSON.
	 */
	private long position;
	/**
	 * Holds a Mode id (1 or 2) as a raw int, so unknown ints from JSON or the database are stored
	 * unchanged.
	 */
	private int mode;
	private String hash;
	private boolean isDeleted;
	private long createdAt;
	/**
	 * Milliseconds; setUpdatedAt converts from seconds, while setLocalUpdatedAt stores its
	 * argument as is.
	 */
	private long updatedAt;
	private String articleFilepath;

	/**
	 * Logs properties the JSON parser does not know.
	 */
	@JsonAnySetter
	public void handleUnknown(String key, Object value) {
		// Only logs and ignores the value, so extra server keys do not stop the rest of the
		// bookmark from binding.
		Log.warn("Bookmark parser found unknown property key: " + key
				+ ", value: " + value);
	}

	public Bookmark() {

	}

	/**
	 * Fills only the fields a newly created local bookmark needs. The hash is an MD5 of the
	 * current time combined with the device UID, which gives each new bookmark a distinct key.
	 * Timestamps are in milliseconds. Page, coordinates, zoom and document id keep their defaults
	 * of 0.
	 */
	public static Bookmark createDefault() {
		Bookmark bookmark = new Bookmark();
		bookmark.setCreatedAt(System.currentTimeMillis());
		bookmark.setDeleted(false);
		bookmark.setHash(Util.getMd5Hash(System.currentTimeMillis()	+ AppContext.getDeviceUid()));
		bookmark.setLayer(false);
		bookmark.setMode(Mode.SINGLE_PAGE.id());
		bookmark.setLocalUpdatedAt(System.currentTimeMillis());
		return bookmark;
	}

	public enum Mode {
		SINGLE_PAGE(1), DOUBLE_PAGE(2);

		private int id;

		Mode(int id) {
			this.id = id;
		}

		public int id() {
			return this.id;
		}
	}

	/**
	 * AUTO picks the mode from the current device orientation, for example landscape gives
	 * DOUBLE_PAGE (id 2). Any other value returns null, which setMode(Mode) ignores, leaving the
	 * stored mode unchanged.
	 */
	public static Mode translateHtmlMode(AbstractRenderActivity.Mode htmlMode) {
		switch (htmlMode) {
		case AUTO:
			return (AppContext.isLandscape() ? Mode.DOUBLE_PAGE : Mode.SINGLE_PAGE);
		case DOUBLE:
			return Mode.DOUBLE_PAGE;
		case SINGLE:
			return Mode.SINGLE_PAGE;
		default:
			return null;
		}
	}

	/**
	 * Each column is read only if the cursor's projection contains it (getColumnIndex returns -1
	 * otherwise). With a partial projection, missing fields keep Java defaults: 0, null or false.
	 */
	public static Bookmark fromCursor(Cursor cursor) {
		Bookmark bookmark = new Bookmark();

		if (cursor.getColumnIndex("bookmark_id") != -1)
			bookmark.setId(cursor.getLong(cursor.getColumnIndex("bookmark_id")));

		if (cursor.getColumnIndex("bookmark_document_id") != -1)
			bookmark.setDocumentRemoteId(cursor.getLong(cursor.getColumnIndex("bookmark_document_id")));

		if (cursor.getColumnIndex("bookmark_created_at") != -1)
			bookmark.setCreatedAt(cursor.getLong(cursor.getColumnIndex("bookmark_created_at")));

		// Database timestamps are already milliseconds, so the local setter is used instead of
		// setUpdatedAt, which would multiply by 1000.
		if (cursor.getColumnIndex("bookmark_udpated_at") != -1)
			bookmark.setLocalUpdatedAt(cursor.getLong(cursor.getColumnIndex("bookmark_udpated_at")));

		if (cursor.getColumnIndex("bookmark_title") != -1)
			bookmark.setTitle(cursor.getString(cursor.getColumnIndex("bookmark_title")));

		if (cursor.getColumnIndex("bookmark_hash") != -1)
			bookmark.setHash(cursor.getString(cursor.getColumnIndex("bookmark_hash")));

		if (cursor.getColumnIndex("bookmark_article_filepath") != -1)
			bookmark.setArticleFilepath(cursor.getString(cursor	.getColumnIndex("bookmark_article_filepath")));

		if (cursor.getColumnIndex("bookmark_page") != -1)
			bookmark.setPage(cursor.getInt(cursor.getColumnIndex("bookmark_page")));

		if (cursor.getColumnIndex("bookmark_orientation") != -1)
			bookmark.setOrientation(cursor.getInt(cursor.getColumnIndex("bookmark_orientation")));

		if (cursor.getColumnIndex("bookmark_id") != -1)
			bookmark.setPosition(cursor.getInt(cursor.getColumnIndex("bookmark_id")));

		if (cursor.getColumnIndex("bookmark_mode") != -1)
			bookmark.setMode(cursor.getInt(cursor.getColumnIndex("bookmark_mode")));

		if (cursor.getColumnIndex("bookmark_layer") != -1)
			bookmark.setLayer(cursor.getInt(cursor.getColumnIndex("bookmark_layer")) == 0 ? false : true);

		if (cursor.getColumnIndex("bookmark_is_deleted") != -1)
			bookmark.setDeleted(cursor.getInt(cursor.getColumnIndex("bookmark_is_deleted")) == 0 ? false : true);

		if (cursor.getColumnIndex("bookmark_zoom") != -1)
			bookmark.setZoom(cursor.getDouble(cursor.getColumnIndex("bookmark_zoom")));

		if (cursor.getColumnIndex("bookmark_x") != -1)
			bookmark.setX(cursor.getDouble(cursor.getColumnIndex("bookmark_x")));

		if (cursor.getColumnIndex("bookmark_y") != -1)
			bookmark.setY(cursor.getDouble(cursor.getColumnIndex("bookmark_y")));

		return bookmark;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getDocumentRemoteId() {
		return documentRemoteId;
	}

	public void setDocumentRemoteId(long documentRemoteId) {
		this.documentRemoteId = documentRemoteId;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public boolean isLayer() {
		return layer;
	}

	public void setLayer(boolean layer) {
		this.layer = layer;
	}

	public double getZoom() {
		return zoom;
	}

	public void setZoom(double zoom) {
		this.zoom = zoom;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public long getPosition() {
		return position;
	}

	public void setPosition(long position) {
		this.position = position;
	}

	public int getMode() {
		return mode;
	}

	/**
	 * This is the setter Jackson uses for "mode"; the enum overload is marked ignored so the two
	 * setters do not clash during binding.
	 */
	@JsonProperty("mode")
	public void setMode(int mode) {
		this.mode = mode;
	}

	@JsonIgnore
	public void setMode(Mode mode) {
		if (mode != null) {
			this.mode = mode.id();
		}
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public long getUpdatedAt() {
		return updatedAt;
	}

	/**
	 * Takes seconds, stores milliseconds.
	 */
	public void setUpdatedAt(long updatedAt) {
		// Example: 1500000000 seconds becomes 1500000000000 ms. Passing milliseconds here would
		// inflate the value a thousandfold.
		this.updatedAt = updatedAt * 1000;
	}

	/**
	 * Set milliseconds!!!
	 */
	public void setLocalUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}

	public String getArticleFilepath() {
		return articleFilepath;
	}

	public void setArticleFilepath(String articleFilepath) {
		this.articleFilepath = articleFilepath;
	}

	/** Parcelable interface */
	public static final Parcelable.Creator<Bookmark> CREATOR = new Parcelable.Creator<Bookmark>() {

		@Override
		public Bookmark createFromParcel(Parcel source) {
			return new Bookmark(source);
		}

		@Override
		public Bookmark[] newArray(int size) {
			return new Bookmark[size];
		}
	};

	/**
	 * Reads fields grouped by type in the same order writeToParcel writes them. The array sizes (3
	 * strings, 5 longs, 3 ints, 2 booleans, 3 doubles) must match the written lengths, or the
	 * typed array reads fail. Adding a field means changing both methods together.
	 */
	public Bookmark(Parcel parcel) {
		// strings
		String[] stringValues = new String[3];
		parcel.readStringArray(stringValues);
		this.title = stringValues[0];
		this.hash = stringValues[1];
		this.articleFilepath = stringValues[2];

		// longs
		long[] longValues = new long[5];
		parcel.readLongArray(longValues);
		this.documentRemoteId = longValues[0];
		this.createdAt = longValues[1];
		this.updatedAt = longValues[2];
		this.position = longValues[3];
		this.id = longValues[4];

		// ints
		int[] ints = new int[3];
		parcel.readIntArray(ints);
		this.orientation = ints[0];
		this.page = ints[1];
		this.mode = ints[2];

		// booleans
		boolean[] booles = new boolean[2];
		parcel.readBooleanArray(booles);
		this.layer = booles[0];
		this.isDeleted = booles[1];

		// doubles
		double[] doubles = new double[3];
		parcel.readDoubleArray(doubles);
		this.zoom = doubles[0];
		this.x = doubles[1];
		this.y = doubles[2];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// strings
		dest.writeStringArray(new String[] { this.title, this.hash, this.articleFilepath });

		// longs
		dest.writeLongArray(new long[] { this.documentRemoteId, this.createdAt, this.updatedAt, this.position, this.id });

		// ints
		dest.writeIntArray(new int[] { this.orientation, this.page, this.mode });

		// boolean
		dest.writeBooleanArray(new boolean[] { this.layer, this.isDeleted });

		// double
		dest.writeDoubleArray(new double[] { this.zoom, this.x, this.y });
	}
	/** Parcelable interface ende */

	/**
	 * Compatibility to json serializers...
	 */
	public static class PojoWrapper {
		/**
		 * Lets Jackson bind a JSON object whose "bookmarks" key holds an array of bookmarks.
		 */
		public Bookmark[] bookmarks;

		public PojoWrapper() {
		}
	}

	@Override
	public String toString() {
		// Produces the same JSON sent to the server, so logging a bookmark shows its wire form.
		return toJSONObject().toString();
	}

	public JSONObject toJSONObject() {
		JSONObject jsonObject = new JSONObject();

		// If any put throws, the error is logged and the partially filled object is still
		// returned.
		try {
			jsonObject.put("text", this.title);
			jsonObject.put("tag", this.documentRemoteId);
			// Rounds to six decimals: Math.round gives a long, the cast makes the division
			// floating point. Example: 0.123456789 becomes 123457, then 0.123457.
			jsonObject.put("x", (double) Math.round(this.x * 1000000) / 1000000);
			jsonObject.put("y", (double) Math.round(this.y * 1000000) / 1000000);
			jsonObject.put("zoom", (double) Math.round(this.zoom * 1000000) / 1000000);
			jsonObject.put("mode", this.mode);
			// Sends the current time in seconds rather than the stored updatedAt field.
			jsonObject.put("updated_at", System.currentTimeMillis() / 1000);
			jsonObject.put("page", this.page);
			jsonObject.put("deleted", this.isDeleted);
			jsonObject.put("layer", this.layer);
			jsonObject.put("hash", this.hash);
			jsonObject.put("orientation", this.orientation);
			// createdAt is held in milliseconds, so integer division yields whole seconds, for
			// example 1500000000999 becomes 1500000000.
			jsonObject.put("created_at", this.createdAt / 1000);
		} catch (Exception e) {
			Log.error("Bookmark.toString() error", e);
		}

		return jsonObject;
	}
}
