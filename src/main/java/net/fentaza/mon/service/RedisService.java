/*
 * Opens one Lettuce connection with string keys and values to the given Redis URI at construction,
 * and hands it out to every caller.
 */
package net.fentaza.mon.service;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.StatefulRedisConnection;

public class RedisService {
    private StatefulRedisConnection<String, String> connection;

    public RedisService(String uri) {
        connection = RedisClient.create(uri).connect();
    }

    public StatefulRedisConnection<String, String> getRedisConnection() {
        return connection;
    }
}
