/*
 * Checks exercise generation and page rendering for the math, English and Chinese workbooks.
 * Generated problems are first checked arithmetically and then passed to the page renderers, whose
 * page counts are asserted. The FXML loading and node building run inside onFx lambdas, after
 * startFx has been called once for the class. The multiplication-table test also puts non-default
 * values in the math config shared through TemplateConfigStateStore and asserts they are unchanged
 * after the table preview is built.
 */
package com.example.workbookgenerator;

import static com.example.workbookgenerator.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.workbookgenerator.exercise.ExerciseGenerator;
import com.example.workbookgenerator.exercise.ExerciseProblem;
import com.example.workbookgenerator.render.ChinesePageRenderer;
import com.example.workbookgenerator.render.EnglishPreviewRenderer;
import com.example.workbookgenerator.render.ExercisePageRenderer;
import com.example.workbookgenerator.render.PaginationCalculator;
import com.example.workbookgenerator.view.TemplateConfigStateStore;
import com.example.workbookgenerator.view.TemplateConfigView;
import com.example.workbookgenerator.view.config.ChineseConfig;
import com.example.workbookgenerator.view.config.EnglishConfig;
import com.example.workbookgenerator.view.config.ExerciseConfig;

import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WorkbookJobsTest {

    @BeforeAll
    static void startFx() {
        FxTestSupport.startFx();
    }

    @Test
    void additionStaysInRangeAndFillsPages() throws Exception {
        // Thirty addition problems in the "10以内" range; the next assertion requires each result to
        // equal a + b and to be at most 10.
        List<ExerciseProblem> problems = new ExerciseGenerator().generate(ExerciseConfig.Operation.ADD, "10以内", 30);
        assertEquals(30, problems.size());
        assertTrue(problems.stream().allMatch(p -> p.result() == p.a() + p.b() && p.result() <= 10));
        ExerciseConfig cfg = new ExerciseConfig();
        // Uses a default ExerciseConfig, under which all 30 problems are expected on a single
        // page.
        List<VBox> pages = onFx(() -> new ExercisePageRenderer(new PaginationCalculator()).renderPages("加法练习题", cfg, problems));
        assertEquals(1, pages.size());
    }

    @Test
    void divisionIsExact() {
        // Exact division means a equals b times the result, as in 126 = 3 × 42, so no remainder is
        // allowed.
        new ExerciseGenerator().generate(ExerciseConfig.Operation.DIVIDE, "3位数÷1位数", 50)
                .forEach(p -> assertEquals(p.a(), p.b() * p.result()));
    }

    @Test
    void multiplicationTableHasTheFortyFiveFactsAndLeavesTheMathSettings() throws Exception {
        // 45 is the number of factor pairs a ≤ b from 1 to 9 (9 × 10 / 2), and the last fact must
        // be 9 × 9 = 81.
        List<ExerciseProblem> facts = ExerciseGenerator.multiplicationTable();
        assertEquals(45, facts.size());
        assertEquals(81, facts.getLast().result());
        ExerciseConfig math = TemplateConfigStateStore.getOrCreateMathConfig(ExerciseConfig::new);
        // These values differ from the table's own layout, so the final assertions can tell
        // whether the preview overwrote them.
        math.setNumberRange("2位数×2位数");
        math.setShowAnswers(false);
        List<String> texts = onFx(() -> {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/template-config.fxml"));
            loader.load();
            TemplateConfigView view = loader.getController();
            // The template name is set before initializeData so that the initialization sees the
            // table template.
            view.setTemplateName("九九乘法表");
            view.initializeData();
            return ((VBox) loader.getNamespace().get("previewContentWrapper")).lookupAll(".label").stream()
                    .map(l -> ((Label) l).getText()).toList();
        });
        assertTrue(texts.contains("81"));
        // The stored range and answer flag must survive rendering the table.
        assertEquals("2位数×2位数", math.getNumberRange());
        assertFalse(math.isShowAnswers());
    }

    @Test
    void englishLongContentRunsOntoMorePages() throws Exception {
        EnglishConfig cfg = new EnglishConfig();
        // Fifteen words, each followed by one empty line, are expected to need at least two pages.
        cfg.setContent("apple banana cherry grape lemon mango melon peach pear plum kiwi lime fig date olive");
        cfg.setEmptyLines(1);
        List<VBox> pages = onFx(() -> new EnglishPreviewRenderer().renderPages("英语单词字帖", cfg));
        assertTrue(pages.size() >= 2);
    }

    @Test
    void chinesePinyinAndStrokes() throws Exception {
        // Pinyin carries the tone mark, and 天 has four strokes; a non-Chinese character such as
        // "a" gives an empty stroke list.
        assertEquals("tiān", ChinesePageRenderer.pinyinOf("天"));
        assertEquals(4, ChinesePageRenderer.strokesOf("天").size());
        assertTrue(ChinesePageRenderer.strokesOf("a").isEmpty());
        ChineseConfig cfg = new ChineseConfig();
        // 42 characters (3 × 14) are expected to spill past one tracing page.
        cfg.setCharacters("天地人".repeat(14));
        List<VBox> pages = onFx(() -> new ChinesePageRenderer().renderTracing("汉字描红拼音笔顺字帖", cfg));
        assertTrue(pages.size() > 1);
    }
}
