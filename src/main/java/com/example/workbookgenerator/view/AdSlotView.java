/*
 * The ad slot of the main window. loadAdAsync fetches the ad off the FX thread and then shows its
 * picture (or its title when it has none); a click opens its link. A failed fetch leaves the slot
 * empty.
 */
package com.example.workbookgenerator.view;

import com.example.workbookgenerator.authcode.AuthCodeService;
import com.example.workbookgenerator.diag.DiagLog;
import com.example.workbookgenerator.service.AdService;

import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;

public class AdSlotView extends StackPane {

    public AdSlotView() {
        getStyleClass().add("ad-slot");
    }

    public void loadAdAsync(AdService adService, String softNumber, String position) {
        Thread t = new Thread(() -> {
            try {
                AdService.Ad ad = adService.fetchAd(softNumber, position);
                Platform.runLater(() -> show(ad));
            } catch (Exception e) {
                DiagLog.info("广告加载失败：" + e);
            }
        }, "ad-load");
        t.setDaemon(true);
        t.start();
    }

    private void show(AdService.Ad ad) {
        getChildren().clear();
        if (ad == null) {
            return;
        }
        Node content;
        if (ad.image() != null && !ad.image().isBlank()) {
            ImageView iv = new ImageView(new Image(ad.image(), true));
            iv.setPreserveRatio(true);
            iv.setFitHeight(60);
            content = iv;
        } else {
            Label title = new Label(ad.title() == null ? "" : ad.title());
            title.getStyleClass().add("ad-slot-title");
            content = title;
        }
        getChildren().add(content);
        if (ad.link() != null && !ad.link().isBlank()) {
            setCursor(Cursor.HAND);
            setOnMouseClicked(e -> AuthCodeService.openInBrowser(ad.link()));
        }
    }
}
