package de.velbefen.epaper.android.base.task;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.velbefen.epaper.android.base.backend.model.Document;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Extends {@link AbstractDownloadJsonAsyncTask} by parsing the response to a {@link List} of {@link Document}.
 * <br>
 * First deserializes the response to an POJO object including the count of documents,
 * and an array of {@link Document}.
 */
public abstract class AbstractDocumentDownloadJsonAsyncTask extends AbstractDownloadJsonAsyncTask<List<Document>> {

    /**
     * @param url the url
     */
    public AbstractDocumentDownloadJsonAsyncTask(String url) {
        super(url);
    }

    @Override
    public final List<Document> prepareResult(byte[] response) throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        // Expects a JSON object with count and an issues array. The result is built only from
        // issues, and count is not compared against it.
        PojoWrapper pojoWrapper = objectMapper.readValue(response, new TypeReference<PojoWrapper>() {
        });

        // Every document is marked as created from JSON. A missing issues array throws here, and
        // extendedPostDoInBackground turns that into a failure.
        for (Document document : pojoWrapper.issues) {
            document.setDocumentCreationType(Document.DocumentCreationType.JSON);
        }

        // Copied into an ArrayList so callers can add or remove items. The list from Arrays.asList
        // alone has a fixed size.
        return new ArrayList<>(Arrays.asList(pojoWrapper.issues));
    }

    /**
     * Represents a POJO for deserialization of a backend json answer object for documents.
     */
    public static class PojoWrapper {
        public int count;
        public Document[] issues;
    }
}
