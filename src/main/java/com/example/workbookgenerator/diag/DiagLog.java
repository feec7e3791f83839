/*
 * Session log: startSession opens one file per start, session-<time>.log, in the launcher's logs
 * folder, and info appends a time-stamped line to it (and to stdout). Before startSession, or when
 * the file cannot be written, lines go to stdout only and currentLogFile is null. appDir is the
 * per-user folder of the launcher (LOCALAPPDATA, else a hidden folder under user.home), which
 * RunState and the services use too.
 */
package com.example.workbookgenerator.diag;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class DiagLog {
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    private static final DateTimeFormatter LINE_TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    private static volatile Path logFile;

    private static final String APP_DIR_NAME = "习题字帖生成器";

    private DiagLog() {
    }

    public static Path appDir() {
        String localAppData = System.getenv("LOCALAPPDATA");
        if (localAppData != null && !localAppData.isBlank()) {
            return Paths.get(localAppData, APP_DIR_NAME);
        }
        return Paths.get(System.getProperty("user.home", "."), "." + APP_DIR_NAME);
    }

    public static synchronized void startSession() {
        try {
            Path dir = appDir().resolve("logs");
            Files.createDirectories(dir);
            logFile = dir.resolve("session-" + LocalDateTime.now().format(FILE_TIME) + ".log");
            Files.writeString(logFile, "", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            logFile = null;
            System.err.println("[DiagLog] 无法创建会话日志: " + e);
        }
        info("会话开始 pid=" + ProcessHandle.current().pid()
                + " java=" + System.getProperty("java.version")
                + " os=" + System.getProperty("os.name"));
    }

    public static synchronized void info(String message) {
        String line = LocalDateTime.now().format(LINE_TIME) + " [" + Thread.currentThread().getName() + "] "
                + message + System.lineSeparator();
        System.out.print("[DiagLog] " + line);
        Path file = logFile;
        if (file == null) {
            return;
        }
        try {
            Files.writeString(file, line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
        }
    }

    /** Writes every live thread's name, state and top frames to the log. */
    public static void dumpThreads() {
        StringBuilder sb = new StringBuilder("线程快照:");
        for (ThreadInfo ti : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
            sb.append(System.lineSeparator()).append("  ").append(ti.getThreadName())
                    .append(" ").append(ti.getThreadState());
            StackTraceElement[] trace = ti.getStackTrace();
            for (int i = 0; i < Math.min(3, trace.length); i++) {
                sb.append(System.lineSeparator()).append("      at ").append(trace[i]);
            }
        }
        info(sb.toString());
    }

    public static Path currentLogFile() {
        return logFile;
    }
}
