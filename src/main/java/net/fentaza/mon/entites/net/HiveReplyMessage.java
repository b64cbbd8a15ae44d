/*
 * Reply holder with id, to, cmd and a data map that starts empty.
 */
package net.fentaza.mon.entites.net;

import java.util.HashMap;
import java.util.Map;

public class HiveReplyMessage {
    public String id;
    public String to;
    public String cmd;
    public Map<String, Object> data = new HashMap<>();
}
