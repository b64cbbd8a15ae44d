/*
 * Integration tests that launch the agent's Main in a child JVM and call its update check against
 * a local HTTP server, then check the results in Redis and on disk. Both tests use the fixed PID
 * and JAR paths, so they touch real system locations. They also need the Redis from config.json,
 * and FENTAZA_PKG set to a URL with a port.
 */
package net.fentaza.mon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import io.lettuce.core.api.sync.RedisCommands;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.fentaza.mon.entites.util.cli.CliUtil;
import net.fentaza.mon.service.RedisService;
import org.junit.jupiter.api.Test;

class MainTest {
    /**
     * The agent's single-instance lock file. The first test seeds it with a dead PID to show that
     * a stale file does not stop start-up.
     */
    static final Path PID = Path.of("/tmp/fentaza.pid");
    /**
     * The installed release. Its MD5 is compared with dn_release in Redis and with the served
     * release.txt.
     */
    static final Path JAR = Path.of("/usr/local/fentaza/fentaza.jar");

    /**
     * Hex MD5 of the text's bytes in the default charset, the form the release hashes are compared
     * in.
     */
    static String md5(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes()));
    }

    /**
     * Launches Main in a new JVM with this test's java binary and classpath. Output is discarded,
     * so results show only through the exit code and side effects.
     */
    static Process startAgent() throws Exception {
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), Main.class.getName())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    @Test
    void startRecordsReleaseGathersStatsAndKeepsOneInstance() throws Exception {
        Files.createDirectories(JAR.getParent());
        Files.writeString(JAR, "release one");
        Process crashed = new ProcessBuilder("true").start(); // an agent killed before it could remove its PID file
        crashed.waitFor();
        // The exited process's PID leaves a file that names a process no longer running.
        Files.writeString(PID, String.valueOf(crashed.pid()));
        // Constructed only to reach the Redis service it registers.
        new FentaZaCore("config.json");
        RedisCommands<String, String> redis = FentaZaCore.get(RedisService.class).getRedisConnection().sync();
        String hostname = CliUtil.exec("hostname");
        // Clearing the release entry and both stats keys means the assertions below can only pass
        // on data written during this run.
        redis.hdel("dn_release", hostname);
        redis.del("vm:stats:current:101", "vm:stats:current:102");

        Process agent = startAgent();
        try {
            // Polls up to 300 times at 100 ms each, about 30 seconds, until both VM stats keys
            // exist.
            for (int i = 0; i < 300 && redis.exists("vm:stats:current:101", "vm:stats:current:102") < 2; i++) {
                Thread.sleep(100);
            }
            assertEquals(2, redis.exists("vm:stats:current:101", "vm:stats:current:102"));
            assertEquals(md5("release one"), redis.hget("dn_release", hostname));

            // A second agent started while the first runs must exit with code 0 within 30 seconds
            // and leave the first one alive.
            Process second = startAgent();
            assertTrue(second.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, second.exitValue());
            assertTrue(agent.isAlive());
        } finally {
            agent.destroy();
            agent.waitFor();
        }
        // Once destroyed, the agent is expected to have removed its PID file.
        assertFalse(Files.exists(PID));
    }

    @Test
    void updateInstallsTheServedJarOnlyWhenItsReleaseDiffers() throws Exception {
        // fentaza.sh update stops whatever agent the PID file names: never this JVM.
        Files.deleteIfExists(PID);
        Files.createDirectories(JAR.getParent());
        // Places fentaza.sh beside the JAR, replacing any copy left by an earlier run.
        Files.copy(Path.of("fentaza.sh"), JAR.resolveSibling("fentaza.sh"), StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(JAR, "release one");
        // A concurrent map from path to body, because the server thread reads it while the test
        // swaps release.txt between checks.
        Map<String, byte[]> served = new ConcurrentHashMap<>(Map.of("/fentaza.jar", "release two".getBytes()));
        // The server binds to the port in FENTAZA_PKG so that checkForUpdate reaches it. If the
        // variable is unset, URI.create fails here.
        int port = URI.create(System.getenv("FENTAZA_PKG")).getPort();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // Release.txt matches the installed JAR's hash, so checkForUpdate must leave the JAR
            // unchanged.
            served.put("/release.txt", md5("release one").getBytes());
            Main.checkForUpdate();
            assertEquals("release one", Files.readString(JAR));

            // A different hash must make it fetch /fentaza.jar and install "release two".
            served.put("/release.txt", md5("release two").getBytes());
            Main.checkForUpdate();
            assertEquals("release two", Files.readString(JAR));
        } finally {
            server.stop(0);
        }
    }
}
