/*
 * JavaFX entry class that builds the main window once WorkbookGeneratorLauncher supplies a Spring
 * context. start waits up to 60 seconds for it; on failure it closes the splash, shows a Swing
 * error dialog and exits JavaFX. On success it loads the main FXML with Spring beans as
 * controllers, picks opaque or transparent styling by render pipeline, shows the stage, closes the
 * splash, notifies the launcher and starts a heartbeat. Context, stage and instance sit in static
 * fields behind getters, and closing the window exits JavaFX before closing the context.
 */
package com.example.workbookgenerator;

import com.example.workbookgenerator.diag.DiagLog;
import com.example.workbookgenerator.diag.RunState;

import java.io.IOException;
import java.nio.file.Path;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import javax.swing.JOptionPane;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Also the Spring Boot configuration root, so component scanning and auto-configuration start from
 * this package.
 */
@SpringBootApplication
public class WorkbookGeneratorApplication extends Application {

    /**
     * Stays null when startup fails or times out, which the close handler checks.
     */
    private static ConfigurableApplicationContext springContext;
    private static Stage primaryStage;
    private static Application instance;

    /**
     * Records each constructed instance for getInstance; the last one constructed is the one
     * returned.
     */
    public WorkbookGeneratorApplication() {
        instance = this;
    }

    @Override
    public void start(Stage stage) throws IOException {
        primaryStage = stage;

        // Block until the launcher has the Spring context ready (up to 60 s).
        long awaitStart = System.currentTimeMillis();
        // Null means either a recorded failure or 60000 ms elapsed; getSpringFailure below tells
        // the two apart.
        springContext = WorkbookGeneratorLauncher.awaitSpringContext(60_000L);
        DiagLog.info("等待 Spring 完成，用时 " + (System.currentTimeMillis() - awaitStart)
                + "ms，context=" + (springContext != null));
        if (springContext == null) {
            // Startup failed or timed out: report the problem and exit.
            Throwable cause = WorkbookGeneratorLauncher.getSpringFailure();
            // Example: a recorded IllegalStateException with message "x" becomes
            // "IllegalStateException: x"; no recorded cause gives the timeout text.
            String detail = cause == null
                    ? "启动超时（60 秒内未完成初始化）"
                    : cause.getClass().getSimpleName() + ": " + cause.getMessage();
            DiagLog.info("启动中止：" + detail);
            // The always-on-top splash is closed before the modal dialog appears.
            SplashWindow.close();
            showFatalStartup(detail);
            // Returning right after exit skips building the main window.
            Platform.exit();
            return;
        }

        // With software rendering (detected or forced by safe mode) the window
        // is opaque and undecorated instead of transparent.
        boolean softwareRendering = isSoftwareRendering() || RunState.isSafeMode();
        DiagLog.info("渲染管线 software=" + softwareRendering + " " + RunState.describe());

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/main.fxml"));
        // Each controller class named in the FXML is fetched through getBean(Class), so
        // controllers must be Spring beans and receive their injected dependencies.
        fxmlLoader.setControllerFactory(springContext::getBean);
        Parent root = fxmlLoader.load();

        // Use 1200x800, capped to the visible bounds of the primary screen.
        Rectangle2D visualBounds = Screen.getPrimary().getVisualBounds();
        // Example: a 1366x728 visible area yields a 1200x728 scene.
        double width = Math.min(1200, visualBounds.getWidth());
        double height = Math.min(800, visualBounds.getHeight());
        Scene scene = new Scene(root, width, height);

        // Opaque fill in SW mode, transparent otherwise.
        scene.setFill(softwareRendering ? Color.WHITE : Color.TRANSPARENT);
        // toExternalForm gives the URL string that Scene stylesheets expect.
        String css = getClass().getResource("/application.css").toExternalForm();
        scene.getStylesheets().add(css);

        // Same choice for the stage style.
        primaryStage.initStyle(softwareRendering ? StageStyle.UNDECORATED : StageStyle.TRANSPARENT);
        primaryStage.getIcons().add(new Image(getClass().getResource("/images/Logo.png").toExternalForm()));
        primaryStage.setTitle("习题字帖生成器");
        primaryStage.setScene(scene);
        primaryStage.setOnShown(e -> DiagLog.info("主窗口 shown"));
        // Logs state on every hide, including hides that did not go through the close handler
        // below.
        primaryStage.setOnHidden(e -> DiagLog.info("主窗口 hidden（未经过关闭按钮）"
                + " iconified=" + primaryStage.isIconified()
                + " showing=" + primaryStage.isShowing()
                + " opacity=" + primaryStage.getOpacity()
                + " x=" + primaryStage.getX()
                + " w=" + primaryStage.getWidth()));
        primaryStage.show();

        // Primary window is shown: close the splash and tell the launcher.
        SplashWindow.close();
        // Called only after show has returned, so the launcher hears of success once the main
        // window is visible.
        WorkbookGeneratorLauncher.notifyStartupOk();

        startHeartbeat();

        // Runs when the user closes the window through the window system; JavaFX is told to exit
        // first, then the Spring context is closed, each step guarded separately so a failure in
        // one does not skip the other.
        primaryStage.setOnCloseRequest(e -> {
            DiagLog.info("用户关闭主窗口");
            // Exit the JavaFX toolkit, then close the Spring context.
            try {
                Platform.exit();
            } catch (Throwable ignored) {
                // Platform exit may already be in progress.
            }
            try {
                if (springContext != null) {
                    springContext.close();
                }
            } catch (Throwable t) {
                DiagLog.info("关闭 Spring 上下文出错：" + t);
            }
        });
    }

