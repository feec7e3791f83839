/*
 * Draws the Chinese pages on A4: tracing sheets (a row of 田字格 cells a character, the character
 * solid in the first cell and in tracing grey in the others, its pinyin above the cells and its
 * strokes built up one at a time where the template asks for them) and the blank 田字格, 米字格 and
 * 方格 papers. Pinyin comes from pinyin4j; stroke order from the hanzi-writer-data files on the
 * classpath (SVG paths in a 1024 box with y upward). A character without data gets no stroke row.
 */
package com.example.workbookgenerator.render;

import com.example.workbookgenerator.view.config.ChineseConfig;
import com.example.workbookgenerator.view.config.InfoFieldsConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Every public render method returns one VBox per A4 page, built by page from a paper supplied by
 * pageParts. Each character row or blank row is its own Canvas, so pages can be filled block by
 * block.
 */
public class ChinesePageRenderer {

    public enum CellStyle {
        TIAN, MI
    }

    /**
     * Cell sizes and counts in pixels. GRID_W is 50 × 10 = 500. Every canvas is made one pixel
     * wider and taller than its content, so a border drawn at the half-pixel offset, such as
     * 500.5, still lands inside it.
     */
    static final double CELL = 50;
    static final int CELLS_PER_ROW = 10;
    static final double PINYIN_H = 26;
    static final double STROKE_CELL = 30;
    static final int STROKES_PER_LINE = 16;
    static final double BLOCK_GAP = 10;
    /** Height left for rows under the title, info row and footer of the first page, and of later pages. */
    static final double FIRST_PAGE_ROWS_H = 842 - 170;
    /**
     * 842 − 90 = 752 pixels for later pages, against 672 on the first page.
     */
    static final double NEXT_PAGE_ROWS_H = 842 - 90;
    private static final double GRID_W = CELL * CELLS_PER_ROW;
    private static final Color LINE = Color.web("#E05A47");
    private static final Color TRACE = Color.web("#BBBBBB");
    /**
     * Captures the text between each pair of double quotes. It is applied only to the span of the
     * strokes array.
     */
    private static final Pattern SVG_STRING = Pattern.compile("\"([^\"]*)\"");

    /**
     * Used only for the A4 paper and the info row; the PaginationCalculator exists just to
     * construct it.
     */
    private final ExercisePageRenderer pageParts = new ExercisePageRenderer(new PaginationCalculator());

    /** A tracing row a character; pinyin and strokes as the template name says. */
    public List<VBox> renderTracing(String templateName, ChineseConfig config) {
        // Template names choose the content: one containing 拼音 gets pinyin rows and one containing
        // 笔顺 gets stroke rows. A null name gets neither.
        boolean withPinyin = templateName != null && templateName.contains("拼音");
        boolean withStrokes = templateName != null && templateName.contains("笔顺");
        List<Canvas> blocks = new ArrayList<>();
        String text = config.getCharacters() == null ? "" : config.getCharacters();
        // The text is walked by code point, so a character outside the BMP stays one block, and
        // any whitespace is dropped.
        text.codePoints().filter(cp -> !Character.isWhitespace(cp)).forEach(cp -> {
            String ch = new String(Character.toChars(cp));
            // A null pinyin leaves out the pinyin row entirely. An empty reading still draws the
            // four lines with no text on them.
            blocks.add(characterBlock(ch, withPinyin ? pinyinOf(ch) : null,
                    withStrokes ? strokesOf(ch) : List.of()));
        });
        // The config is passed as the info fields, so the first page carries the info row.
        return paginate(templateName, config, blocks);
    }

    /** A page of empty cells in rows, each with an empty pinyin row above when withPinyin. */
    public List<VBox> renderBlankCells(String templateName, CellStyle style, boolean withPinyin, int pages) {
        List<VBox> out = new ArrayList<>();
        double rowH = CELL + (withPinyin ? PINYIN_H : 0);
        // n rows need only n − 1 gaps, so one gap is added before dividing. With pinyin, (752 +
        // 10) / (76 + 10) gives 8 rows; without it, 762 / 60 gives 12.
        int rows = (int) ((NEXT_PAGE_ROWS_H + BLOCK_GAP) / (rowH + BLOCK_GAP));
        for (int p = 1; p <= pages; p++) {
            List<Node> nodes = new ArrayList<>();
            for (int r = 0; r < rows; r++) {
                Canvas c = new Canvas(GRID_W + 1, rowH + 1);
                GraphicsContext gc = c.getGraphicsContext2D();
                double y = 0;
                if (withPinyin) {
                    drawPinyinLines(gc, 0, GRID_W);
                    y = PINYIN_H;
                }
                for (int i = 0; i < CELLS_PER_ROW; i++) {
                    drawCell(gc, i * CELL, y, CELL, style);
                }
                nodes.add(c);
            }
            // A null info means no info row; page still puts the title on page 1 only.
            out.add(page(templateName, null, nodes, p));
        }
        return out;
    }

