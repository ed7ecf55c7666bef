package com.dortavel.ipcbutlercommon.common.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.dortavel.ipcbutlercommon.context.ApplicationContext;

/**
 * Runs system commands and returns their standard output, one element per line.
 * <ul>
 *     <li>Linux commands run through {@code /bin/sh -c}, so pipes, {@code $(..)}, {@code &&},
 *     redirections and globs work; output is read as UTF-8.</li>
 *     <li>Windows commands run through {@code cmd.exe /c}; output is read in the system's
 *     native encoding.</li>
 * </ul>
 * Only standard output is returned; standard error is logged (debug). Standard input is closed at
 * once. The methods never return null: a command that cannot be started gives an empty list.
 * <p>
 * The "WaitTimeout" variants wait at most the given number of <b>seconds</b>. When the command is
 * still running then, the lines printed so far are returned and the command is left running (its
 * further output is read and dropped), because callers start long-lived programs (ssh tunnel,
 * frpc) this way.
 */
public final class CommandExecutionUtil {

    private static final Logger log = LoggerFactory.getLogger(CommandExecutionUtil.class);

    /**
     * How long to wait for the rest of the output once the command has ended (a background child
     * may keep the pipe open).
     */
    private static final long OUTPUT_DRAIN_MS = 3000L;

    private CommandExecutionUtil() {
    }

    /**
     * Runs a shell command line ({@code /bin/sh -c command}) and waits for it to end.
     */
    public static List<String> executeLinuxCommand(String command) {
        return run(linuxShell(command), StandardCharsets.UTF_8, 0L);
    }

    /**
     * Runs a shell command line ({@code /bin/sh -c command}) and waits for it to end; the same as
     * {@link #executeLinuxCommand(String)}.
     */
    public static List<String> executeLinuxSh(String command) {
        return executeLinuxCommand(command);
    }

    /**
     * Runs a shell command line and waits at most {@code timeoutSeconds} seconds.
     */
    public static List<String> executeLinuxCommandWaitTimeout(String command, long timeoutSeconds) {
        return run(linuxShell(command), StandardCharsets.UTF_8, Math.max(1L, timeoutSeconds));
    }

    /**
     * Runs a Python script with {@code python3} (Windows: {@code python}) and waits for it to end.
     */
    public static List<String> executePythonScript(String scriptPath) {
        if (ApplicationContext.isWindows()) {
            return run(Arrays.asList("python", scriptPath), windowsCharset(), 0L);
        }
        return run(Arrays.asList("python3", scriptPath), StandardCharsets.UTF_8, 0L);
    }

    /**
     * Runs a command line through {@code cmd.exe /c} and waits for it to end.
     */
    public static List<String> executeWinCommand(String command) {
        return run(windowsShell(command), windowsCharset(), 0L);
    }

    /**
     * Runs a command line through {@code cmd.exe /c} and waits at most {@code timeoutSeconds}
     * seconds.
     */
    public static List<String> executeWinCommandWaitTimeout(String command, long timeoutSeconds) {
        return run(windowsShell(command), windowsCharset(), Math.max(1L, timeoutSeconds));
    }

    /**
     * Runs several command lines in one {@code cmd.exe /c} session, joined with " &amp;&amp; " (each runs
     * only if the previous one succeeded, so "cd dir" applies to the next), and waits at most
     * {@code timeoutSeconds} seconds.
     */
    public static List<String> executeWinCommands(List<String> commands, long timeoutSeconds) {
        if (commands == null || commands.isEmpty()) {
            return new ArrayList<>();
        }
        return executeWinCommandWaitTimeout(String.join(" && ", commands), timeoutSeconds);
    }

