/*
 * Turns a reading position, made of a page number and the document's title, remote id and format,
 * into a JSON string and back into an Intent that reopens the HTML activity at that page.
 * serRestorePoint writes the four keys that deserRestorePoint reads, so their names must stay
 * identical in both methods. Neither method throws: each logs the failure and returns null.
 */
package de.velbefen.epaper.android.base.util;

import android.content.Intent;

import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig;
import de.velbefen.epaper.android.base.backend.model.Document;

import org.json.JSONObject;

public class Serializer {

    /**
     * De-serialize string to {@link Intent}
     * @param restoreString the (serialized) string
     * @return the {@link Intent}
     */
    public static Intent deserRestorePoint(String restoreString) {
        Intent intent = null;
        try {
            // Malformed JSON or a missing key throws a JSONException, which the catch below turns
            // into a null result.
            JSONObject restoreJSON = new JSONObject(restoreString);
            int pageNumber = restoreJSON.getInt("domain_page");
            Document document = new Document();
            document.setTitle(restoreJSON.getString("domain_document_title"));
            document.setRemoteId(restoreJSON.getLong("domain_document_remote_id"));
            String formatStr = restoreJSON.getString("domain_document_format");
            if(formatStr != null) {
                // valueOf throws IllegalArgumentException for a name that is not a DocumentFormat
                // constant, so an unknown format also yields null.
                document.setDocumentFormat(AbstractModConfig.DocumentFormat.valueOf(formatStr)); // from string to enum
            }
            intent = IntentUtil.getHtmlActivityIntent(document, pageNumber, -1L, null, true, null);
        } catch(Exception e) {
            Log.error("Cannot de-serialize app restore point", e);
        }
        return intent;
    }

    /**
     * A null doc or a document without a format throws a NullPointerException, which is caught so
     * the result is null. For page 3, the JSON holds domain_page 3 beside the document fields.
     */
    public static String serRestorePoint(int pageNum, Document doc) {
        String restoreString = null;
        try {
            JSONObject restoreJSON = new JSONObject();
            restoreJSON.put("domain_page", pageNum);
            restoreJSON.put("domain_document_title", doc.getTitle());
            restoreJSON.put("domain_document_remote_id", doc.getRemoteId());
            restoreJSON.put("domain_document_format", doc.getDocumentFormat().name());
            restoreString = restoreJSON.toString();
        } catch(Exception e) {
            Log.error("Cannot serialize app restore point", e);
        }
        return restoreString;
    }
}
