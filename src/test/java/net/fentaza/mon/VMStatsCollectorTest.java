/*
 * Tests VMStatsCollector against the host's VM list and Redis. They cover pool building, per-VM
 * stats records that carry the previous sample as snapshot, and a worker that survives failing and
 * vanished VMs. The expected ids 101, 102 and 104 come from the host the tests run on, and both
 * tests share the collector's static VMs list and queue.
 */
package net.fentaza.mon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.lettuce.core.api.sync.RedisCommands;

import java.util.List;
import java.util.Set;

import net.fentaza.mon.service.RedisService;
import org.junit.jupiter.api.Test;

class VMStatsCollectorTest {

    @Test
    void gathersRunningVMsWithThePreviousSampleAsSnapshot() throws Exception {
        new FentaZaCore("config.json");
        RedisCommands<String, String> redis = FentaZaCore.get(RedisService.class).getRedisConnection().sync();
        // Deletes both the last and current keys, so the first sample of 101 has no predecessor.
        redis.del("vm:stats:last:101", "vm:stats:current:101", "vm:stats:last:102", "vm:stats:current:102");
        VMStatsCollector.VMs.clear();
        VMStatsCollector.VMs.add(105); // no longer in the host's list
        // buildPool must drop 105 and hold the host's VMs in exactly this order, since the
        // comparison is between lists.
        VMStatsCollector.buildPool();
        assertEquals(List.of(101, 102, 104), List.copyOf(VMStatsCollector.VMs));

        VMStatsCollector.processVM(101);
        JsonObject first = JsonParser.parseString(redis.get("vm:stats:current:101")).getAsJsonObject();
        // The first sample has nothing before it, so snapshot is JSON null.
        assertTrue(first.get("snapshot").isJsonNull());
        assertEquals("web", first.getAsJsonObject("host").getAsJsonObject("result").get("host-name").getAsString());
        assertEquals("/dev/pve/vm-101-disk-0", first.getAsJsonObject("disk").get("path").getAsString());
        VMStatsCollector.processVM(101);
        JsonObject second = JsonParser.parseString(redis.get("vm:stats:current:101")).getAsJsonObject();
        // The second sample's snapshot should equal the first sample minus its own snapshot field,
        // so snapshots never nest.
        first.remove("snapshot");
        assertEquals(first, second.getAsJsonObject("snapshot"));

        VMStatsCollector.processVM(102);
        // VM 102 yields empty host, os and network objects, while its stats still report it
        // running.
        JsonObject noAgent = JsonParser.parseString(redis.get("vm:stats:current:102")).getAsJsonObject();
        assertEquals("running", noAgent.getAsJsonObject("stats").get("status").getAsString());
        assertEquals(new JsonObject(), noAgent.get("host"));
        assertEquals(new JsonObject(), noAgent.get("os"));
        assertEquals(new JsonObject(), noAgent.get("network"));
    }

    @Test
    void workersOutliveAFailingVMAndDropVanishedOnes() throws Exception {
        new FentaZaCore("config.json");
        VMStatsCollector.VMs.clear();
        // Clearing both the pool and the queue isolates this test from static state left by the
        // previous test.
        VMStatsCollector.processQueue.clear();
        VMStatsCollector.buildPool();
        VMStatsCollector.processQueue.add(105); // no longer in the host's list
        Thread worker = new Thread(new VMStatThread());
        worker.start();
        // Two seconds gives the worker time to reach VMs 104 and 105, and it must still be alive
        // after that.
        Thread.sleep(2000);
        boolean alive = worker.isAlive(); // VM 104 has no scsi0 disk
        // Interrupts the worker and waits 100 ms, repeating until it ends, so no worker outlives
        // the test.
        while (worker.isAlive()) {
            worker.interrupt();
            worker.join(100);
        }
        assertTrue(alive);
        // The comparison is between sets, so order is ignored. 101, 102 and 104 must be back in
        // the queue, and 105 must be gone.
        assertEquals(Set.of(101, 102, 104), Set.copyOf(VMStatsCollector.processQueue));
    }
}
