/*
 * The Chinese tracing page (汉字描红 and its 拼音 / 笔顺 variants): a characters field and the
 * info fields beside a scrolling preview of A4 tracing sheets that follows every edit. The
 * settings are kept in TemplateConfigStateStore while the user stays in Chinese.
 */
package com.example.workbookgenerator.view;

import com.example.workbookgenerator.render.ChinesePageRenderer;
import com.example.workbookgenerator.view.config.ChineseConfig;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.springframework.stereotype.Component;

/**
 * setTemplateName must run before initializeData, because renderPages needs the config and the
 * template name that it sets.
 */
@Component
public class ChineseTemplateConfigController {
    @FXML
    private SplitPane mainSplitPane;
    @FXML
    private VBox previewContentWrapper;
    @FXML
    private VBox configContent;
    @FXML
    private VBox actionBarContainer;

    private String templateName;
    /**
     * The same object the store holds, so edits made here remain when the user opens another
     * Chinese template, until clearChinese drops it.
     */
    private ChineseConfig config;
    private final ChinesePageRenderer renderer = new ChinesePageRenderer();

    @FXML
    public void initialize() {
        mainSplitPane.setDividerPositions(0.7);
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
        // Only the first call in a visit creates a default ChineseConfig; later calls reuse the
        // stored one, so typed characters persist across Chinese templates.
        config = TemplateConfigStateStore.getOrCreateChineseConfig(ChineseConfig::new);
        configContent.getChildren().clear();
        actionBarContainer.getChildren().clear();

        Label title = new Label(templateName);
        title.getStyleClass().add("config-title");
        // The text is set from the config before the listener is attached, so the initial value
        // does not trigger a redraw.
        TextArea characters = new TextArea(config.getCharacters());
        characters.setWrapText(true);
        characters.setPrefRowCount(4);
        characters.setPromptText("输入要练习的汉字");
        // Each keystroke writes to the config and re-renders every page.
        characters.textProperty().addListener((obs, o, n) -> {
            config.setCharacters(n);
            updatePreview();
        });
        // The info check boxes write to the same config and call updatePreview on each change.
        configContent.getChildren().addAll(title, PageActions.field("练习汉字", characters),
                PageActions.field("信息栏", PageActions.infoFields(config, this::updatePreview)));

        VBox actionBar = PageActions.createActionBar();
        actionBarContainer.getChildren().add(actionBar);
        PageActions.wire(actionBar, this::renderPages, this::currentPages, this::stage);
    }

    public void initializeData() {
        updatePreview();
    }

    private List<VBox> renderPages() {
        // Reads the template name and the shared config on every call, so print always gets pages
        // that match the latest edits.
        return renderer.renderTracing(templateName, config);
    }

    private void updatePreview() {
        previewContentWrapper.getChildren().setAll(renderPages());
    }

    private List<VBox> currentPages() {
        return previewContentWrapper.getChildren().stream()
                .filter(VBox.class::isInstance).map(VBox.class::cast).toList();
    }

    private Stage stage() {
        return previewContentWrapper.getScene() == null ? null : (Stage) previewContentWrapper.getScene().getWindow();
    }
}
