/*
 * Starts the desktop program: it allows only one running instance, picks the Prism renderer,
 * starts the JavaFX toolkit with a splash screen and builds the Spring context on a daemon thread.
 * The Spring thread writes springContext or springFailure and then releases CONTEXT_LATCH in a
 * finally block, so every waiter wakes whether startup worked or failed. A watcher thread waits on
 * that latch, then opens the main window or an error dialog on the FX thread. A failure before the
 * toolkit runs goes to failFast, which exits with code 1. Crash reports go to a per-user logs
 * folder.
 */
package com.example.workbookgenerator;

import com.example.workbookgenerator.diag.DiagLog;
import com.example.workbookgenerator.diag.RunState;

import java.awt.GraphicsEnvironment;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;

import javax.swing.JOptionPane;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Entry point that starts the JavaFX toolkit directly instead of going through
 * Application.launch.
 *
 * Flow:
 *   1. Start JavaFX toolkit on main (no Application created yet).
 *   2. Show a plain JFX SplashWindow.
 *   3. Spawn a worker thread to construct the Spring ApplicationContext.
 *   4. A watcher thread waits for the context; once it is ready, the FX thread
 *      instantiates WorkbookGeneratorApplication and calls .start(stage).
 */
public class WorkbookGeneratorLauncher {

    /**
     * Folder name used under LOCALAPPDATA, or with a leading dot under user.home, for both
     * render.txt and the logs directory.
     */
    private static final String APP_DIR_NAME = "习题字帖生成器";
    /**
     * Second resolution only, so two logs of the same kind in one second share a name, and the
     * later write truncates the earlier file.
     */
    private static final DateTimeFormatter LOG_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /**
     * Not volatile; readers see the Spring thread's write because countDown happens-before a
     * successful await, so getSpringContext called without waiting may return null.
     */
    private static ConfigurableApplicationContext springContext;
    /**
     * Set only when the Spring build throws; a null value after the latch opens together with a
     * null context cannot happen, so null here with waitForContext false means timeout.
     */
    private static volatile Throwable springFailure;
    private static final CountDownLatch CONTEXT_LATCH = new CountDownLatch(1);
    /**
     * Handed to the Spring builder on its own thread, so main stores it before any thread starts.
     */
    private static volatile String[] mainArgs = new String[0];
    /**
     * Baseline for the total startup time reported by notifyStartupOk.
     */
    private static volatile long bootStartMillis;

