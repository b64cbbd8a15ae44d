/*
 * Reply builder with ACK and NAK constants; each constant keeps one HiveReplyMessage per thread,
 * so threads chaining set, msg and attach on the same constant never share a message.
 */
package net.fentaza.mon.entites.command;

import net.fentaza.mon.entites.net.HiveCommandMessage;
import net.fentaza.mon.entites.net.HiveReplyMessage;

public enum CommandFactory {
    ACK(true),
    NAK(false);

    protected ThreadLocal<HiveReplyMessage> message;
    protected boolean success;

    CommandFactory(boolean success) {
        this.success = success;
        this.message = ThreadLocal.withInitial(HiveReplyMessage::new);
    }

    CommandFactory(boolean success, HiveCommandMessage commandMessage) {
        this.success = success;
        this.message = ThreadLocal.withInitial(HiveReplyMessage::new);
        this.message.get().id = commandMessage.id;
        this.message.get().to = commandMessage.to;
        this.message.get().cmd = "reply";
    }

    public CommandFactory set(String key, Object v) {
        message.get().data.put(key, v);
        return this;
    }

    public CommandFactory msg(String msg) {
        message.get().data.put("msg", msg);
        return this;
    }

    public CommandFactory attach(HiveCommandMessage commandMessage) {
        message.get().id = commandMessage.id;
        message.get().to = commandMessage.to;
        message.get().cmd = "reply";
        return this;
    }

    /**
     * Returns this thread's message and clears it, so the next call on this thread starts from a
     * fresh HiveReplyMessage; skipping get leaves earlier data in the next reply.
     */
    public HiveReplyMessage get() {
        HiveReplyMessage reply = message.get();
        message.remove();
        return reply;
    }
}
