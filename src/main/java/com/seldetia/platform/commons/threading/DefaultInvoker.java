package com.seldetia.platform.commons.threading;

/**
 * Implementation of {@link AsyncInvoker} interface that is based on a single thread invoker object.
 * Multiple instances of DefaultInvoker are possible and each of them has its own single thread.
 * <p>
 * The underlying invoker is released right after creation, so its thread stops
 * once its queue is drained.
 * Use {@link com.seldetia.platform.commons.threading.SingleThreadInvoker} instead.
 */
@Deprecated
public class DefaultInvoker implements AsyncInvoker, InvokerInfo {
    private static final String NAME_PREFIX = "DefaultInvoker.";
    private final SingleThreadInvoker invokerImpl;

    private static class SingletonHolder {
        /**
         * The holder-class idiom creates the shared instance lazily on first access, and class
         * initialization keeps that creation thread-safe.
         */
        public static final DefaultInvoker invoker = new DefaultInvoker();
    }

    protected DefaultInvoker() {
        this("default");
    }

    public DefaultInvoker(String name) {
        // The invoker is released before any target is queued, so each worker thread exits once
        // the queue drains and the next invoke starts a new one.
        this.invokerImpl = new SingleThreadInvoker(NAME_PREFIX + name);
        this.invokerImpl.release();
    }

    @Deprecated
    public static AsyncInvoker getSingletonInstance() {
        return SingletonHolder.invoker;
    }

    /**
     * Intentionally empty: the shared singleton and other holders of this invoker cannot stop the
     * underlying invoker through this call.
     */
    @Override
    public void dispose() {
    }

    @Override
    public int getQueueMaxSize() {
        return invokerImpl.getQueueMaxSize();
    }

    @Override
    public int getQueueSize() {
        return invokerImpl.getQueueSize();
    }

    @Override
    public long getInvokesCount() {
        return invokerImpl.getInvokesCount();
    }

    @Override
    public long getInvokesRejected() {
        return invokerImpl.getInvokesRejected();
    }

    @Override
    public void invoke(Runnable target) {
        this.invokerImpl.invoke(target);
    }

}
