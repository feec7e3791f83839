/*
 * Runs ExportPrintService's non-public export steps, reached by reflection, on pages rendered by
 * ChinesePageRenderer, with all JavaFX work done through FxTestSupport.onFx. One test lays a page
 * out through scaledToFit and checks that it fills, without overflowing, a 400 by 500 area. The
 * other writes one PNG per page and then a PDF, and compares the PDF's page count with the number
 * of PNG files. The files are polled for with waitFor rather than assumed to exist once a call
 * returns.
 */
package com.example.workbookgenerator;

import static com.example.workbookgenerator.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.workbookgenerator.export.ExportPrintService;
import com.example.workbookgenerator.render.ChinesePageRenderer;
import com.example.workbookgenerator.view.config.ChineseConfig;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The export chain behind the licence check, on real pages: a PNG a page and one A4 PDF. */
class ExportChainTest {

    /**
     * The toolkit must be running before any onFx call can run its work.
     */
    @BeforeAll
    static void startFx() {
        FxTestSupport.startFx();
    }

    /**
     * Matches by name only and returns the first declared method found, whatever its parameters.
     * An unknown name throws IllegalArgumentException.
     */
    private static Method method(String name) {
        for (Method m : ExportPrintService.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static void exportOnFx(String chainMethod, File target) throws Exception {
        onFx(() -> {
            ChineseConfig cfg = new ChineseConfig();
            // 14 repeats give 42 characters, enough for the renderer to produce at least two
            // pages; the PNG test waits for sheet_002.png.
            cfg.setCharacters("天地人".repeat(14));
            List<VBox> pages = new ChinesePageRenderer().renderTracing("汉字描红拼音字帖", cfg);
            // The nested ExportProgress type is reached by its binary name. Its static show is
            // called with a null Stage, a title and the page count, and the returned object is
            // passed on to the export step.
            Class<?> progressType = Class.forName(ExportPrintService.class.getName() + "$ExportProgress");
            Method show = progressType.getDeclaredMethod("show", Stage.class, String.class, int.class);
            show.setAccessible(true);
            Object progress = show.invoke(null, null, "test", pages.size());
            ExportPrintService service = new ExportPrintService();
            // Only the first page (index 0) is passed to either step. The PNG step also takes the
            // output directory and a list of files, and the PDF step takes a fresh PDDocument.
            if (chainMethod.equals("exportPngPage")) {
                method(chainMethod).invoke(service, pages, 0, target, target.getParentFile(), true, new ArrayList<File>(), progress, null);
            } else {
                method(chainMethod).invoke(service, new PDDocument(), pages, 0, target, progress, null);
            }
            return null;
        });
    }

    /**
     * Polls every 100 ms for at most 300 tries (30 seconds). On timeout it returns silently, so
     * the assertions that follow report the failure.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void printedPageIsScaledIntoThePrintableArea() throws Exception {
        // The page is laid out, wrapped by scaledToFit, placed in a Scene and laid out again. Its
        // bounds are then read in scene coordinates, which include the scaling.
        Bounds bounds = onFx(() -> {
            VBox page = new ChinesePageRenderer().renderTracing("汉字描红拼音字帖", new ChineseConfig()).getFirst();
            ExportPrintService service = new ExportPrintService();
            method("forceCssAndLayout").invoke(service, page);
            Parent printed = new Group((Node) method("scaledToFit").invoke(service, page, 400.0, 500.0));
            new Scene(printed);
            printed.applyCss();
            printed.layout();
            return page.localToScene(page.getBoundsInLocal());
        });
        // Half a unit of tolerance absorbs rounding. The third check requires at least one side to
        // nearly fill the area, so a page that is merely shrunk too far fails.
        assertTrue(bounds.getMinX() >= -0.5 && bounds.getMinY() >= -0.5, bounds.toString());
        assertTrue(bounds.getMaxX() <= 400.5 && bounds.getMaxY() <= 500.5, bounds.toString());
        assertTrue(bounds.getWidth() > 399 || bounds.getHeight() > 499, bounds.toString());
    }

    @Test
    void pngPerPageAndOnePdfWithAPagePerPage() throws Exception {
        File dir = Files.createTempDirectory("wb-export").toFile();
        // The target is named sheet.png, but the files on disk are numbered sheet_001.png,
        // sheet_002.png and so on.
        exportOnFx("exportPngPage", new File(dir, "sheet.png"));
        File second = new File(dir, "sheet_002.png");
        waitFor(second::isFile);
        assertTrue(new File(dir, "sheet_001.png").length() > 0);
        assertTrue(second.length() > 0);

        File pdf = new File(dir, "sheet.pdf");
        exportOnFx("exportPdfPage", pdf);
        waitFor(() -> pdf.length() > 0);
        // A non-zero length can appear before the PDF is finished, so the test waits a little
        // longer before loading it.
        Thread.sleep(500);
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            // The PDF must have one page per PNG written earlier, and its first page must be 595
            // points wide, the width of A4.
            assertEquals(dir.list((d, n) -> n.endsWith(".png")).length, doc.getNumberOfPages());
            assertEquals(595, Math.round(doc.getPage(0).getMediaBox().getWidth()));
        }
    }
}
