/*
 * Tests the desktop shell and its network services against a separate HTTP process launched from
 * stubs/VendorApiStub.java. user.home is pointed at a temporary directory, so lock, log and token
 * files stay out of the real home. The main window is built once on first use, from main.fxml with
 * Spring beans as controllers, and tests find its nodes by fx:id and drive them on the FX thread.
 * Link tests capture System.out to see the "openUrl -> " line the program prints. Service tests
 * reach the process through the workbook.api system property set in startStub.
 */
package com.example.workbookgenerator;

import static com.example.workbookgenerator.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.workbookgenerator.authcode.AuthCodeService;
import com.example.workbookgenerator.diag.DiagLog;
import com.example.workbookgenerator.diag.RunState;
import com.example.workbookgenerator.service.AdService;
import com.example.workbookgenerator.service.AuthService;
import com.example.workbookgenerator.service.UpdateService;
import com.example.workbookgenerator.service.VendorApi;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/** Start, one instance, crash recovery, the main window and the vendor services against the stand-in in stubs/. */
class ShellAndServicesTest {
    /**
     * The launched server process, destroyed after all tests.
     */
    private static Process stub;
    /**
     * The loader of the one main window, shared by every test that looks up nodes.
     */
    private static FXMLLoader mainWindow;

    @BeforeAll
    static void startStub() throws Exception {
        // Set before any application code runs, so everything it writes under the home directory
        // lands in the temporary directory.
        System.setProperty("user.home", Files.createTempDirectory("wb-home").toString());
        int port;
        // Binding to port 0 makes the system pick a free port. The socket is closed again so that
        // the server process can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Starts the server with the single-file source launcher, giving it the port and the
        // version it should report as the latest. Merging stderr into stdout lets the readiness
        // line be read from one stream.
        stub = new ProcessBuilder(java, "stubs/VendorApiStub.java", String.valueOf(port), "V1.0.7")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        String line;
        // Blocks until the server prints its readiness line. If the process exits first, readLine
        // returns null and setup continues anyway.
        while ((line = out.readLine()) != null && !line.startsWith("VendorApiStub on")) {
        }
        // Points the services at the launched server.
        System.setProperty("workbook.api", "http://localhost:" + port);
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    /** The main window as WorkbookGeneratorApplication builds it: Spring beans as the FXML's controllers. */
    private static synchronized FXMLLoader mainWindow() throws Exception {
        // Synchronized and cached, so there is one Spring context and one window however many
        // tests ask. WebApplicationType.NONE starts Spring without a web server.
        if (mainWindow == null) {
            FxTestSupport.startFx();
            ConfigurableApplicationContext context = new SpringApplicationBuilder(WorkbookGeneratorApplication.class)
                    .web(WebApplicationType.NONE).run();
            // start() keeps the context here; MainView loads its pages through it.
            Field kept = WorkbookGeneratorApplication.class.getDeclaredField("springContext");
            kept.setAccessible(true);
            kept.set(null, context);
            mainWindow = onFx(() -> {
                FXMLLoader loader = new FXMLLoader(WorkbookGeneratorApplication.class.getResource("/fxml/main.fxml"));
                loader.setControllerFactory(context::getBean);
                Stage stage = new Stage(StageStyle.UNDECORATED);
                // An undecorated 1200 by 800 stage is shown. The maximize test reads and changes
                // this stage.
                stage.setScene(new Scene(loader.load(), 1200, 800));
                stage.show();
                return loader;
            });
        }
        return mainWindow;
    }

    /**
     * Looks the node up in the loader's namespace, which builds the window on the first call. The
     * unchecked cast fails only at the caller's assignment if the type is wrong, and an unknown
     * fx:id gives null.
     */
    private static <T> T node(String fxId) throws Exception {
        @SuppressWarnings("unchecked")
        T node = (T) mainWindow().getNamespace().get(fxId);
        return node;
    }

    /** Runs the click on the FX thread and returns what the program printed until expected appears. */
    private static String printedAfter(Runnable click, String expected) throws Exception {
        // System.out is replaced for the whole JVM and restored in finally, even if waiting is
        // interrupted. Autoflush makes each println visible to the polling loop.
        PrintStream original = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            Platform.runLater(click);
            // Checks every 100 ms for at most 10 seconds. The output is returned even if expected
            // never appeared, so the caller's contains check reports the failure.
            for (int i = 0; i < 100 && !printed.toString(StandardCharsets.UTF_8).contains(expected); i++) {
                Thread.sleep(100);
            }
            return printed.toString(StandardCharsets.UTF_8);
        } finally {
            System.setOut(original);
        }
    }

