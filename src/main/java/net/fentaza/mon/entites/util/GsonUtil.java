/*
 * Deep-merges one JSON object into another in place, recursing where both sides hold objects.
 */
package net.fentaza.mon.entites.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class GsonUtil {

    public static JsonElement merge(JsonObject base, JsonElement update) {
        for (Map.Entry<String, JsonElement> entry : update.getAsJsonObject().entrySet()) {
            JsonElement old = base.get(entry.getKey());
            // Example: base {a:{x:1}} with update {a:{y:2}} gives {a:{x:1,y:2}}. Any other clash,
            // such as a number over an object, replaces the old value, and update must itself be
            // an object.
            if (old != null && old.isJsonObject() && entry.getValue().isJsonObject()) {
                merge(old.getAsJsonObject(), entry.getValue());
            } else {
                base.add(entry.getKey(), entry.getValue());
            }
        }
        return base;
    }
}
