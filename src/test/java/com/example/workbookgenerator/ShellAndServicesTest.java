package com.example.workbookgenerator;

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
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Start, crash recovery and the vendor services against the stand-in server in stubs/. */
class ShellAndServicesTest {
    private static Process stub;

    @BeforeAll
    static void startStub() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("wb-home").toString());
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        stub = new ProcessBuilder(java, "stubs/VendorApiStub.java", String.valueOf(port), "V1.0.7")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.startsWith("VendorApiStub on")) {
        }
        System.setProperty("workbook.api", "http://localhost:" + port);
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    @Test
    void unfinishedStartMakesTheNextOneSafeMode() {
        assertTrue(RunState.acquireSingleInstance());
        RunState.markStarting();
        assertTrue(RunState.detectPreviousCrash());
        assertTrue(RunState.isSafeMode());
        RunState.markStartupOk();
        assertFalse(RunState.detectPreviousCrash());
    }

    @Test
    void sessionLogIsWritten() throws Exception {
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
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(auth.getWebLoginUrl()))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("client_nonce=" + nonce + "&account=alice")).build(),
                HttpResponse.BodyHandlers.ofString());
        String token = auth.pollToken(nonce, 10, 100);
        assertTrue(auth.checkLogin(token));
        assertEquals("alice", auth.getDisplayAccountName());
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
        assertTrue(info.hasUpdate);
        assertEquals("V1.0.7", info.latestVersion);
        String body = VendorApi.post("/soft_desktop/get_feedback_url", VendorApi.form("soft_number", AuthCodeService.softNumber()));
        assertTrue(VendorApi.field(body, "url").endsWith("soft_number="));
    }

    @Test
    void licenceServerAsksForACodeAndRefusesIt() throws Exception {
        String id = AuthCodeService.getDeviceId();
        assertNotNull(AuthCodeService.checkNeedAuthCodeUrl(id));
        assertFalse(AuthCodeService.verifyAuthCode(id, "ANY-CODE"));
        assertFalse(AuthCodeService.isAuthorizedToday(id));
    }
}
