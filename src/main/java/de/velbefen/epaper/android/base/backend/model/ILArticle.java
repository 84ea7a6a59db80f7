/*
 * Maps JSON for an article with a title, a teaser and a list of typed data blocks that each carry
 * a content string, and ignores unknown keys at every level without logging them. toTextToSpeech
 * joins the parsed text into a single string.
 */
package de.velbefen.epaper.android.base.backend.model;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.velbefen.android.generic.util.Log;

import java.io.IOException;
import java.util.List;

public class ILArticle {

    public List<Data> data;

    public String title;

    public String teaser;

    public static class Data {

        public static class Content {

            public String string;

            @JsonAnySetter
            public void handleUnknown(String key, Object val) {}
        }

        public Content content;

        public String type;

        @JsonAnySetter
        public void handleUnknown(String key, Object val) {}
    }


    /**
     * Uses a new ObjectMapper per call; on an IOException the error is logged and null is
     * returned, so callers must check for null.
     */
    public static ILArticle parseFromJson(String json) {
        ILArticle iLArticle = null;

        ObjectMapper mapper = new ObjectMapper();
        try {
            iLArticle = mapper.readValue(json, ILArticle.class);
        } catch (IOException e) {
            Log.error("Could not parse IL article", e);
        }

        return iLArticle;
    }

    /**
     * Starts with the title and appends each block's content string directly, with no separator;
     * blocks without a content object are skipped.
     */
    public String toTextToSpeech() {
        String text = title;

        for (Data d: data) {
            if (null != d.content)
                text += d.content.string;
        }

        return text;
    }

    @JsonAnySetter
    public void handleUnknown(String key, Object val) {}
}
