/*
 * Tests the ACK and NAK reply builders. attach copies a command's id and to, set and msg fill
 * data, and get yields a reply whose cmd is "reply". The second test checks that each thread
 * builds its own reply and that attach starts with fresh data.
 */
package net.fentaza.mon.entites.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import net.fentaza.mon.entites.net.HiveCommandMessage;
import net.fentaza.mon.entites.net.HiveReplyMessage;
import org.junit.jupiter.api.Test;

class CommandFactoryTest {

    @Test
    void repliesCarryTheCommandsIdAndData() {
        HiveCommand ping = new HiveCommand() {
            @Override
            public HiveReplyMessage onCommand(HiveCommandMessage message) {
                return CommandFactory.ACK.attach(message).set("pong", 1).msg("ok").get();
            }
        };
        HiveCommandMessage message = new HiveCommandMessage();
        message.id = "7";
        message.to = "node1";
        HiveReplyMessage reply = ping.onCommand(message);
        HiveReplyMessage refusal = CommandFactory.NAK.attach(message).msg("denied").get();

        assertEquals("7", reply.id);
        assertEquals("node1", reply.to);
        assertEquals("reply", reply.cmd);
        assertEquals(1, reply.data.get("pong"));
        assertEquals("ok", reply.data.get("msg"));
        assertEquals("denied", refusal.data.get("msg"));
    }

    @Test
    void eachReplyKeepsItsOwnIdAndData() throws Exception {
        HiveCommandMessage first = new HiveCommandMessage();
        first.id = "1";
        HiveCommandMessage second = new HiveCommandMessage();
        second.id = "2";
        // This thread leaves the ACK builder part-way through a build while another thread uses
        // the same ACK, so build state must be kept per thread.
        CommandFactory.ACK.attach(first).set("pong", 1);
        HiveReplyMessage[] concurrent = new HiveReplyMessage[1];
        Thread other = new Thread(() -> concurrent[0] = CommandFactory.ACK.attach(second).msg("ok").get());
        other.start();
        other.join();
        // Calling get without a new attach must still return this thread's reply for id 1, with
        // pong set.
        HiveReplyMessage reply = CommandFactory.ACK.get();
        // Attaching again must reset data, so pong from the earlier build does not carry over.
        HiveReplyMessage next = CommandFactory.ACK.attach(second).get();

        assertEquals("1", reply.id);
        assertEquals(1, reply.data.get("pong"));
        assertEquals("2", concurrent[0].id);
        assertFalse(concurrent[0].data.containsKey("pong"));
        assertFalse(next.data.containsKey("pong"));
    }
}
