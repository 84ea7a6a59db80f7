package de.velbefen.epaper.android.base.backend.model;

import android.graphics.RectF;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.plugins.file.AbstractFileDocument;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Article of an issue as read from the package JSON: a catalogue entry (articles.json) and a tap
 * area on a page (shapes.json). Both files use the same keys.
 */
public class Article {

    @JsonProperty
    private long articleId;
    @JsonProperty
    private long issue;
    private int page;
    @JsonProperty
    private int order;
    @JsonProperty
    private String section;
    @JsonProperty
    private String title;
    /**
     * Delivered as html.
     */
    @JsonProperty
    private String teaser;
    @JsonProperty
    private Image image;
    @JsonProperty
    private String link;
    /**
     * Fractions of the page (0..1), set from "coo".
     */
    private RectF coordinates;

    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
        Log.warn("Parser found unknown property key: " + key + ", value: " + value);
    }

    /**
     * Builds an article of the old catalogue format, a JSON object keyed "page_order" (see
     * AbstractFileDocument.ArticlesKeysComparator) whose values carry the same keys as the new
     * format. Page and order come from the key. Returns null for a key without a numeric page, so
     * the remaining entries are still read. The file document is not needed for the values read
     * here.
     */
    public static Article fromJson(String key, JSONObject json, AbstractFileDocument fileDocument) throws IOException {
        final String[] keyParts = key.split("_");
        final int page;
        final int order;
        try {
            page = Integer.parseInt(keyParts[0]);
            order = keyParts.length > 1 ? Integer.parseInt(keyParts[1]) : -1;
        } catch (NumberFormatException e) {
            Log.warn("Article skipped, catalogue key not parsable: " + key);
            return null;
        }

        final Article article = new ObjectMapper().readValue(json.toString(), Article.class);
        article.page = page;
        article.order = order;
        return article;
    }

    /**
     * The name of the article content file inside the catalogue directory, in the format of the
     * mod config.
     */
    public static String assembleArticleFilename(int page, long articleId) {
        return AppContext.modConfig().formatArticleFilename("" + articleId, "" + page);
    }

    /**
     * Expects val[0] = {left, top} and val[1] = {right, bottom}, like SearchResult.setCoo.
     */
    public void setCoo(float[][] val) {
        coordinates = new RectF(val[0][0], val[0][1], val[1][0], val[1][1]);
    }

    public long getArticleId() {
        return articleId;
    }

    public long getIssue() {
        return issue;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getOrder() {
        return order;
    }

    public String getSection() {
        return section;
    }

    public String getTitle() {
        return title;
    }

    public String getTeaser() {
        return teaser;
    }

    public Image getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }

    public RectF getCoordinates() {
        return coordinates;
    }

    /**
     * The article content file, as opened by the news view.
     */
    public String getFilename() {
        return assembleArticleFilename(page, articleId);
    }
}
