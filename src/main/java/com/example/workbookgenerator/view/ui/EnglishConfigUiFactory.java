/*
 * Builds the settings panels of the English workbook page from an EnglishConfig: the basic panel
 * (the letters, words or symbols, or the article, and how they are traced) and the advanced one
 * (font, line colour, ruling, empty lines, info fields), plus the action bar and a hint. Every
 * control writes its value into the config and then calls onChange.
 */
package com.example.workbookgenerator.view.ui;

import com.example.workbookgenerator.view.PageActions;
import com.example.workbookgenerator.view.config.EnglishConfig;

import java.util.List;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;

/**
 * The two setting panes, the action bar and the hint label that one build call returns together.
 */
public class EnglishConfigUiFactory {

    public record Built(TitledPane basic, TitledPane advanced, VBox actionBar, Label hint) {
    }

    /**
     * Each list is index-aligned with an EnglishConfig enum. For example, picking "整行描红" reports
     * index 2, which becomes TraceMode.values()[2], FULL.
     */
    private static final List<String> TRACE_MODES = List.of("不描红", "半行描红", "整行描红");
    private static final List<String> PRACTICE_TYPES = List.of("描红", "临写");
    private static final List<String> FONTS = List.of("默认字体", "Brawler", "Involve", "Winky Sans");
    private static final List<String> LINE_COLORS = List.of("绿色", "红色", "蓝色", "黑色");
    private static final List<String> GRID_STYLES = List.of("单线", "三线", "四线三格");

    /**
     * Reads the initial value of each control from config, and every listener writes the new value
     * back before calling onChange. The config is therefore current whenever onChange runs. A null
     * name is treated as empty, so both template checks are false and the plain content layout is
     * built.
     */
    public Built build(String templateName, EnglishConfig config, Runnable onChange) {
        String name = templateName == null ? "" : templateName;
        // The layout is chosen by substrings of the template name. A name containing "英语单词" gives
        // article false and repeat true, so the panel shows content, trace mode, trace count and
        // opacity.
        boolean article = name.contains("英语文章");
        boolean repeat = name.contains("英语单词") || name.contains("音标");

        VBox basicBox = new VBox(10);
        // The box starts from the same field that its listener later writes, so article and
        // non-article text never mix.
        TextArea text = new TextArea(article ? config.getArticleContent() : config.getContent());
        text.setWrapText(true);
        text.setPrefRowCount(article ? 8 : 4);
        text.setPromptText(article ? "输入文章" : "输入内容，用空格或逗号分隔");
        // Fires on every text change, so each keystroke stores the text and triggers a refresh.
        text.textProperty().addListener((obs, o, n) -> {
            if (article) config.setArticleContent(n);
            else config.setContent(n);
            onChange.run();
        });
        basicBox.getChildren().add(PageActions.field(article ? "文章内容" : "练习内容", text));
        if (article) {
            // For articles the practice type replaces the trace mode control, and the stored
            // traceMode stays as it was.
            basicBox.getChildren().add(PageActions.field("练习方式", PageActions.choice(PRACTICE_TYPES, config.getArticlePracticeType().ordinal(),
                    i -> config.setArticlePracticeType(EnglishConfig.ArticlePracticeType.values()[i]), onChange)));
        } else {
            basicBox.getChildren().add(PageActions.field("描红方式", PageActions.choice(TRACE_MODES, config.getTraceMode().ordinal(),
                    i -> config.setTraceMode(EnglishConfig.TraceMode.values()[i]), onChange)));
        }
        if (repeat) {
            // Limited to 0 to 20 and starts from the stored count. Each change is stored and then
            // triggers a refresh.
            Spinner<Integer> count = new Spinner<>(0, 20, config.getTraceCount());
            count.valueProperty().addListener((obs, o, n) -> {
                config.setTraceCount(n);
                onChange.run();
            });
            basicBox.getChildren().add(PageActions.field("描红次数", count));
        }
        // Shown for every template. The slider reports a double, and intValue truncates it, so
        // 37.8 is stored as 37.
        Slider opacity = new Slider(0, 100, config.getTraceOpacity());
        opacity.setShowTickLabels(true);
        opacity.setMajorTickUnit(25);
        opacity.valueProperty().addListener((obs, o, n) -> {
            config.setTraceOpacity(n.intValue());
            onChange.run();
        });
        basicBox.getChildren().add(PageActions.field("描红浓度 (%)", opacity));

        VBox advancedBox = new VBox(10);
        advancedBox.getChildren().addAll(
                PageActions.field("字体", PageActions.choice(FONTS, config.getFontStyle().ordinal(),
                        i -> config.setFontStyle(EnglishConfig.FontStyle.values()[i]), onChange)),
                PageActions.field("线条颜色", PageActions.choice(LINE_COLORS, config.getLineColor().ordinal(),
                        i -> config.setLineColor(EnglishConfig.LineColor.values()[i]), onChange)),
                PageActions.field("格线样式", PageActions.choice(GRID_STYLES, config.getGridStyle().ordinal(),
                        i -> config.setGridStyle(EnglishConfig.GridStyle.values()[i]), onChange)));
        // Limited to 0 to 5 empty lines.
        Spinner<Integer> empty = new Spinner<>(0, 5, config.getEmptyLines());
        empty.valueProperty().addListener((obs, o, n) -> {
            config.setEmptyLines(n);
            onChange.run();
        });
        // infoFields receives the config itself, whose five info properties its check boxes use.
        advancedBox.getChildren().addAll(PageActions.field("空行数", empty),
                PageActions.field("信息栏", PageActions.infoFields(config, onChange)));

        TitledPane basic = new TitledPane("基础设置", basicBox);
        TitledPane advanced = new TitledPane("高级设置", advancedBox);
        // The advanced pane starts collapsed and the basic pane starts expanded.
        advanced.setExpanded(false);
        Label hint = new Label("修改设置后预览会自动刷新");
        hint.getStyleClass().add("config-hint");
        return new Built(basic, advanced, PageActions.createActionBar(), hint);
    }
}
