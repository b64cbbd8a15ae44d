/*
 * Holds a JSON config in memory, starting as an empty object: load reads the file or creates an
 * empty one, merge folds in another element through GsonUtil, and save writes the object back
 * pretty-printed.
 */
package net.fentaza.mon.entites.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.fentaza.mon.entites.util.GsonUtil;

public class HiveConfigFile {
    private File file;
    private JsonObject config;


    public HiveConfigFile(File file) {
        this.file = file;
        this.config = new JsonObject();
    }

    public JsonObject getConfig() {
        return config;
    }

    public void load() throws IOException {
        if (Files.exists(file.toPath())) {
            byte[] data = Files.readAllBytes(file.toPath());
            // The file must hold a JSON object, or the Gson call throws.
            config = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
        } else {
            // A missing file leaves config unchanged and only creates the file.
            generate();
        }
    }

    public void save() throws IOException {
        if (!Files.exists(file.toPath())) {
            generate();
        }
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // Overwrites the whole file with the current in-memory object.
        Files.write(file.toPath(), gson.toJson(config).getBytes(StandardCharsets.UTF_8));
    }

    public void generate() throws IOException {
        if (!Files.exists(file.toPath())) {
            Files.createFile(file.toPath());
        }
    }

    public void merge(JsonElement element) {
        config = GsonUtil.merge(config, element).getAsJsonObject();
    }

}