    public static void main(String[] args) {
        bootStartMillis = System.currentTimeMillis();
        mainArgs = args;

        // 1) 单实例：避免重复打开/互相干扰
        if (!RunState.acquireSingleInstance()) {
            // showAlreadyRunning ends the process with System.exit(0), so the return is not
            // normally reached.
            showAlreadyRunning();
            return;
        }

        // 2) 全局异常兜底 + 根据上次是否崩溃决定本次渲染引擎
        installUncaughtExceptionHandler();
        // The crash flag only changes the log text; the renderer choice below reads
        // RunState.isSafeMode instead.
        boolean crashed = RunState.detectPreviousCrash();
        RunState.markStarting();
        // Runs before bootFx so prism.order is already set when Platform.startup creates the
        // renderer.
        applyRenderOverride(RunState.isSafeMode());

        // 3) 诊断日志：启动体检 + 退出钩子
        DiagLog.startSession();
        DiagLog.info("启动检查 " + RunState.describe()
                + (crashed ? "（上次启动未完成，已启用兼容模式）" : ""));
        // The hook is registered after the single-instance check, so a second copy that exits
        // early logs nothing.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            DiagLog.info("进程退出（正常或外部关闭）");
            DiagLog.dumpThreads();
        }, "diag-shutdown"));

        System.out.println("[WorkbookDebug] Launcher main() entered");
        System.out.println("[WorkbookDebug] java.version=" + System.getProperty("java.version"));
        System.out.println("[WorkbookDebug] args=" + Arrays.toString(args));
        System.out.println("[WorkbookDebug] workbook.debug=" + System.getProperty("workbook.debug"));

        try {
            // Only errors thrown by Platform.startup itself land in the catch; the runnable runs
            // later on the FX thread, so its exceptions never reach failFast.
            bootFx(args);
        } catch (Throwable fatal) {
            failFast(fatal, args);
        }
    }

    private static void bootFx(String[] args) {
        Platform.startup(() -> {
            // Keeps the toolkit alive after the splash, the only window, closes and before the
            // main stage appears; shutdown is done explicitly with Platform.exit.
            Platform.setImplicitExit(false);
            SplashWindow.show();
            // Kick off Spring boot on a background thread
            startSpringAsync();
            // Spin a watcher thread that opens the main window when Spring is ready
            Thread opener = new Thread(() -> {
                // False on timeout, on interrupt, or when Spring failed and left springContext
                // null.
                boolean ok = waitForContext(60_000);
                Platform.runLater(() -> {
                    if (!ok) {
                        SplashWindow.close();
                        // With no recorded failure the cause must be the timeout; otherwise the
                        // text is the simple class name plus message, e.g. "IllegalStateException:
                        // boom".
                        String detail = (springFailure == null)
                                ? "启动超时（60 秒内未完成初始化）"
                                : springFailure.getClass().getSimpleName()
                                    + (springFailure.getMessage() == null ? "" : ": " + springFailure.getMessage());
                        DiagLog.info("启动中止：" + detail);
                        showStartupError(detail);
                        Platform.exit();
                        return;
                    }
                    // Runs inside runLater because a Stage must be created on the FX thread.
                    openMainWindow();
                });
            }, "main-window-opener");
            // Daemon so that a hung wait cannot keep the JVM alive.
            opener.setDaemon(true);
            opener.start();
        });
    }

    private static boolean waitForContext(long timeoutMs) {
        try {
            if (!CONTEXT_LATCH.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                DiagLog.info("等待 Spring 上下文超时 " + timeoutMs + "ms");
                return false;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        // The latch opens on failure too, so a null context here means the Spring build threw.
        return springContext != null;
    }

    private static void openMainWindow() {
        // The application object is built by hand and only start is called on it, not through
        // Application.launch.
        WorkbookGeneratorApplication app = new WorkbookGeneratorApplication();
        Stage stage = new Stage();
        try {
            app.start(stage);
        } catch (Throwable t) {
            DiagLog.info("主界面构建失败：" + t);
            writeLog("startup", "openMainWindow", t);
            SplashWindow.close();
            showStartupError(t.getClass().getSimpleName() + (t.getMessage() == null ? "" : ": " + t.getMessage()));
            Platform.exit();
        }
    }

    /** 启动失败：弹出真实、可反馈的错误，而不是只打日志就静默消失。 */
    private static void showStartupError(String detail) {
        try {
            Path log = DiagLog.currentLogFile();
            // The log-path paragraph is left out when DiagLog has no current file.
            String msg = "习题字帖生成器启动失败：\n\n" + detail
                    + "\n\n" + (log == null ? "" : "详细日志：\n" + log + "\n\n")
                    + "下次启动会自动切换到兼容模式重试。\n"
                    + "如果仍然失败，请把日志文件发送给技术支持。";
            // JOptionPane blocks the calling thread until dismissed, which here is the FX thread;
            // in a headless JVM the text goes to stderr.
            if (!GraphicsEnvironment.isHeadless()) {
                JOptionPane.showMessageDialog(null, msg, "习题字帖生成器", JOptionPane.ERROR_MESSAGE);
            } else {
                System.err.println(msg);
            }
        } catch (Throwable ignored) {
        }
    }

    public static void startSpringAsync() {
        Thread t = new Thread(() -> {
            long t0 = System.currentTimeMillis();
            try {
                // WebApplicationType.NONE builds a plain context with no embedded web server.
                springContext = new SpringApplicationBuilder(
                        WorkbookGeneratorApplication.class)
                    .web(WebApplicationType.NONE)
                    .run(mainArgs);
                DiagLog.info("Spring 上下文就绪，用时 " + (System.currentTimeMillis() - t0) + "ms");
            } catch (Throwable e) {
                springFailure = e;
                DiagLog.info("Spring 启动失败：" + e);
                writeLog("startup", "spring-boot-start, args=" + Arrays.toString(mainArgs), e);
            } finally {
                // Counting down in finally guarantees waiters are released exactly once, on
                // success or failure.
                CONTEXT_LATCH.countDown();
            }
        }, "spring-boot-start");
        // Daemon, so a stuck context build does not stop the process from exiting.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Returns null both for timeout or interrupt and for a failed build; callers tell them apart
     * with getSpringFailure.
     */
    public static ConfigurableApplicationContext awaitSpringContext(long timeoutMs) {
        try {
            if (!CONTEXT_LATCH.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                DiagLog.info("等待 Spring 上下文超时 " + timeoutMs + "ms");
                return null;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        return springContext;
    }

    public static Throwable getSpringFailure() {
        return springFailure;
    }

    /** 主窗口顺利起来后调用：清除“启动中”标记（启动健康），用时记入诊断日志 */
    public static void notifyStartupOk() {
        RunState.markStartupOk();
        // E.g. bootStartMillis 1000 and now 4500 gives 3500ms, covering toolkit start, Spring
        // build and window creation.
        long cost = System.currentTimeMillis() - bootStartMillis;
        DiagLog.info("主窗口已显示，启动总耗时 " + cost + "ms"
                + (RunState.isSafeMode() ? "（兼容模式）" : ""));
    }

    public static ConfigurableApplicationContext getSpringContext() {
        return springContext;
    }

    /**
     * 根据上次是否异常退出，决定本次使用的 Prism 渲染引擎。
     * 优先级：显式系统属性 workbook.render > 渲染配置文件 render.txt > 安全模式尝试 sw > 不覆盖（保持默认）。
     * 取值示例："sw" / "es2" / "d3d"。Prism 在创建渲染器前读取 prism.order，所以必须在 Platform.startup 之前设置。
     */
    private static void applyRenderOverride(boolean safeMode) {
        try {
            String forced = System.getProperty("workbook.render");
            if (forced == null || forced.isBlank()) {
                Path file = renderConfigFile();
                if (file != null && Files.isReadable(file)) {
                    // The whole file is read and trimmed, so "d3d" followed by a newline yields
                    // "d3d".
                    forced = Files.readString(file, StandardCharsets.UTF_8).trim();
                }
            }
            if ((forced == null || forced.isBlank()) && safeMode) {
                forced = "sw"; // 安全模式默认尝试纯软件渲染
            }
            if (forced == null || forced.isBlank()) {
                return;
            }
            String value = forced.trim().toLowerCase();
            // Accepted values are matched by prefix only, so "sw,d3d" passes whole while "opengl"
            // is silently ignored and the default is kept.
            if (value.startsWith("sw") || value.startsWith("d3d") || value.startsWith("es2")) {
                System.setProperty("prism.order", value);
                System.out.println("[WorkbookDebug] forced prism.order=" + value);
            }
        } catch (Throwable ignored) {
        }
    }

    private static Path renderConfigFile() {
        // LOCALAPPDATA is normally set only on Windows; elsewhere a hidden folder under user.home
        // is used, or under "." when user.home is missing.
        String localAppData = System.getenv("LOCALAPPDATA");
        if (localAppData != null && !localAppData.isBlank()) {
            return Paths.get(localAppData, APP_DIR_NAME, "render.txt");
        }
        return Paths.get(System.getProperty("user.home", "."), "." + APP_DIR_NAME, "render.txt");
    }

    private static void showAlreadyRunning() {
        try {
            if (!GraphicsEnvironment.isHeadless()) {
                JOptionPane.showMessageDialog(null,
                        "习题字帖生成器已经在运行了。\n请查看任务栏，或先关闭已有窗口再重新打开。",
                        "习题字帖生成器", JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (Throwable ignored) {
        }
        // Exits with status 0 even if the dialog could not be shown.
        System.exit(0);
    }

    private static void installUncaughtExceptionHandler() {
        // The handler only records the error; it neither exits nor shows a dialog.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            Path log = writeLog("uncaught", "Thread[" + thread.getName() + "]", error);
            if (log != null) {
                System.err.println("[WorkbookGenerator] 未捕获异常已写入：" + log);
            }
        });
    }

    private static void failFast(Throwable fatal, String[] args) {
        // Closing is attempted even though the splash may never have been shown at this stage.
        SplashWindow.close();
        String context = "args=" + Arrays.toString(args)
                + ", java=" + System.getProperty("java.version")
                + ", os=" + System.getProperty("os.name") + " " + System.getProperty("os.version")
                + ", arch=" + System.getProperty("os.arch")
                + ", encoding=" + System.getProperty("file.encoding")
                + ", dir=" + System.getProperty("user.dir")
                + ", " + RunState.describe();
        // The context line gathers the environment details needed to reproduce the failure
        // alongside the stack trace.
        Path log = writeLog("startup", context, fatal);
        String detail = fatal.getClass().getSimpleName() + (fatal.getMessage() == null ? "" : ": " + fatal.getMessage());

        try {
            System.err.println("[WorkbookGenerator] 启动失败：" + detail);
            if (!GraphicsEnvironment.isHeadless()) {
                String message = "习题字帖生成器启动失败。\n\n"
                        + "错误信息：" + detail + "\n\n"
                        + (log == null
                        ? "（日志写入失败，请把这条信息截图反馈给我们）"
                        : "详细日志已保存到：\n" + log + "\n请把该文件发给我们，方便定位问题。");
                JOptionPane.showMessageDialog(null, message, "习题字帖生成器", JOptionPane.ERROR_MESSAGE);
            }
        } catch (Throwable ignored) {
        }
        // Status 1 signals failure; the shutdown hook registered in main still runs.
        System.exit(1);
    }

    private static Path writeLog(String kind, String context, Throwable error) {
        try {
            Path dir = logDir();
            Files.createDirectories(dir);
            StringWriter sw = new StringWriter();
            // The stack trace is rendered into memory first so the whole report is written in one
            // call.
            try (PrintWriter pw = new PrintWriter(sw)) {
                error.printStackTrace(pw);
            }
            String stamp = LocalDateTime.now().format(LOG_TIME);
            Path file = dir.resolve(kind + "-" + stamp + ".log");
            String content = "时间: " + LocalDateTime.now() + System.lineSeparator()
                    + "类型: " + kind + System.lineSeparator()
                    + "环境: " + context + System.lineSeparator() + System.lineSeparator()
                    + sw;
            // Each report gets its own file, which is replaced if the name already exists.
            Files.write(file, content.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            // error.log is appended to, so it accumulates every report across runs.
            Files.write(dir.resolve("error.log"), content.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return file;
        } catch (Throwable logFailure) {
            // Returning null lets callers fall back to the message that asks for a screenshot
            // instead of a log file.
            return null;
        }
    }

    private static Path logDir() {
        String localAppData = System.getenv("LOCALAPPDATA");
        if (localAppData != null && !localAppData.isBlank()) {
            return Paths.get(localAppData, APP_DIR_NAME, "logs");
        }
        return Paths.get(System.getProperty("user.home", "."), "." + APP_DIR_NAME, "logs");
    }
}
