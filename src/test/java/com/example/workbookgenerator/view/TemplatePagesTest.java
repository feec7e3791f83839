/*
 * Loads the template FXML views and drives their controllers the way the program does. The first
 * test counts the template cards for each workbook type. The second renders each blank paper and
 * compares pixel hashes of its first page. It also checks page titling when
 * TemplateConfigStateStore's static blank page count is raised to 3.
 */
package com.example.workbookgenerator.view;

import static com.example.workbookgenerator.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.workbookgenerator.FxTestSupport;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Template cards of each type from template-selection.fxml, and each blank paper's own page. */
class TemplatePagesTest {

    @BeforeAll
    static void startFx() {
        FxTestSupport.startFx();
    }

    @Test
    void eachTypeShowsItsTemplateCards() throws Exception {
        // A LinkedHashMap keeps the types in a fixed order, and the key is passed as the assertion
        // message so a failure names its type.
        Map<String, Integer> expected = new LinkedHashMap<>();
        expected.put("math", 6);
        expected.put("chinese", 4);
        expected.put("english", 4);
        expected.put("blank", 6);
        for (Map.Entry<String, Integer> e : expected.entrySet()) {
            int cards = onFx(() -> {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/template-selection.fxml"));
                loader.load();
                TemplateSelectionView view = loader.getController();
                // The workbook type must be set before initializeData fills templateFlowPane.
                view.setWorkbookType(e.getKey());
                view.initializeData();
                return ((FlowPane) loader.getNamespace().get("templateFlowPane")).getChildren().size();
            });
            assertEquals(e.getValue(), cards, e.getKey());
        }
    }

    @Test
    void eachBlankTemplateGivesItsOwnPaper() throws Exception {
        List<String> names = List.of("英语作业纸", "田字格作业纸", "田字格拼音作业纸", "米字格作业纸", "米字格拼音作业纸", "方格纸");
        Set<Integer> papers = new HashSet<>();
        for (String name : names) {
            papers.add(onFx(() -> {
                List<VBox> pages = blankPages(name);
                assertEquals(TemplateConfigStateStore.getBlankPageCount(), pages.size(), name);
                // The first page is snapshotted and read as ARGB ints with a row stride of w, so
                // equal papers hash equally.
                WritableImage image = pages.getFirst().snapshot(null, null);
                int w = (int) image.getWidth();
                int h = (int) image.getHeight();
                int[] pixels = new int[w * h];
                image.getPixelReader().getPixels(0, 0, w, h, PixelFormat.getIntArgbInstance(), pixels, 0, w);
                return Arrays.hashCode(pixels);
            }));
        }
        // Six names giving six distinct hashes means no two blank papers render the same image.
        assertEquals(names.size(), papers.size());

        TemplateConfigStateStore.setBlankPageCount(3);
        List<String> texts = onFx(() -> blankPages("英语作业纸").stream().flatMap(p -> p.lookupAll(".label").stream())
                .map(l -> ((Label) l).getText()).toList());
        // clearBlank is called before the assertions, so it runs even if they fail.
        TemplateConfigStateStore.clearBlank();
        // Across three pages the title label appears once, while each page carries its own "第N页"
        // label.
        assertEquals(1, Collections.frequency(texts, "英语作业纸"));
        assertTrue(texts.containsAll(List.of("第1页", "第2页", "第3页")));
    }

    /**
     * Each call uses a fresh loader and controller, with the template name set before renderPages.
     */
    private List<VBox> blankPages(String name) throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/blank-template-config.fxml"));
        loader.load();
        BlankTemplateConfigController controller = loader.getController();
        controller.setTemplateName(name);
        return controller.renderPages();
    }
}
