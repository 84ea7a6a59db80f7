/*
 * Holds one search hit filled in by Jackson: JSON properties arrive through the setters, unknown
 * keys are only logged, and the HTML highlight becomes a styled description. Coordinates come
 * either as a string or as a two-point array, the later setter winning. The id and page feed the
 * article file name built by the module configuration.
 */
package de.velbefen.epaper.android.base.backend.model;

import android.graphics.RectF;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import de.velbefen.android.generic.util.Log;
import de.velbefen.android.generic.util.Util;
import de.velbefen.epaper.android.base.app.AppContext;

public class SearchResult {

	private long id;
	private int page;
	private String link;
	private String title;
	private String teaser;
	/**
	 * "highlight" is delivered as html
	 */
	private String highlight;
	private Spanned description;
	private RectF coordinates;
	private Document document;

	/**
	 * Jackson sends every property that has no matching setter here, so new server fields produce
	 * a warning instead of failing the parse.
	 */
	@JsonAnySetter
	public void handleUnknown(String key, Object value) {
		Log.warn("Parser found unknown property key: " + key + ", value: " + value);
	}

	public void setIssue(Document doc) {
		this.document = doc;
	}

	public void setCoordinates(String val) {
		coordinates = Util.rectFromString(val);
	}

	/**
	 * Reads val as two corner points, e.g. [[10,20],[110,60]] gives left 10, top 20, right 110,
	 * bottom 60; fewer than two rows or two values per row throws an index exception.
	 */
	public void setCoo(float[][] val) {
		coordinates = new RectF(val[0][0], val[0][1], val[1][0], val[1][1]);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public RectF getCoordinates() {
		return coordinates;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getHighlight() {
		return highlight;
	}

	public void setHighlight(String highlight) {
		// An empty or null highlight leaves any earlier description untouched; otherwise the
		// parsed HTML replaces it.
		if (!TextUtils.isEmpty(highlight)) {
			setDescription(Html.fromHtml(highlight));
		}
		this.highlight = highlight;
	}

	public String getTeaser() {
		return teaser;
	}

	public void setTeaser(String teaser) {
		this.teaser = teaser;
	}

	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	public Spanned getDescription() {
		return description;
	}

	public void setDescription(Spanned description) {
		this.description = description;
	}

	public String getArticleFilename() {
		return AppContext.modConfig().formatArticleFilename("" + id, "" + page);
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}
}
