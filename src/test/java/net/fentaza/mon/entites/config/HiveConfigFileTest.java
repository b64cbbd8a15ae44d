/*
 * Checks that HiveConfigFile creates a missing file on load, deep-merges updates and saves them so
 * a fresh instance reads them back.
 */
package net.fentaza.mon.entites.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HiveConfigFileTest {

    @Test
    void generatesMergesSavesAndLoads(@TempDir Path dir) throws Exception {
        File file = dir.resolve("config.json").toFile();
        HiveConfigFile config = new HiveConfigFile(file);
        config.load();
        assertTrue(file.exists());

        config.merge(JsonParser.parseString("{\"node\":\"a\",\"redis\":{\"host\":\"h\",\"port\":1}}"));
        // The second merge overwrites node and redis.port but keeps redis.host, giving node b,
        // host h and port 2.
        config.merge(JsonParser.parseString("{\"node\":\"b\",\"redis\":{\"port\":2}}"));
        config.save();
        // A new instance that reads the saved file shows the merged result reached disk.
        HiveConfigFile again = new HiveConfigFile(file);
        again.load();
        assertEquals(JsonParser.parseString("{\"node\":\"b\",\"redis\":{\"host\":\"h\",\"port\":2}}"), again.getConfig());
    }
}