    /** A square grid of 20-pixel squares over the page. */
    public List<VBox> renderSquareGrid(String templateName, int pages) {
        double square = 20;
        // 500 / 20 gives 25 columns and 752 / 20 gives 37 rows, the remainder being dropped.
        int cols = (int) (GRID_W / square);
        int rows = (int) (NEXT_PAGE_ROWS_H / square);
        List<VBox> out = new ArrayList<>();
        for (int p = 1; p <= pages; p++) {
            Canvas c = new Canvas(cols * square + 1, rows * square + 1);
            GraphicsContext gc = c.getGraphicsContext2D();
            // The same red as the cells, at 60% opacity.
            gc.setStroke(LINE.deriveColor(0, 1, 1, 0.6));
            gc.setLineWidth(1);
            for (int i = 0; i <= cols; i++) {
                // The loops run to ≤ cols and ≤ rows so the closing right and bottom edges are
                // drawn. The 0.5 offset centres each one-pixel line on a pixel.
                gc.strokeLine(i * square + 0.5, 0, i * square + 0.5, rows * square);
            }
            for (int j = 0; j <= rows; j++) {
                gc.strokeLine(0, j * square + 0.5, cols * square, j * square + 0.5);
            }
            out.add(page(templateName, null, List.of(c), p));
        }
        return out;
    }

