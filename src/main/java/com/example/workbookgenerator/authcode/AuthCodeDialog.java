/*
 * Gates print and export behind a once-per-day authorization check. If the device is already
 * marked authorized today, a toast confirms it and nothing else happens. Otherwise a worker thread
 * asks the service whether an auth code is needed, while a modal spinner blocks the caller. If a
 * code is needed, a modal dialog shows the device id and a link to the auth page, and verifies the
 * pasted code on another worker thread. Results cross threads through AtomicReference holders, and
 * every verified success calls markAuthorizedToday so later calls the same day skip the network.
 */
package com.example.workbookgenerator.authcode;

import com.example.workbookgenerator.diag.DiagLog;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.stage.Modality;
import javafx.stage.Popup;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

public final class AuthCodeDialog {

    /**
     * Only static methods are exposed, so the private constructor keeps the class from being
     * instantiated.
     */
    private AuthCodeDialog() {}

    /**
     * Returns true when authorized, from the daily record, the server saying no code is needed, or
     * a verified code. Returns false when the status check fails, or when the dialog is closed
     * without a valid code. It builds and shows stages and blocks in showAndWait, so it runs on
     * the JavaFX application thread.
     */
    public static boolean ensureAuthorizedOrShow(Window owner) {
        System.out.println("[AuthCodeDialog] ensureAuthorizedOrShow enter owner=" + (owner == null ? "null" : owner));
        String deviceId = AuthCodeService.getDeviceId();
        System.out.println("[AuthCodeDialog] deviceId=" + deviceId);
        boolean authorizedToday = AuthCodeService.isAuthorizedToday(deviceId);
        System.out.println("[AuthCodeDialog] isAuthorizedToday=" + authorizedToday);
        if (authorizedToday) {
            showAuthorized(owner, "本机今日已完成授权验证，可以继续导出或打印。");
            return true;
        }

        // Lambdas can only capture effectively final locals, so the worker writes its result and
        // error into these holders and the FX thread reads them after the spinner closes.
        AtomicReference<String> urlRef = new AtomicReference<>();
        AtomicReference<Exception> errRef = new AtomicReference<>();
        Stage checking = buildProgress(owner, "正在校验授权状态…");
        Thread checkThread = new Thread(() -> {
            try {
                urlRef.set(AuthCodeService.checkNeedAuthCodeUrl(deviceId));
            } catch (Exception e) {
                errRef.set(e);
            } finally {
                // The close is queued with runLater because it must run on the FX thread. This
                // method already holds that thread, so the close can only run inside the nested
                // loop of showAndWait below, never before the spinner appears.
                Platform.runLater(checking::close);
            }
        }, "auth-check");
        // As a daemon, a stalled request cannot keep the JVM alive after the UI exits.
        checkThread.setDaemon(true);
        checkThread.start();
        checking.showAndWait();
        DiagLog.info("授权校验返回 err=" + errRef.get() + " url=" + (urlRef.get() != null));

        String authCodeUrl;
        try {
            // Rethrowing the stored worker error sends it into the same catch as any other
            // failure, so the user sees one message path through showError.
            if (errRef.get() != null) {
                throw errRef.get();
            }
            authCodeUrl = urlRef.get();
            System.out.println("[AuthCodeDialog] checkNeedAuthCodeUrl result=" + authCodeUrl);
            // A null URL is taken as the server reporting that no auth code is required, so the
            // device is marked for today without prompting.
            if (authCodeUrl == null) {
                System.out.println("[AuthCodeDialog] server says no need auth code -> markAuthorizedToday and return true");
                AuthCodeService.markAuthorizedToday(deviceId);
                showAuthorized(owner, "平台已确认当前授权状态正常，可以继续导出或打印。");
                return true;
            }
        } catch (Exception e) {
            System.out.println("[AuthCodeDialog] checkNeedAuthCodeUrl exception=" + e);
            showError(owner, friendlyNetworkMessage(e));
            return false;
        }

        // This becomes true only in the confirm handler after a valid code. Closing the window any
        // other way leaves it false, which is what the method returns.
        AtomicReference<Boolean> ok = new AtomicReference<>(false);
        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        if (owner != null) {
            dialog.initOwner(owner);
        }
        dialog.setTitle("习题字帖生成器 · 软件授权验证");
        dialog.setResizable(false);
        // Any exception while loading the icon is only logged, so the dialog still opens without
        // it.
        try {
            Image icon = new Image(AuthCodeDialog.class.getResource("/images/圆角-kq-55-透明.png").toExternalForm());
            dialog.getIcons().setAll(icon);
        } catch (Exception e) {
            System.out.println("[AuthCodeDialog] set window icon failed: " + e);
        }

        Label desc = new Label("首次使用打印 / 导出功能需要完成一次授权验证，验证通过后当天不再重复弹出。请复制下方机器码，前往授权页获取对应授权码后粘贴到输入框。");
        desc.setWrapText(true);
        desc.setMaxWidth(Double.MAX_VALUE);

        Label machineCode = new Label(deviceId == null ? "" : deviceId);
        machineCode.setWrapText(true);
        machineCode.setMaxWidth(Double.MAX_VALUE);
        machineCode.setStyle("-fx-font-family: 'Consolas', monospace; -fx-text-fill: #374151; -fx-font-size: 11px;");
        Button copyBtn = new Button("复制机器码");
        copyBtn.setOnAction(e -> {
            Clipboard cb = Clipboard.getSystemClipboard();
            ClipboardContent cc = new ClipboardContent();
            cc.putString(deviceId == null ? "" : deviceId);
            cb.setContent(cc);
            copyBtn.setText("已复制");
            PauseTransition pt = new PauseTransition(Duration.seconds(1.5));
            pt.setOnFinished(ev -> copyBtn.setText("复制机器码"));
            pt.play();
        });
        HBox machineRow = new HBox(8, machineCode, copyBtn);
        machineRow.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(machineCode, Priority.ALWAYS);
        Label machineTitle = new Label("本机机器码");
        machineTitle.setStyle("-fx-text-fill: #6B7280; -fx-font-size: 11px;");
        VBox machineBox = new VBox(4, machineTitle, machineRow);
        machineBox.setPadding(new Insets(8, 10, 8, 10));
        machineBox.setStyle("-fx-background-color: #F3F4F6; -fx-background-radius: 6;");

        TextField input = new TextField();
        input.setPromptText("粘贴授权码");

        Button confirm = new Button("验证并激活");
        confirm.setMaxWidth(Double.MAX_VALUE);

        // Hidden and unmanaged, the error label takes no layout space until a handler sets text
        // and turns both flags on.
        Label err = new Label();
        err.setVisible(false);
        err.setManaged(false);

        Text normal = new Text("未获取授权码？");
        Hyperlink link = new Hyperlink("点击此处获取");
        // If no browser can be launched, the URL is shown in the error label so the user can copy
        // it by hand.
        link.setOnAction(e -> {
            boolean opened = AuthCodeService.openInBrowser(authCodeUrl);
            if (!opened) {
                err.setText("无法自动打开浏览器，请复制链接手动打开：\n" + authCodeUrl);
                err.setVisible(true);
                err.setManaged(true);
            }
        });
        TextFlow bottom = new TextFlow(normal, link);
        bottom.setTextAlignment(TextAlignment.CENTER);

        // Validation order: blank input is rejected locally with no network call, then the code
        // goes to the server on a worker thread, and the outcome is read only after the busy
        // spinner closes.
        confirm.setOnAction(e -> {
            String code = input.getText() == null ? "" : input.getText().trim();
            if (code.isEmpty()) {
                err.setText("请输入授权码");
                err.setVisible(true);
                err.setManaged(true);
                return;
            }
            AtomicReference<Boolean> validRef = new AtomicReference<>(false);
            AtomicReference<Exception> verifyErr = new AtomicReference<>();

            // The spinner is owned by the dialog, so it stays above it and blocks it while
            // verification runs.
            Stage busy = buildProgress(dialog, "正在验证授权码…");
            // Disabling confirm stops a second submission while one is in flight. The worker
            // re-enables it through runLater, whatever the outcome.
            confirm.setDisable(true);

            Thread verifyThread = new Thread(() -> {
                try {
                    validRef.set(AuthCodeService.verifyAuthCode(deviceId, code));
                } catch (Exception ex) {
                    verifyErr.set(ex);
                } finally {
                    Platform.runLater(() -> {
                        busy.close();
                        confirm.setDisable(false);
                    });
                }
            }, "auth-verify");
            verifyThread.setDaemon(true);
            verifyThread.start();
            busy.showAndWait();

            // An exception takes precedence over the boolean result. A network failure is shown
            // inline and the dialog stays open so the user can retry.
            if (verifyErr.get() != null) {
                Exception ex = verifyErr.get();
                err.setText(friendlyNetworkMessage(ex));
                err.setVisible(true);
                err.setManaged(true);
                return;
            }
            // Boolean.TRUE.equals treats a null from verifyAuthCode as invalid instead of failing
            // on unboxing.
            boolean valid = Boolean.TRUE.equals(validRef.get());
            DiagLog.info("授权码验证结果 valid=" + valid);
            if (valid) {
                AuthCodeService.markAuthorizedToday(deviceId);
                ok.set(true);
                dialog.close();
            } else {
                err.setText("授权码无效");
                err.setVisible(true);
                err.setManaged(true);
            }
        });

        VBox root = new VBox(12);
        root.setPadding(new Insets(18));
        root.setAlignment(Pos.TOP_LEFT);
        root.getChildren().addAll(desc, machineBox, input, confirm, bottom, err);

        root.setStyle("-fx-background-color: white;");
        desc.setStyle("-fx-text-fill: #333333; -fx-font-size: 12px;");
        input.setStyle("-fx-pref-height: 36px; -fx-background-radius: 6; -fx-border-radius: 6; -fx-border-color: #E0E0E0;");
        copyBtn.setStyle("-fx-background-color: #EEF2F7; -fx-text-fill: #374151; -fx-font-size: 11px; -fx-background-radius: 4; -fx-border-radius: 4; -fx-padding: 4 8 4 8; -fx-cursor: hand;");
        confirm.setStyle("-fx-background-color: #36B37E; -fx-text-fill: white; -fx-font-size: 13px; -fx-background-radius: 6; -fx-border-radius: 6; -fx-pref-height: 38px;");
        normal.setStyle("-fx-fill: #666666;");
        link.setStyle("-fx-text-fill: #36B37E;");
        err.setStyle("-fx-text-fill: #D32F2F;");

        // A height of -1 lets the scene take the root's preferred height at a fixed width of 470.
        Scene scene = new Scene(root, 470, -1);
        dialog.setScene(scene);
        System.out.println("[AuthCodeDialog] about to show dialog title=" + dialog.getTitle());
        dialog.showAndWait();
        System.out.println("[AuthCodeDialog] dialog closed ok=" + ok.get());
        return ok.get();
    }

