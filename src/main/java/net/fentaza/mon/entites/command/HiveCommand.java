/*
 * Base for named network commands that turn a HiveCommandMessage into a HiveReplyMessage, with
 * allowedSource defaulting to ANY.
 */
package net.fentaza.mon.entites.command;

import net.fentaza.mon.entites.net.HiveCommandMessage;
import net.fentaza.mon.entites.net.HiveReplyMessage;
import net.fentaza.mon.entites.net.NetCommandSource;

public abstract class HiveCommand {
    public String name;
    public NetCommandSource allowedSource = NetCommandSource.ANY;

    public abstract HiveReplyMessage onCommand(HiveCommandMessage message);

}
