/*
 * Runs playback tasks one at a time on an injected executor, in order of priority and then
 * arrival. It also handles dedupe keys, a cap on waiting generated replies, one retry for a failed
 * generated reply, clock-based expiry and per-session stops. State-changing methods mutate fields
 * under lock and collect executor starts/stops and observer notifications as closures, which
 * runActions invokes after the lock is released. Each dispatch carries an ExecutionRef (task id,
 * fresh token, generation), and finishCallback drops any executor callback whose ref no longer
 * matches, so late callbacks after cancel, clear, stop or reset do nothing. syncFlowsLocked
 * refreshes the public current/pending flows at the end of each mutation.
 */
package com.belnerel.liveassistant.domain.audio

import com.belnerel.liveassistant.domain.model.UnifiedInterrupt
import com.belnerel.liveassistant.domain.model.UnifiedPlaybackTask
import com.belnerel.liveassistant.domain.model.UnifiedTaskType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 串行播放调度器。
 *
 * 它只负责统一串行、优先级、幂等和迟到回调隔离，真实播放交给 executor。
 *
 * 所有状态变更都走内部 [lock]；对 executor 和 observer 的调用都在锁外执行，避免播放器
 * 回调重入时造成死锁。
 */
class UnifiedPlaybackScheduler(
    private val executor: UnifiedPlaybackExecutor = NoOpUnifiedPlaybackExecutor,
    private val now: () -> Long = { System.currentTimeMillis() }
) {
    // The sequence breaks ties between tasks of equal priority, so earlier arrivals play first. A
    // retried task gets a new sequence, which puts it behind same-priority tasks already waiting.
    private data class QueuedTask(
        val task: UnifiedPlaybackTask,
        val sequence: Long
    )

    // Identifies a single dispatch. The token grows with each dispatch, so a retry of the same
    // taskId gets a different token. The generation ties the dispatch to the epoch that
    // clearQueue, stop and reset advance.
    private data class ExecutionRef(
        val taskId: String,
        val token: Long,
        val generation: Long
    )

    private enum class FinishKind {
        COMPLETED,
        FAILED,
        CANCELLED
    }

    // Guards every mutable field below. executor.start/stop and observer callbacks are only
    // invoked from runActions or dispatchToExecutor after it is released, so a re-entrant executor
    // callback can take it again.
    private val lock = Object()

    private val _state = MutableStateFlow(SchedulerState.IDLE)
    val state: StateFlow<SchedulerState> = _state.asStateFlow()

    private val _currentTask = MutableStateFlow<UnifiedPlaybackTask?>(null)
    val currentTask: StateFlow<UnifiedPlaybackTask?> = _currentTask.asStateFlow()

    private val _pendingTasks = MutableStateFlow<List<UnifiedPlaybackTask>>(emptyList())
    val pendingTasks: StateFlow<List<UnifiedPlaybackTask>> = _pendingTasks.asStateFlow()

    private val _completedTasks = MutableStateFlow<List<UnifiedPlaybackTask>>(emptyList())
    val completedTasks: StateFlow<List<UnifiedPlaybackTask>> = _completedTasks.asStateFlow()

    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    // Kept sorted by sortPendingLocked after each insert, so removeFirstOrNull yields the next
    // task to play.
    private val pending = mutableListOf<QueuedTask>()
    private var current: QueuedTask? = null
    private var currentExecution: ExecutionRef? = null
    private var nextEnqueueSequence: Long = 0L
    private var nextExecutionToken: Long = 0L
    // Incremented by clearQueue, stop and reset; dispatches and callbacks captured with an older
    // value are rejected.
    private var generation: Long = 0L
    // Set by stop and cleared only by reset; while true, tryEnqueue returns STOPPED and
    // scheduleNextLocked starts nothing.
    private var stopped = false
    // While true, new tasks start only if executor.advanceWhileMuted is set; the current task is
    // not stopped.
    private var muted = false
    private var taskReadyCallback: ((UnifiedPlaybackTask) -> Unit)? = null
    // Holds the keys of tasks that are pending or playing; a key is released on every exit path
    // and re-added when a task is requeued for retry, so the same key can be enqueued again once
    // its task is gone.
    private val dedupeKeys = mutableSetOf<String>()
    // Retries already used per taskId; read by finishCallback against MAX_GENERATED_ATTEMPTS.
    private val retryAttempts = mutableMapOf<String, Int>()
    // Blocks only GENERATED_REPLY_AUDIO tasks of these sessions, at enqueue and at retry; cleared
    // only by reset.
    private val stoppedSessions = mutableSetOf<String>()
    private val observers = mutableListOf<UnifiedPlaybackSchedulerObserver>()

    val generatedPendingLimit: Int = GENERATED_REPLY_PENDING_LIMIT

    val queueSize: Int
        get() = synchronized(lock) {
            // Includes the playing task, e.g. three waiting plus one playing gives 4.
            pending.size + if (current != null) 1 else 0
        }

    fun onTaskReady(callback: (UnifiedPlaybackTask) -> Unit) {
        synchronized(lock) {
            taskReadyCallback = callback
        }
    }

    fun addObserver(observer: UnifiedPlaybackSchedulerObserver) {
        synchronized(lock) {
            observers.add(observer)
        }
    }

    fun removeObserver(observer: UnifiedPlaybackSchedulerObserver) {
        synchronized(lock) {
            observers.remove(observer)
        }
    }

    // Never interrupts the current task; true only for ACCEPTED.
    fun enqueue(task: UnifiedPlaybackTask): Boolean {
        return tryEnqueue(task, allowInterrupt = false) == SchedulerEnqueueResult.ACCEPTED
    }

    fun enqueueHighPriority(task: UnifiedPlaybackTask): Boolean {
        return tryEnqueue(task, allowInterrupt = true) == SchedulerEnqueueResult.ACCEPTED
    }

    // Checks run in this order, so the first matching reason wins: e.g. an expired task whose key
    // is also a duplicate reports EXPIRED. The cap counts only waiting generated replies, not the
    // playing one: with 20 waiting, a 21st generated reply gets QUEUE_FULL while other task types
    // are still accepted.
    fun tryEnqueue(
        task: UnifiedPlaybackTask,
        allowInterrupt: Boolean = false
    ): SchedulerEnqueueResult {
        val actions = mutableListOf<() -> Unit>()
        val result = synchronized(lock) {
            // Runs first so expired pending or playing tasks release their dedupe keys before the
            // duplicate check; with the default schedule flag it may also start the next task.
            cleanExpiredLocked(actions)
            when {
                stopped -> SchedulerEnqueueResult.STOPPED
                task.taskType == UnifiedTaskType.GENERATED_REPLY_AUDIO &&
                    task.liveSessionId in stoppedSessions -> SchedulerEnqueueResult.SESSION_STOPPED
                isExpired(task) -> SchedulerEnqueueResult.EXPIRED
                task.dedupeKey.isNotBlank() && task.dedupeKey in dedupeKeys -> SchedulerEnqueueResult.DUPLICATE
                task.taskType == UnifiedTaskType.GENERATED_REPLY_AUDIO &&
                    generatedPendingCountLocked() >= GENERATED_REPLY_PENDING_LIMIT -> SchedulerEnqueueResult.QUEUE_FULL
                else -> {
                    if (task.dedupeKey.isNotBlank()) dedupeKeys.add(task.dedupeKey)
                    pending.add(QueuedTask(task, ++nextEnqueueSequence))
                    sortPendingLocked()
                    // Queued here, before any interruption, so the actions list notifies
                    // onTaskQueued before the displaced task's stop and cancellation.
                    notifyQueuedLocked(task, actions)
                    // After the interruption, scheduleNextLocked takes the head of pending. That
                    // is the new task unless another waiting task has equal or higher priority and
                    // an earlier sequence.
                    if (allowInterrupt && shouldInterruptLocked(task)) {
                        cancelCurrentLocked(
                            reason = "INTERRUPTED_BY_HIGHER_PRIORITY",
                            interruptedByTaskId = task.taskId,
                            actions = actions
                        )
                    }
                    // Starts the head at once if nothing is playing and scheduling is not blocked
                    // by stop or mute.
                    scheduleNextLocked(actions)
                    SchedulerEnqueueResult.ACCEPTED
                }
            }.also { syncFlowsLocked() }
        }
        runActions(actions)
        return result
    }

    /**
     * 取消任务。当前任务会停止 executor；等待任务只从队列移除。
     */
    fun cancelTask(taskId: String) {
        val actions = mutableListOf<() -> Unit>()
        synchronized(lock) {
            cleanExpiredLocked(actions)
            // An id found neither playing nor pending changes nothing beyond expiry cleanup.
            if (current?.task?.taskId == taskId) {
                cancelCurrentLocked("CANCELLED", interruptedByTaskId = "", actions = actions)
                scheduleNextLocked(actions)
            } else {
                removePendingLocked(
                    predicate = { it.task.taskId == taskId },
                    reason = "CANCELLED",
                    actions = actions
                )
                scheduleNextLocked(actions)
            }
            syncFlowsLocked()
        }
        runActions(actions)
    }

    fun clearQueue() {
        val actions = mutableListOf<() -> Unit>()
        synchronized(lock) {
            // Advanced first so any dispatch action still queued, or any callback from the
            // execution cancelled below, is rejected.
            generation++
            cancelCurrentLocked("CLEAR_QUEUE", interruptedByTaskId = "", actions = actions)
            // Unlike stop, this leaves the scheduler accepting tasks, and keeps stoppedSessions
            // and completedTasks.
            removePendingLocked({ true }, "CLEAR_QUEUE", actions)
            retryAttempts.clear()
            // Resets an ERROR state left by a final failure.
            _state.value = SchedulerState.IDLE
            _lastError.value = null
            syncFlowsLocked()
        }
        runActions(actions)
    }

    // Stops only GENERATED_REPLY_AUDIO tasks of the session; other task types with that session id
    // keep playing. Later generated replies for it are refused until reset.
    fun stopSession(liveSessionId: String) {
        val actions = mutableListOf<() -> Unit>()
        synchronized(lock) {
            stoppedSessions.add(liveSessionId)
            val affectedTaskIds = mutableSetOf<String>()
            if (current?.task?.taskType == UnifiedTaskType.GENERATED_REPLY_AUDIO &&
                current?.task?.liveSessionId == liveSessionId
            ) {
                // Captured before cancelCurrentLocked sets current to null.
                current?.let { affectedTaskIds.add(it.task.taskId) }
                cancelCurrentLocked(
                    reason = "SESSION_STOPPED",
                    interruptedByTaskId = "",
                    actions = actions
                )
            }
            affectedTaskIds.addAll(
                pending
                    .filter {
                        it.task.taskType == UnifiedTaskType.GENERATED_REPLY_AUDIO &&
                            it.task.liveSessionId == liveSessionId
                    }
                    .map { it.task.taskId }
            )
            removePendingLocked(
                predicate = {
                    it.task.taskType == UnifiedTaskType.GENERATED_REPLY_AUDIO &&
                        it.task.liveSessionId == liveSessionId
                },
                reason = "SESSION_STOPPED",
                actions = actions
            )
            affectedTaskIds.forEach { retryAttempts.remove(it) }
            // If the session's reply was playing, this starts the next task in its place.
            scheduleNextLocked(actions)
            syncFlowsLocked()
        }
        runActions(actions)
    }

    /**
     * 空闲时启动下一条任务并返回它；已有任务在播放时返回 null。
     */
    fun advance(): UnifiedPlaybackTask? {
        val actions = mutableListOf<() -> Unit>()
        val result = synchronized(lock) {
            cleanExpiredLocked(actions, schedule = false)
            val completed = current?.task
            scheduleNextLocked(actions)
            (if (completed == null) current?.task else null).also { syncFlowsLocked() }
        }
        runActions(actions)
        return result
    }

    fun onPlaybackCompleted() {
        // Reads the current execution ref itself rather than taking one, so it applies to whatever
        // is playing when called; returns quietly if nothing is.
        val execution = synchronized(lock) { currentExecution } ?: return
        onPlaybackCompleted(execution.taskId, execution.token, execution.generation)
    }

    fun onPlaybackCompleted(
        taskId: String,
        token: Long,
        callbackGeneration: Long
    ) {
        // A call whose id, token or generation does not match the current execution is ignored.
        finishCallback(taskId, token, callbackGeneration, FinishKind.COMPLETED, "")
    }

    fun onPlaybackError(error: String) {
        // Like onPlaybackCompleted above: uses whichever execution is current at call time.
        val execution = synchronized(lock) { currentExecution } ?: return
        onPlaybackError(execution.taskId, execution.token, execution.generation, error)
    }

    fun onPlaybackError(
        taskId: String,
        token: Long,
        callbackGeneration: Long,
        error: String
    ) {
        finishCallback(taskId, token, callbackGeneration, FinishKind.FAILED, error)
    }

    fun onPlaybackCancelled(
        taskId: String,
        token: Long,
        callbackGeneration: Long,
        reason: String = "EXECUTOR_CANCELLED"
    ) {
        finishCallback(taskId, token, callbackGeneration, FinishKind.CANCELLED, reason)
    }

    // Marks muted before telling the executor, so no task is dispatched in between unless the
    // executor advances while muted.
    fun mute() {
        synchronized(lock) {
            muted = true
            syncFlowsLocked()
        }
        executor.setMuted(true)
    }

    /**
     * 解除静音并尝试启动下一条任务。
     */
    fun resumeSound() {
        val actions = mutableListOf<() -> Unit>()
        synchronized(lock) {
            // Cleared before scheduling, so scheduleNextLocked can start the head.
            muted = false
            cleanExpiredLocked(actions)
            scheduleNextLocked(actions)
            syncFlowsLocked()
        }
        // Called before runActions, so a task dispatched by this call starts with sound on.
        executor.setMuted(false)
        runActions(actions)
    }

    fun stop() {
        val actions = mutableListOf<() -> Unit>()
        synchronized(lock) {
            // Set before cancelling so nothing can be rescheduled inside this block.
            stopped = true
            generation++
            cancelCurrentLocked("SCHEDULER_STOPPED", interruptedByTaskId = "", actions = actions)
            removePendingLocked({ true }, "SCHEDULER_STOPPED", actions)
            retryAttempts.clear()
            // Must come after cancelCurrentLocked, which sets IDLE.
            _state.value = SchedulerState.STOPPED
            _lastError.value = null
            syncFlowsLocked()
        }
        runActions(actions)
    }

    // The only path that clears stopped, muted, stoppedSessions and completedTasks; it schedules
    // nothing because pending is emptied.
    fun reset() {
        val actions = mutableListOf<() -> Unit>()
        synchronized(lock) {
            generation++
            cancelCurrentLocked("SCHEDULER_RESET", interruptedByTaskId = "", actions = actions)
            removePendingLocked({ true }, "SCHEDULER_RESET", actions)
            retryAttempts.clear()
            stopped = false
            muted = false
            stoppedSessions.clear()
            _completedTasks.value = emptyList()
            _state.value = SchedulerState.IDLE
            _lastError.value = null
            syncFlowsLocked()
        }
        executor.setMuted(false)
        runActions(actions)
    }

    // Applies a finished execution only if all of its id, token and generation match
    // currentExecution and the generation is still current. This rejects callbacks from cancelled,
    // replaced or pre-clear executions.
    private fun finishCallback(
        taskId: String,
        token: Long,
        callbackGeneration: Long,
        kind: FinishKind,
        reason: String
    ) {
        val actions = mutableListOf<() -> Unit>()
        synchronized(lock) {
            // A return from inside synchronized leaves the whole method; no actions have been
            // collected yet, so nothing is lost.
            val execution = currentExecution ?: return
            if (execution.taskId != taskId ||
                execution.token != token ||
                execution.generation != callbackGeneration ||
                generation != callbackGeneration
            ) return
            val queued = current ?: return
            val finishingTask = queued.task
            current = null
            currentExecution = null
            // Released here for every outcome, then re-added below if the task is requeued.
            removeDedupeLocked(finishingTask)
            val attempts = retryAttempts[finishingTask.taskId] ?: 0
            // With MAX_GENERATED_ATTEMPTS = 2, the first failure sees attempts 0 < 1 and retries,
            // recording 1. A second failure sees 1 < 1 false and fails for good, so a generated
            // reply plays at most twice. Completed or cancelled tasks never retry.
            val shouldRetry = kind == FinishKind.FAILED &&
                finishingTask.taskType == UnifiedTaskType.GENERATED_REPLY_AUDIO &&
                attempts < MAX_GENERATED_ATTEMPTS - 1 &&
                !isExpired(finishingTask) &&
                finishingTask.liveSessionId !in stoppedSessions
            if (shouldRetry) {
                retryAttempts[finishingTask.taskId] = attempts + 1
                if (finishingTask.dedupeKey.isNotBlank()) dedupeKeys.add(finishingTask.dedupeKey)
                // Requeued with a fresh sequence, so it lands behind waiting tasks of the same
                // priority.
                pending.add(QueuedTask(finishingTask, ++nextEnqueueSequence))
                sortPendingLocked()
                notifyRetryingLocked(finishingTask, attempts + 1, reason, actions)
            } else {
                when (kind) {
                    FinishKind.COMPLETED -> {
                        retryAttempts.remove(finishingTask.taskId)
                        // Keeps only the 50 most recent completions.
                        _completedTasks.value = (_completedTasks.value + finishingTask).takeLast(50)
                        notifyCompletedLocked(finishingTask, actions)
                    }

                    FinishKind.FAILED -> {
                        retryAttempts.remove(finishingTask.taskId)
                        _lastError.value = reason
                        notifyFailedLocked(finishingTask, reason, actions)
                    }

                    FinishKind.CANCELLED -> {
                        retryAttempts.remove(finishingTask.taskId)
                        notifyCancelledLocked(finishingTask, reason, "", actions)
                    }
                }
            }
            // ERROR only for a final failure. The scheduling below overwrites it with PLAYING, or
            // with IDLE if pending is empty, so ERROR remains only when stop or mute blocks
            // scheduling; lastError keeps the reason either way.
            _state.value = if (kind == FinishKind.FAILED && !shouldRetry) {
                SchedulerState.ERROR
            } else {
                SchedulerState.IDLE
            }
            cleanExpiredLocked(actions)
            if (!stopped) scheduleNextLocked(actions)
            syncFlowsLocked()
        }
        runActions(actions)
    }

    // Pops and claims the head under lock but defers executor.start to the actions list. Expired
    // heads are skipped by recursion until a live task or an empty queue is found.
    private fun scheduleNextLocked(actions: MutableList<() -> Unit>) {
        if (stopped || current != null) return
        if (muted && !executor.advanceWhileMuted) return
        // schedule = false avoids cleanExpiredLocked calling back into this method.
        cleanExpiredLocked(actions, schedule = false)
        val next = pending.removeFirstOrNull()
        if (next == null) {
            _state.value = SchedulerState.IDLE
            return
        }
        // now() is read again, so the head can pass its expiry between the cleanup above and this
        // check.
        if (isExpired(next.task)) {
            removeDedupeLocked(next.task)
            retryAttempts.remove(next.task.taskId)
            notifyExpiredLocked(next.task, actions)
            scheduleNextLocked(actions)
            return
        }
        current = next
        val execution = ExecutionRef(
            taskId = next.task.taskId,
            token = ++nextExecutionToken,
            generation = generation
        )
        currentExecution = execution
        _state.value = SchedulerState.PLAYING
        // Runs after the lock is released; dispatchToExecutor rechecks that this execution is
        // still the current one.
        actions.add { dispatchToExecutor(next.task, execution) }
    }

    // Between scheduling and this action, another thread may have cancelled, cleared, stopped or
    // replaced the task, so it gives up unless the same execution is still current. It also drops
    // the task and schedules the next one if it expired meanwhile. An exception from
    // executor.start is reported as a failure for this execution, so a generated reply can still
    // be retried.
    private fun dispatchToExecutor(task: UnifiedPlaybackTask, execution: ExecutionRef) {
        val preActions = mutableListOf<() -> Unit>()
        val shouldDispatch = synchronized(lock) {
            val activeTaskId = current?.task?.taskId
            val stillActive = activeTaskId == task.taskId &&
                currentExecution == execution &&
                generation == execution.generation &&
                !stopped
            // Leaves the whole method without notifying anyone, since whoever displaced the task
            // has already reported it.
            if (!stillActive) return
            if (isExpired(task)) {
                current = null
                currentExecution = null
                removeDedupeLocked(task)
                retryAttempts.remove(task.taskId)
                notifyExpiredLocked(task, preActions)
                _state.value = SchedulerState.IDLE
                scheduleNextLocked(preActions)
                syncFlowsLocked()
                false
            } else {
                true
            }
        }
        if (!shouldDispatch) {
            runActions(preActions)
            return
        }
        // taskReadyCallback and observer snapshots are read at dispatch time, so a listener
        // registered after the task was scheduled is still told of it.
        taskReadyCallback?.invoke(task)
        observersSnapshot().forEach { it.onTaskDispatched(task) }

        try {
            executor.start(
                task = task,
                executionToken = execution.token,
                callback = object : UnifiedPlaybackExecutor.Callback {
                    override fun onStarted() {
                        // 当前状态已在 scheduleNextLocked 置为 PLAYING；这里不在锁外重复写状态，
                        // 避免和 cleanup/stop 交错造成瞬时回退。
                    }

                    override fun onCompleted() {
                        this@UnifiedPlaybackScheduler.onPlaybackCompleted(
                            taskId = task.taskId,
                            token = execution.token,
                            callbackGeneration = execution.generation
                        )
                    }

                    override fun onFailed(reason: String) {
                        this@UnifiedPlaybackScheduler.onPlaybackError(
                            taskId = task.taskId,
                            token = execution.token,
                            callbackGeneration = execution.generation,
                            error = reason
                        )
                    }

                    override fun onCancelled(reason: String) {
                        this@UnifiedPlaybackScheduler.onPlaybackCancelled(
                            taskId = task.taskId,
                            token = execution.token,
                            callbackGeneration = execution.generation,
                            reason = reason
                        )
                    }
                }
            )
        } catch (error: Throwable) {
            onPlaybackError(
                taskId = task.taskId,
                token = execution.token,
                callbackGeneration = execution.generation,
                error = error.message ?: "EXECUTOR_START_FAILED"
            )
        }
    }

    // Removes expired pending tasks and the expired current task, releasing their keys and retry
    // counts. The current task's executor stop is queued with its own token. schedule = false is
    // used by scheduleNextLocked and advance to avoid recursion or to schedule later.
    private fun cleanExpiredLocked(
        actions: MutableList<() -> Unit>,
        schedule: Boolean = true
    ) {
        val expired = pending.filter { isExpired(it.task) }
        if (expired.isNotEmpty()) {
            pending.removeAll(expired.toSet())
            expired.forEach {
                removeDedupeLocked(it.task)
                retryAttempts.remove(it.task.taskId)
                notifyExpiredLocked(it.task, actions)
            }
        }
        val playing = current
        if (playing != null && isExpired(playing.task)) {
            current = null
            val execution = currentExecution
            currentExecution = null
            removeDedupeLocked(playing.task)
            retryAttempts.remove(playing.task.taskId)
            if (execution != null) {
                // Deferred so the executor is stopped outside the lock, with the token of the
                // execution being dropped.
                actions.add { executor.stop(playing.task.taskId, execution.token) }
            }
            notifyExpiredLocked(playing.task, actions)
            _state.value = SchedulerState.IDLE
        }
        if (schedule) scheduleNextLocked(actions)
    }

    // Needs a running interruptible task, an incoming task of strictly higher priority and an
    // incoming policy of ANY or LOWER_PRIORITY. E.g. running 5 and incoming 5 does not interrupt;
    // incoming 6 with ANY does.
    private fun shouldInterruptLocked(incoming: UnifiedPlaybackTask): Boolean {
        val running = current?.task ?: return false
        if (!running.interruptible) return false
        if (running.priorityLevel >= incoming.priorityLevel) return false
        return incoming.interruptPolicy == UnifiedInterrupt.ANY ||
            incoming.interruptPolicy == UnifiedInterrupt.LOWER_PRIORITY
    }

    // Does not schedule; every caller decides whether to start the next task. currentExecution is
    // cleared before the executor stop runs, so a later onCancelled from the executor fails the
    // ref check in finishCallback. Observers therefore see only the cancellation issued here.
    private fun cancelCurrentLocked(
        reason: String,
        interruptedByTaskId: String,
        actions: MutableList<() -> Unit>
    ) {
        val playing = current ?: return
        val execution = currentExecution
        current = null
        currentExecution = null
        removeDedupeLocked(playing.task)
        retryAttempts.remove(playing.task.taskId)
        if (execution != null) {
            actions.add { executor.stop(playing.task.taskId, execution.token) }
        }
        notifyCancelledLocked(playing.task, reason, interruptedByTaskId, actions)
        _state.value = SchedulerState.IDLE
    }

    private fun removePendingLocked(
        predicate: (QueuedTask) -> Boolean,
        reason: String,
        actions: MutableList<() -> Unit>
    ) {
        // Every removed task is reported as cancelled with the given reason and an empty
        // interruptedByTaskId.
        val removed = pending.filter(predicate)
        pending.removeAll(removed.toSet())
        removed.forEach {
            removeDedupeLocked(it.task)
            retryAttempts.remove(it.task.taskId)
            notifyCancelledLocked(it.task, reason, "", actions)
        }
    }

    private fun sortPendingLocked() {
        // Higher priorityLevel first; within equal priority, lower sequence (earlier enqueue)
        // first.
        pending.sortWith(
            compareByDescending<QueuedTask> { it.task.priorityLevel }
                .thenBy { it.sequence }
        )
    }

    private fun syncFlowsLocked() {
        _currentTask.value = current?.task
        // Publishes a fresh list, so collectors get a snapshot rather than the live queue.
        _pendingTasks.value = pending.map { it.task }
    }

    private fun generatedPendingCountLocked(): Int {
        return pending.count { it.task.taskType == UnifiedTaskType.GENERATED_REPLY_AUDIO }
    }

    private fun isExpired(task: UnifiedPlaybackTask): Boolean {
        // Inclusive boundary: expiresAt 1000 counts as expired when now() returns 1000.
        return now() >= task.expiresAt
    }

    private fun removeDedupeLocked(task: UnifiedPlaybackTask) {
        if (task.dedupeKey.isNotBlank()) {
            dedupeKeys.remove(task.dedupeKey)
        }
    }

    private fun observersSnapshot(): List<UnifiedPlaybackSchedulerObserver> {
        // Copied under lock so iteration outside it tolerates concurrent add/removeObserver.
        return synchronized(lock) { observers.toList() }
    }

    private fun runActions(actions: List<() -> Unit>) {
        actions.forEach { it() }
    }

    private fun notifyQueuedLocked(task: UnifiedPlaybackTask, actions: MutableList<() -> Unit>) {
        // Copies observers when the event happens, so an observer added before runActions runs but
        // after this point is not told of it.
        val observers = observers.toList()
        actions.add { observers.forEach { it.onTaskQueued(task) } }
    }

    private fun notifyCompletedLocked(task: UnifiedPlaybackTask, actions: MutableList<() -> Unit>) {
        val observers = observers.toList()
        actions.add { observers.forEach { it.onTaskCompleted(task) } }
    }

    private fun notifyRetryingLocked(
        task: UnifiedPlaybackTask,
        retryCount: Int,
        reason: String,
        actions: MutableList<() -> Unit>
    ) {
        val observers = observers.toList()
        actions.add { observers.forEach { it.onTaskRetrying(task, retryCount, reason) } }
    }

    private fun notifyFailedLocked(
        task: UnifiedPlaybackTask,
        reason: String,
        actions: MutableList<() -> Unit>
    ) {
        val observers = observers.toList()
        actions.add { observers.forEach { it.onTaskFailed(task, reason) } }
    }

    private fun notifyCancelledLocked(
        task: UnifiedPlaybackTask,
        reason: String,
        interruptedByTaskId: String,
        actions: MutableList<() -> Unit>
    ) {
        val observers = observers.toList()
        actions.add {
            observers.forEach { it.onTaskCancelled(task, reason, interruptedByTaskId) }
        }
    }

    private fun notifyExpiredLocked(
        task: UnifiedPlaybackTask,
        actions: MutableList<() -> Unit>
    ) {
        val observers = observers.toList()
        actions.add { observers.forEach { it.onTaskExpired(task) } }
    }

    private companion object {
        /**
         * Counts only waiting GENERATED_REPLY_AUDIO tasks; MAX_GENERATED_ATTEMPTS counts the first
         * play plus retries.
         */
        const val GENERATED_REPLY_PENDING_LIMIT = 20
        const val MAX_GENERATED_ATTEMPTS = 2
    }
}
