/*
 * Runs HiveTasks repeatedly on a single shared scheduler thread.
 */
package net.fentaza.mon.service;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.fentaza.mon.entites.task.HiveTask;

public class TaskService {
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Delay and period are in milliseconds. All tasks share one thread, so a slow task delays the
     * others, and a task that throws stops repeating.
     */
    public void scheduleRepeatingTask(HiveTask task, long delayMs, long periodMs) {
        scheduler.scheduleAtFixedRate(task, delayMs, periodMs, TimeUnit.MILLISECONDS);
    }
}