    /**
     * Builds an undecorated modal spinner window but does not show it. The caller shows it with
     * showAndWait and must arrange a close, or the caller stays blocked.
     */
    private static Stage buildProgress(Window owner, String text) {
        Stage stage = new Stage();
        stage.initModality(Modality.APPLICATION_MODAL);
        if (owner != null) {
            stage.initOwner(owner);
        }
        stage.initStyle(StageStyle.UNDECORATED);

        Label label = new Label(text);
        label.setStyle("-fx-text-fill: #374151; -fx-font-size: 12px;");
        ProgressIndicator spinner = new ProgressIndicator();
        spinner.setPrefSize(24, 24);

        HBox row = new HBox(12, spinner, label);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(14, 20, 14, 18));
        row.setStyle("-fx-background-color: white; -fx-border-color: #E5E7EB; -fx-border-radius: 8; -fx-background-radius: 8;" +
                "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.18), 10, 0, 0, 2);");
        stage.setScene(new Scene(row));
        stage.setResizable(false);
        return stage;
    }

    /**
     * Chooses between a network hint and the raw message. A null message falls back to the simple
     * class name, e.g. "NullPointerException". Connect, timeout and unknown-host exceptions count
     * as network problems by type. Other exceptions count by their message text, so an IOException
     * reading "Read timed out" also gets the connection hint with the original text appended.
     * Anything else returns the message unchanged.
     */
    private static String friendlyNetworkMessage(Exception ex) {
        String msg = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
        String lower = msg.toLowerCase();
        boolean networkIssue = ex instanceof ConnectException
                || ex instanceof SocketTimeoutException
                || ex instanceof UnknownHostException
                || lower.contains("connect timed out")
                || lower.contains("read timed out")
                || lower.contains("unknownhost")
                || lower.contains("nodename nor servname");
        if (networkIssue) {
            return "无法连接授权服务器，网络可能不通或被防火墙拦截。\n"
                    + "请确认能正常上网后重试；若长期无法联网，请联系我们获取离线授权方式。\n\n"
                    + "详细信息：" + msg;
        }
        return msg;
    }

    private static void showError(Window owner, String msg) {
        Alert a = new Alert(Alert.AlertType.ERROR);
        a.setTitle("提示");
        a.setHeaderText(null);
        a.setContentText(msg == null ? "" : msg);
        if (owner != null) {
            a.initOwner(owner);
        }
        a.showAndWait();
    }

    /**
     * Shows a non-blocking toast near the bottom centre of the owner, or of the first showing
     * window when the owner is null or hidden, and hides it after 2.2 seconds.
     */
    private static void showAuthorized(Window owner, String message) {
        Window effectiveOwner = owner;
        if (effectiveOwner == null || !effectiveOwner.isShowing()) {
            effectiveOwner = Window.getWindows().stream()
                    .filter(Window::isShowing)
                    .findFirst()
                    .orElse(null);
        }

        Label text = new Label("已授权  " + message);
        text.setWrapText(true);
        text.setMaxWidth(460);
        text.setStyle("-fx-text-fill: white; -fx-font-size: 13px;");

        StackPane toast = new StackPane(text);
        toast.setPadding(new Insets(11, 18, 11, 18));
        // Mouse transparency lets clicks pass through the toast to the window underneath.
        toast.setMouseTransparent(true);
        toast.setStyle("-fx-background-color: #238A63; -fx-background-radius: 6; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.22), 12, 0, 0, 3);");
        // CSS and autosize are applied first so prefWidth reflects the padding and font before the
        // toast is positioned.
        toast.applyCss();
        toast.autosize();

        // The width is at least 260, and the height is measured at that width because the label
        // wraps.
        double toastWidth = Math.max(260, toast.prefWidth(-1));
        double toastHeight = toast.prefHeight(toastWidth);
        toast.setPrefWidth(toastWidth);

        double x;
        double y;
        if (effectiveOwner != null) {
            // Centred horizontally and placed 36 pixels above the owner's bottom edge. With the
            // owner at x=100 and width 800 and a toast width of 300, x = 100 + (800 - 300) / 2 =
            // 350.
            x = effectiveOwner.getX() + (effectiveOwner.getWidth() - toastWidth) / 2;
            y = effectiveOwner.getY() + effectiveOwner.getHeight() - toastHeight - 36;
        } else {
            Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
            x = bounds.getMinX() + (bounds.getWidth() - toastWidth) / 2;
            y = bounds.getMaxY() - toastHeight - 36;
        }

        Popup popup = new Popup();
        popup.setAutoFix(true);
        // Auto-hide and Escape are both off, so only the timer below removes the toast.
        popup.setAutoHide(false);
        popup.setHideOnEscape(false);
        popup.getContent().add(toast);
        if (effectiveOwner == null) {
            // A popup needs a showing owner, so an empty, fully transparent stage stands in.
            Stage host = new Stage(StageStyle.TRANSPARENT);
            host.setOpacity(0);
            host.show();
            popup.setOnHidden(event -> Platform.runLater(host::hide));
            effectiveOwner = host;
        }
        popup.show(effectiveOwner, x, y);

        PauseTransition dismiss = new PauseTransition(Duration.seconds(2.2));
        dismiss.setOnFinished(event -> popup.hide());
        dismiss.play();
    }
}
