package com.seldetia.platform.commons.timer.impl;

/**
 * Marks a one-shot timer action that {@link SchedulerImpl#awaitTermination} runs at once.
 */
public interface ImmidiateExecutionOnShutdown {
}
