package tasks

/** Runs the scheduler's work. */
interface TaskRunner
