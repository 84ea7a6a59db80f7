package de.velbefen.epaper.android.base.task;

import de.velbefen.android.generic.tasks.AbstractAsyncTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Provides a way to register multiple listeners which are notified when onSuccess() is called.<p>
 * Provides a mechanism for other tasks to wait for a task which they aren't aware.
 */
public abstract class AbstractNotifyStackAsyncTask extends AbstractAsyncTask<Void> {

    /**
     * Listener to be registered.
     */
    public interface OnJobDoneListener {

        /**
         * Called in onSuccess(), or right away on registration if the job is already done.
         */
        void jobDone();
    }

    private List<OnJobDoneListener> stack = new ArrayList<>();
    private boolean isDone;

    /**
     * A null result counts as success, so a Void task still reaches onSuccess.
     */
    public AbstractNotifyStackAsyncTask() {
        setIsNullResponseSuccess();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void onSuccess(Void aVoid) {
        // isDone is set before notifying, and both methods are synchronized. A listener registered
        // later, even from inside jobDone, is therefore called at once instead of being queued.
        // Each queued listener is removed after its call, so it runs once.
        isDone = true;
        for (Iterator<OnJobDoneListener> iterator = stack.iterator(); iterator.hasNext(); ) {
            OnJobDoneListener lst = iterator.next();
            lst.jobDone();
            iterator.remove();
        }
    }

    public synchronized void registerListener(OnJobDoneListener lst) {
        if (isDone) {
            lst.jobDone();
        } else {
            stack.add(lst);
        }
    }
}
