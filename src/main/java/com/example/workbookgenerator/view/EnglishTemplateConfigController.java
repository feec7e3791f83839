/*
 * Lets the user edit an English workbook configuration and shows a live preview of its pages
 * beside the controls. setTemplateName must be called after FXML injection. It loads or creates
 * the shared config, seeds sample text, builds the config panels through the UI factory and
 * renders the first preview. Edits made in the panels call schedulePreview, which debounces
 * re-rendering into previewContentWrapper. Print renders fresh pages from the config, while PNG
 * and PDF export reuse the page nodes already shown in the preview.
 */
package com.example.workbookgenerator.view;

import com.example.workbookgenerator.export.ExportPrintService;
import com.example.workbookgenerator.render.EnglishPreviewRenderer;
import com.example.workbookgenerator.view.config.EnglishConfig;
import com.example.workbookgenerator.view.ui.EnglishConfigUiFactory;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.PauseTransition;
import javafx.fxml.FXML;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.springframework.stereotype.Component;

@Component
public class EnglishTemplateConfigController {
    @FXML
    private SplitPane mainSplitPane;
    @FXML
    private AnchorPane previewAnchorPane;
    @FXML
    private ScrollPane previewScrollPane;
    @FXML
    private VBox previewContentWrapper;

    @FXML
    private AnchorPane configAnchorPane;
    @FXML
    private ScrollPane configScrollPane;
    @FXML
    private VBox configContent;
    @FXML
    private VBox actionBarContainer;

    private String templateName;
    /**
     * Passed to the UI factory and read by every preview, print and render call. It is null until
     * setTemplateName runs.
     */
    private EnglishConfig englishConfig;

    private final EnglishPreviewRenderer previewRenderer = new EnglishPreviewRenderer();
    private final EnglishConfigUiFactory uiFactory = new EnglishConfigUiFactory();
    private final ExportPrintService exportPrintService = new ExportPrintService();
    /**
     * Created on first use by schedulePreview. One shared timer means overlapping requests restart
     * the same countdown instead of queuing separate renders.
     */
    private PauseTransition previewDebounce;

    /**
     * Restarting the 120 ms pause on each call makes a burst of edits render only once, 120 ms
     * after the last edit. For example, changes at 0, 50 and 100 ms give a single render at about
     * 220 ms.
     */
    private void schedulePreview() {
        if (previewDebounce == null) {
            previewDebounce = new PauseTransition(Duration.millis(120));
            previewDebounce.setOnFinished(e -> updatePreview());
        }
        previewDebounce.playFromStart();
    }

    @FXML
    public void initialize() {
        // Places the divider at 70% of the split pane, so the first pane gets the larger share.
        mainSplitPane.setDividerPositions(0.7);
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
        // Hands the store a supplier that builds this template's default config, for use when the
        // store needs a new one.
        englishConfig = TemplateConfigStateStore.getOrCreateEnglishConfig(
                () -> createDefaultConfigForTemplate(templateName)
        );
        // Content and article text are replaced on every call, even when the config came from the
        // store.
        englishConfig.setContent(defaultSampleContent(templateName));
        englishConfig.setArticleContent(defaultSampleArticle());
        TemplateConfigStateStore.setEnglishConfig(englishConfig);
        // Runs before the first render so the config panels and action-bar handlers exist. Calling
        // setTemplateName again rebuilds them from scratch.
        buildUi();
        updatePreview(); // 明确触发预览更新
    }

    /**
     * Renders at once, with no debounce. templateName and englishConfig must already have been set
     * by setTemplateName.
     */
    public void initializeData() {
        // 只负责刷新预览
        updatePreview();
    }

    private void buildUi() {
        // Both containers are cleared first, so a rebuild never stacks duplicate panels or action
        // bars.
        configContent.getChildren().clear();
        actionBarContainer.getChildren().clear();
        if (englishConfig == null) {
            englishConfig = createDefaultConfigForTemplate(templateName);
        }
        // schedulePreview is the change callback, so edits in the controls reach the preview only
        // through the 120 ms debounce.
        EnglishConfigUiFactory.Built built = uiFactory.build(templateName, englishConfig, this::schedulePreview);
        TitledPane basic = built.basic();
        TitledPane advanced = built.advanced();
        configContent.getChildren().addAll(basic, advanced);
        VBox actionBar = built.actionBar();
        actionBarContainer.getChildren().addAll(actionBar, built.hint());
        wireActionBar(actionBar);
    }

