/* Small working replacement for part of the Rentavik ad SDK: a request run in the background by RequestManager. */
package com.rentavik.lib.network.request;

/**
 * A request to one host. {@link #makeRequest()} runs on the request thread,
 * {@link #onResult(String)} then on the main thread unless the request was aborted.
 * Requests run one after another, in the order they were executed.
 */
public abstract class SingleHostRequest<T> {
    private final String mUri;
    private final String mViewId;
    private volatile boolean mIsAborted;
    private volatile Thread mWorkerThread;

    protected SingleHostRequest(String aUri, String aViewId) {
        mUri = aUri;
        mViewId = aViewId;
    }

    /**
     * Does the request on the request thread.
     * @return the reply, or null.
     */
    protected abstract String makeRequest();

    /**
     * Receives the reply on the main thread.
     */
    protected void onResult(String aResult) {
    }

    @SafeVarargs
    public final void execute(T... aParams) {
        RequestManager.enqueue(this);
    }

    public String getUri() {
        return mUri;
    }

    public String getViewId() {
        return mViewId;
    }

    public boolean isAborted() {
        return mIsAborted;
    }

    protected void setWorkerThread(Thread aThread) {
        mWorkerThread = aThread;
    }

    /**
     * Drops the reply and interrupts the request if it is running.
     */
    public void abort() {
        mIsAborted = true;
        Thread worker = mWorkerThread;
        if (worker != null) {
            worker.interrupt();
        }
    }
}
