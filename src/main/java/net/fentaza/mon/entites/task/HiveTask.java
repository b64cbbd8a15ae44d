/*
 * Abstract Runnable base that TaskService accepts for repeating runs; subclasses supply run.
 */
package net.fentaza.mon.entites.task;

public abstract class HiveTask implements Runnable {

    public abstract void run();
}
