/*
 * Starts the monitoring node: routes stdout and stderr into an appended log file and builds the
 * core from config.json. It stops if a live instance is recorded in the PID file, and stores the
 * installed jar's MD5 checksum in Redis under this host's name. It then starts the VM stats
 * workers and a repeating task that checks for updates and rebuilds the VM pool. dn is created
 * before any service is fetched through FentaZaCore.get.
 */
package net.fentaza.mon;

import io.airbrake.javabrake.Notifier;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import kong.unirest.Unirest;

import net.fentaza.mon.entites.task.HiveTask;
import net.fentaza.mon.entites.util.cli.CliUtil;
import net.fentaza.mon.service.RedisService;
import net.fentaza.mon.service.TaskService;

public class Main {
    public static FentaZaCore dn;
    public static String nodeId = null;  // Node ID/Name
    public static float version = 1.1f;
    public static Notifier notifier;

    public static void main(String[] args) {
        try {
            CliUtil.exec("mkdir -p /var/log/fentaza");
            File log = new File("/var/log/fentaza/current.log");
            try {
                // Once the file exists, as on later runs, this throws, the message is printed, and
                // startup carries on appending to the existing file.
                Files.createFile(log.toPath());
            } catch (Exception e) {
                System.err.println("Failed to make the log file: " + e.getMessage());
            }
            // No CREATE option is passed, so the file must exist by now; otherwise the IOException
            // is rethrown unchecked and startup stops.
            PrintStream printStream = new PrintStream(Files.newOutputStream(log.toPath(), StandardOpenOption.APPEND, StandardOpenOption.WRITE));
            System.setOut(printStream);
            System.setErr(printStream);
            System.out.println("FentaZa Logging Started.");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        dn = new FentaZaCore("config.json");
        try {
            File file = new File("/tmp/fentaza.pid");
            // A PID file whose process is gone, as after a crash, does not block startup and is
            // overwritten below; content that is not a number throws, which the catch below only
            // prints, leaving no new PID file.
            if (file.exists() && ProcessHandle.of(Long.parseLong(Files.readString(file.toPath()).trim())).isPresent()) {
                System.err.println("FentaZa is already started somewhere else... Shutting Down.");
                System.exit(0);
            } else {
                // Get PID
                String pidString = ManagementFactory.getRuntimeMXBean().getName();
                // The runtime name usually has the form pid@host, so the part before '@' is the
                // process id.
                String pid = pidString.split("@")[0];

                // Write PID file
                FileWriter writer = new FileWriter(file.getPath());
                writer.write(pid);
                writer.close();

                // Hook on Shutdown to Destroy PID file
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    File pidFile = new File("/tmp/fentaza.pid");
                    if (pidFile.exists()) {
                        pidFile.delete();
                    }
                }));

                if (!file.exists()) {
                    throw new IOException("Failed to make FentaZa PID file :(");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String release = null;
        try {
            // Same command as in checkForUpdate, so the value published here is the one later
            // compared with the remote release.
            release = CliUtil.exec("md5sum /usr/local/fentaza/fentaza.jar | awk '{print $1}'");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        nodeId = dn.getConfigFile().getConfig().get("node").getAsString();
        String hostname = nodeId;
        try {
            hostname = CliUtil.exec("hostname");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        System.out.println("Release: " + release);
        // One field per host name in the dn_release hash, so each node overwrites only its own
        // entry.
        FentaZaCore.get(RedisService.class).getRedisConnection().sync().hset("dn_release", hostname, release);
        System.out.println("Version: " + version);
        System.out.println("Starting VM Stats Gather...");
        VMStatsCollector.init();
        System.out.println("Starting VM Pool...");
        FentaZaCore.get(TaskService.class).scheduleRepeatingTask(new HiveTask() {
            @Override
            public void run() {
                try {
                    System.out.println("Checking For Update...");
                    checkForUpdate();
                    System.out.println("Rebuilding VM Pool...");
                    VMStatsCollector.buildPool();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }, 15 * 1000L, 15 * 1000L);

    }

    /**
     * Downloads the published release checksum and compares it, ignoring case, with the MD5 of the
     * installed jar; any difference, not only a newer release, runs the update script. A failing
     * script is only printed, while a failing local checksum is rethrown and escapes the caller's
     * task.
     */
    public static void checkForUpdate() {
        // The ts query value changes on every call so caches cannot serve an old release.txt;
        // FENTAZA_PKG overrides the base address.
        String remoteRev = Unirest.get(System.getenv().getOrDefault("FENTAZA_PKG", "https://pkg.example/dn") + "/release.txt?ts=" + System.currentTimeMillis()).asString().getBody();
        String localRev = null;
        try {
            localRev = CliUtil.exec("md5sum /usr/local/fentaza/fentaza.jar | awk '{print $1}'");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (!remoteRev.equalsIgnoreCase(localRev)) {
            try {
                System.out.println("Found New Update... Updating Now.");
                CliUtil.exec("bash /usr/local/fentaza/fentaza.sh update");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