    /**
     * Ends, by force, every process whose program is named {@code processName} (e.g. "frpc.exe"):
     * on Windows with {@code taskkill /F /T /IM}, elsewhere by matching the executable's file name
     * of each visible process.
     *
     * @return true when at least one process was ended
     */
    public static boolean killAbnormalSoft(String processName) {
        if (processName == null || processName.isBlank()) {
            return false;
        }
        if (ApplicationContext.isWindows()) {
            List<String> result = executeWinCommand("taskkill /F /T /IM \"" + processName.trim() + "\"");
            log.info("kill {} result: {}", processName, result);
            return result.stream().anyMatch(line -> line.contains("SUCCESS") || line.contains("成功"));
        }
        String name = processName.trim();
        long self = ProcessHandle.current().pid();
        boolean killed = false;
        for (ProcessHandle handle : (Iterable<ProcessHandle>) ProcessHandle.allProcesses()::iterator) {
            if (handle.pid() == self) {
                continue;
            }
            Optional<String> command = handle.info().command();
            if (command.isPresent() && name.equals(Paths.get(command.get()).getFileName().toString())) {
                killed |= handle.destroyForcibly();
                log.info("killed process {} ({})", handle.pid(), command.get());
            }
        }
        return killed;
    }

    private static List<String> linuxShell(String command) {
        return Arrays.asList("/bin/sh", "-c", command);
    }

    private static List<String> windowsShell(String command) {
        return Arrays.asList("cmd.exe", "/c", command);
    }

    private static Charset windowsCharset() {
        String name = System.getProperty("native.encoding", System.getProperty("sun.jnu.encoding"));
        try {
            return name == null ? Charset.defaultCharset() : Charset.forName(name);
        } catch (Exception e) {
            return Charset.defaultCharset();
        }
    }

    /**
     * @param timeoutSeconds the longest wait in seconds, or 0 to wait until the command ends
     */
    private static List<String> run(List<String> command, Charset charset, long timeoutSeconds) {
        if (command.stream().anyMatch(part -> part == null)) {
            return new ArrayList<>();
        }
        Process process;
        try {
            process = new ProcessBuilder(command).start();
        } catch (IOException e) {
            log.error("cannot run {}: {}", command, e.getMessage());
            return new ArrayList<>();
        }
        try {
            process.getOutputStream().close();
        } catch (IOException ignored) {
            // the command does not read its input
        }
        LineCollector out = new LineCollector(process.getInputStream(), charset, "cmd-out-" + process.pid());
        LineCollector err = new LineCollector(process.getErrorStream(), charset, "cmd-err-" + process.pid());
        out.start();
        err.start();
        try {
            boolean ended;
            if (timeoutSeconds > 0) {
                ended = process.waitFor(timeoutSeconds, TimeUnit.SECONDS);
            } else {
                process.waitFor();
                ended = true;
            }
            if (ended) {
                out.join(OUTPUT_DRAIN_MS);
                err.join(OUTPUT_DRAIN_MS);
                if (process.exitValue() != 0) {
                    log.info("{} exit {}, stderr: {}", command, process.exitValue(), err.lines());
                }
            } else {
                log.info("{} still running after {} s, returning its output so far", command, timeoutSeconds);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        List<String> lines = out.stopCollecting();
        err.stopCollecting();
        return lines;
    }

    /**
     * Reads a stream line by line until its end. After {@link #stopCollecting()} the lines are
     * still read (so the process never blocks on a full pipe) but dropped.
     */
    private static final class LineCollector extends Thread {

        private final InputStream stream;

        private final Charset charset;

        private final List<String> lines = new ArrayList<>();

        private boolean collecting = true;

        LineCollector(InputStream stream, Charset charset, String name) {
            super(name);
            this.stream = stream;
            this.charset = charset;
            setDaemon(true);
        }

        @Override
        public void run() {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    synchronized (this) {
                        if (collecting) {
                            lines.add(line);
                        }
                    }
                }
            } catch (IOException e) {
                log.debug("{} closed: {}", getName(), e.getMessage());
            }
        }

        synchronized List<String> lines() {
            return Collections.unmodifiableList(new ArrayList<>(lines));
        }

        synchronized List<String> stopCollecting() {
            collecting = false;
            List<String> copy = new ArrayList<>(lines);
            lines.clear();
            return copy;
        }
    }
}
