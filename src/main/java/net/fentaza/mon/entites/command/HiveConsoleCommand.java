/*
 * Base for named console commands that take a label and arguments and return a boolean.
 */
package net.fentaza.mon.entites.command;

public abstract class HiveConsoleCommand {
    public String name;

    public abstract boolean onCommand(String label, String[] args);
}
