/*
 * Contract the catalogue's host activity fulfils for CatalogueFragmentHelper: it supplies the
 * document, its files and the catalogue data, and it receives article and section clicks.
 */
package de.velbefen.epaper.android.base.catalogue;

import de.velbefen.epaper.android.base.backend.model.Article;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.plugins.file.AbstractFileDocument;

import java.util.List;
import java.util.Map;

public interface CatalogueFragmentInterface {
    Document getDocument();
    AbstractFileDocument getFileDocument();
    void getCatalogueItems(AbstractFileDocument.OnJsonDataReadyListener<Map<String, List<Article>>> listener);
    void catalogueItemClicked(Article item);
    void passGroupPositionClicked(int groupPosition);
    void onGroupClicked(int groupPosition);
}
