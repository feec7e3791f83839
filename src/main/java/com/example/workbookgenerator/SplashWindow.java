/*
 * Builds and shows a fixed-size startup splash stage, then hides it later. show and close share
 * only the static splashStage field, and show assigns it only after the stage is visible. close
 * reads the field once, clears it and hides the stage on the JavaFX thread, at once when called
 * there and queued otherwise, so a second close, or a close after show failed, returns at once.
 * show creates a Stage and scene nodes, which JavaFX requires on its application thread.
 */
package com.example.workbookgenerator;

import com.example.workbookgenerator.diag.DiagLog;

import java.io.InputStream;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Small undecorated, always-on-top splash window shown while the application
 * starts. Failures while building it are only logged via {@link DiagLog}.
 */
public final class SplashWindow {

    /** Single splash stage shared across show/close. Null after close. */
    private static volatile Stage splashStage;

    private SplashWindow() {
    }

    /**
     * Build and show the splash window.
     */
    public static void show() {
        try {
            VBox root = new VBox(12);
            root.setAlignment(Pos.CENTER);
            root.setPadding(new Insets(24, 28, 20, 28));
            root.setStyle(
                    "-fx-background-color: white;"
                            + " -fx-border-color: #D9D9D9;"
                            + " -fx-border-width: 1;");

            // Logo (best-effort: missing resource doesn't hide the splash).
            ImageView logo = new ImageView();
            // Try-with-resources closes the stream after Image has read it; a null stream means
            // the resource is absent, and the empty ImageView still keeps its place in the header
            // row.
            try (InputStream in = SplashWindow.class.getResourceAsStream("/images/Logo.png")) {
                if (in != null) {
                    logo.setImage(new Image(in));
                    logo.setFitWidth(56);
                    logo.setFitHeight(56);
                    // Fits within 56x56 keeping proportions, so a 112x80 image would be drawn at
                    // 56x40.
                    logo.setPreserveRatio(true);
                }
            } catch (Throwable ignored) {
                // Splash without logo is acceptable.
            }

            Label name = new Label("习题字帖生成器");
            name.setFont(Font.font("Microsoft YaHei", 20));
            name.setStyle("-fx-text-fill: #212121; -fx-font-weight: bold;");

            Label version = new Label("V1.0.6");
            version.setStyle("-fx-text-fill: #9E9E9E; -fx-font-size: 12px;");

            // Header row puts the logo on the left and the name stacked over the version on the
            // right.
            HBox head = new HBox(12, logo, new VBox(2, name, version));
            head.setAlignment(Pos.CENTER_LEFT);

            Label tip = new Label("正在启动，请稍候…");
            tip.setStyle("-fx-text-fill: #616161; -fx-font-size: 13px;");

            ProgressIndicator indicator = new ProgressIndicator();
            indicator.setPrefSize(22, 22);
            HBox tipBox = new HBox(10, indicator, tip);
            tipBox.setAlignment(Pos.CENTER_LEFT);

            Label hint = new Label("首次启动稍慢属正常现象，请勿重复双击");
            hint.setStyle("-fx-text-fill: #BDBDBD; -fx-font-size: 11px;");

            root.getChildren().addAll(head, tipBox, hint);

            // The 420x200 scene is filled white, the same as the root's background.
            Scene scene = new Scene(root, 420, 200);
            scene.setFill(Color.WHITE);

            Stage stage = new Stage();
            stage.initStyle(StageStyle.UNDECORATED);
            stage.setTitle("习题字帖生成器");
            stage.setScene(scene);
            stage.setAlwaysOnTop(true);
            stage.centerOnScreen();
            stage.show();
            // Assigned only after show returns, so close never sees a stage whose construction or
            // display threw.
            splashStage = stage;

            DiagLog.info("启动画面已显示");
        } catch (Throwable t) {
            // Any failure in building or showing is logged and swallowed, and startup goes on
            // without a splash.
            DiagLog.info("启动画面创建失败：" + t);
        }
    }

    /**
     * Drop the splash reference and hide the splash stage on the FX thread.
     * Does nothing if no splash is shown.
     */
    public static void close() {
        // Reading the volatile field once into a local keeps the null check, the log and the hide
        // on the same stage even if show or close runs at the same time.
        Stage stage = splashStage;
        if (stage == null) {
            return;
        }
        DiagLog.info("关闭启动画面 stage=" + stage.hashCode()
                + " title=" + stage.getTitle()
                + " showing=" + stage.isShowing());
        // Clearing before the hide is queued makes a later close return at the null check.
        splashStage = null;
        Runnable hide = () -> {
            try {
                stage.hide();
            } catch (Throwable ignored) {
                // Nothing to do if hiding fails.
            }
        };
        try {
            // On the FX thread the hide runs at once, since a blocking dialog that follows would
            // hold back a queued one. Elsewhere runLater throws if the JavaFX toolkit is not
            // running; the outer catch handles that, and the reference stays cleared.
            if (Platform.isFxApplicationThread()) {
                hide.run();
            } else {
                Platform.runLater(hide);
            }
        } catch (Throwable ignored) {
            // Platform not available: dropping the reference is enough.
        }
    }
}
