/*
 * Tracks the running VMs on the local node through pvesh and, for each, stores in Redis a JSON
 * record of status, network, host name, OS, disk and the previous record. buildPool refreshes the
 * shared VMs and processQueue; init runs it once and starts worker threads that drain processQueue
 * through processVM, and Main reruns buildPool on its repeating task. VMs says which ids are still
 * wanted, while processQueue is only the order of work.
 */
package net.fentaza.mon;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fentaza.mon.entites.util.cli.CliUtil;
import net.fentaza.mon.service.RedisService;
import net.fentaza.mon.service.ThreadService;

public class VMStatsCollector {

    public static ConcurrentLinkedQueue<Integer> VMs = new ConcurrentLinkedQueue<>();
    public static ConcurrentLinkedQueue<Integer> processQueue = new ConcurrentLinkedQueue<>();
    public static ConcurrentLinkedQueue<Thread> threads = new ConcurrentLinkedQueue<>();

    public static void init() {
        try {
            buildPool();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        int totalVMs = VMs.size();
        System.out.println("Found " + totalVMs + " VMs");
        // One worker per ten VMs, rounded up, with at least ten: 35 VMs give ceil(3.5) = 4, raised
        // to 10, while 250 VMs give 25. The count is fixed here and does not follow later pool
        // changes.
        int runners = (int) Math.ceil(totalVMs / 10.0);
        if (runners < 10) {
            runners = 10;
        }
        for (int i = 0; i < runners; i++) {
            Thread thread = FentaZaCore.get(ThreadService.class).runDedicatedThread("vm-" + i,new VMStatThread());
            threads.add(thread);
        }

    }

    public static void buildPool() throws IOException {
        JsonArray vms = JsonParser.parseString(CliUtil.exec("pvesh get /nodes/localhost/qemu --output-format json")).getAsJsonArray();

        LinkedList<Integer> currentVMs = new LinkedList<>();

        for (JsonElement vmMeta : vms) {
            JsonObject vmObj = vmMeta.getAsJsonObject();
            // Only entries without a template key and with a pid key, that is VMs with a running
            // process, are kept.
            if (!vmObj.has("template") && vmObj.has("pid")) {
                Integer vmId = vmObj.get("vmid").getAsInt();
                currentVMs.add(vmId);
                if(!VMs.contains(vmId)) {
                    VMs.add(vmId);
                }
                if(!processQueue.contains(vmId)) {
                    processQueue.add(vmId);
                }
            }
        }
        // Iterators over ConcurrentLinkedQueue are weakly consistent, so removing while looping
        // does not throw; processQueue is left as is and workers stop re-queueing the removed ids.
        for (Integer vmId : VMs) {
            if (!currentVMs.contains(vmId)) {
                VMs.remove(vmId);
            }
        }

    }

    /**
     * Reads the previous record, strips its own snapshot and nests it in the new record, so
     * nesting stays one level deep: record 3 holds record 2 without record 1. The same JSON goes
     * to both the last and current keys.
     */
    public static void processVM(Integer vmId) throws IOException {
        String lastString = FentaZaCore.get(RedisService.class).getRedisConnection().sync().get("vm:stats:last:" + vmId);
        JsonObject last = null;
        if (lastString != null) {
            last = JsonParser.parseString(lastString).getAsJsonObject();
            last.remove("snapshot");
        }

        JsonObject conf = JsonParser.parseString(CliUtil.exec("pvesh get /nodes/localhost/qemu/" + vmId + "/config --output-format json")).getAsJsonObject();
        // A VM without scsi0, or whose scsi0 value does not match the pattern, fails here with an
        // exception that the worker logs.
        Map<String, String> storageMeta = getStorageOptionsFromString(conf.get("scsi0").getAsString());
        JsonObject storage = JsonParser.parseString(CliUtil.exec("pvesh get /nodes/localhost/storage/" + storageMeta.get("storage") + "/content/" + storageMeta.get("volume") + " --output-format json")).getAsJsonObject();
        // The guest agent calls go through getDataObj, so a VM without a working agent gets empty
        // objects instead of failing.
        JsonObject hostName = getDataObj("/nodes/localhost/qemu/" + vmId + "/agent/get-host-name");
        JsonObject osInfo = getDataObj("/nodes/localhost/qemu/" + vmId + "/agent/get-osinfo");
        JsonObject networkInfo = getDataObj("/nodes/localhost/qemu/" + vmId + "/agent/network-get-interfaces");
        JsonObject status = getDataObj("/nodes/localhost/qemu/" + vmId + "/status/current");

        JsonObject data = new JsonObject();
        data.add("stats", status);
        data.add("network", networkInfo);
        data.add("host", hostName);
        data.add("os", osInfo);
        data.add("disk", storage);
        data.addProperty("ts", System.currentTimeMillis() / 1000);
        data.add("snapshot", last);
        FentaZaCore.get(RedisService.class).getRedisConnection().sync().set("vm:stats:last:" + vmId, data.toString());
        FentaZaCore.get(RedisService.class).getRedisConnection().sync().set("vm:stats:current:" + vmId, data.toString());
    }


    /**
     * Any failure, whether running pvesh, parsing, or output that is not an object, yields an
     * empty JsonObject.
     */
    public static JsonObject getDataObj(String path) {
        try {
            String output = CliUtil.exec("pvesh get " + path + " --output-format json");
            return JsonParser.parseString(output).getAsJsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    /**
     * Splits a disk entry at its first colon and the first comma after it:
     * local-lvm:vm-100-disk-0,size=32G gives volume local-lvm:vm-100-disk-0, storage local-lvm,
     * path vm-100-disk-0 and options size=32G. A value lacking a colon followed later by a comma
     * returns null.
     */
    public static Map<String, String> getStorageOptionsFromString(String storage) {
        String regex = "((.*?)\\:(.*?)),(.*)";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(storage);

        if (!matcher.matches()) {
            return null;
        }
        String vmVolumeId = matcher.group(1);
        String vmStorage = matcher.group(2);
        String vmPath = matcher.group(3);
        String vmOptions = matcher.group(4);

        Map<String, String> result = new HashMap<>();
        result.put("volume", vmVolumeId);
        result.put("storage", vmStorage);
        result.put("path", vmPath);
        result.put("options", vmOptions);
        return result;
    }

}
