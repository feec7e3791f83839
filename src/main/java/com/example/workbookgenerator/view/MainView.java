/*
 * Builds and runs the application's main window: custom title-bar controls, edge resizing, the
 * login button, the status-bar links, the ad slot and the workbook navigation bar that swaps pages
 * into the central content area. FXMLLoader fills the @FXML fields and then calls initialize,
 * which wires each area in turn and shows the math selection page. Window dragging, resizing and
 * manual maximizing share the offset, restore and resize fields below, all read and written on the
 * FX thread. Network work (feedback link, login polling, update check) runs on background threads
 * and hands results back through Task handlers or Platform.runLater. Pages are loaded from FXML
 * with controllers taken from the Spring context, so they share state with the rest of the
 * application.
 */
package com.example.workbookgenerator.view;

import com.example.workbookgenerator.WorkbookGeneratorApplication;
import com.example.workbookgenerator.authcode.AuthCodeService;
import com.example.workbookgenerator.diag.DiagLog;
import com.example.workbookgenerator.diag.RunState;
import com.example.workbookgenerator.service.AdService;
import com.example.workbookgenerator.service.AuthService;
import com.example.workbookgenerator.service.UpdateService;
import com.example.workbookgenerator.service.VendorApi;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.geometry.Side;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MainView {

    /**
     * Handles every session step used here: loading, checking, clearing and persisting the token,
     * signing the client nonce, polling for the token and giving the display name.
     */
    @Autowired
    private AuthService authService;

    @Autowired
    private AdService adService;

    @Autowired
    private UpdateService updateService;

    /**
     * Applied to the stage in a deferred step in initWindowChrome; the resize handlers then read
     * them back through getMinWidth and getMinHeight when clamping.
     */
    private static final double MIN_WINDOW_WIDTH = 1240;
    private static final double MIN_WINDOW_HEIGHT = 720;

    /**
     * Outermost node; it receives the resize event filters, the resize cursor and the "maximized"
     * style class.
     */
    @FXML
    private StackPane windowRoot;

    @FXML
    private AnchorPane mainContent;

    @FXML
    private HBox workbookNavBar;

    /**
     * Drag and double-click filters sit on this bar, and getStage reaches the window through its
     * scene.
     */
    @FXML
    private HBox titleBar;

    @FXML
    private HBox userControls;

    @FXML
    private StackPane adSlotContainer;

    /**
     * Ancestor used by isInWindowControls so that presses, drags and double-clicks on the buttons
     * are not treated as title-bar drags.
     */
    @FXML
    private HBox windowControls;

    @FXML
    private Button minimizeBtn;

    @FXML
    private Button maximizeBtn;

    @FXML
    private Button closeBtn;

    @FXML
    private Button moreMenuBtn;

    @FXML
    private Button loginBtn;

    @FXML
    private Label officialWebsiteLink;

    @FXML
    private Label onlineServiceLink;

    @FXML
    private Label versionLabel;

    /**
     * Built once in initWorkbookNavBar; updateNavigationButtonStyle uses mathNav being null to
     * tell that the bar is not built yet.
     */
    private HoverNavMenu mathNav;
    private HoverNavMenu chineseNav;
    private HoverNavMenu englishNav;
    private HoverNavMenu blankNav;

    /**
     * Distance from the stage's top-left corner to the pointer at press time, so a drag moves the
     * window without making it jump under the cursor.
     */
    private double dragOffsetX;
    private double dragOffsetY;
    /**
     * Maximizing is done by hand, by setting the stage bounds, rather than through the stage's own
     * maximized state; the restore fields keep the bounds from before maximizing so the second
     * toggle can put them back.
     */
    private boolean manualMaximized;
    private double restoreX;
    private double restoreY;
    private double restoreW;
    private double restoreH;

    /**
     * Width, in scene pixels, of the band along each edge where the pointer starts a resize.
     */
    private static final double RESIZE_BORDER = 8;

    /**
     * Which edge or corner is being resized; NONE means the pointer is inside the window and mouse
     * events pass through unchanged.
     */
    private enum ResizeMode {
        NONE, E, W, N, S, NE, NW, SE, SW
    }

    /**
     * Set by MOUSE_MOVED and read by the press and drag filters, so a resize only starts if the
     * last move left the pointer in an edge band.
     */
    private ResizeMode resizeMode = ResizeMode.NONE;
    /**
     * Pointer and stage bounds at the moment of press; each drag step is computed from this
     * snapshot plus the total pointer movement, not from the previous step.
     */
    private double resizeStartX;
    private double resizeStartY;
    private double resizeStartStageX;
    private double resizeStartStageY;
    private double resizeStartStageW;
    private double resizeStartStageH;

    /**
     * Order matters: the nav bar must exist before the final page load, because
     * loadTemplateSelectionView marks the selected nav entry, and initWindowChrome uses the
     * title-bar buttons without null checks, so they must be present in the FXML.
     */
    @FXML
    public void initialize() {
        initWorkbookNavBar();
        initAdSlot();
        initTitleBarIcons();
        initWindowChrome();
        initWindowResize();
        initStatusBarLinks();
        initLoginButton();
        initVersionLabel();
        // 默认加载数学字帖选择页
        loadTemplateSelectionView("math");
    }

    /**
     * Status-bar version text; the about dialog writes the same version text separately, so a
     * version change must touch both places.
     */
    private void initVersionLabel() {
        if (versionLabel != null) {
            versionLabel.setText("版本号: V1.0.6");
        }
    }

    /**
     * Replaces each title-bar button's text with a vector icon. The close icon also gets an inline
     * black fill, and in JavaFX an inline style wins over stylesheet rules for the same property.
     */
    private void initTitleBarIcons() {
        if (moreMenuBtn != null) {
            moreMenuBtn.setText(null);
            moreMenuBtn.setGraphic(createHamburgerIcon());
        }
        if (minimizeBtn != null) {
            minimizeBtn.setText(null);
            minimizeBtn.setGraphic(createMinimizeIcon());
        }
        if (maximizeBtn != null) {
            maximizeBtn.setText(null);
            maximizeBtn.setGraphic(createMaximizeIcon());
        }
        if (closeBtn != null) {
            closeBtn.setText(null);
            SVGPath closeIcon = createCloseIcon();
            closeIcon.getStyleClass().add("titlebar-close-icon");
            closeIcon.setStyle("-fx-fill: black;");
            closeBtn.setGraphic(closeIcon);
        }
    }

    /**
     * Each icon factory returns a new node, since a JavaFX node can have only one parent;
     * updateMaximizeIcon relies on this by building a fresh graphic each time it switches.
     */
    private SVGPath createHamburgerIcon() {
        SVGPath p = new SVGPath();
        p.setContent("M3 4H13V5.8H3ZM3 7.1H13V8.9H3ZM3 10.2H13V12H3Z");
        p.getStyleClass().add("titlebar-icon");
        return p;
    }

    private SVGPath createMinimizeIcon() {
        SVGPath p = new SVGPath();
        p.setContent("M3 9H13V11H3Z");
        p.getStyleClass().add("titlebar-icon");
        return p;
    }

    private SVGPath createMaximizeIcon() {
        SVGPath p = new SVGPath();
        p.setContent("M4 4H12V12H4ZM5.6 5.6V10.4H10.4V5.6Z");
        p.getStyleClass().add("titlebar-icon");
        return p;
    }

    private SVGPath createCloseIcon() {
        SVGPath p = new SVGPath();
        p.setContent(
            "M4.2 5.4L5.4 4.2L8 6.8L10.6 4.2L11.8 5.4L9.2 8L11.8 10.6L10.6 11.8L8 9.2L5.4 11.8L4.2 10.6L6.8 8Z");
        p.getStyleClass().add("titlebar-icon");
        return p;
    }

    /**
     * Shown on the maximize button while the window is manually maximized.
     */
    private SVGPath createRestoreIcon() {
        SVGPath p = new SVGPath();
        p.setContent("M4 6H10V12H4ZM6 2H12V8H11V3H6Z");
        p.getStyleClass().add("titlebar-icon");
        return p;
    }

    /**
     * Picks the icon from manualMaximized, so it must run after toggleManualMaximize has flipped
     * the flag.
     */
    private void updateMaximizeIcon() {
        if (maximizeBtn == null) {
            return;
        }
        if (manualMaximized) {
            maximizeBtn.setGraphic(createRestoreIcon());
        } else {
            maximizeBtn.setGraphic(createMaximizeIcon());
        }
    }

    /**
     * Walks from the event target up through its parents; true if windowControls is the target or
     * any ancestor of it. A null target gives false.
     */
    private boolean isInWindowControls(Node node) {
        if (node == null) {
            return false;
        }
        for (Node current = node; current != null; current = current.getParent()) {
            if (current == windowControls) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each link is wired only if the FXML defines it; the website link opens a fixed address, the
     * service link first fetches its address from the server.
     */
    private void initStatusBarLinks() {
        if (officialWebsiteLink != null) {
            officialWebsiteLink.setOnMouseClicked((MouseEvent e) -> {
                openUrl(OFFICIAL_URL);
            });
        }
        if (onlineServiceLink != null) {
            onlineServiceLink.setOnMouseClicked((MouseEvent e) -> {
                handleFeedbackClick();
            });
        }
    }

    /**
     * OFFICIAL_URL is declared after its first use in initStatusBarLinks, which Java allows for
     * fields read inside methods.
     */
    private static final String OFFICIAL_URL = "https://www.vendor.example/";
    private static final String FEEDBACK_API_URL = VendorApi.url("/soft_desktop/get_feedback_url");

    /**
     * Fetches the feedback page address off the FX thread, then opens it in the browser; any
     * failure, network or parsing, ends in the failure dialog.
     */
    private void handleFeedbackClick() {
        // 在后台线程调用接口获取链接
        Task<String> task = new Task<String>() {
            @Override
            protected String call() throws Exception {
                // The POST body is form-encoded and carries only the software number.
                HttpClient client = HttpClient.newHttpClient();
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(FEEDBACK_API_URL))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers
                                .ofString("soft_number=" + AuthCodeService.softNumber()))
                        .build();

                // Blocking send, acceptable here because call runs on the background thread
                // created below.
                HttpResponse<String> response = client.send(request,
                        HttpResponse.BodyHandlers.ofString());

                // Only a 200 reply is parsed; any other status falls through to the exception
                // below.
                if (response.statusCode() == 200) {
                    String body = response.body();
                    // Reads the value by text search rather than a JSON parser: it takes the
                    // characters after "url":" up to the next quote, then turns escaped slashes
                    // into plain ones. For a body such as {"code":1,"url":"a\/b?soft_number="}
                    // this gives "a/b?soft_number=", and the software number is then appended.
                    if (body.contains("\"code\":1") && body.contains("\"url\":\"")) {
                        int start = body.indexOf("\"url\":\"") + "\"url\":\"".length();
                        int end = body.indexOf("\"", start);
                        String url = body.substring(start, end).replace("\\/", "/"); // 处理转义的斜杠

                        // 如果 url 最后有 soft_number=，需要补上
                        if (url.endsWith("soft_number="))
                            url += AuthCodeService.softNumber();
                        // An address that does not end with soft_number= is returned unchanged.
                        return url;
                    }
                }
                // Thrown for a non-200 status or a body without code 1 and a url field; the Task
                // records it and onFailed runs.
                throw new RuntimeException("获取反馈链接失败: " + response.body());
            }
        };

        // Task handlers run on the FX thread, so opening the browser and showing dialogs from here
        // does not need runLater.
        task.setOnSucceeded(e -> {
            String url = task.getValue();
            if (url != null && !url.isBlank()) {
                openUrl(url);
            }
        });

        // Logs only the message and shows a fixed network-error text instead of the exception.
        task.setOnFailed(e -> {
            Throwable ex = task.getException();
            System.err.println("[MainView] Failed to fetch feedback URL: " + ex.getMessage());
            // 提示用户获取反馈链接失败
            showInfoMessageDialog("错误", "无法获取问题反馈页面，请检查网络连接或稍后再试。");
        });

        new Thread(task).start();
    }

    /**
     * Clears the container first so repeated calls never stack ad views. In safe mode the slot
     * stays empty and no ad request is made.
     */
    private void initAdSlot() {
        if (adSlotContainer == null)
            return;
        if (RunState.isSafeMode()) {
            DiagLog.info("兼容模式：跳过广告位加载");
            adSlotContainer.getChildren().clear();
            return;
        }
        adSlotContainer.getChildren().clear();
        AdSlotView adSlotView = new AdSlotView();
        adSlotContainer.getChildren().add(adSlotView);
        // The ad view fetches its content asynchronously, so window start-up does not wait for it.
        adSlotView.loadAdAsync(adService, AuthCodeService.softNumber(), "adv_position_01");
    }

    /**
     * Loads any saved token before the first refresh, so a valid earlier session shows as logged
     * in at start.
     */
    private void initLoginButton() {
        if (loginBtn == null) {
            return;
        }
        if (authService != null) {
            authService.loadTokenFromLocal();
        }
        refreshLoginButtonState();
        // A click with a token that still passes checkLogin opens the account popup; a missing or
        // rejected token falls through to a fresh browser login.
        loginBtn.setOnAction(e -> {
            if (authService != null && authService.hasToken()) {
                String t = authService.getToken();
                boolean ok = authService.checkLogin(t);
                if (ok) {
                    showAccountPopup();
                    return;
                }
            }
            // Failures while building the nonce or login address are shown in a standard alert
            // with the exception message.
            try {
                String clientNonce = authService.generateSignedClientNonce();
                String webLoginUrl = authService.getWebLoginUrl();
                String loginUrl = webLoginUrl + "?client_type=desktop&client_nonce=" + clientNonce;
                // The progress dialog is shown, and its polling thread started, before the browser
                // opens, so polling is already running when the user completes the web login.
                showLoginProgressDialog(clientNonce);
                openUrl(loginUrl);
            } catch (Exception ex) {
                showInfoDialog("登录失败", ex.getMessage());
            }
        });
    }

    /**
     * Checks the token against the service each time it runs. A missing or rejected token is also
     * cleared from the service, so a stale token is dropped and the button shows the plain login
     * text.
     */
    private void refreshLoginButtonState() {
        if (loginBtn == null) {
            return;
        }
        boolean loggedIn = authService != null
                && authService.hasToken()
                && authService.checkLogin(authService.getToken());
        if (loggedIn) {
            String accountName = authService.getDisplayAccountName();
            loginBtn.setText(null);
            loginBtn.setGraphic(createLoggedInButtonGraphic(accountName));
            loginBtn.setDisable(false);
        } else {
            if (authService != null) {
                authService.clearToken();
            }
            loginBtn.setGraphic(null);
            loginBtn.setText("登录");
            loginBtn.setDisable(false);
        }
    }

    /**
     * Small avatar and account name used as the logged-in button face; a null name becomes an
     * empty label rather than failing.
     */
    private Node createLoggedInButtonGraphic(String accountName) {
        HBox box = new HBox(8);
        box.setAlignment(Pos.CENTER_LEFT);
        StackPane avatar = new StackPane();
        avatar.getStyleClass().add("user-avatar");
        avatar.setMinSize(22, 22);
        avatar.setPrefSize(22, 22);
        avatar.setMaxSize(22, 22);
        SVGPath person = new SVGPath();
        person.setContent(
            "M12 12c2.21 0 4-1.79 4-4S14.21 4 12 4 8 5.79 8 8s1.79 4 4 4zm0 2c-3.33 0-8 1.67-8 5v1h16v-1c0-3.33-4.67-5-8-5z");
        person.getStyleClass().add("user-avatar-icon");
        person.setScaleX(0.7);
        person.setScaleY(0.7);
        avatar.getChildren().add(person);
        Label name = new Label(accountName == null ? "" : accountName);
        name.getStyleClass().add("user-name");
        box.getChildren().addAll(avatar, name);
        return box;
    }

    /**
     * Non-modal transparent popup owned by the main window. It closes on the close link, an Escape
     * key, a click on the dim overlay outside the card, or loss of focus.
     */
    private void showAccountPopup() {
        Stage owner = getStage();
        Stage dialog = new Stage();
        dialog.initStyle(StageStyle.TRANSPARENT);
        dialog.initModality(Modality.NONE);
        if (owner != null) {
            dialog.initOwner(owner);
        }

        StackPane overlay = new StackPane();
        overlay.getStyleClass().add("account-overlay");

        VBox card = new VBox(10);
        card.getStyleClass().add("account-card");
        card.setAlignment(Pos.CENTER);
        card.setPadding(new Insets(24, 28, 22, 28));
        card.setPrefWidth(420);

        StackPane bigAvatarWrap = new StackPane();
        bigAvatarWrap.setPrefSize(92, 92);
        StackPane bigAvatar = new StackPane();
        bigAvatar.getStyleClass().add("account-avatar");
        bigAvatar.setMinSize(92, 92);
        bigAvatar.setPrefSize(92, 92);
        bigAvatar.setMaxSize(92, 92);
        SVGPath person = new SVGPath();
        person.setContent(
            "M12 12c2.21 0 4-1.79 4-4S14.21 4 12 4 8 5.79 8 8s1.79 4 4 4zm0 2c-3.33 0-8 1.67-8 5v1h16v-1c0-3.33-4.67-5-8-5z");
        person.getStyleClass().add("account-avatar-icon");
        person.setScaleX(2.2);
        person.setScaleY(2.2);
        bigAvatar.getChildren().add(person);
        bigAvatarWrap.getChildren().add(bigAvatar);

        Label accountName = new Label(authService.getDisplayAccountName());
        accountName.getStyleClass().add("account-name");

        Label statusText = new Label("已登录示例账号");
        statusText.getStyleClass().add("account-subtitle");

        Button logoutBtn = new Button("退出当前账号");
        logoutBtn.getStyleClass().add("account-logout-button");
        logoutBtn.setPrefHeight(44);
        logoutBtn.setMaxWidth(Double.MAX_VALUE);
        logoutBtn.setGraphic(createLogoutIcon());

        Label closeLink = new Label("关闭窗口");
        closeLink.getStyleClass().add("account-close-link");

        VBox.setMargin(logoutBtn, new Insets(18, 0, 6, 0));
        VBox.setMargin(closeLink, new Insets(4, 0, 0, 0));

        card.getChildren().addAll(bigAvatarWrap, accountName, statusText, logoutBtn, closeLink);
        overlay.getChildren().add(card);

        Scene scene = new Scene(overlay);
        scene.setFill(Color.TRANSPARENT);
        scene.getStylesheets().add(getClass().getResource("/application.css").toExternalForm());
        dialog.setScene(scene);

        // Logging out clears the token, closes the popup and then refreshes the button, which now
        // finds no token and shows the login text.
        logoutBtn.setOnAction(e -> {
            if (authService != null) {
                authService.clearToken();
            }
            dialog.close();
            refreshLoginButtonState();
        });
        closeLink.setOnMouseClicked(e -> dialog.close());

        // Clicks on the card have a target inside the card, so only clicks on the bare overlay
        // close the popup.
        overlay.setOnMouseClicked(e -> {
            // 点击遮罩关闭；点击卡片不触发
            if (e.getTarget() == overlay)
                dialog.close();
        });
        scene.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE)
                dialog.close();
        });

        // Centering waits until the stage is shown because the card's width and height are known
        // only after layout. With an owner 1240 wide at x 100 and a card 420 wide, x becomes 100 +
        // (1240 - 420) / 2 = 510.
        dialog.setOnShown(e -> {
            if (owner != null) {
                dialog.setX(owner.getX() + (owner.getWidth() - card.getWidth()) / 2);
                dialog.setY(owner.getY() + (owner.getHeight() - card.getHeight()) / 2);
            }
        });

        dialog.show();
        // Registered after show, so the popup closes as soon as the user clicks elsewhere, for
        // example back on the main window.
        dialog.focusedProperty().addListener((obs, oldV, newV) -> {
            if (Boolean.FALSE.equals(newV)) {
                dialog.close();
            }
        });
    }

    private Node createLogoutIcon() {
        SVGPath p = new SVGPath();
        p.setContent("M10 17l5-5-5-5v10z M4 4h6v2H4v12h6v2H4a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2z");
        p.getStyleClass().add("account-logout-icon");
        return p;
    }

    /**
     * Standard blocking alert owned by the main window; a null message is shown as empty text.
     */
    private void showInfoDialog(String title, String message) {
        Alert alert = new Alert(
                Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message == null ? "" : message);
        alert.initOwner(getStage());
        alert.showAndWait();
    }

    /**
     * Window-modal waiting dialog that starts a background poll for the token matching this client
     * nonce and closes itself when polling ends.
     */
    private void showLoginProgressDialog(String clientNonce) {
        Stage dialog = new Stage();
        dialog.initStyle(StageStyle.TRANSPARENT);
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.initOwner(getStage());

        StackPane overlay = new StackPane();
        overlay.setStyle("-fx-background-color: rgba(0,0,0,0.18);");

        VBox card = new VBox(14);
        card.setAlignment(Pos.CENTER);
        card.setPadding(new Insets(18, 22, 16, 22));
        card.setPrefWidth(360);
        card.setStyle(
                "-fx-background-color: white;"
                        + " -fx-background-radius: 10;"
                        + " -fx-border-radius: 10;"
                        + " -fx-border-color: #E5E7EB;"
                        + " -fx-border-width: 1;");

        // Indeterminate spinner, since there is no progress value to report while waiting.
        ProgressIndicator progress = new ProgressIndicator();
        progress.setPrefSize(44, 44);

        Label tip = new Label("请在浏览器中完成登录…");
        tip.setStyle("-fx-text-fill: #374151; -fx-font-size: 13px;");

        Button cancel = new Button("取消");
        cancel.setMinWidth(90);
        cancel.setPrefHeight(34);
        // 避免取消按钮在弹窗出现时预聚焦
        cancel.setFocusTraversable(false);
        cancel.setStyle(
                "-fx-background-color: #F3F4F6;"
                        + " -fx-text-fill: #374151;"
                        + " -fx-background-radius: 6;"
                        + " -fx-border-radius: 6;"
                        + " -fx-border-color: transparent;");

        card.getChildren().addAll(progress, tip, cancel);
        overlay.getChildren().add(card);

        Scene scene = new Scene(overlay);
        scene.setFill(Color.TRANSPARENT);
        dialog.setScene(scene);

        // The outcome is handled inside call through runLater instead of Task handlers, so
        // success, a failed check and an exception each close the dialog before their own
        // follow-up.
        Task<Void> pollTask = new Task<>() {
            @Override
            protected Void call() {
                try {
                    // Blocks this background thread until pollToken returns a token or throws; the
                    // two numbers are passed through unchanged to the service.
                    String t = authService.pollToken(clientNonce, 300, 2000);
                    boolean ok = authService.checkLogin(t);
                    // call runs off the FX thread, so closing the dialog and updating the button
                    // must be posted to the FX thread.
                    Platform.runLater(() -> {
                        dialog.close();
                        if (ok) {
                            if (authService != null) {
                                // The token is saved locally only after it passes checkLogin, so a
                                // rejected token is never persisted.
                                authService.persistTokenToLocal();
                            }
                            refreshLoginButtonState();
                        } else {
                            showInfoDialog("登录失败", "登录校验未通过，请重试");
                        }
                    });
                } catch (Exception ex) {
                    // An exception from polling or checking closes the dialog and shows its
                    // message.
                    Platform.runLater(() -> {
                        dialog.close();
                        showInfoDialog("登录失败", ex.getMessage());
                    });
                }
                return null;
            }
        };

        // A daemon thread, so an unfinished poll does not keep the JVM alive after the window
        // closes.
        Thread pollThread = new Thread(pollTask, "login-poll-thread");
        pollThread.setDaemon(true);
        pollThread.start();

        // Cancel only closes the dialog; this handler does not touch the poll task, whose own
        // runLater step still runs when pollToken returns.
        cancel.setOnAction(e -> dialog.close());
        dialog.show();
    }

    /**
     * Blank or null addresses are ignored. HostServices is tried first, and the desktop browse API
     * is used only if that call throws; every failure is logged and swallowed, so callers never
     * see an exception.
     */
    private void openUrl(String url) {
        if (url == null || url.isBlank()) {
            return;
        }
        // 不记录查询参数（可能含登录 nonce）
        System.out.println("[MainView] openUrl -> " + url.split("\\?", 2)[0]);
        try {
            // An address that is not a valid URI throws here and goes straight to the outer catch,
            // skipping both open attempts.
            URI uri = URI.create(url);
            try {
                WorkbookGeneratorApplication.getInstance()
                        .getHostServices()
                        .showDocument(uri.toString());
                System.out.println("[MainView] openUrl: HostServices.showDocument OK");
                return;
            } catch (Exception ex) {
                System.out.println("[MainView] openUrl: HostServices failed: " + ex.getClass().getSimpleName() + " - "
                        + ex.getMessage());
            }

            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(uri);
                System.out.println("[MainView] openUrl: Desktop.browse OK");
            } else {
                System.out.println("[MainView] openUrl: Desktop not supported");
            }
        } catch (Exception ex) {
            System.out.println("[MainView] openUrl failed: " + ex.getClass().getSimpleName() + " - " + ex.getMessage());
        }
    }

    /**
     * Wires close, minimize, manual maximize, title-bar drag and double-click, and the more-menu,
     * then applies the size limits once the stage exists.
     */
    private void initWindowChrome() {
        closeBtn.setOnAction(e -> {
            Stage s = getStage();
            if (s != null)
                s.fireEvent(new WindowEvent(s, WindowEvent.WINDOW_CLOSE_REQUEST));
        });
        minimizeBtn.setOnAction(e -> {
            Stage s = getStage();
            if (s != null)
                s.setIconified(true);
        });
        maximizeBtn.setOnAction(e -> {
            toggleManualMaximize();
            updateMaximizeIcon();
        });

        // 手动处理标题栏拖拽（窗口控制按钮区域除外）
        titleBar.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            // This press filter records the drag offset for any press on the title bar outside the
            // window controls.
            Stage s = getStage();
            if (s == null)
                return;
            Node t = (Node) e.getTarget();
            if (isInWindowControls(t))
                return;
            // Example: a press at screen x 600 on a stage at x 500 stores offset 100, so a drag to
            // 700 moves the stage to 600.
            dragOffsetX = e.getScreenX() - s.getX();
            dragOffsetY = e.getScreenY() - s.getY();
        });
        titleBar.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> {
            Stage s = getStage();
            // Dragging is ignored while manually maximized, so the window stays covering the
            // screen's visual bounds until restored.
            if (s == null || manualMaximized)
                return;
            Node t = (Node) e.getTarget();
            if (isInWindowControls(t))
                return;
            s.setX(e.getScreenX() - dragOffsetX);
            s.setY(e.getScreenY() - dragOffsetY);
        });

        // 处理双击手动最大化/还原
        titleBar.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
            // Only a double click toggles; single clicks pass through unchanged.
            if (e.getClickCount() == 2) {
                Node t = (Node) e.getTarget();
                if (isInWindowControls(t))
                    return;
                toggleManualMaximize();
                updateMaximizeIcon();
                // Consumed so the double click does not also reach the nodes under the title bar.
                e.consume(); // 阻止事件继续传递
            }
        });

        // The menu is built once and reused; the button toggles it, opening it below the button
        // with a 4-pixel gap.
        ContextMenu menu = new ContextMenu();
        menu.getStyleClass().add("titlebar-menu");
        MenuItem checkUpdate = new MenuItem("检查更新");
        MenuItem about = new MenuItem("关于我们");
        about.setOnAction(e -> showAboutDialog());
        checkUpdate.setOnAction(e -> showLatestVersionDialog());
        menu.getItems().addAll(checkUpdate, about);
        moreMenuBtn.setOnAction(e -> {
            if (menu.isShowing())
                menu.hide();
            else
                menu.show(moreMenuBtn, Side.BOTTOM, 0, 4);
        });
        // With pick-on-bounds off, the empty space of these boxes does not catch the mouse, so
        // presses in their gaps reach the title bar and can start a drag.
        if (userControls != null) {
            userControls.setPickOnBounds(false);
        }
        if (windowControls != null) {
            windowControls.setPickOnBounds(false);
        }
        // Deferred because the scene is not yet attached to a window while initialize runs, so
        // getStage would return null at this point.
        Platform.runLater(() -> {
            Stage s = getStage();
            if (s != null) {
                s.setMinWidth(MIN_WINDOW_WIDTH);
                s.setMinHeight(MIN_WINDOW_HEIGHT);
            }
            applyMaximizedStyle(false);
            updateMaximizeIcon();
        });
    }

    /**
     * Implements edge and corner resizing for the window by filtering mouse events on the root
     * node, ahead of the children.
     */
    private void initWindowResize() {
        // Each move recomputes the mode and cursor; while manually maximized the mode is forced to
        // NONE so no resize can begin.
        windowRoot.addEventFilter(MouseEvent.MOUSE_MOVED, e -> {
            if (manualMaximized) {
                windowRoot.setCursor(Cursor.DEFAULT);
                resizeMode = ResizeMode.NONE;
                return;
            }
            ResizeMode m = calcResizeMode(e.getSceneX(), e.getSceneY());
            resizeMode = m;
            windowRoot.setCursor(cursorForMode(m));
        });

        // Takes the snapshot only when the pointer is in an edge band; the press is consumed so
        // controls near the edge do not also react.
        windowRoot.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            if (manualMaximized)
                return;
            if (resizeMode == ResizeMode.NONE)
                return;
            Stage s = getStage();
            if (s == null)
                return;
            resizeStartX = e.getScreenX();
            resizeStartY = e.getScreenY();
            resizeStartStageX = s.getX();
            resizeStartStageY = s.getY();
            resizeStartStageW = s.getWidth();
            resizeStartStageH = s.getHeight();
            e.consume();
        });

        // Each step rebuilds the bounds from the press snapshot. Sizes are clamped to the stage
        // minimum, and for west and north edges the position moves by the change in size, so the
        // opposite edge stays fixed.
        windowRoot.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> {
            if (manualMaximized)
                return;
            if (resizeMode == ResizeMode.NONE)
                return;
            Stage s = getStage();
            if (s == null)
                return;
            // Total pointer movement since the press, in screen coordinates.
            double dx = e.getScreenX() - resizeStartX;
            double dy = e.getScreenY() - resizeStartY;
            double newX = resizeStartStageX;
            double newY = resizeStartStageY;
            double newW = resizeStartStageW;
            double newH = resizeStartStageH;

            switch (resizeMode) {
                case E -> newW = clamp(resizeStartStageW + dx, s.getMinWidth(), Double.MAX_VALUE);
                // Example: a stage at x 100 and width 1300 dragged right by 100 gives width
                // clamp(1200) = 1240 at the minimum and x = 100 + (1300 - 1240) = 160, so the
                // right edge stays at 1400.
                case W -> {
                    newW = clamp(resizeStartStageW - dx, s.getMinWidth(), Double.MAX_VALUE);
                    newX = resizeStartStageX + (resizeStartStageW - newW);
                }
                case N -> {
                    newH = clamp(resizeStartStageH - dy, s.getMinHeight(), Double.MAX_VALUE);
                    newY = resizeStartStageY + (resizeStartStageH - newH);
                }
                case S -> newH = clamp(resizeStartStageH + dy, s.getMinHeight(), Double.MAX_VALUE);
                case NE -> {
                    newW = clamp(resizeStartStageW + dx, s.getMinWidth(), Double.MAX_VALUE);
                    newH = clamp(resizeStartStageH - dy, s.getMinHeight(), Double.MAX_VALUE);
                    newY = resizeStartStageY + (resizeStartStageH - newH);
                }
                case NW -> {
                    newW = clamp(resizeStartStageW - dx, s.getMinWidth(), Double.MAX_VALUE);
                    newX = resizeStartStageX + (resizeStartStageW - newW);
                    newH = clamp(resizeStartStageH - dy, s.getMinHeight(), Double.MAX_VALUE);
                    newY = resizeStartStageY + (resizeStartStageH - newH);
                }
                case SE -> {
                    newW = clamp(resizeStartStageW + dx, s.getMinWidth(), Double.MAX_VALUE);
                    newH = clamp(resizeStartStageH + dy, s.getMinHeight(), Double.MAX_VALUE);
                }
                case SW -> {
                    newW = clamp(resizeStartStageW - dx, s.getMinWidth(), Double.MAX_VALUE);
                    newX = resizeStartStageX + (resizeStartStageW - newW);
                    newH = clamp(resizeStartStageH + dy, s.getMinHeight(), Double.MAX_VALUE);
                }
                // NONE never reaches here because of the early return above; the default keeps the
                // snapshot bounds.
                default -> {
                }
            }

            // All four bounds are set on every step, including unchanged ones, which simply repeat
            // the snapshot values.
            s.setX(newX);
            s.setY(newY);
            s.setWidth(newW);
            s.setHeight(newH);
            e.consume();
        });

        // After a resize the mode and cursor are recomputed from where the button was released, so
        // the cursor matches the pointer's new place.
        windowRoot.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {
            if (resizeMode == ResizeMode.NONE)
                return;
            ResizeMode m = calcResizeMode(e.getSceneX(), e.getSceneY());
            resizeMode = m;
            windowRoot.setCursor(cursorForMode(m));
        });
    }

    /**
     * Corners are tested before single edges so that a point in two bands gets the corner mode.
     * With a window 1240 wide and 720 high, a point at x 1235, y 3 is both right (1235 ≥ 1232) and
     * top (3 ≤ 8), giving NE.
     */
    private ResizeMode calcResizeMode(double sceneX, double sceneY) {
        double w = windowRoot.getWidth();
        double h = windowRoot.getHeight();
        boolean left = sceneX <= RESIZE_BORDER;
        boolean right = sceneX >= w - RESIZE_BORDER;
        boolean top = sceneY <= RESIZE_BORDER;
        boolean bottom = sceneY >= h - RESIZE_BORDER;

        if (top && left)
            return ResizeMode.NW;
        if (top && right)
            return ResizeMode.NE;
        if (bottom && left)
            return ResizeMode.SW;
        if (bottom && right)
            return ResizeMode.SE;
        if (left)
            return ResizeMode.W;
        if (right)
            return ResizeMode.E;
        if (top)
            return ResizeMode.N;
        if (bottom)
            return ResizeMode.S;
        return ResizeMode.NONE;
    }

    /**
     * Maps each mode to the matching resize cursor; NONE gets the default cursor.
     */
    private Cursor cursorForMode(ResizeMode m) {
        return switch (m) {
            case E -> Cursor.E_RESIZE;
            case W -> Cursor.W_RESIZE;
            case N -> Cursor.N_RESIZE;
            case S -> Cursor.S_RESIZE;
            case NE -> Cursor.NE_RESIZE;
            case NW -> Cursor.NW_RESIZE;
            case SE -> Cursor.SE_RESIZE;
            case SW -> Cursor.SW_RESIZE;
            default -> Cursor.DEFAULT;
        };
    }

    /**
     * Limits v to the range from min to max; if min were above max, min wins because it is applied
     * last.
     */
    private double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * On maximize, the current bounds are saved and the stage fills the visual bounds of its
     * screen; on restore, the saved bounds come back. The flag and the style class change together
     * so the drag and resize handlers see the new state.
     */
    private void toggleManualMaximize() {
        Stage s = getStage();
        if (s == null)
            return;
        if (!manualMaximized) {
            restoreX = s.getX();
            restoreY = s.getY();
            restoreW = s.getWidth();
            restoreH = s.getHeight();
            // 使用 getVisualBounds() 排除任务栏遮挡
            Rectangle2D vb = getVisualBoundsForStage(s);
            s.setX(vb.getMinX());
            s.setY(vb.getMinY());
            s.setWidth(vb.getWidth());
            s.setHeight(vb.getHeight());
            manualMaximized = true;
            applyMaximizedStyle(true);
        } else {
            s.setX(restoreX);
            s.setY(restoreY);
            s.setWidth(restoreW);
            s.setHeight(restoreH);
            manualMaximized = false;
            applyMaximizedStyle(false);
        }
    }

    /**
     * Picks the screen whose full bounds contain the stage's center. Example: a stage at x 100 and
     * width 1240 has center x 720. If no screen contains the center, the primary screen's visual
     * bounds are used.
     */
    private Rectangle2D getVisualBoundsForStage(Stage s) {
        // 根据窗口中心点所在的屏幕返回该屏幕的可用区域（排除任务栏）
        double cx = s.getX() + s.getWidth() / 2;
        double cy = s.getY() + s.getHeight() / 2;
        for (Screen screen : Screen.getScreens()) {
            if (screen.getBounds().contains(cx, cy)) {
                return screen.getVisualBounds();
            }
        }
        return Screen.getPrimary().getVisualBounds();
    }

    /**
     * The contains check keeps the class from being added twice; removing an absent class does
     * nothing.
     */
    private void applyMaximizedStyle(boolean maximized) {
        if (windowRoot == null)
            return;
        if (maximized) {
            if (!windowRoot.getStyleClass().contains("maximized")) {
                windowRoot.getStyleClass().add("maximized");
            }
        } else {
            windowRoot.getStyleClass().remove("maximized");
        }
    }

    /**
     * Returns null until the title bar is in a scene attached to a window, which is why callers
     * check for null.
     */
    private Stage getStage() {
        return titleBar != null && titleBar.getScene() != null ? (Stage) titleBar.getScene().getWindow()
                : null;
    }

    /**
     * Shows a loading dialog, checks for updates on a background thread, then closes the loading
     * dialog and reports either the available update or that the version is current.
     */
    private void showLatestVersionDialog() {
        Stage owner = getStage();
        // 先显示一个简单的加载中提示
        Stage loadingDialog = showLoadingDialog(owner, "正在检查更新...");

        Task<UpdateService.UpdateInfo> checkTask = new Task<>() {
            @Override
            protected UpdateService.UpdateInfo call() {
                return updateService.checkForUpdate();
            }
        };

        // A null result and a result without an update both count as up to date.
        checkTask.setOnSucceeded(e -> {
            loadingDialog.close();
            UpdateService.UpdateInfo info = checkTask.getValue();
            if (info != null && info.hasUpdate) {
                showUpdateAvailableDialog(info);
            } else {
                showInfoMessageDialog("提示", "当前已是最新版本！");
            }
        });

        // Any exception from checkForUpdate ends here with a fixed connection-failure message.
        checkTask.setOnFailed(e -> {
            loadingDialog.close();
            showInfoMessageDialog("检查失败", "无法连接到更新服务器，请稍后再试。");
        });

        new Thread(checkTask).start();
    }

    /**
     * Shows a non-blocking, window-modal spinner and returns the stage so the caller can close it.
     * Centering uses a fixed 200 by 120 estimate because the position is set before the dialog has
     * been laid out.
     */
    private Stage showLoadingDialog(Stage owner, String message) {
        Stage dialog = new Stage(StageStyle.TRANSPARENT);
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.initOwner(owner);

        VBox root = new VBox(15);
        root.setAlignment(Pos.CENTER);
        root.setPadding(new Insets(20, 30, 20, 30));
        root.setStyle(
                "-fx-background-color: white; -fx-background-radius: 10; -fx-border-radius: 10; -fx-border-color: #E5E7EB;");

        ProgressIndicator pi = new ProgressIndicator();
        pi.setPrefSize(40, 40);

        Label lbl = new Label(message);
        lbl.setStyle("-fx-text-fill: #374151; -fx-font-size: 13px;");

        root.getChildren().addAll(pi, lbl);

        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        dialog.setScene(scene);

        if (owner != null) {
            dialog.setX(owner.getX() + (owner.getWidth() - 200) / 2);
            dialog.setY(owner.getY() + (owner.getHeight() - 120) / 2);
        }

        dialog.show();
        return dialog;
    }

    /**
     * Blocks with showAndWait until the user presses the button. Centering assumes a dialog 380
     * wide and 200 high instead of measuring it.
     */
    private void showInfoMessageDialog(String titleStr, String message) {
        Stage owner = getStage();
        Stage dialog = new Stage(StageStyle.TRANSPARENT);
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.initOwner(owner);

        VBox card = new VBox();
        card.setPrefWidth(380);
        card.setStyle(
                "-fx-background-color: white; -fx-background-radius: 10; -fx-border-radius: 10; -fx-border-color: #E5E7EB;");

        HBox header = new HBox();
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(12, 16, 12, 16));
        Label titleLabel = new Label(titleStr);
        titleLabel.setStyle("-fx-text-fill: #111827; -fx-font-size: 14px; -fx-font-weight: bold;");
        header.getChildren().add(titleLabel);

        VBox content = new VBox();
        content.setPadding(new Insets(20, 24, 20, 24));
        Label msgLabel = new Label(message);
        msgLabel.setWrapText(true);
        msgLabel.setStyle("-fx-text-fill: #374151; -fx-font-size: 13px;");
        content.getChildren().add(msgLabel);

        HBox footer = new HBox();
        footer.setAlignment(Pos.CENTER_RIGHT);
        footer.setPadding(new Insets(0, 24, 18, 24));
        Button okBtn = new Button("确定");
        okBtn.setPrefSize(80, 32);
        okBtn.setStyle("-fx-background-color: #10B981; -fx-text-fill: white; -fx-background-radius: 6;");
        okBtn.setOnAction(e -> dialog.close());
        footer.getChildren().add(okBtn);

        card.getChildren().addAll(header, content, footer);

        Scene scene = new Scene(card);
        scene.setFill(Color.TRANSPARENT);
        dialog.setScene(scene);

        if (owner != null) {
            dialog.setX(owner.getX() + (owner.getWidth() - 380) / 2);
            dialog.setY(owner.getY() + (owner.getHeight() - 200) / 2);
        }

        dialog.showAndWait();
    }

    /**
     * The about dialog sets its owner only if the main window exists, and blocks until closed.
     */
    private void showAboutDialog() {
        Stage owner = getStage();
        Stage dialog = new Stage(StageStyle.TRANSPARENT);
        dialog.initModality(Modality.WINDOW_MODAL);
        if (owner != null) {
            dialog.initOwner(owner);
        }

        VBox card = new VBox();
        card.setPrefWidth(420);
        card.setStyle(
                "-fx-background-color: white; -fx-background-radius: 10; -fx-border-radius: 10; -fx-border-color: #E5E7EB;");

        HBox header = new HBox();
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(12, 16, 12, 16));
        Label titleLabel = new Label("关于我们");
        titleLabel.setStyle("-fx-text-fill: #111827; -fx-font-size: 14px; -fx-font-weight: bold;");
        header.getChildren().add(titleLabel);

        VBox content = new VBox(8);
        content.setPadding(new Insets(18, 24, 16, 24));

        HBox brand = new HBox(12);
        brand.setAlignment(Pos.CENTER_LEFT);
        // If the logo resource cannot be loaded, the exception is swallowed and the brand row
        // shows only the text.
        try {
            Image logo = new Image(
                    MainView.class.getResourceAsStream("/images/Logo.png"));
            ImageView iv = new ImageView(logo);
            iv.setFitHeight(40);
            iv.setPreserveRatio(true);
            brand.getChildren().add(iv);
        } catch (Exception ignored) {
        }

        VBox brandText = new VBox(2);
        Label appName = new Label("习题字帖生成器");
        appName.setStyle("-fx-text-fill: #111827; -fx-font-size: 16px; -fx-font-weight: bold;");
        Label version = new Label("版本号：V1.0.6");
        version.setStyle("-fx-text-fill: #6B7280; -fx-font-size: 12px;");
        brandText.getChildren().addAll(appName, version);
        brand.getChildren().add(brandText);

        Label copyright = new Label("Copyright © 2026 示例科技  All Rights Reserved.");
        copyright.setStyle("-fx-text-fill: #6B7280; -fx-font-size: 12px;");

        Label support = new Label("技术支持：vendor.example  ·  使用问题可通过主界面左下角“问题反馈”提交");
        support.setWrapText(true);
        support.setStyle("-fx-text-fill: #6B7280; -fx-font-size: 12px;");

        content.getChildren().addAll(brand, copyright, support);

        HBox footer = new HBox(10);
        footer.setAlignment(Pos.CENTER_RIGHT);
        footer.setPadding(new Insets(0, 24, 18, 24));
        Button visit = new Button("访问官网");
        visit.setPrefSize(96, 32);
        visit.setStyle("-fx-background-color: #EEF2F7; -fx-text-fill: #374151; -fx-background-radius: 6; -fx-cursor: hand;");
        visit.setOnAction(e -> openUrl("https://www.vendor.example/"));
        Button okBtn = new Button("关闭");
        okBtn.setPrefSize(80, 32);
        okBtn.setStyle("-fx-background-color: #10B981; -fx-text-fill: white; -fx-background-radius: 6; -fx-cursor: hand;");
        okBtn.setOnAction(e -> dialog.close());
        footer.getChildren().addAll(visit, okBtn);

        card.getChildren().addAll(header, content, footer);

        Scene scene = new Scene(card);
        scene.setFill(Color.TRANSPARENT);
        dialog.setScene(scene);

        if (owner != null) {
            dialog.setX(owner.getX() + (owner.getWidth() - 420) / 2);
            dialog.setY(owner.getY() + (owner.getHeight() - 260) / 2);
        }
        dialog.showAndWait();
    }

    /**
     * Shows the new version and its changelog; "later" only closes the dialog, and "update now"
     * closes it and then asks the update service to start.
     */
    private void showUpdateAvailableDialog(UpdateService.UpdateInfo info) {
        Stage owner = getStage();
        Stage dialog = new Stage(StageStyle.TRANSPARENT);
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.initOwner(owner);

        VBox card = new VBox();
        card.setPrefWidth(450);
        card.setStyle(
                "-fx-background-color: white; -fx-background-radius: 12; -fx-border-radius: 12; -fx-border-color: #E5E7EB; -fx-border-width: 1;");

        // --- Header ---
        HBox header = new HBox();
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(15, 20, 15, 20));
        header.setStyle("-fx-border-color: #F3F4F6; -fx-border-width: 0 0 1 0;");
        Label title = new Label("发现新版本 " + info.latestVersion);
        title.setStyle("-fx-text-fill: #111827; -fx-font-size: 16px; -fx-font-weight: bold;");
        header.getChildren().add(title);

        // --- Content ---
        VBox content = new VBox(10);
        content.setPadding(new Insets(20, 25, 20, 25));
        Label logTitle = new Label("更新日志：");
        logTitle.setStyle("-fx-text-fill: #4B5563; -fx-font-size: 13px; -fx-font-weight: bold;");
        Label changelog = new Label(info.changelog);
        changelog.setWrapText(true);
        changelog.setStyle("-fx-text-fill: #6B7280; -fx-font-size: 13px; -fx-line-spacing: 5;");
        content.getChildren().addAll(logTitle, changelog);

        // --- Footer ---
        HBox footer = new HBox(15);
        footer.setAlignment(Pos.CENTER_RIGHT);
        footer.setPadding(new Insets(10, 25, 25, 25));

        Button cancelBtn = new Button("稍后再说");
        cancelBtn.setPrefHeight(36);
        cancelBtn.setStyle(
                "-fx-background-color: #F3F4F6; -fx-text-fill: #4B5563; -fx-background-radius: 8; -fx-padding: 0 20 0 20;");
        cancelBtn.setOnAction(e -> dialog.close());

        Button updateBtn = new Button("立即更新");
        updateBtn.setPrefHeight(36);
        updateBtn.setStyle(
                "-fx-background-color: #10B981; -fx-text-fill: white; -fx-background-radius: 8; -fx-padding: 0 20 0 20; -fx-font-weight: bold;");
        // The dialog closes before startUpdate is called, so the blocking showAndWait has returned
        // before the update work starts.
        updateBtn.setOnAction(e -> {
            dialog.close();
            updateService.startUpdate(info);
        });

        footer.getChildren().addAll(cancelBtn, updateBtn);

        card.getChildren().addAll(header, content, footer);

        Scene scene = new Scene(card);
        scene.setFill(Color.TRANSPARENT);
        dialog.setScene(scene);

        if (owner != null) {
            dialog.setX(owner.getX() + (owner.getWidth() - 450) / 2);
            dialog.setY(owner.getY() + (owner.getHeight() - 300) / 2);
        }

        dialog.showAndWait();
    }

    /**
     * Clears the bar first so it holds exactly the four menus. The type keys given here must match
     * those tested in loadTemplateSelectionView, updateNavigationButtonStyle and
     * loadTemplateConfigView.
     */
    private void initWorkbookNavBar() {
        workbookNavBar.getChildren().clear();
        mathNav = createNav("数学字帖", "math", new String[] { "加法练习题", "减法练习题", "乘法练习题", "除法练习题","加减混合运算", "九九乘法表" });
        chineseNav = createNav("汉字字帖", "chinese", new String[] { "汉字描红字帖", "汉字描红拼音字帖",
                "汉字描红笔顺字帖", "汉字描红拼音笔顺字帖" });
        englishNav = createNav("英语字帖", "english", new String[] { "英语字母字帖", "英语单词字帖", "英语文章字帖", "音标临摹字帖" });
        blankNav = createNav("空白字帖", "blank", new String[] { "英语作业纸", "田字格作业纸", "田字格拼音作业纸", "米字格作业纸", "米字格拼音作业纸", "方格纸" });
        addNavToBar(mathNav);
        addNavToBar(chineseNav);
        addNavToBar(englishNav);
        addNavToBar(blankNav);
    }

    /**
     * Adds the menu's clickable region, not the menu object, to the bar, with a style class for
     * fixed sizing.
     */
    private void addNavToBar(HoverNavMenu nav) {
        StackPane region = nav.getButtonRegion();
        region.getStyleClass().add("nav-region-fixed");
        workbookNavBar.getChildren().add(region);
    }

    /**
     * Clicking the menu header opens that type's selection page; clicking a dropdown row opens the
     * selection page, marks the nav entry and then replaces the content with the config page for
     * that row's template name.
     */
    private HoverNavMenu createNav(String title, String workbookType, String[] items) {
        HoverNavMenu nav = new HoverNavMenu(title);
        nav.setOnClicked(() -> loadTemplateSelectionView(workbookType));
        VBox list = new VBox();
        list.getStyleClass().add("nav-dropdown-list");
        for (String item : items) {
            Label row = new Label(item);
            row.getStyleClass().add("nav-dropdown-item");
            row.setMaxWidth(Double.MAX_VALUE);
            row.setMinWidth(-1);
            // The selection page is loaded first so the other types' saved state is cleared before
            // the config page replaces it in the content area.
            row.setOnMouseClicked(e -> {
                loadTemplateSelectionView(workbookType);
                updateNavigationButtonStyle(workbookType);
                loadTemplateConfigView(workbookType, item);
                // Consumed so the click does not also trigger the header's own click handler and
                // reload the selection page.
                e.consume();
            });
            list.getChildren().add(row);
        }
        nav.setDropdownContent(list);
        return nav;
    }

    /**
     * Clears the saved config state of every type except the one being opened, so that type's
     * earlier settings survive. Example: "english" keeps English state and clears blank, math and
     * chinese. On a load failure the stack trace is printed and the current content stays.
     */
    public void loadTemplateSelectionView(String workbookType) {
        try {
            System.out.println("[MainView] loadTemplateSelectionView -> " + workbookType);
            if (!"english".equals(workbookType)) {
                TemplateConfigStateStore.clearEnglish();
            }
            if (!"blank".equals(workbookType)) {
                TemplateConfigStateStore.clearBlank();
            }
            if (!"math".equals(workbookType)) {
                TemplateConfigStateStore.clearMath();
            }
            if (!"chinese".equals(workbookType)) {
                TemplateConfigStateStore.clearChinese();
            }
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/template-selection.fxml"));
            // The controller factory lets Spring supply the page controller, so the same
            // controller bean and its state are reused each time the page loads.
            loader.setControllerFactory(this::getController);
            Pane templateSelectionPane = loader.load();
            TemplateSelectionView controller = loader.getController();
            // Data is set before initializeData, which presumably reads it, so this order must be
            // kept.
            controller.setWorkbookType(workbookType);
            controller.initializeData();
            setMainContent(templateSelectionPane);
            updateNavigationButtonStyle(workbookType);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears all four selections, then selects the one matching the type; an unknown type leaves
     * none selected.
     */
    private void updateNavigationButtonStyle(String workbookType) {
        if (mathNav == null)
            return;

        // 重置所有选中状态
        mathNav.setSelected(false);
        chineseNav.setSelected(false);
        englishNav.setSelected(false);
        blankNav.setSelected(false);

        // 设置选中状态
        switch (workbookType) {
            case "math" -> mathNav.setSelected(true);
            case "chinese" -> chineseNav.setSelected(true);
            case "english" -> englishNav.setSelected(true);
            case "blank" -> blankNav.setSelected(true);
            default -> {
            }
        }
        // 清除所有 hover 伪类状态
        for (Node n : workbookNavBar.getChildren()) {
            // Clears the hover pseudo-class on every nav region, so an entry clicked through its
            // dropdown does not keep its hover look after the content changes.
            n.pseudoClassStateChanged(
                    PseudoClass.getPseudoClass("hover"),
                    false);
        }
    }

    /**
     * Chinese, English and blank each have their own page and controller; math and any other type
     * use the generic config page, which also receives the type. A load failure prints the stack
     * trace and leaves the current content.
     */
    public void loadTemplateConfigView(String workbookType, String templateName) {
        try {
            if ("chinese".equals(workbookType)) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/chinese-template-config.fxml"));
                loader.setControllerFactory(this::getController);
                Pane pane = loader.load();
                ChineseTemplateConfigController controller = loader.getController();
                controller.setTemplateName(templateName);
                controller.initializeData();
                setMainContent(pane);
            } else if ("english".equals(workbookType)) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/english-template-config.fxml"));
                loader.setControllerFactory(this::getController);
                Pane pane = loader.load();
                EnglishTemplateConfigController controller = loader.getController();
                controller.setTemplateName(templateName);
                controller.initializeData();
                setMainContent(pane);
            } else if ("blank".equals(workbookType)) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/blank-template-config.fxml"));
                loader.setControllerFactory(this::getController);
                Pane pane = loader.load();
                BlankTemplateConfigController controller = loader.getController();
                controller.setTemplateName(templateName);
                controller.initializeData();
                setMainContent(pane);
            } else {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/template-config.fxml"));
                loader.setControllerFactory(this::getController);
                Pane templateConfigPane = loader.load();
                TemplateConfigView controller = loader.getController();
                controller.setWorkbookType(workbookType);
                controller.setTemplateName(templateName);
                controller.initializeData();
                setMainContent(templateConfigPane);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces whatever page was showing and anchors the new one to all four sides, so it
     * stretches with the content area when the window resizes.
     */
    private void setMainContent(Pane content) {
        mainContent.getChildren().clear();
        AnchorPane.setTopAnchor(content, 0.0);
        AnchorPane.setBottomAnchor(content, 0.0);
        AnchorPane.setLeftAnchor(content, 0.0);
        AnchorPane.setRightAnchor(content, 0.0);
        mainContent.getChildren().add(content);
    }

    /**
     * Used as the FXMLLoader controller factory: each requested controller class is looked up as a
     * bean in the application's Spring context.
     */
    private <T> T getController(Class<T> type) {
        return WorkbookGeneratorApplication.getSpringContext().getBean(type);
    }
}
