package de.velbefen.epaper.android.base.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.util.Constants;

/**
 * Turns document download broadcasts into state fields and hook calls. Subclasses read
 * documentRemoteId, progress, documentLibraryStatus and document inside the hooks.
 */
public abstract class AbstractDownloadStatusReceiver extends BroadcastReceiver {

	/**
	 * Remote id of current document in progress.
	 */
	protected long documentRemoteId;
	/**
	 * Current status of document, watched by this receiver.
	 */
	protected Document.DocumentLibraryStatus documentLibraryStatus = Document.DocumentLibraryStatus.NONE;
	/**
	 * Current download progress in percent. In case of cancel or error 0 is set.
	 */
	protected int progress;
	/**
	 * Document model of the document whose processing finished. Null until processing has finished.
	 */
	protected Document document;
	/**
	 * Remote id of the document whose download was canceled or failed.
	 */
	private long stoppedDocumentRemoteId;

	/**
	 * Handles document download status broadcasts.
	 *
	 * @param context Android context.
	 * @param intent  Intent of the status broadcast.
	 */
	@Override
	public final void onReceive(final Context context, final Intent intent) {
		// Set for every action, so hooks always see the id of the latest broadcast. It is -1 when
		// the broadcast carries no id.
		documentRemoteId = intent.getLongExtra("domain_document_remote_id", -1);
		Log.debug("broadcast receiver action: " + intent.getAction());

		if (Constants.BROADCAST_DOCUMENT_DOWNLOAD_STARTED.equals(intent.getAction())) {
			// A new start clears the stopped id, so progress for a restarted download is no longer
			// dropped.
			stoppedDocumentRemoteId = 0;
			progress = 0;
			documentLibraryStatus = Document.DocumentLibraryStatus.DOWNLOADING;
			onDownloadStarted();
			onStatusChanged();

		} else if (Constants.BROADCAST_DOCUMENT_PROCESSING_FINISHED.equals(intent.getAction())) {
			progress = 100;
			documentLibraryStatus = Document.DocumentLibraryStatus.DOWNLOADED;
			// This is the only place document is set. It keeps the last finished document until
			// another one finishes.
			document = new Document().fromBundle(intent.getBundleExtra("domain_document"));
			document.setDocumentLibraryStatus(documentLibraryStatus);
			onProcessingFinished();
			onStatusChanged();

		} else if (Constants.BROADCAST_DOCUMENT_DOWNLOAD_PROGRESS.equals(intent.getAction())) {
			// ignore late progress updates of a stopped download
			if (stoppedDocumentRemoteId != documentRemoteId) {
				progress = intent.getIntExtra("extras_download_progress", 0);
				documentLibraryStatus = Document.DocumentLibraryStatus.DOWNLOADING;
				onDownloadProgress();
				onStatusChanged();
			}

		} else if (Constants.BROADCAST_DOCUMENT_DOWNLOAD_CANCELED_CONFIRMED.equals(intent.getAction())) {
			progress = 0;
			// Remembering the stopped id lets late progress broadcasts for it be dropped. Cancel
			// and failure call only onCancelled, not onStatusChanged.
			stoppedDocumentRemoteId = documentRemoteId;
			documentLibraryStatus = Document.DocumentLibraryStatus.NONE;
			onCancelled();

		} else if (Constants.BROADCAST_DOCUMENT_GETTING_FAILED.equals(intent.getAction())) {
			progress = 0;
			stoppedDocumentRemoteId = documentRemoteId;
			documentLibraryStatus = Document.DocumentLibraryStatus.FAILED;
			onCancelled();

		} else if (Constants.BROADCAST_DOCUMENT_ADDED_TO_QUEUE.equals(intent.getAction())) {
			// Queue notices change no fields and do not trigger onStatusChanged.
			onAddedToQueue();
		}
	}

	/**
	 * Called on every document status change.
	 */
	protected void onStatusChanged() {
		// override me
	}

	/**
	 * Called when document was added to download queue.
	 */
	protected void onAddedToQueue() {
		// override me
	}

	/**
	 * Called on progress download. Progress info can be get from progress field.
	 */
	protected void onDownloadProgress() {
		// override me
	}

	/**
	 * Called when download progress of document is finished.
	 */
	protected void onProcessingFinished() {
		// override me
	}

	/**
	 * Called when download of document started.
	 */
	protected void onDownloadStarted() {
		// override me
	}

	/**
	 * Called when download of document was canceled or some error occurred while downloading.
	 */
	protected void onCancelled() {
		// override me
	}

}