    /**
     * Depends on the factory's layout. The first child must be an HBox with at least three
     * children, where index 0 is the print button and index 2 is the export button. Any mismatch
     * returns silently and leaves both buttons without handlers.
     */
    private void wireActionBar(VBox actionBar) {
        if (actionBar.getChildren().isEmpty()) return;
        if (!(actionBar.getChildren().get(0) instanceof HBox row)) return;
        if (row.getChildren().size() < 3) return;
        Node printNode = row.getChildren().get(0);
        Node exportNode = row.getChildren().get(2);
        if (!(printNode instanceof Button printBtn)) return;
        if (!(exportNode instanceof Button exportBtn)) return;

        printBtn.setOnAction(e -> {
            System.out.println("[AuthGate][EnglishTemplateConfigController] print clicked templateName=" + templateName);
            // Print renders a new page list from the current config instead of reusing the preview
            // nodes.
            List<VBox> pagesForPrint = previewRenderer.renderPages(templateName, englishConfig);
            exportPrintService.printPages(pagesForPrint, getStageSafe());
        });

        ContextMenu exportMenu = new ContextMenu();
        MenuItem png = new MenuItem("导出PNG");
        MenuItem pdf = new MenuItem("导出PDF");
        exportMenu.getItems().addAll(png, pdf);
        png.setOnAction(e -> {
            System.out.println("[AuthGate][EnglishTemplateConfigController] exportPng clicked templateName=" + templateName);
            // Export takes the pages already displayed, so it reflects the last completed render,
            // not edits still waiting in the debounce.
            exportPrintService.exportAsPng(getCurrentPages(), getStageSafe());
        });
        pdf.setOnAction(e -> {
            System.out.println("[AuthGate][EnglishTemplateConfigController] exportPdf clicked templateName=" + templateName);
            exportPrintService.exportAsPdf(getCurrentPages(), getStageSafe());
        });
        // The same button toggles the menu, which opens above the button.
        exportBtn.setOnAction(e -> {
            if (exportMenu.isShowing()) exportMenu.hide();
            else exportMenu.show(exportBtn, Side.TOP, 0, 0);
        });
    }
    /**
     * Runs synchronously: the old pages are removed and replaced by the renderer's new list, one
     * VBox per page.
     */
    private void updatePreview() {
        previewContentWrapper.getChildren().clear();
        List<VBox> pages = previewRenderer.renderPages(templateName, englishConfig);
        previewContentWrapper.getChildren().setAll(pages);
    }

    /**
     * Collects only the VBox children of the preview wrapper, in display order. Returns an empty
     * list when nothing has been rendered yet.
     */
    private List<VBox> getCurrentPages() {
        List<VBox> pages = new ArrayList<>();
        for (Node n : previewContentWrapper.getChildren()) {
            if (n instanceof VBox v) {
                pages.add(v);
            }
        }
        return pages;
    }

    /**
     * Checks the markers in a fixed order (letters, then words, then phonetic symbols), and the
     * first match wins. A null or unmatched name, such as "英语文章字帖", gives "".
     */
    private String defaultSampleContent(String templateName) {
        String name = templateName == null ? "" : templateName;
        if (name.contains("英语字母")) {
            return "Aa Bb Cc Dd Ee Ff Gg Hh Ii Jj Kk Ll Mm Nn Oo Pp Qq Rr Ss Tt Uu Vv Ww Xx Yy Zz";
        }
        if (name.contains("英语单词")) {
            return "apple,banana,orange,grape,peach,lemon";
        }
        if (name.contains("音标")) {
            return "ɑː ɔː ɜː iː uː æ e ɪ ɒ ʊ ʌ ə";
        }
        return "";
    }

    private String defaultSampleArticle() {
        return "Reading makes a full man. A little progress every day will bring you a big change in the end. Keep writing, keep reading, and enjoy English.";
    }

    /**
     * Only names containing "英语字母" get FULL trace mode. Every template starts with a trace count
     * of 0 and empty content.
     */
    private EnglishConfig createDefaultConfigForTemplate(String templateName) {
        EnglishConfig cfg = new EnglishConfig();
        boolean isLetterWorkbook = templateName != null && templateName.contains("英语字母");

        if (isLetterWorkbook) {
            cfg.setTraceMode(EnglishConfig.TraceMode.FULL);
        } else {
            cfg.setTraceMode(EnglishConfig.TraceMode.NONE);
        }

        cfg.setTraceCount(0);

        cfg.setContent("");
        return cfg;
    }

    /**
     * Returns null until the preview wrapper is attached to a scene. After that, it casts the
     * scene's window to Stage.
     */
    private Stage getStageSafe() {
        if (previewContentWrapper == null) return null;
        if (previewContentWrapper.getScene() == null) return null;
        return (Stage) previewContentWrapper.getScene().getWindow();
    }
}
