/*
 * Asks the vendor API for the latest version of this software and compares it with the running
 * V1.0.6; startUpdate opens the download address in the browser.
 */
package com.example.workbookgenerator.service;

import com.example.workbookgenerator.authcode.AuthCodeService;

import java.io.IOException;

import org.springframework.stereotype.Service;

/**
 * A Spring-managed bean that keeps no state between calls; the UpdateInfo that checkForUpdate
 * returns must be handed back to startUpdate by the caller.
 */
@Service
public class UpdateService {
    /**
     * Sent to the server as the version form field and used as the right-hand side of every
     * compareVersions call, so this value decides which server versions count as newer.
     */
    public static final String CURRENT_VERSION = "V1.0.6";

    public static class UpdateInfo {
        public String latestVersion;
        public String changelog;
        public String downloadUrl;
        public boolean hasUpdate;
    }

    /**
     * Every failure leaves as IllegalStateException. A non-200 status, or a reply whose code field
     * is not "1", arrives as an IOException and is wrapped with its message. An interrupt sets the
     * thread's interrupt flag again before rethrowing.
     */
    public UpdateInfo checkForUpdate() {
        try {
            String body = VendorApi.post("/soft_desktop/get_latest_version",
                    VendorApi.form("soft_number", AuthCodeService.softNumber(), "version", CURRENT_VERSION));
            if (!VendorApi.isOk(body)) {
                throw new IOException("更新服务器返回：" + body);
            }
            UpdateInfo info = new UpdateInfo();
            info.latestVersion = VendorApi.field(body, "version");
            info.changelog = VendorApi.field(body, "changelog");
            info.downloadUrl = VendorApi.field(body, "download_url");
            // True only for a strictly newer server version; e.g. "V1.0.10" against "V1.0.6"
            // differs first at the third part, where 10 > 6. A reply without a version field gives
            // null, which compares as 0, so no update is reported.
            info.hasUpdate = compareVersions(info.latestVersion, CURRENT_VERSION) > 0;
            return info;
        } catch (IOException e) {
            throw new IllegalStateException("检查更新失败：" + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** Compares "V1.2.10" style versions part by part as numbers; a missing part counts as 0. */
    static int compareVersions(String a, String b) {
        // Letters are removed before splitting, so "V1.2" gives ["1","2"]; an empty part, as in
        // "1..2", counts as 0.
        String[] pa = (a == null ? "" : a.replaceAll("[^0-9.]", "")).split("\\.");
        String[] pb = (b == null ? "" : b.replaceAll("[^0-9.]", "")).split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length && !pa[i].isEmpty() ? Integer.parseInt(pa[i]) : 0;
            int y = i < pb.length && !pb[i].isEmpty() ? Integer.parseInt(pb[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    public void startUpdate(UpdateInfo info) {
        if (info != null) {
            // The address is passed exactly as read from the reply and is null when the reply had
            // no download_url field.
            AuthCodeService.openInBrowser(info.downloadUrl);
        }
    }
}