    /**
     * Log the number of showing windows every 5 seconds from a daemon thread.
     */
    private static void startHeartbeat() {
        // Loops until interrupted, sleeping 5 s per pass; the window count is taken inside
        // runLater so it is read on the JavaFX thread.
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(5_000L);
                } catch (InterruptedException e) {
                    return;
                }
                Platform.runLater(() -> {
                    long showing = Window.getWindows().stream().filter(Window::isShowing).count();
                    DiagLog.info("心跳 showingWindows=" + showing);
                });
            }
        }, "diag-heartbeat");
        // Daemon, so this endless loop does not keep the JVM running after JavaFX and Spring have
        // stopped.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Probe the JavaFX prism pipeline via {@code GraphicsPipeline.getPipeline()}
     * and report whether it is the software one. Returns false if the probe fails.
     */
    private static boolean isSoftwareRendering() {
        try {
            // Reflection on the internal prism class needs no compile-time dependency; a missing
            // class, denied access or null pipeline lands in the catch and gives false.
            Class<?> gp = Class.forName("com.sun.prism.GraphicsPipeline");
            Object pipe = gp.getMethod("getPipeline").invoke(null);
            String name = pipe.getClass().getName().toLowerCase();
            System.out.println("[WorkbookDebug] pipeline=" + name);
            // Matches the lowercased class name: it counts as software if it contains ".sw" or
            // ends with "swpipeline".
            return name.contains(".sw") || name.endsWith("swpipeline");
        } catch (Throwable t) {
            System.out.println("[WorkbookDebug] pipeline probe failed: " + t);
            return false;
        }
    }

    /**
     * Show a Swing error dialog describing a fatal startup failure, including
     * the path of the diagnostic log if there is one. Errors are ignored.
     */
    private static void showFatalStartup(String detail) {
        try {
            // A null log path drops the log section from the message.
            Path log = DiagLog.currentLogFile();
            String body = "习题字帖生成器启动失败：\n\n" + detail + "\n\n"
                    + (log == null ? "" : "详细日志：\n" + log + "\n\n")
                    + "程序下一次启动会自动切换到兼容模式重试。\n"
                    + "如果仍然失败，请把日志文件发送给技术支持。";
            // Null parent, so the dialog is not attached to any window; the call blocks until the
            // user dismisses it.
            JOptionPane.showMessageDialog(null, body,
                    "习题字帖生成器", JOptionPane.ERROR_MESSAGE);
        } catch (Throwable ignored) {
            // Dialog could not be shown; nothing else to do.
        }
    }

    /**
     * Null until start has run.
     */
    public static Stage getPrimaryStage() {
        return primaryStage;
    }

    /**
     * Null until the first instance is constructed.
     */
    public static Application getInstance() {
        return instance;
    }

    /**
     * The running Spring context; null until startup has obtained it.
     */
    public static ConfigurableApplicationContext getSpringContext() {
        return springContext;
    }
}
