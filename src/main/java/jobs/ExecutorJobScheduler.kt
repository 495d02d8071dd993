package jobs

import config.ConfigProvider
import query.QuerySource
import storage.FileStorage
import tasks.TaskRunner
import java.util.concurrent.Executor

/**
 * Schedules uploads of stored events on an executor.
 */
class ExecutorJobScheduler(
    val executor: Executor,
    val configProvider: ConfigProvider,
    val fileStorage: FileStorage,
    val querySource: QuerySource,
    val taskRunner: TaskRunner,
)
