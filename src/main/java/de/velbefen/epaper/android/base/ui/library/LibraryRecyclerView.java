/*
 * A RecyclerView for the library that keeps a typed reference to its LibraryRecyclerAdapter and
 * forwards progress updates, full refreshes and click listeners to it. Each forwarding method
 * dereferences that stored adapter, so setAdapter(LibraryRecyclerAdapter) must be called before
 * any of them.
 */
package de.velbefen.epaper.android.base.ui.library;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.AttributeSet;

import de.velbefen.epaper.android.base.backend.model.Document;

public class LibraryRecyclerView extends RecyclerView {

    private LibraryRecyclerAdapter libraryRecyclerAdapter;


    public LibraryRecyclerView(Context context) {
        super(context);
    }

    public LibraryRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LibraryRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * With change animations off, a changed item is redrawn in place without the default
     * cross-fade; an animator that is not a SimpleItemAnimator is left as it is.
     */
    public void init() {
        // disable change animations of items
        ItemAnimator anim = getItemAnimator();
        if (anim instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) anim).setSupportsChangeAnimations(false);
        }
    }

    /**
     * This overloads rather than overrides the base setAdapter, so only a call with a
     * LibraryRecyclerAdapter stores the reference the methods below use.
     */
    public void setAdapter(LibraryRecyclerAdapter adapter) {
        libraryRecyclerAdapter = adapter;
        super.setAdapter(adapter);
    }

    public void setDownloadUpdateProgress(Document.DocumentLibraryStatus action, long remoteId, int percentage) {
        libraryRecyclerAdapter.setDownloadUpdateProgress(action, remoteId, percentage);
    }

    /**
     * This rebinds every item, not just images.
     */
    public void updateImagesOnly() {
        libraryRecyclerAdapter.notifyDataSetChanged();
    }

    public void setOnItemClickListener(LibraryOnItemClickListener listener) {
        libraryRecyclerAdapter.setOnItemClickListener(listener);
    }

    public void setOnItemLongClickListener(LibraryOnItemClickListener listener) {
        libraryRecyclerAdapter.setOnLongItemClickListener(listener);
    }

    public void setSelection(int position) {
    }
}
