/*
 * Callback that receives the document, the clicked view and its adapter position for a tapped
 * library item.
 */
package de.velbefen.epaper.android.base.ui.library;

import android.view.View;

import de.velbefen.epaper.android.base.backend.model.Document;

public interface LibraryOnItemClickListener {
    public void onItemClick(Document document, View view, int position);
}
