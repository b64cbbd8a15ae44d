/*
 * Starts a named thread for a Runnable and returns it already running.
 */
package net.fentaza.mon.service;

public class ThreadService {

    public Thread runDedicatedThread(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.start();
        return thread;
    }
}
