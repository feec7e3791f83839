/*
 * Desktop sign-in through the vendor's web login. The program signs a random client nonce, opens
 * the login page with it, and polls the API until the browser login bound a token to that nonce.
 * checkLogin asks the API whether a token is still valid and learns the account name with it. The
 * token is kept in the per-user folder between starts.
 */
package com.example.workbookgenerator.service;

import com.example.workbookgenerator.authcode.AuthCodeService;
import com.example.workbookgenerator.diag.DiagLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Service;

@Service
public class AuthService {
    private static final SecureRandom RANDOM = new SecureRandom();

    private volatile String token;
    private volatile String accountName;

    private Path tokenFile() {
        return DiagLog.appDir().resolve("token.txt");
    }

    public void loadTokenFromLocal() {
        try {
            Path file = tokenFile();
            if (Files.isReadable(file)) {
                String saved = Files.readString(file, StandardCharsets.UTF_8).trim();
                token = saved.isEmpty() ? null : saved;
            }
        } catch (IOException e) {
            DiagLog.info("读取本地登录信息失败：" + e);
        }
    }

    public void persistTokenToLocal() {
        if (token == null) {
            return;
        }
        try {
            Files.createDirectories(tokenFile().getParent());
            Files.writeString(tokenFile(), token, StandardCharsets.UTF_8);
        } catch (IOException e) {
            DiagLog.info("保存登录信息失败：" + e);
        }
    }

    public boolean hasToken() {
        return token != null && !token.isBlank();
    }

    public String getToken() {
        return token;
    }

    /** Asks the API; a valid token also gives the account name. Network failures count as not logged in. */
    public boolean checkLogin(String candidate) {
        if (candidate == null || candidate.isBlank()) {
            return false;
        }
        try {
            String body = VendorApi.post("/soft_desktop/check_login", VendorApi.form("token", candidate));
            if (!VendorApi.isOk(body)) {
                return false;
            }
            token = candidate;
            accountName = VendorApi.field(body, "account_name");
            return true;
        } catch (IOException e) {
            DiagLog.info("登录校验失败：" + e);
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void clearToken() {
        token = null;
        accountName = null;
        try {
            Files.deleteIfExists(tokenFile());
        } catch (IOException e) {
            DiagLog.info("清除登录信息失败：" + e);
        }
    }

    /** A random nonce and its HMAC-SHA256 under the software number: "nonce.signature". */
    public String generateSignedClientNonce() {
        byte[] raw = new byte[16];
        RANDOM.nextBytes(raw);
        String nonce = HexFormat.of().formatHex(raw);
        return nonce + "." + sign(nonce);
    }

    static String sign(String nonce) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(AuthCodeService.softNumber().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(nonce.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getWebLoginUrl() {
        return VendorApi.url("/soft_desktop/login");
    }

    /**
     * Asks every intervalMs whether the login for this nonce gave a token, for at most
     * timeoutSeconds; the token found is kept. Throws when time runs out.
     */
    public String pollToken(String clientNonce, int timeoutSeconds, long intervalMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutSeconds * 1000L;
        while (System.currentTimeMillis() < deadline) {
            try {
                String body = VendorApi.post("/soft_desktop/poll_token", VendorApi.form("client_nonce", clientNonce));
                String found = VendorApi.field(body, "token");
                if (VendorApi.isOk(body) && found != null && !found.isBlank()) {
                    token = found;
                    return found;
                }
            } catch (IOException e) {
                DiagLog.info("登录轮询失败，稍后重试：" + e);
            }
            Thread.sleep(intervalMs);
        }
        throw new IllegalStateException("登录超时，请重新登录");
    }

    public String getDisplayAccountName() {
        return accountName;
    }
}
