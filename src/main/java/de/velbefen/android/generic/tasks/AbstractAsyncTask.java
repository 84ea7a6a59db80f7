package de.velbefen.android.generic.tasks;

import android.os.AsyncTask;

/**
 * Background work with UI callbacks. extendedDoInBackground runs on a worker thread, the other
 * hooks on the UI thread (or all inline with executeOnCurrentThread). A task runs once.
 *
 * @param <RESULT> the result handed to {@link #onSuccess(Object)}
 */
public abstract class AbstractAsyncTask<RESULT> {

	/**
	 * Failure descriptor: the cause and, for HTTP errors, the response body.
	 */
	public static class FailHolder {
		public Throwable throwable;
		public byte[] response;

		public FailHolder(Throwable throwable) {
			this.throwable = throwable;
		}
	}

	/**
	 * Set by subclasses during the background work to mark the task as failed.
	 */
	protected FailHolder failed;

	private boolean isNullResponseSuccess;
	private boolean showProgressBar;
	private AbstractAsyncTaskInterface contextListener;

	private final AsyncTask<Void, Void, RESULT> task = new AsyncTask<Void, Void, RESULT>() {
		@Override
		protected void onPreExecute() {
			preExecute();
		}

		@Override
		protected RESULT doInBackground(Void... params) {
			return extendedDoInBackground();
		}

		@Override
		protected void onPostExecute(RESULT result) {
			postExecute(result);
		}
	};

	protected abstract RESULT extendedDoInBackground();

	public void onSuccess(RESULT result) {
	}

	public void onFailed(FailHolder failHolder, RESULT result) {
	}

	protected void extendedOnFailed(FailHolder failHolder) {
	}

	public void extendedOnPreExecute() {
	}

	/**
	 * Runs last, after success and after failure.
	 */
	public void extendedOnPostExecuteEnds(RESULT result) {
	}

	/**
	 * A null result counts as success too (by default it counts as failure).
	 */
	public AbstractAsyncTask<RESULT> setIsNullResponseSuccess() {
		isNullResponseSuccess = true;
		return this;
	}

	/**
	 * Shows the progress bar of the context listener while the task runs.
	 */
	public AbstractAsyncTask<RESULT> setShowProgressBar() {
		showProgressBar = true;
		return this;
	}

	public AbstractAsyncTask<RESULT> setContextListener(AbstractAsyncTaskInterface contextListener) {
		this.contextListener = contextListener;
		return this;
	}

	/**
	 * Queued on the serial default executor.
	 */
	public void execute() {
		task.execute();
	}

	/**
	 * Runs in parallel to other tasks, not queued behind them.
	 */
	public void executeOnSeparateThread() {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Runs everything synchronously on the calling thread; the callbacks have run when this
	 * returns.
	 */
	public void executeOnCurrentThread() {
		preExecute();
		postExecute(extendedDoInBackground());
	}

	private boolean isUnbound() {
		return contextListener != null && contextListener.isUnbound();
	}

	private void preExecute() {
		if (isUnbound()) {
			return;
		}
		if (showProgressBar && contextListener != null) {
			contextListener.showProgressBar();
		}
		extendedOnPreExecute();
	}

	private void postExecute(RESULT result) {
		// The UI component is gone, so nothing of it may be touched any more.
		if (isUnbound()) {
			return;
		}
		if (showProgressBar && contextListener != null) {
			contextListener.hideProgressBar();
		}

		if (failed == null && (result != null || isNullResponseSuccess)) {
			onSuccess(result);
		} else {
			extendedOnFailed(failed);
			onFailed(failed, result);
		}

		extendedOnPostExecuteEnds(result);
	}
}
