/*
 * Runs a shell command through bash -c and returns its trimmed UTF-8 standard output.
 */
package net.fentaza.mon.entites.util.cli;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class CliUtil {

    public static String exec(String command) throws IOException {
        Process process = new ProcessBuilder("bash", "-c", command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Output is read to end of stream before waiting. Stderr is discarded, so it cannot fill
        // up and stall the process.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        try {
            // A nonzero exit or an interrupted wait becomes an IOException, so callers only get
            // output from commands that succeeded.
            if (process.waitFor() != 0) {
                throw new IOException("Command failed with exit code " + process.exitValue() + ": " + command);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return output;
    }
}
