package fr.brasabex.beyondthespace;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Runs the stand-in host's launcher in its own process on a script, as a user would. */
public final class LauncherRun {
    public final File dir;
    public final String output;

    private LauncherRun(File dir, String output) {
        this.dir = dir;
        this.output = output;
    }

    public static LauncherRun server(String script) {
        return run("server", script, null);
    }

    public static LauncherRun client(String script) {
        return run("client", script, null);
    }

    /** Runs in the given run folder, so a second run sees the files the first left. */
    public static LauncherRun run(String mode, String script, File dir) {
        try {
            if (dir == null) dir = Files.createTempDirectory("bts").toFile();
            File input = new File(dir, "script.txt");
            Files.write(input.toPath(), script.getBytes(StandardCharsets.UTF_8));
            File out = new File(dir, "out.txt");
            Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("java.class.path"), "standin.Launcher", mode, "--unpaced", input.getPath())
                    .directory(dir).redirectErrorStream(true).redirectOutput(out).start();
            if (!process.waitFor(120, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new AssertionError("launcher timed out");
            }
            return new LauncherRun(dir, new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Counts the lines that contain the text. */
    public int count(String text) {
        int n = 0;
        for (String line : output.split("\n")) {
            if (line.contains(text)) n++;
        }
        return n;
    }

    public boolean has(String text) {
        return output.contains(text);
    }
}
