/*
 * Loads articles for the first package format, where the catalogue file is one JSON object whose
 * keys look like "page_order". The keys are sorted with ArticlesKeysComparator, so both maps
 * receive articles by page and then by in-page order. Each article goes into the per-page map and
 * into the section map. The section map keeps sections in the order they first appear.
 */
package de.velbefen.epaper.android.base.plugins.file;

import de.velbefen.android.generic.util.Log;
import de.velbefen.android.generic.util.Util;
import de.velbefen.epaper.android.base.backend.model.Article;
import de.velbefen.epaper.android.base.backend.model.Document;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

public class FileDocumentV1 extends AbstractFileDocument {
    public FileDocumentV1(final Document document, final File root) {
        super(document, root);
    }

    @Override
    protected void initArticles() {
        final File articlesList = getCatalogueFile();
        if (isFileAvailable(articlesList)) {
            // Both maps are created before parsing, so a parse failure leaves them empty or partly
            // filled rather than null.
            articles = new HashMap<Integer, List<Article>>();
            articlesCatalogue = new LinkedHashMap<String, List<Article>>();
            try {
                final JSONObject articles = new JSONObject(Util.readFile(articlesList));
                final Iterator<String> keys = articles.keys();
                final List<String> keysList = new ArrayList<String>();
                while (keys.hasNext()) {
                    keysList.add(keys.next());
                }
                // JSONObject does not keep key order, so this sort is what fixes the order of
                // articles in every list.
                Collections.sort(keysList, new ArticlesKeysComparator());
                for (int i = 0; i < keysList.size(); i++) {
                    final String key = keysList.get(i);
                    final Article article = Article.fromJson(key, articles.getJSONObject(key), this);
                    // Article.fromJson may return null, and such keys are skipped.
                    if (article != null) {
                        if (!this.articles.containsKey(article.getPage())) {
                            this.articles.put(article.getPage(), new ArrayList<Article>());
                        }
                        this.articles.get(article.getPage()).add(article);
                        if (!articlesCatalogue.containsKey(article.getSection())) {
                            List<Article> newSection = new ArrayList<Article>();
                            articlesCatalogue.put(article.getSection(), newSection);
                        }
                        articlesCatalogue.get(article.getSection()).add(article);
                    }
                }
            } catch (Exception ex) {
                Log.error(ex);
            }
        }
    }
}
