/*
 * Start-up health across runs. acquireSingleInstance holds a file lock for the life of the process,
 * so a second start finds it taken. markStarting writes a "starting" marker that markStartupOk
 * deletes once the main window shows; a marker still there at the next start means that start never
 * finished (a crash or a kill), and detectPreviousCrash turns this start into a safe-mode start.
 */
package com.example.workbookgenerator.diag;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

public final class RunState {
    private static FileChannel lockChannel;
    private static FileLock lock;
    private static volatile boolean safeMode;
    private static volatile boolean previousCrash;

    private RunState() {
    }

    private static Path lockFile() {
        return DiagLog.appDir().resolve("instance.lock");
    }

    private static Path startingMarker() {
        return DiagLog.appDir().resolve("starting.flag");
    }

    /** True when this process now holds the instance lock; false when another process holds it. */
    public static synchronized boolean acquireSingleInstance() {
        if (lock != null) {
            return true;
        }
        try {
            Files.createDirectories(DiagLog.appDir());
            FileChannel channel = FileChannel.open(lockFile(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            FileLock acquired;
            try {
                acquired = channel.tryLock();
            } catch (OverlappingFileLockException e) {
                acquired = null;
            }
            if (acquired == null) {
                channel.close();
                return false;
            }
            lockChannel = channel;
            lock = acquired;
            return true;
        } catch (IOException e) {
            // The lock folder cannot be used: let the start go on rather than block the user.
            System.err.println("[RunState] 单实例锁不可用: " + e);
            return true;
        }
    }

    /** Reads the marker left by the last start; its presence makes this start a safe-mode start. */
    public static synchronized boolean detectPreviousCrash() {
        previousCrash = Files.exists(startingMarker());
        safeMode = previousCrash;
        return previousCrash;
    }

    public static void markStarting() {
        try {
            Files.createDirectories(DiagLog.appDir());
            Files.writeString(startingMarker(), LocalDateTime.now().toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("[RunState] 无法写入启动标记: " + e);
        }
    }

    public static void markStartupOk() {
        try {
            Files.deleteIfExists(startingMarker());
        } catch (IOException e) {
            System.err.println("[RunState] 无法清除启动标记: " + e);
        }
    }

    public static boolean isSafeMode() {
        return safeMode;
    }

    public static String describe() {
        return "safeMode=" + safeMode + " previousCrash=" + previousCrash
                + " singleInstance=" + (lock != null)
                + " prism.order=" + System.getProperty("prism.order", "default");
    }
}
