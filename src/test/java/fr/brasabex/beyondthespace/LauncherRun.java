package fr.brasabex.beyondthespace;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
            Process process = launcher(dir, mode, input.getPath()).redirectOutput(out).start();
            if (!process.waitFor(120, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new AssertionError("launcher timed out");
            }
            return new LauncherRun(dir, new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The launcher, unpaced, on the test class path, in the run folder. */
    private static ProcessBuilder launcher(File dir, String... args) {
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "standin.Launcher", args[0], "--unpaced"));
        command.addAll(Arrays.asList(args).subList(1, args.length));
        return new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
    }

    /** A fresh run folder holding this config file (run/config/beyondthespace.cfg). */
    public static File folder(String config) {
        try {
            File dir = Files.createTempDirectory("bts").toFile();
            File file = new File(dir, "run/config/beyondthespace.cfg");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), config.getBytes(StandardCharsets.UTF_8));
            return dir;
        } catch (IOException e) {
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

    /** A launcher fed line by line, for scripts that depend on what it printed (launch ids, seeds). */
    public static final class Live implements AutoCloseable {
        private final Process process;
        private final Writer in;
        private final BufferedReader out;

        /** Starts in the given run folder, or a fresh one when null. */
        public Live(File dir) {
            try {
                if (dir == null) dir = Files.createTempDirectory("bts").toFile();
                process = launcher(dir, "server").start();
                in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
                out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                Thread watchdog = new Thread(() -> {
                    try {
                        if (!process.waitFor(120, TimeUnit.SECONDS)) process.destroyForcibly();
                    } catch (InterruptedException ignored) {
                    }
                });
                watchdog.setDaemon(true);
                watchdog.start();
                send("");
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }

        /** Runs the lines and returns what they printed (`tick 0` marks the end). */
        public String send(String lines) {
            try {
                in.write(lines + "\ntick 0\n");
                in.flush();
                StringBuilder got = new StringBuilder();
                for (String line; (line = out.readLine()) != null && !line.equals("> tick 0"); ) got.append(line).append('\n');
                return got.toString();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }

        @Override public void close() {
            process.destroyForcibly();
        }
    }
}
