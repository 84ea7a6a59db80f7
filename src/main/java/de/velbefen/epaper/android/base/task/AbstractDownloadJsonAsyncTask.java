package de.velbefen.epaper.android.base.task;

import de.velbefen.android.generic.tasks.AbstractAsyncTask;
import de.velbefen.android.generic.tasks.AbstractHttpAsyncTask;
import de.velbefen.android.generic.tasks.HttpAsyncTaskConfiguration;
import de.velbefen.android.generic.util.Log;
import de.velbefen.android.generic.util.Util;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.util.BackendTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * This is a wrapper class to handle connection problems for all async tasks downloading data from backend.
 *
 * @param <RESULT> This type is returned to {@link #onSuccess(Object)} as result.
 */
public abstract class AbstractDownloadJsonAsyncTask<RESULT> extends AbstractHttpAsyncTask<RESULT> {

    /**
     * Both flags default to true. Connection problems show a toast, and requests log in first when
     * not authorized.
     */
    private boolean reportConnectionProblems = true;

    private boolean requireLogin = true;
    /**
     * Shared by all instances. Holds the latches of tasks blocked while one task performs the
     * login, and whether such a login is in progress.
     */
    private static final List<CountDownLatch> tasksWaitingForLoginDone = new ArrayList<>();
    private static volatile boolean isLoginProcessed;

    public AbstractDownloadJsonAsyncTask() {
    }

    /**
     * Constructor with no {@link HttpAsyncTaskConfiguration}.
     *
     * @param url the url
     */
    public AbstractDownloadJsonAsyncTask(String url) {
        super(url);
    }

    /**
     * Constructor
     *
     * @param url                       the url of the request.
     * @param httpAsyncTaskConfiguration the custom configuration
     */
    public AbstractDownloadJsonAsyncTask(String url, HttpAsyncTaskConfiguration httpAsyncTaskConfiguration) {
        super(url, httpAsyncTaskConfiguration);
    }

    /**
     * Prepares the server data for {@link #onSuccess(Object)} as result object.<p>
     * An implementation could be a deserialization to a POJO.
     *
     * @param response the server response.
     * @return A server response converted object to result.
     * @throws Exception for example on deserialization errors.
     */
    public RESULT prepareResult(byte[] response) throws Exception {
        return null;
    }

    private String getLoginUrl() {
        return AppContext.modConfig().getBackendTask().getUrl(BackendTask.Url.GET_REDEEM_CODE);
    }

    public AbstractDownloadJsonAsyncTask<RESULT> setRequireLogin(boolean requireLogin) {
        this.requireLogin = requireLogin;
        return this;
    }

    /**
     * Requests the redeem-code URL with GET and saves the returned auth. A null response or a save
     * failure is only logged. Waiting tasks are released in every case, and the return value is
     * always false.
     */
    private boolean login() {
        Log.debug("BackendAsyncTask - Connect - login(), url: " + url);

        setRequestMethod("GET");
        byte[] result = doConnection(getLoginUrl());

        if (result == null) {
            Log.debug("BackendAsyncTask - login() - bytes are null");
            loginFinished();
        } else {
            try {
                LoginAsyncTask.saveLogin(result, null);
            } catch (Exception e) {
                Log.error("Cannot save login auth", e);
            } finally {
                loginFinished();
            }
        }

        return false;
    }

    /**
     * Releases every waiting task, empties the list, and clears the flag so the next unauthorized
     * task can start its own login.
     */
    private void loginFinished() {
        synchronized (tasksWaitingForLoginDone) {
            for (CountDownLatch countDownLatch : tasksWaitingForLoginDone) {
                countDownLatch.countDown();
            }
            tasksWaitingForLoginDone.clear();
            isLoginProcessed = false;
        }
    }

    @Override
    protected void extendedPreDoInBackground(String finalUrl) {
        // While another task is logging in, this task waits for it to finish. The URL is then
        // rebuilt because it may depend on the new auth. An interrupt ends the wait early, and the
        // task carries on.
        if (isLoginProcessed) {
            CountDownLatch countDownLatch = new CountDownLatch(1);
            // Under the list's lock, as loginFinished: a login that ended since the flag was read
            // leaves nothing to wait for.
            synchronized (tasksWaitingForLoginDone) {
                if (isLoginProcessed) {
                    tasksWaitingForLoginDone.add(countDownLatch);
                } else {
                    countDownLatch.countDown();
                }
            }

            try {
                countDownLatch.await();
            } catch (InterruptedException ignore) {
            }
            // the URL may change after login, so finalize it again
            url = BackendTask.finalizeUrl(finalUrl);
        }

        // If the other task's login failed and this task is still unauthorized, it starts a login
        // itself.
        if (requireLogin && !AppContext.prefs().isAuthorized()) {
            isLoginProcessed = true;
            login();
            // the URL may change after login, so finalize it again
            url = BackendTask.finalizeUrl(finalUrl);
        }
    }

    /**
     * If set, there will be a toast for notifying on connection problems.
     *
     * @param reportConnectionProblems flag to enable/disable toast.
     * @return this
     */
    public AbstractDownloadJsonAsyncTask<RESULT> setReportConnectionProblems(boolean reportConnectionProblems) {
        this.reportConnectionProblems = reportConnectionProblems;
        return this;
    }

    @Override
    protected RESULT extendedPostDoInBackground(byte[] response) {
        try {
            return prepareResult(response);
        } catch (Exception e) {
            Log.error(e);
            // A parsing failure becomes a failure holding the exception, and the result is null.
            failed = new FailHolder(e);
        }

        return null;
    }

    /**
     * The server response is not null and contains a valid json, but there is an error involved.
     *
     * @param code    The error code.
     * @param message The error message.
     */
    public void onJsonErrorResponse(String code, String message) {
    }

    /**
     * Called when the request failed and there is no response, or the response is not a valid json error.
     *
     * @param throwable throwable
     */
    public void onFailedWithoutErrorResponse(Throwable throwable) {
    }

    @Override
    protected void extendedOnFailed(FailHolder failHolder) {
        // The error body is expected as {"error":{"code":..., "message":...}}. Any other body,
        // such as missing keys or invalid JSON, goes to onFailedWithoutErrorResponse with the
        // original throwable.
        if (failHolder == null || failHolder.response == null) {
            onFailedWithoutErrorResponse(failHolder == null ? null : failHolder.throwable);
        } else {
            try {
                JSONObject jsonObject = new JSONObject(new String(failHolder.response, "UTF-8"));
                jsonObject = jsonObject.getJSONObject("error");
                onJsonErrorResponse(jsonObject.getString("code"), jsonObject.getString("message"));
            } catch (Exception e) {
                onFailedWithoutErrorResponse(failHolder.throwable);
                Log.error(e);
            }
        }
    }

    /**
     * Both connection-problem callbacks are final and lead to the same toast, which is shown only
     * when reportConnectionProblems is set.
     */
    @Override
    protected final void onConnectionProblemWithoutViableContent(FailHolder failHolder) {
        handleConnectionProblems();
    }

    @Override
    protected final void onConnectionProblemWithCacheFallback() {
        handleConnectionProblems();
    }

    private void handleConnectionProblems() {
        if (reportConnectionProblems) {
            Util.toastMeLonger(AppContext.context(), AppContext.context().getString(R.string.error_no_connection), 5);
        }
    }
}
