/*
 * Plain holder for a command's id and its to target.
 */
package net.fentaza.mon.entites.net;

public class HiveCommandMessage {
    public String id;
    public String to;
}
