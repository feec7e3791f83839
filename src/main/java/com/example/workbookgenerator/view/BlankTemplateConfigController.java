/*
 * The blank paper page: 英语作业纸 (the English page's empty four-line rows), 田字格 and 米字格
 * papers with or without pinyin rows, and 方格纸, with a page count kept in TemplateConfigStateStore
 * while the user stays in blank papers.
 */
package com.example.workbookgenerator.view;

import com.example.workbookgenerator.render.ChinesePageRenderer;
import com.example.workbookgenerator.render.EnglishPreviewRenderer;
import com.example.workbookgenerator.view.config.EnglishConfig;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.springframework.stereotype.Component;

/**
 * setTemplateName must run before initializeData, because it builds the controls and sets the
 * templateName that renderPages reads.
 */
@Component
public class BlankTemplateConfigController {
    @FXML
    private SplitPane mainSplitPane;
    @FXML
    private VBox previewContentWrapper;
    @FXML
    private VBox configContent;
    @FXML
    private VBox actionBarContainer;

    /**
     * Picks the renderer in renderPages by substring match, not by equality.
     */
    private String templateName;
    private final ChinesePageRenderer cellRenderer = new ChinesePageRenderer();
    private final EnglishPreviewRenderer englishRenderer = new EnglishPreviewRenderer();

    @FXML
    public void initialize() {
        mainSplitPane.setDividerPositions(0.7);
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
        configContent.getChildren().clear();
        actionBarContainer.getChildren().clear();
        Label title = new Label(templateName);
        title.getStyleClass().add("config-title");
        // Starts from the stored count, so the count carries over when another blank template is
        // opened in the same visit; the spinner allows 1 to 20.
        Spinner<Integer> pages = new Spinner<>(1, 20, TemplateConfigStateStore.getBlankPageCount());
        // Stores the new count before redrawing, because renderPages reads the count from the
        // store, not from the spinner.
        pages.valueProperty().addListener((obs, o, n) -> {
            TemplateConfigStateStore.setBlankPageCount(n);
            updatePreview();
        });
        configContent.getChildren().addAll(title, PageActions.field("页数", pages));
        VBox actionBar = PageActions.createActionBar();
        actionBarContainer.getChildren().add(actionBar);
        // Print gets a fresh renderPages result; export gets the VBox nodes currently in the
        // preview.
        PageActions.wire(actionBar, this::renderPages, this::currentPages, this::stage);
    }

    public void initializeData() {
        updatePreview();
    }

    List<VBox> renderPages() {
        String name = templateName == null ? "" : templateName;
        int count = TemplateConfigStateStore.getBlankPageCount();
        // Any name containing 拼音 sets the flag, but only the 田字格 and 米字格 branches pass it on.
        boolean pinyin = name.contains("拼音");
        // The tests run in order 田字格, 米字格, 方格; a name that matches none of them, 英语作业纸 among them,
        // falls through to the English renderer.
        if (name.contains("田字格")) {
            return cellRenderer.renderBlankCells(name, ChinesePageRenderer.CellStyle.TIAN, pinyin, count);
        }
        if (name.contains("米字格")) {
            return cellRenderer.renderBlankCells(name, ChinesePageRenderer.CellStyle.MI, pinyin, count);
        }
        if (name.contains("方格")) {
            return cellRenderer.renderSquareGrid(name, count);
        }
        // A new default EnglishConfig on every call, so blank English pages never use the English
        // page's stored settings.
        return englishRenderer.renderBlankPages(name, new EnglishConfig(), count);
    }

    private void updatePreview() {
        // setAll drops the previous pages, so each edit rebuilds the whole preview.
        previewContentWrapper.getChildren().setAll(renderPages());
    }

    /**
     * Returns the live preview nodes, filtered to VBox, not copies.
     */
    private List<VBox> currentPages() {
        return previewContentWrapper.getChildren().stream()
                .filter(VBox.class::isInstance).map(VBox.class::cast).toList();
    }

    private Stage stage() {
        // Null until the preview is in a scene, and that null is passed on as the owner.
        return previewContentWrapper.getScene() == null ? null : (Stage) previewContentWrapper.getScene().getWindow();
    }
}
