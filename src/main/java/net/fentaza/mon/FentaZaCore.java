/*
 * Loads a JSON config file, then builds three services into a static registry keyed by class,
 * which get reads back by type. A FentaZaCore must be constructed before get is used, and each
 * construction replaces the registered instances.
 */
package net.fentaza.mon;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.fentaza.mon.entites.config.HiveConfigFile;
import net.fentaza.mon.service.RedisService;
import net.fentaza.mon.service.TaskService;
import net.fentaza.mon.service.ThreadService;

public class FentaZaCore {
    public static Map<Class<?>, Object> services = new HashMap<>();
    private HiveConfigFile configFile;

    public FentaZaCore(String configPath) {
        configFile = new HiveConfigFile(new File(configPath));
        try {
            configFile.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The config's redis entry must be a string URI. The connection opens here, so a bad URI
        // or an unreachable server fails construction.
        services.put(RedisService.class, new RedisService(configFile.getConfig().get("redis").getAsString()));
        services.put(TaskService.class, new TaskService());
        services.put(ThreadService.class, new ThreadService());
    }

    public HiveConfigFile getConfigFile() {
        return configFile;
    }

    public static <T> T get(Class<T> type) {
        return type.cast(services.get(type));
    }
}