    /** Tone-marked pinyin of the first reading, or "" for a character that has none. */
    public static String pinyinOf(String ch) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setToneType(HanyuPinyinToneType.WITH_TONE_MARK);
        format.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        try {
            // Only the first UTF-16 unit is looked up. For several readings the first is taken; a
            // null or empty result gives "".
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(ch.charAt(0), format);
            return readings == null || readings.length == 0 ? "" : readings[0];
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            return "";
        }
    }

    /** The SVG path of each stroke in writing order, empty when no data file exists. */
    public static List<String> strokesOf(String ch) {
        // One resource per character, named after the character itself. A missing file yields no
        // strokes.
        try (InputStream in = ChinesePageRenderer.class.getResourceAsStream("/hanzi-writer-data/" + ch + ".json")) {
            if (in == null) {
                return List.of();
            }
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            int start = json.indexOf("\"strokes\"");
            if (start < 0) {
                return List.of();
            }
            // The slice runs from the first '[' after the strokes key to the next ']'. Each quoted
            // string inside it becomes one stroke path, in file order.
            int open = json.indexOf('[', start);
            int close = json.indexOf(']', open);
            List<String> strokes = new ArrayList<>();
            Matcher m = SVG_STRING.matcher(json.substring(open + 1, close));
            while (m.find()) {
                strokes.add(m.group(1));
            }
            return strokes;
        } catch (IOException e) {
            return List.of();
        }
    }

    private Canvas characterBlock(String ch, String pinyin, List<String> strokes) {
        // Rounds up: 17 strokes give (17 + 15) / 16 = 2 stroke lines.
        int strokeLines = (strokes.size() + STROKES_PER_LINE - 1) / STROKES_PER_LINE;
        double pinyinH = pinyin == null ? 0 : PINYIN_H;
        // For example, with pinyin and 17 strokes the height is 26 + 50 + 2 × 34 = 144.
        double h = pinyinH + CELL + strokeLines * (STROKE_CELL + 4);
        Canvas canvas = new Canvas(GRID_W + 1, h + 1);
        GraphicsContext gc = canvas.getGraphicsContext2D();
        double y = 0;
        if (pinyin != null) {
            drawPinyinLines(gc, 0, GRID_W);
            gc.setFont(Font.font(15));
            gc.setTextAlign(TextAlignment.CENTER);
            gc.setTextBaseline(VPos.BASELINE);
            for (int i = 0; i < CELLS_PER_ROW; i++) {
                gc.setFill(i == 0 ? Color.BLACK : TRACE);
                // The baseline sits at three quarters of the 26-pixel pinyin row, 19.5. The first
                // cell is black and the rest are tracing grey.
                gc.fillText(pinyin, i * CELL + CELL / 2, PINYIN_H * 3 / 4);
            }
            y = pinyinH;
        }
        gc.setFont(Font.font("KaiTi", CELL * 0.72));
        gc.setTextAlign(TextAlignment.CENTER);
        // CENTER aligns the glyph's vertical middle with y + 25, the cell's centre.
        gc.setTextBaseline(VPos.CENTER);
        for (int i = 0; i < CELLS_PER_ROW; i++) {
            drawCell(gc, i * CELL, y, CELL, CellStyle.TIAN);
            gc.setFill(i == 0 ? Color.BLACK : TRACE);
            gc.fillText(ch, i * CELL + CELL / 2, y + CELL / 2);
        }
        // The stroke rows start 4 pixels below the character cells, and each stroke line takes 30
        // + 4.
        y += CELL + 4;
        for (int k = 0; k < strokes.size(); k++) {
            double x = (k % STROKES_PER_LINE) * STROKE_CELL;
            // Stroke k = 17 sits at x = 1 × 30, on the second stroke line.
            double top = y + (k / STROKES_PER_LINE) * (STROKE_CELL + 4);
            drawCell(gc, x, top, STROKE_CELL, CellStyle.TIAN);
            // Scales the 1024-unit data to 30 pixels and flips y. Data y = 900 maps to the cell
            // top and y = −124 to top + 30, its bottom.
            double s = STROKE_CELL / 1024.0;
            gc.save();
            gc.translate(x, top + 900 * s);
            gc.scale(s, -s);
            // Cell k repeats strokes 0 to k, painting the newest one red, so the character builds
            // up stroke by stroke.
            for (int j = 0; j <= k; j++) {
                gc.setFill(j == k ? Color.web("#C0392B") : Color.BLACK);
                gc.beginPath();
                gc.appendSVGPath(strokes.get(j));
                gc.fill();
            }
            // Restores the transform and fill, so the next cell is placed in plain pixel
            // coordinates.
            gc.restore();
        }
        return canvas;
    }

    /** A 田字格 (border and dashed cross) or 米字格 (the diagonals too) at x, y. */
    public static void drawCell(GraphicsContext gc, double x, double y, double size, CellStyle style) {
        gc.setStroke(LINE);
        gc.setLineWidth(1);
        // Clears any dash left by a caller so the border is solid; the dash is cleared again at
        // the end so later drawing is solid too.
        gc.setLineDashes();
        gc.strokeRect(x + 0.5, y + 0.5, size, size);
        // The centre cross, and for MI the diagonals, are drawn as 3-on, 3-off dashes.
        gc.setLineDashes(3, 3);
        gc.strokeLine(x + size / 2, y, x + size / 2, y + size);
        gc.strokeLine(x, y + size / 2, x + size, y + size / 2);
        if (style == CellStyle.MI) {
            gc.strokeLine(x, y, x + size, y + size);
            gc.strokeLine(x + size, y, x, y + size);
        }
        gc.setLineDashes();
    }

    /** The four lines of a pinyin row across width, the second and third dashed. */
    private static void drawPinyinLines(GraphicsContext gc, double y, double width) {
        gc.setStroke(LINE);
        gc.setLineWidth(1);
        // (26 − 2) / 3 = 8, so the four lines sit at 0, 8, 16 and 24 and fit inside the 26-pixel
        // row.
        double gap = (PINYIN_H - 2) / 3;
        for (int i = 0; i < 4; i++) {
            if (i == 1 || i == 2) gc.setLineDashes(3, 3);
            else gc.setLineDashes();
            gc.strokeLine(0, y + i * gap + 0.5, width, y + i * gap + 0.5);
        }
        gc.setLineDashes();
    }

    /** Packs the blocks onto pages by height; the first page keeps room for the info row. */
    private List<VBox> paginate(String templateName, InfoFieldsConfig info, List<Canvas> blocks) {
        List<VBox> pages = new ArrayList<>();
        List<Node> current = new ArrayList<>();
        double used = 0;
        for (Canvas block : blocks) {
            // The smaller first-page limit of 672 applies until the first page has been emitted.
            double limit = pages.isEmpty() ? FIRST_PAGE_ROWS_H : NEXT_PAGE_ROWS_H;
            double h = block.getHeight() + BLOCK_GAP;
            // The non-empty check puts a block taller than the limit alone on its own page instead
            // of emitting an empty page.
            if (!current.isEmpty() && used + h > limit) {
                // Only the first page emitted receives the info fields.
                pages.add(page(templateName, pages.isEmpty() ? info : null, current, pages.size() + 1));
                current = new ArrayList<>();
                used = 0;
            }
            current.add(block);
            used += h;
        }
        // Empty input still yields one page carrying the title and info row.
        if (!current.isEmpty() || pages.isEmpty()) {
            pages.add(page(templateName, pages.isEmpty() ? info : null, current, pages.size() + 1));
        }
        return pages;
    }

    private VBox page(String templateName, InfoFieldsConfig info, List<? extends Node> rows, int pageNo) {
        VBox paper = pageParts.createA4Paper();
        paper.setAlignment(Pos.TOP_CENTER);
        // Page 1 gets the title and optional info row; later pages get a 40-pixel spacer instead.
        if (pageNo == 1) {
            Label title = new Label(templateName == null ? "" : templateName);
            title.setStyle("-fx-font-size: 22px; -fx-font-weight: bold; -fx-padding: 18 0 6 0;");
            paper.getChildren().add(title);
            if (info != null) {
                paper.getChildren().add(pageParts.buildInfoRowTemplate(info));
            }
        } else {
            Region top = new Region();
            top.setMinHeight(40);
            paper.getChildren().add(top);
        }
        // The body's spacing equals the gap counted per block in paginate, so the measured heights
        // match the layout.
        VBox body = new VBox(BLOCK_GAP);
        body.setAlignment(Pos.TOP_CENTER);
        body.getChildren().addAll(rows);
        // Letting the body grow pushes the footer to the bottom of the paper.
        VBox.setVgrow(body, Priority.ALWAYS);
        Label footer = new Label("第" + pageNo + "页");
        footer.setStyle("-fx-text-fill: #999999; -fx-font-size: 12px; -fx-padding: 0 0 6 0;");
        paper.getChildren().addAll(body, footer);
        return paper;
    }
}
