/*
 * Builds a backend search URL from the user's query and an optional document, downloads the JSON
 * reply through the base JSON task, and turns it into a list of search results for the subclass's
 * onSuccess. The constructor chooses between the all-documents URL and the single-document URL.
 * prepareResult parses the bytes into the nested SearchResults holder and copies its articles
 * array into a list.
 */
package de.velbefen.epaper.android.base.search;

import android.net.Uri;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.UiComponentContext;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.backend.model.SearchResult;
import de.velbefen.epaper.android.base.task.AbstractDownloadJsonAsyncTask;
import de.velbefen.epaper.android.base.util.BackendTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Downloads search results and prepares them for further treatment.
 */
public abstract class AbstractSearchResultsAsyncTask extends AbstractDownloadJsonAsyncTask<List<SearchResult>> {

	/**
	 * Creates an instance.
	 *
	 * @param ctx "this" context
	 * @param query user entered search string
	 * @param document document to search in, or null for a search over all documents
	 */
	public AbstractSearchResultsAsyncTask(final UiComponentContext ctx, final String query, final Document document) {
		super();
		setContextListener(ctx);
		setShowProgressBar();
		// The query is trimmed before URL encoding, so surrounding spaces never reach the backend;
		// for example "  berlin " is sent as "berlin". A null query throws here.
		final String encodedQuery = Uri.encode(query.trim());
		if (document == null) {
			setUrl(AppContext.modConfig().getBackendTask().getUrl(BackendTask.Url.SEARCH_DOCUMENTS, encodedQuery));
		} else {
			setUrl(AppContext.modConfig().getBackendTask().getUrl(BackendTask.Url.SEARCH_DOCUMENT,
					encodedQuery, document.getRemoteId()));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<SearchResult> prepareResult(final byte[] result) {
		ArrayList<SearchResult> resultList = null;

		try {
			ObjectMapper mapper = new ObjectMapper();
			SearchResults results = mapper.readValue(result, new TypeReference<SearchResults>() {
			});

			// Arrays.asList gives a fixed-size view, so it is copied into an ArrayList to get a
			// resizable list. If the reply has no articles array, asList throws and the catch
			// below handles it.
			List<SearchResult> list = Arrays.asList(results.articles);
			resultList = new ArrayList<>(list);
		} catch (Exception e) {
			Log.error("Exception while parsing search results", e);
			// Any parse failure yields an empty list instead of null, so onSuccess always receives
			// a list and reports zero hits.
			resultList = new ArrayList<>();
		}

		return resultList;
	}

	/**
	 * Called with the parsed search results.
	 */
	@Override
	public abstract void onSuccess(List<SearchResult> result);

	/**
	 * Mirrors the top-level JSON object of the search reply, and Jackson fills its public fields
	 * by name.
	 */
	public static class SearchResults {

		public SearchResult[] articles;

		@SuppressWarnings("unused")
		public int count;
	}
}
