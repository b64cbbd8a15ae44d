/*
 * Enumerates command sources; ANY is the only constant.
 */
package net.fentaza.mon.entites.net;

public enum NetCommandSource {
    ANY
}
