/*
 * Serializes commands through a lock-guarded queue. execute wraps each command in a Task and
 * starts the queue only when nothing is marked active. scheduleNext pops the head, records it as
 * active and passes it to the delegate. Both constructors build the same state and differ only in
 * mode, which picks the Task arguments.
 */
package app.database

import app.tasks.Task
import app.work.WorkExecutor
import java.util.ArrayDeque
import java.util.concurrent.Executor

// Runs submitted commands one after another on the delegate executor.
public class SerialExecutor : Executor {

    private val mode: Int

    private val delegate: Executor

    private val tasks: ArrayDeque<Runnable>

    /**
     * Null when no queued task has been handed to the delegate; scheduleNext resets it to null
     * only by polling an empty queue.
     */
    private var active: Runnable? = null

    private val lock: Any

    public constructor(executor: Executor) {
        mode = 0
        delegate = executor
        tasks = ArrayDeque()
        lock = Any()
    }

    public constructor(executor: WorkExecutor) {
        mode = 1
        lock = Any()
        tasks = ArrayDeque()
        delegate = executor
    }

    public override fun execute(command: Runnable) {
        when (mode) {
            0 -> synchronized(lock) {
                tasks.offer(Task(4, command, this))
                if (active == null) {
                    scheduleNext()
                }
            }
            else -> synchronized(lock) {
                tasks.add(Task(27, this, command))
                if (active == null) {
                    scheduleNext()
                }
            }
        }
    }

    public fun scheduleNext() {
        synchronized(lock) {
            tasks.poll().also {
                active = it
            }?.let {
                delegate.execute(it)
            }
        }
    }
}