    @Test
    void mainWindowHasItsMenusPageAndVersion() throws Exception {
        HBox menus = node("workbookNavBar");
        AnchorPane page = node("mainContent");
        Label version = node("versionLabel");
        assertEquals(4, onFx(() -> menus.getChildren().size()));
        assertFalse(onFx(() -> page.getChildren().isEmpty()));
        assertEquals("版本号: V1.0.6", onFx(version::getText));
    }

    @Test
    void maximizeFillsTheVisualBoundsAndRestores() throws Exception {
        Button maximize = node("maximizeBtn");
        Stage stage = onFx(() -> (Stage) maximize.getScene().getWindow());
        Callable<Rectangle2D> bounds = () -> new Rectangle2D(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
        // Each call presses the button once and reads the stage bounds. The first press must fill
        // the screen's visual bounds exactly, and the second must restore the bounds read before.
        Callable<Rectangle2D> pressed = () -> {
            maximize.fire();
            return bounds.call();
        };
        Rectangle2D before = onFx(bounds);
        assertEquals(Screen.getPrimary().getVisualBounds(), onFx(pressed));
        assertEquals(before, onFx(pressed));
    }

    @Test
    void feedbackAddressComesFromTheApiAndIsOpened() throws Exception {
        Label feedback = node("onlineServiceLink");
        String expected = "openUrl -> " + VendorApi.base() + "/feedback";
        // The click handler is called directly with a null event, so it must not depend on the
        // event.
        assertTrue(printedAfter(() -> feedback.getOnMouseClicked().handle(null), expected).contains(expected));
    }

    @Test
    void websiteLinkAndAboutDialog() throws Exception {
        Label website = node("officialWebsiteLink");
        String expected = "openUrl -> https://www.vendor.example/";
        assertTrue(printedAfter(() -> website.getOnMouseClicked().handle(null), expected).contains(expected));

        Button more = node("moreMenuBtn");
        // Firing the button shows the menu as a ContextMenu window, whose items are searched for
        // "关于我们". orElseThrow fails the test if none is found.
        MenuItem about = onFx(() -> {
            more.fire();
            return Window.getWindows().stream().filter(ContextMenu.class::isInstance).map(ContextMenu.class::cast)
                    .flatMap(m -> m.getItems().stream()).filter(i -> "关于我们".equals(i.getText())).findFirst().orElseThrow();
        });
        // runLater does not wait for fire to return, so the test thread is free to poll for the
        // dialog below.
        Platform.runLater(about::fire);
        Stage dialog = null;
        // Searches every 100 ms for at most 10 seconds for a Stage with a label reading
        // "版本号：V1.0.6". That text has a full-width colon, unlike the main window's version label.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            dialog = onFx(() -> Window.getWindows().stream().filter(Stage.class::isInstance).map(Stage.class::cast)
                    .filter(w -> w.getScene().getRoot().lookupAll(".label").stream()
                            .anyMatch(l -> "版本号：V1.0.6".equals(((Label) l).getText())))
                    .findFirst().orElse(null));
        }
        assertNotNull(dialog);
        // A final copy, because the loop variable cannot be captured by the lambda.
        Stage shown = dialog;
        onFx(() -> {
            shown.close();
            return null;
        });
    }

    @Test
    void secondInstanceIsRefusedWhileTheLockIsHeld() throws Exception {
        Files.createDirectories(DiagLog.appDir());
        // This test holds an exclusive lock on instance.lock in the app directory, and
        // acquireSingleInstance must fail while it is held. Closing the try block releases the
        // lock, after which acquiring must succeed.
        try (FileChannel other = FileChannel.open(DiagLog.appDir().resolve("instance.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock held = other.lock()) {
            assertFalse(RunState.acquireSingleInstance());
        }
        assertTrue(RunState.acquireSingleInstance());
    }

    @Test
    void failedStartHidesTheSplashBeforeItsBlockingDialog() throws Exception {
        FxTestSupport.startFx();
        // Shows the splash, finds it as the showing always-on-top Stage, closes it within the same
        // FX task and expects it to be hidden.
        assertFalse(onFx(() -> {
            SplashWindow.show();
            Stage splash = Window.getWindows().stream().filter(Stage.class::isInstance).map(Stage.class::cast)
                    .filter(w -> w.isShowing() && w.isAlwaysOnTop()).findFirst().orElseThrow();
            // start() closes the splash on the FX thread, then blocks it in showFatalStartup.
            SplashWindow.close();
            return splash.isShowing();
        }));
    }

    @Test
    void unfinishedStartMakesTheNextOneSafeMode() {
        // markStarting without a following markStartupOk is treated as a crash, which turns on
        // safe mode. After markStartupOk the crash is no longer detected.
        RunState.markStarting();
        assertTrue(RunState.detectPreviousCrash());
        assertTrue(RunState.isSafeMode());
        RunState.markStartupOk();
        assertFalse(RunState.detectPreviousCrash());
    }

    @Test
    void sessionLogIsWritten() throws Exception {
        // startSession must run first so that currentLogFile has a file to return.
        DiagLog.startSession();
        DiagLog.info("test line");
        Path log = DiagLog.currentLogFile();
        assertNotNull(log);
        assertTrue(Files.readString(log).contains("test line"));
    }

    @Test
    void browserLoginGivesTokenAndAccountName() throws Exception {
        AuthService auth = new AuthService();
        String nonce = auth.generateSignedClientNonce();
        // Posts the signed nonce and an account name to the login URL, as the browser would.
        // pollToken can then pick up the token for that nonce.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(auth.getWebLoginUrl()))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("client_nonce=" + nonce + "&account=alice")).build(),
                HttpResponse.BodyHandlers.ofString());
        String token = auth.pollToken(nonce, 10, 100);
        assertTrue(auth.checkLogin(token));
        assertEquals("alice", auth.getDisplayAccountName());
        // A fresh AuthService that loads from the local file must get the same token back. An
        // unknown token must then fail checkLogin.
        auth.persistTokenToLocal();
        AuthService next = new AuthService();
        next.loadTokenFromLocal();
        assertEquals(token, next.getToken());
        assertFalse(auth.checkLogin("unknown"));
    }

    @Test
    void adUpdateAndFeedbackComeFromTheApi() throws Exception {
        assertTrue(new AdService().fetchAd(AuthCodeService.softNumber(), "adv_position_01").link().endsWith("/ad-landing"));
        UpdateService.UpdateInfo info = new UpdateService().checkForUpdate();
        // The server was started with V1.0.7 as the latest version, and the window shows V1.0.6,
        // so an update must be reported.
        assertTrue(info.hasUpdate);
        assertEquals("V1.0.7", info.latestVersion);
        String body = VendorApi.post("/soft_desktop/get_feedback_url", VendorApi.form("soft_number", AuthCodeService.softNumber()));
        assertTrue(VendorApi.field(body, "url").endsWith("soft_number="));
    }

    @Test
    void licenceServerAsksForACodeAndRefusesIt() throws Exception {
        // The server must return a URL asking for a code, refuse an arbitrary code and report this
        // device as not authorised today.
        String id = AuthCodeService.getDeviceId();
        assertNotNull(AuthCodeService.checkNeedAuthCodeUrl(id));
        assertFalse(AuthCodeService.verifyAuthCode(id, "ANY-CODE"));
        assertFalse(AuthCodeService.isAuthorizedToday(id));
    }
}
