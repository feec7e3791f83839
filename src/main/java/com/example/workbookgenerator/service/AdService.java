/*
 * Fetches the ad that the vendor API shows in a given slot for this software number.
 */
package com.example.workbookgenerator.service;

import org.springframework.stereotype.Service;

@Service
public class AdService {

    /** image may be empty, then the title is shown; link is opened on a click. */
    public record Ad(String title, String image, String link) {
    }

    /** The ad for the slot, or null when the server has none; a network failure throws. */
    public Ad fetchAd(String softNumber, String position) throws Exception {
        String body = VendorApi.post("/soft_desktop/get_adv",
                VendorApi.form("soft_number", softNumber, "position", position));
        if (!VendorApi.isOk(body)) {
            return null;
        }
        return new Ad(VendorApi.field(body, "title"), VendorApi.field(body, "image"), VendorApi.field(body, "link"));
    }
}
