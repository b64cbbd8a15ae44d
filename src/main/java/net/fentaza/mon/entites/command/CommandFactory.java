package net.fentaza.mon.entites.command;

import net.fentaza.mon.entites.net.HiveCommandMessage;
import net.fentaza.mon.entites.net.HiveReplyMessage;

public enum CommandFactory {
    ACK(true),
    NAK(false);

    protected HiveReplyMessage message;
    protected boolean success;

    CommandFactory(boolean success) {
        this.success = success;
        this.message = new HiveReplyMessage();
    }

    CommandFactory(boolean success, HiveCommandMessage commandMessage) {
        this.success = success;
        this.message = new HiveReplyMessage();
        this.message.id = commandMessage.id;
        this.message.to = commandMessage.to;
        this.message.cmd = "reply";
    }

    public CommandFactory set(String key, Object v) {
        message.data.put(key, v);
        return this;
    }

    public CommandFactory msg(String msg) {
        message.data.put("msg", msg);
        return this;
    }

    public CommandFactory attach(HiveCommandMessage commandMessage) {
        message.id = commandMessage.id;
        message.to = commandMessage.to;
        message.cmd = "reply";
        return this;
    }

    public HiveReplyMessage get() {
        return message;
    }
}
