/*
 * Licence check for print and export. getDeviceId gives this computer's machine code; the vendor
 * API says whether a code is needed (and where to get one) and verifies a typed code. Only after
 * the server said yes does AuthCodeDialog call markAuthorizedToday, which remembers today's date for
 * this machine code while the program runs, so later prints that day skip the network.
 */
package com.example.workbookgenerator.authcode;

import com.example.workbookgenerator.diag.DiagLog;
import com.example.workbookgenerator.service.VendorApi;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HexFormat;

public final class AuthCodeService {
    private static final String SOFT_NUMBER = "1006";

    private AuthCodeService() {
    }

    public static String softNumber() {
        return SOFT_NUMBER;
    }

    /** SHA-256 of host name, user, OS and the first hardware address, as 32 upper-case hex digits. */
    public static String getDeviceId() {
        StringBuilder basis = new StringBuilder();
        try {
            basis.append(InetAddress.getLocalHost().getHostName());
        } catch (IOException ignored) {
        }
        basis.append('|').append(System.getProperty("user.name"))
                .append('|').append(System.getProperty("os.name"))
                .append('|').append(System.getProperty("os.arch"));
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (!ni.isLoopback() && mac != null && mac.length > 0) {
                    basis.append('|').append(HexFormat.of().formatHex(mac));
                    break;
                }
            }
        } catch (IOException ignored) {
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(basis.toString().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().withUpperCase().formatHex(digest, 0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String authorizedDay;

    public static synchronized boolean isAuthorizedToday(String deviceId) {
        return (LocalDate.now() + " " + deviceId).equals(authorizedDay);
    }

    public static synchronized void markAuthorizedToday(String deviceId) {
        authorizedDay = LocalDate.now() + " " + deviceId;
    }

    /**
     * The auth page address when the server wants a code, null when it says none is needed. A
     * network failure or an unexpected reply throws.
     */
    public static String checkNeedAuthCodeUrl(String deviceId) throws Exception {
        String body = VendorApi.post("/soft_desktop/check_auth_code",
                VendorApi.form("soft_number", SOFT_NUMBER, "device_id", deviceId));
        String need = VendorApi.field(body, "need_auth_code");
        if (!VendorApi.isOk(body) || !("0".equals(need) || "1".equals(need))) {
            throw new IOException("授权状态查询失败：" + body);
        }
        if ("0".equals(need)) {
            return null;
        }
        String url = VendorApi.field(body, "url");
        if (url == null || url.isBlank()) {
            throw new IOException("授权服务器未返回授权页地址");
        }
        return url;
    }

    /** True only when the server accepts the code for this machine. */
    public static boolean verifyAuthCode(String deviceId, String code) throws Exception {
        String body = VendorApi.post("/soft_desktop/verify_auth_code",
                VendorApi.form("soft_number", SOFT_NUMBER, "device_id", deviceId, "auth_code", code));
        return VendorApi.isOk(body) && "1".equals(VendorApi.field(body, "valid"));
    }

    public static boolean openInBrowser(String url) {
        if (url == null || url.isBlank()) {
            return false;
        }
        try {
            if (java.awt.Desktop.isDesktopSupported()
                    && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                java.awt.Desktop.getDesktop().browse(URI.create(url));
                return true;
            }
            new ProcessBuilder("xdg-open", url).inheritIO().start();
            return true;
        } catch (Exception e) {
            DiagLog.info("打开浏览器失败：" + e);
            return false;
        }
    }
}
