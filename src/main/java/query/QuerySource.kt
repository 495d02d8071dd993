package query

/** Answers the scheduler's queries on stored events. */
interface QuerySource
