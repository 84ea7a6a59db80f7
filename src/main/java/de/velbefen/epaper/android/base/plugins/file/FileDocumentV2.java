/*
 * Loads articles for the second package format from two JSON arrays read with Jackson. The shapes
 * file fills the per-page map, and the catalogue file fills the section map. initShapes must run
 * first because it builds articleIdToPage, which initCatalogue uses to set each catalogue entry's
 * page to the lowest page its article id appears on. Without a readable shapes file, that map
 * stays null and catalogue pages keep the values read from the file.
 */
package de.velbefen.epaper.android.base.plugins.file;

import android.net.Uri;
import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.backend.model.Article;
import de.velbefen.epaper.android.base.backend.model.Document;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FileDocumentV2 extends AbstractFileDocument {
    /**
     * Maps the number in each shape link's "articleid" query parameter to the smallest page that
     * carries such a link; null when no shapes file was readable.
     */
    private Map<Long, Integer> articleIdToPage;

    public FileDocumentV2(Document document, File root) {
        super(document, root);
    }

    @Override
    protected void initArticles() {
        initShapes();
        initCatalogue();
    }

    private void initShapes() {
        File articlesList = getILFile();
        if (isFileAvailable(articlesList)) {
            // Both maps are created before parsing, so a failed parse leaves them empty or partial
            // instead of null.
            articles = new HashMap<>();
            articleIdToPage = new HashMap<>();
            try {
                ObjectMapper mapper = new ObjectMapper();
                BufferedReader reader = new BufferedReader(new FileReader(articlesList));
                Article[] articles = mapper.readValue(reader, new TypeReference<Article[]>(){});
                for (Article article : articles) {
                    if (article != null) {
                        if (!this.articles.containsKey(article.getPage())) {
                            this.articles.put(article.getPage(), new ArrayList<Article>());
                        }
                        this.articles.get(article.getPage()).add(article);
                        if (!TextUtils.isEmpty(article.getLink())) {
                            // Links with no articleid parameter, or an empty one, are not indexed.
                            final String articleIdParameter = Uri.parse(article.getLink()).getQueryParameter("articleid");
                            if (!TextUtils.isEmpty(articleIdParameter)) {
                                // A non-numeric id throws here and ends the loop. The catch logs
                                // it, and the shapes read so far are kept.
                                final long articleId = Long.parseLong(articleIdParameter);
                                if (articleIdToPage.containsKey(articleId)) {
                                    // Keeps the lowest page. For example, id 77 linked from pages
                                    // 5 and then 3 ends as 77 → 3.
                                    articleIdToPage.put(articleId, Math.min(articleIdToPage.get(articleId), article.getPage()));
                                } else {
                                    articleIdToPage.put(articleId, article.getPage());
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.error("Cannot parse shapes", ex);
            }
        }
    }

    private void initCatalogue() {
        File articlesList = getCatalogueFile();
        if (isFileAvailable(articlesList)) {
            articlesCatalogue = new LinkedHashMap<>();
            try {
                ObjectMapper mapper = new ObjectMapper();
                BufferedReader reader = new BufferedReader(new FileReader(articlesList));
                Article[] articles = mapper.readValue(reader, new TypeReference<Article[]>(){});
                // Catalogue entries are ordered by getOrder, so each section list follows that
                // order. The sort is stable: entries with the same order keep their file order.
                final List<Article> sortedArticles = new ArrayList<>(Arrays.asList(articles));
                Collections.sort(sortedArticles, new Comparator<Article>() {
                    @Override
                    public int compare(Article lhs, Article rhs) {
                        return lhs.getOrder() == rhs.getOrder() ? 0 : lhs.getOrder() > rhs.getOrder() ? 1 : -1;
                    }
                });
                for (Article article : sortedArticles) {
                    if (article != null) {
                        if (articleIdToPage != null && articleIdToPage.containsKey(article.getArticleId())) {
                            // Replaces the page stored in the catalogue file with the first page
                            // found among the shapes, so catalogue entries point at the page where
                            // the article starts.
                            article.setPage(articleIdToPage.get(article.getArticleId()));
                        }
                        // Sections are added in the order first met after sorting, so the map
                        // orders sections by the lowest getOrder value each contains.
                        if (!articlesCatalogue.containsKey(article.getSection())) {
                            List<Article> newSection = new ArrayList<Article>();
                            articlesCatalogue.put(article.getSection(), newSection);
                        }
                        articlesCatalogue.get(article.getSection()).add(article);
                    }
                }
            } catch (Exception ex) {
                Log.error("Cannot parse catalogue", ex);
            }
        }
    }
}
