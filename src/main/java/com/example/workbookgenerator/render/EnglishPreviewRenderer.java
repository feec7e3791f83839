/*
 * Turns an English workbook configuration into a list of fixed-size A4 preview pages, each a
 * JavaFX node tree with ruled practice rows. renderPages first builds one flat list of row
 * contents: wrapped article lines, or word and phonetic tokens repeated as trace copies. It then
 * cuts that list into pages by a fixed row capacity per page. Each row is a fixed-height Pane
 * holding a canvas of ruled lines, plus a second canvas for the text when the row has any. Layout
 * constants are shared by the page builders and the capacity calculations, so changing one changes
 * both how many rows fit and where they are drawn.
 */
package com.example.workbookgenerator.render;

import com.example.workbookgenerator.view.config.EnglishConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * Stateless renderer: every call builds fresh nodes, and the only inputs are the template name and
 * the config passed in.
 */
public class EnglishPreviewRenderer {

    /**
     * Page size in points (595 by 842); the paper, the layout root and the row-width calculations
     * all depend on these two values.
     */
    private static final int A4_WIDTH = 595;
    private static final int A4_HEIGHT = 842;

    private static final double INFO_LINE_H = 16.0;
    private static final double PAGE_CHILD_SPACING_FIRST = 5.0;
    private static final double PAGE_CHILD_SPACING_NEXT = 5.0;
    /**
     * These three heights must add up to what buildHeader and buildFooter actually use: 40 + 5 +
     * 39 = 84, the header's fixed height.
     */
    private static final double TITLE_BLOCK_H = 40.0;
    private static final double PERSONAL_INFO_BLOCK_H = 39.0;
    private static final double FOOTER_BLOCK_H = 29.0;
    private static final double PRACTICE_PADDING_TOP_FIRST = 20.0;
    private static final double PRACTICE_PADDING_BOTTOM_FIRST = 20.0;
    private static final double PRACTICE_PADDING_TOP_NEXT = 50.0;
    private static final double PRACTICE_PADDING_BOTTOM_NEXT = 20.0;
    private static final double PRACTICE_PADDING_LEFT_RIGHT = 20.0;
    private static final double GRID_LINE_GAP = 10.0;
    private static final double ROW_GAP = 18.0;
    /**
     * One ruled row is three 10px gaps, so 30px tall, with four horizontal lines at 0, 10, 20 and
     * 30.
     */
    private static final double GRID_ROW_HEIGHT = GRID_LINE_GAP * 3.0;
    private static final double TOKEN_FONT_SIZE = 24.0;
    /**
     * Text baseline inside a row canvas, measured from the row's top edge; it is used for both
     * article text and token pieces.
     */
    private static final double TOKEN_BASELINE_Y = 22.0;
    private static final double TOKEN_LEFT_MARGIN = 6.0;
    private static final double TOKEN_REPEAT_GAP = 15.0;
    private static final double ARTICLE_INDENT_PX = 50.0;

    /**
     * One run of text placed on a token row: x is its left edge in row-canvas pixels, sample marks
     * the copy drawn at full opacity, and alpha is used for the other copies.
     */
    private record TokenPiece(String text, boolean sample, double alpha, double x) {}

    /**
     * Content of one practice row, in either article mode or token mode. A null article marks a
     * token row; a non-null article, even an empty one, marks an article row.
     */
    private static final class RowContent {
        private final String article; // null => token row
        private final boolean indent;
        private final List<TokenPiece> pieces;

        private RowContent(String article, boolean indent, List<TokenPiece> pieces) {
            this.article = article;
            this.indent = indent;
            this.pieces = pieces;
        }

        /**
         * A blank row has an empty article and no pieces, so isEmpty is true and no text overlay
         * is drawn.
         */
        static RowContent blank() {
            return new RowContent("", false, List.of());
        }

        static RowContent articleRow(String text, boolean indent) {
            return new RowContent(text == null ? "" : text, indent, List.of());
        }

        /**
         * The pieces are copied, so the caller can keep mutating and reusing its working list.
         */
        static RowContent of(List<TokenPiece> pieces) {
            return new RowContent(null, false, List.copyOf(pieces));
        }

        /**
         * A row counts as empty only when it has neither article text nor token pieces.
         */
        boolean isEmpty() {
            if (article != null && !article.isEmpty()) return false;
            return pieces.isEmpty();
        }
    }

    /**
     * Maps the configured font style to a loaded family and sizes it at 24px. A null config or a
     * null style falls back to the DEFAULT font, the same as FONT1.
     */
    private Font resolveTokenFont(EnglishConfig config) {
        EnglishConfig.FontStyle fontStyle = config == null ? null : config.getFontStyle();
        String familyName;
        if (fontStyle == null) {
            familyName = EnglishFontManager.loadAndGetFamily(EnglishFontManager.EnglishFont.DEFAULT);
        } else {
            familyName = switch (fontStyle) {
                case FONT1 -> EnglishFontManager.loadAndGetFamily(EnglishFontManager.EnglishFont.DEFAULT);
                case FONT2 -> EnglishFontManager.loadAndGetFamily(EnglishFontManager.EnglishFont.BRAWLER);
                case FONT3 -> EnglishFontManager.loadAndGetFamily(EnglishFontManager.EnglishFont.INVOLVE);
                case FONT4 -> EnglishFontManager.loadAndGetFamily(EnglishFontManager.EnglishFont.WINKY_SANS);
            };
        }
        return Font.font(familyName, TOKEN_FONT_SIZE);
    }

    /**
     * Builds every page in order. The template name picks the mode by substring: "英语文章" means
     * article rows from getArticleContent; otherwise the text comes from getContent. "英语单词" or
     * "音标" turns on repeat mode, where each token gets traceCount copies instead of filling its
     * row. Rows are then packed onto pages: 14 on the first page and 15 on each later page, with
     * the current constants.
     */
    public List<VBox> renderPages(String templateName, EnglishConfig config) {
        String input = (templateName != null && templateName.contains("英语文章"))
                ? config.getArticleContent()
                : config.getContent();
        boolean isArticleWorkbook = templateName != null && templateName.contains("英语文章");
        List<String> tokens = parseTokens(templateName, input);
        // A negative config value is treated as zero blank rows between content rows.
        int emptyLines = Math.max(0, config.getEmptyLines());
        boolean isWordWorkbook = templateName != null && templateName.contains("英语单词");
        boolean isPhoneticWorkbook = templateName != null && templateName.contains("音标");
        boolean useRepeatMode = isWordWorkbook || isPhoneticWorkbook;
        int traceCount = Math.max(0, config.getTraceCount());
        // With the current constants this is 14 rows on the first page and 15 on later pages; see
        // rowsForContentHeight.
        int rowsFirstCapacity = rowsForFirstPage();
        int rowsNextCapacity = rowsForNextPages();

        List<RowContent> rowsToRender = new ArrayList<>();
        if (isArticleWorkbook) {
            List<RowContent> articleRows = layoutArticle(config, input);
            if (articleRows.isEmpty()) {
                // Empty article: render a ruled blank first page.
                for (int i = 0; i < rowsFirstCapacity; i++) rowsToRender.add(RowContent.blank());
            } else {
                // Blank spacer rows go between article rows but not after the last one. For
                // example, 3 rows with emptyLines 1 give A, blank, B, blank, C.
                for (int i = 0; i < articleRows.size(); i++) {
                    rowsToRender.add(articleRows.get(i));
                    boolean isLast = i == articleRows.size() - 1;
                    if (!isLast) {
                        for (int j = 0; j < emptyLines; j++) rowsToRender.add(RowContent.blank());
                    }
                }
            }
        } else if (!tokens.isEmpty()) {
            // Same width as fillPracticeRows computes: 595 - 2 * 20 = 555.
            double rowFullW = 555.0;
            // The last argument is true outside repeat mode, so each token is copied until its row
            // is full; in repeat mode the trace count sets the number of copies.
            rowsToRender.addAll(layoutWordRows(config, tokens, rowFullW, emptyLines, !useRepeatMode));
        } else {
            for (int i = 0; i < rowsFirstCapacity; i++) rowsToRender.add(RowContent.blank());
        }
        return paginate(templateName, config, rowsToRender, rowsFirstCapacity, rowsNextCapacity);
    }

    /** Blank ruled pages (英语作业纸): pageCount pages, the title and info row on the first only. */
    public List<VBox> renderBlankPages(String templateName, EnglishConfig config, int pageCount) {
        int first = rowsForFirstPage();
        int next = rowsForNextPages();
        List<RowContent> rows = new ArrayList<>();
        for (int i = 0; i < first + Math.max(0, pageCount - 1) * next; i++) rows.add(RowContent.blank());
        return paginate(templateName, config, rows, first, next);
    }

    private List<VBox> paginate(String templateName, EnglishConfig config, List<RowContent> rowsToRender,
                                int rowsFirstCapacity, int rowsNextCapacity) {
        List<VBox> pages = new ArrayList<>();
        int idx = 0;
        int pageNo = 1;
        // Each pass takes as many rows as fit the current page. For example, 40 rows give pages of
        // 14, 15 and 11; the last page is topped up with blank rows by fillPracticeRows.
        while (idx < rowsToRender.size()) {
            boolean first = (pageNo == 1);
            int capacity = first ? rowsFirstCapacity : rowsNextCapacity;
            // Guard only; both capacity methods already return at least 1, so the loop always
            // advances.
            if (capacity <= 0) capacity = 1;

            int take = Math.min(capacity, rowsToRender.size() - idx);
            // This is a view of rowsToRender, which is not modified after this point, so the view
            // stays valid.
            List<RowContent> pageContentRows = rowsToRender.subList(idx, idx + take);

            VBox page = first
                    ? buildFirstPage(templateName, config, pageNo, pageContentRows, capacity)
                    : buildNextPage(templateName, config, pageNo, pageContentRows, capacity);
            pages.add(page);

            idx += take;
            pageNo++;
        }

        return pages;
    }

    /**
     * The first page holds the title and personal-info header at the top, the practice area below
     * it, and the page footer at the bottom, all pinned with AnchorPane offsets.
     */
    private VBox buildFirstPage(String templateName, EnglishConfig config, int pageNo, List<RowContent> pageContentRows, int capacity) {
        VBox page = createA4Paper();

        AnchorPane layout = createA4LayoutRoot();

        VBox header = buildHeader(templateName, config);
        Label footer = buildFooter(pageNo);

        VBox practice = buildPracticeArea(true);
        fillPracticeRows(practice, templateName, config, pageContentRows, capacity);

        // Pin to exact A4 height using absolute anchors.
        AnchorPane.setTopAnchor(header, 0.0);
        AnchorPane.setLeftAnchor(header, 0.0);
        AnchorPane.setRightAnchor(header, 0.0);

        AnchorPane.setBottomAnchor(footer, 0.0);
        AnchorPane.setLeftAnchor(footer, 0.0);
        AnchorPane.setRightAnchor(footer, 0.0);

        // 40 + 5 + 39 = 84, so the practice area starts at 89 and ends 34 above the bottom. These
        // offsets must match drawableHeightFirstPage or rows will overflow.
        double headerHeight = TITLE_BLOCK_H + PAGE_CHILD_SPACING_FIRST + PERSONAL_INFO_BLOCK_H;
        AnchorPane.setTopAnchor(practice, headerHeight + PAGE_CHILD_SPACING_FIRST);
        AnchorPane.setBottomAnchor(practice, FOOTER_BLOCK_H + PAGE_CHILD_SPACING_NEXT);
        AnchorPane.setLeftAnchor(practice, 0.0);
        AnchorPane.setRightAnchor(practice, 0.0);

        layout.getChildren().addAll(header, practice, footer);

        page.getChildren().add(layout);
        return page;
    }

    /**
     * Later pages have no header, so the practice area starts at the top. Its larger top padding
     * (50) is set in buildPracticeArea.
     */
    private VBox buildNextPage(String templateName, EnglishConfig config, int pageNo, List<RowContent> pageContentRows, int capacity) {
        VBox page = createA4Paper();

        AnchorPane layout = createA4LayoutRoot();

        Label footer = buildFooter(pageNo);
        VBox practice = buildPracticeArea(false);
        fillPracticeRows(practice, templateName, config, pageContentRows, capacity);

        AnchorPane.setBottomAnchor(footer, 0.0);
        AnchorPane.setLeftAnchor(footer, 0.0);
        AnchorPane.setRightAnchor(footer, 0.0);

        AnchorPane.setTopAnchor(practice, 0.0);
        AnchorPane.setBottomAnchor(practice, FOOTER_BLOCK_H + PAGE_CHILD_SPACING_NEXT);
        AnchorPane.setLeftAnchor(practice, 0.0);
        AnchorPane.setRightAnchor(practice, 0.0);

        layout.getChildren().addAll(practice, footer);

        page.getChildren().add(layout);
        return page;
    }

    /**
     * The title shows the template name, or an empty label for null. The title and the
     * personal-info row stack into a fixed 84px block.
     */
    private VBox buildHeader(String templateName, EnglishConfig config) {
        Label title = new Label(templateName == null ? "" : templateName);
        title.setStyle("-fx-font-size: 22px; -fx-font-weight: bold; -fx-padding: 18 0 0 0;");
        title.setMaxWidth(Double.MAX_VALUE);
        title.setAlignment(Pos.TOP_CENTER);

        Node personalInfo = buildPersonalInfoRow(config);
        VBox header = new VBox(PAGE_CHILD_SPACING_FIRST, title, personalInfo);
        header.setAlignment(Pos.TOP_CENTER);
        // 84 equals TITLE_BLOCK_H + PAGE_CHILD_SPACING_FIRST + PERSONAL_INFO_BLOCK_H. Pinning min,
        // pref and max keeps the header from growing into the practice area.
        header.setMinHeight(84);
        header.setPrefHeight(84);
        header.setMaxHeight(84);
        header.setMaxWidth(Double.MAX_VALUE);
        return header;
    }

    private AnchorPane createA4LayoutRoot() {
        AnchorPane ap = new AnchorPane();
        ap.setMinSize(A4_WIDTH, A4_HEIGHT);
        ap.setPrefSize(A4_WIDTH, A4_HEIGHT);
        ap.setMaxSize(A4_WIDTH, A4_HEIGHT);
        return ap;
    }

    /**
     * Gray page-number label, fixed at FOOTER_BLOCK_H (29px) tall, with 6px vertical padding.
     */
    private Label buildFooter(int pageNo) {
        Label footer = new Label("第" + pageNo + "页");
        footer.setId("footer");
        footer.setStyle("-fx-font-size: 10px; -fx-text-fill: #999999;");
        footer.setMaxWidth(Double.MAX_VALUE);
        footer.setAlignment(Pos.CENTER);
        footer.setPadding(new Insets(6, 0, 6, 0));
        footer.setMinHeight(FOOTER_BLOCK_H);
        footer.setPrefHeight(FOOTER_BLOCK_H);
        footer.setMaxHeight(FOOTER_BLOCK_H);
        return footer;
    }

    /**
     * Rows are spaced by ROW_GAP. The first page uses 20px top padding and later pages use 50px;
     * both use 20px bottom and 20px side padding.
     */
    private VBox buildPracticeArea(boolean firstPage) {
        VBox vbox = new VBox(ROW_GAP);
        vbox.setId("practice-area");
        double top = firstPage ? PRACTICE_PADDING_TOP_FIRST : PRACTICE_PADDING_TOP_NEXT;
        double bottom = firstPage ? PRACTICE_PADDING_BOTTOM_FIRST : PRACTICE_PADDING_BOTTOM_NEXT;
        vbox.setPadding(new Insets(top, PRACTICE_PADDING_LEFT_RIGHT, bottom, PRACTICE_PADDING_LEFT_RIGHT));
        return vbox;
    }

    /**
     * Always adds exactly capacity rows, padding with blank rows past the end of contentRows, so
     * every page shows a full ruled grid.
     */
    private void fillPracticeRows(VBox practiceArea, String templateName, EnglishConfig config, List<RowContent> contentRows, int capacity) {
        practiceArea.getChildren().clear();
        double fullW = A4_WIDTH - (PRACTICE_PADDING_LEFT_RIGHT * 2);

        for (int i = 0; i < capacity; i++) {
            RowContent row = i < contentRows.size() ? contentRows.get(i) : RowContent.blank();
            practiceArea.getChildren().add(buildGuidelineRow(templateName, config, fullW, row));
        }
    }

    /**
     * 842 - (84 + 5) - (29 + 5) = 719px for the first page's practice area.
     */
    private double drawableHeightFirstPage() {
        double headerH = TITLE_BLOCK_H + PAGE_CHILD_SPACING_FIRST + PERSONAL_INFO_BLOCK_H;
        double topReserved = headerH + PAGE_CHILD_SPACING_FIRST;
        double bottomReserved = FOOTER_BLOCK_H + PAGE_CHILD_SPACING_NEXT;
        return A4_HEIGHT - topReserved - bottomReserved;
    }

    /**
     * Later pages only reserve the footer: 842 - 34 = 808px.
     */
    private double drawableHeightNextPages() {
        double bottomReserved = FOOTER_BLOCK_H + PAGE_CHILD_SPACING_NEXT;
        return A4_HEIGHT - bottomReserved;
    }

    /**
     * 719 - 20 - 20 = 679px of row space, which gives 14 rows.
     */
    private int rowsForFirstPage() {
        double contentH = drawableHeightFirstPage() - PRACTICE_PADDING_TOP_FIRST - PRACTICE_PADDING_BOTTOM_FIRST;
        return Math.max(1, rowsForContentHeight(contentH));
    }

    /**
     * 808 - 50 - 20 = 738px of row space, which gives 15 rows.
     */
    private int rowsForNextPages() {
        double contentH = drawableHeightNextPages() - PRACTICE_PADDING_TOP_NEXT - PRACTICE_PADDING_BOTTOM_NEXT;
        return Math.max(1, rowsForContentHeight(contentH));
    }

    /**
     * Counts how many 30px rows with 18px gaps fit in contentH, where n rows need 30n + 18(n - 1).
     * For 679: floor(697 / 48) = 14, and 14 rows use 654px, which fits. The loop only corrects a
     * floating-point overshoot.
     */
    private int rowsForContentHeight(double contentH) {
        if (contentH < GRID_ROW_HEIGHT) return 0;
        int rows = (int) Math.floor((contentH + ROW_GAP) / (GRID_ROW_HEIGHT + ROW_GAP));
        while (rows > 0) {
            double used = rows * GRID_ROW_HEIGHT + (rows - 1) * ROW_GAP;
            if (used <= contentH) break;
            rows--;
        }
        return rows;
    }

    /**
     * Shows one labelled blank for each enabled field, in a fixed order, and splits a 529px width
     * evenly among them.
     */
    private Node buildPersonalInfoRow(EnglishConfig config) {
        HBox row = new HBox(18);
        row.setPadding(new Insets(18, 18, 5, 18));
        row.setAlignment(Pos.CENTER);
        row.setMaxWidth(Double.MAX_VALUE);

        int count = 0;
        if (config.showClassProperty().get()) count++;
        if (config.showNameProperty().get()) count++;
        if (config.showStudentIdProperty().get()) count++;
        if (config.showDateProperty().get()) count++;
        if (config.showScoreProperty().get()) count++;

        // With no fields enabled, the empty padded HBox is still returned, so the header layout
        // stays the same.
        if (count == 0) return row;

        double paperInnerW = 529;
        // Item width is the inner width minus the 18px gaps, divided by the field count. For
        // example, 3 fields give (529 - 36) / 3 ≈ 164.3px each.
        double itemW = (paperInnerW - (count - 1) * 18) / count;

        if (config.showClassProperty().get()) row.getChildren().add(styledInfoNode("班级:", itemW));
        if (config.showNameProperty().get()) row.getChildren().add(styledInfoNode("姓名:", itemW));
        if (config.showStudentIdProperty().get()) row.getChildren().add(styledInfoNode("学号:", itemW));
        if (config.showDateProperty().get()) row.getChildren().add(styledInfoNode("日期:", itemW));
        if (config.showScoreProperty().get()) row.getChildren().add(styledInfoNode("得分:", itemW));

        return row;
    }

    /**
     * One info cell: the prefix label followed by a 50px underline, bottom-aligned in a 16px-tall
     * box and held to the exact width itemW.
     */
    private Node styledInfoNode(String prefix, double itemW) {
        HBox h = new HBox(6);
        h.setAlignment(Pos.CENTER_LEFT);
        h.setMinWidth(itemW);
        h.setPrefWidth(itemW);
        h.setMaxWidth(itemW);

        Label l = new Label(prefix);
        l.setStyle("-fx-text-fill: #333333; -fx-font-size: 13px;");

        Line line = new Line(0, 0, 50, 0);
        line.setStroke(Color.web("#333333"));
        line.setStrokeWidth(1);
        StackPane linePane = new StackPane(line);
        linePane.setPrefHeight(INFO_LINE_H);
        linePane.setMinHeight(INFO_LINE_H);
        linePane.setMaxHeight(INFO_LINE_H);
        linePane.setMinWidth(50);
        linePane.setPrefWidth(50);
        linePane.setMaxWidth(50);
        linePane.setAlignment(Pos.BOTTOM_LEFT);

        h.getChildren().addAll(l, linePane);
        return h;
    }

    /**
     * Stacks the text canvas over the ruled-lines canvas in a Pane pinned to 30px, so row height
     * stays fixed whatever is drawn.
     */
    private Pane buildGuidelineRow(String templateName, EnglishConfig config, double fullW, RowContent row) {
        Pane rowPane = new Pane();
        rowPane.setMinHeight(GRID_ROW_HEIGHT);
        rowPane.setPrefHeight(GRID_ROW_HEIGHT);
        rowPane.setMaxHeight(GRID_ROW_HEIGHT);

        // One extra pixel of height so the bottom line, stroked at y = 30.5, is not clipped.
        Canvas gridCanvas = new Canvas(fullW, GRID_ROW_HEIGHT + 1);
        drawGridLines(gridCanvas.getGraphicsContext2D(), config, fullW);
        rowPane.getChildren().add(gridCanvas);

        // Empty rows get no overlay; this is how blank spacer rows render as plain ruling.
        if (row != null && !row.isEmpty()) {
            Canvas overlay = buildTokenOverlayCanvas(templateName, config, row, fullW);
            overlay.setMouseTransparent(true);
            rowPane.getChildren().add(overlay);
        }

        return rowPane;
    }

    /**
     * Strokes up to four lines at 0.5, 10.5, 20.5 and 30.5; the half-pixel offset keeps each 1px
     * stroke on a single pixel row. GREEN and RED swap the main and third colours; any other
     * colour uses its own shade for the main lines, with red for the third.
     */
    private void drawGridLines(GraphicsContext gc, EnglishConfig config, double fullW) {
        if (gc == null) return;
        gc.clearRect(0, 0, fullW, GRID_ROW_HEIGHT);
        gc.setLineWidth(1);

        Color main;
        Color third;
        if (config.getLineColor() == EnglishConfig.LineColor.GREEN) {
            main = Color.web("#22B14C");
            third = Color.web("#ED1C24");
        } else if (config.getLineColor() == EnglishConfig.LineColor.RED) {
            main = Color.web("#ED1C24");
            third = Color.web("#22B14C");
        } else {
            main = getSingleLineColor(config);
            third = Color.web("#ED1C24");
        }

        Color line1 = main;
        // The second line is the main colour at 55% opacity.
        Color line2 = main.deriveColor(0, 1.0, 1.0, 0.55);
        Color line3 = third;
        Color line4 = main;

        EnglishConfig.GridStyle style = config.getGridStyle();
        boolean show1 = true;
        boolean show2 = true;
        boolean show3 = true;
        boolean show4 = true;
        // SINGLE_LINE keeps only the third line, drawn in the configured colour;
        // THREE_LINES_WITH_DOT drops the second line.
        if (style == EnglishConfig.GridStyle.SINGLE_LINE) {
            show1 = false;
            show2 = false;
            show4 = false;
            line3 = getSingleLineColor(config);
        } else if (style == EnglishConfig.GridStyle.THREE_LINES_WITH_DOT) {
            show2 = false;
        }

        if (show1) {
            gc.setStroke(line1);
            gc.strokeLine(0, 0.5, fullW, 0.5);
        }
        if (show2) {
            gc.setStroke(line2);
            gc.strokeLine(0, GRID_LINE_GAP + 0.5, fullW, GRID_LINE_GAP + 0.5);
        }
        if (show3) {
            gc.setStroke(line3);
            gc.strokeLine(0, GRID_LINE_GAP * 2 + 0.5, fullW, GRID_LINE_GAP * 2 + 0.5);
        }
        if (show4) {
            gc.setStroke(line4);
            gc.strokeLine(0, GRID_LINE_GAP * 3 + 0.5, fullW, GRID_LINE_GAP * 3 + 0.5);
        }
    }

    /**
     * The switch covers GREEN, RED, BLUE and BLACK, each mapped to a fixed hex colour.
     */
    private Color getSingleLineColor(EnglishConfig config) {
        return switch (config.getLineColor()) {
            case GREEN -> Color.web("#22B14C");
            case RED -> Color.web("#ED1C24");
            case BLUE -> Color.web("#00A2E8");
            case BLACK -> Color.web("#333333");
        };
    }

    /**
     * Draws one row's text. Article rows are drawn as one string at the left margin, shifted 50px
     * when indented. Token rows draw each piece at its precomputed x.
     */
    private Canvas buildTokenOverlayCanvas(String templateName, EnglishConfig config, RowContent row, double fullW) {
        Canvas canvas = new Canvas(fullW, 40.0);
        GraphicsContext gc = canvas.getGraphicsContext2D();

        gc.setFont(resolveTokenFont(config));

        if (templateName != null && templateName.contains("英语文章")) {
            String articleText = row.article == null ? "" : row.article;
            double x = TOKEN_LEFT_MARGIN + (row.indent ? ARTICLE_INDENT_PX : 0);
            boolean isTrace = config.getArticlePracticeType() == EnglishConfig.ArticlePracticeType.TRACE;
            if (isTrace) {
                // traceOpacity is a percentage clamped to [0, 1]; for example, 40 becomes alpha
                // 0.4. Non-trace article practice draws at full opacity.
                double traceAlpha = Math.max(0.0, Math.min(1.0, config.getTraceOpacity() / 100.0));
                gc.setGlobalAlpha(traceAlpha);
                gc.setFill(Color.BLACK);
                gc.fillText(articleText, x, TOKEN_BASELINE_Y);
            } else {
                gc.setGlobalAlpha(1.0);
                gc.setFill(Color.BLACK);
                gc.fillText(articleText, x, TOKEN_BASELINE_Y);
            }
            // The alpha is reset before returning, so later drawing on this context starts fully
            // opaque.
            gc.setGlobalAlpha(1.0);
            return canvas;
        }

        Font tokenFont = resolveTokenFont(config);
        gc.setFont(tokenFont);
        gc.setFill(Color.BLACK);

        // The first copy of each token (sample) is drawn solid, and the other copies use their
        // stored trace alpha.
        for (TokenPiece piece : row.pieces) {
            if (piece.text == null || piece.text.isEmpty()) continue;
            gc.setGlobalAlpha(piece.sample ? 1.0 : piece.alpha);
            gc.fillText(piece.text, piece.x, TOKEN_BASELINE_Y);
        }
        gc.setGlobalAlpha(1.0);

        return canvas;
    }

    /**
     * The 4px floor makes sure every placed token moves x forward, even when it measures near
     * zero.
     */
    private double tokenWidth(String token, Font font) {
        if (token == null || token.isEmpty()) return 0.0;
        // Any non-empty token occupies at least 4px.
        return Math.max(4.0, textWidth(token, font));
    }

    /**
     * Splits article text on line breaks; CRLF and lone CR count as breaks too. Each paragraph is
     * wrapped to the row width, and every visual line becomes one article row. Empty and
     * whitespace-only lines become blank rows.
     */
    private List<RowContent> layoutArticle(EnglishConfig config, String input) {
        if (input == null) return List.of();
        String normalized = input.replace("\r\n", "\n").replace('\r', '\n');
        if (normalized.isEmpty()) return List.of();

        double fullW = A4_WIDTH - (PRACTICE_PADDING_LEFT_RIGHT * 2);
        // Leave TOKEN_LEFT_MARGIN on both sides of the row.
        double availableW = Math.max(0.0, fullW - (TOKEN_LEFT_MARGIN * 2));

        Font font = resolveTokenFont(config);

        List<RowContent> out = new ArrayList<>();
        // The -1 limit keeps trailing empty strings, so "a\n" yields a text row followed by a
        // blank row.
        String[] paragraphs = normalized.split("\\n", -1);
        for (String rawLine : paragraphs) {
            if (rawLine.isEmpty()) {
                out.add(RowContent.blank());
                continue;
            }
            String line = rawLine.stripTrailing();
            // applyIndent is true for any line with visible text. Runs of whitespace are then
            // collapsed to single spaces.
            boolean applyIndent = !line.isBlank();
            line = line.replaceAll("\\s+", " ").trim();
            if (line.isEmpty()) {
                out.add(RowContent.blank());
                continue;
            }

            // First visual line has reduced width when indentation is applied.
            double firstLineMaxW = applyIndent ? Math.max(0.0, availableW - ARTICLE_INDENT_PX) : availableW;
            // With the current constants the first visual line gets 543 - 50 = 493px and each
            // later line gets 543px.
            List<String> wrapped = wrapLineByWidth(line, firstLineMaxW, availableW, font);
            for (int i = 0; i < wrapped.size(); i++) {
                boolean isFirstVisualLine = (i == 0);
                out.add(RowContent.articleRow(wrapped.get(i), applyIndent && isFirstVisualLine));
            }
        }
        return out;
    }

    /**
     * Greedy word wrap. Words are added while the joined line fits the current width limit. A word
     * wider than the limit is split, code point by code point, across lines. The limit changes
     * from the first-line width to the rest-line width once a line has been emitted.
     */
    private List<String> wrapLineByWidth(String text, double firstLineMaxW, double restLineMaxW, Font font) {
        if (text == null) return List.of();
        String s = text.trim();
        if (s.isEmpty()) return List.of("");

        List<String> lines = new ArrayList<>();
        String[] words = s.split(" ");

        Text probe = new Text();
        if (font != null) probe.setFont(font);

        double maxWidthPx = firstLineMaxW;
        StringBuilder current = new StringBuilder();

        for (String w : words) {
            if (w == null || w.isEmpty()) continue;

            if (measureWidth(probe, w) > maxWidthPx) {
                // If we can still fit part of the long token onto the current line, do it; otherwise break the token.
                if (current.length() > 0) {
                    // Measures the current line plus its trailing space, so the head of the long
                    // word is sized to the width still left after that space.
                    double used = measureWidth(probe, current + " ");
                    String head = maxWidthPx > used ? takePrefixByWidth(probe, w, maxWidthPx - used) : "";
                    if (!head.isEmpty()) {
                        current.append(' ').append(head);
                        w = w.substring(head.length());
                        if (w.isEmpty()) {
                            continue;
                        }
                    }
                    // The current line is closed whether or not part of the word fit; the rest of
                    // the word continues on a new, rest-width line.
                    lines.add(current.toString());
                    current.setLength(0);
                    maxWidthPx = restLineMaxW;
                }

                // Every segment but the last is emitted as a full line. The last one stays in
                // current, so following words can join it.
                List<String> segs = breakTokenByWidth(probe, w, maxWidthPx, restLineMaxW);
                for (int i = 0; i < segs.size() - 1; i++) {
                    lines.add(segs.get(i));
                }
                current.append(segs.get(segs.size() - 1));
                // Lines were emitted above, so the rest of the paragraph takes the rest width.
                if (segs.size() > 1) maxWidthPx = restLineMaxW;
                continue;
            }

            String candidate = current.length() == 0 ? w : (current + " " + w);
            // A word that doesn't fit starts a new line; a word on an empty line is always
            // accepted, because the long-word branch has already handled anything too wide.
            if (current.length() > 0 && measureWidth(probe, candidate) > maxWidthPx) {
                lines.add(current.toString());
                current.setLength(0);
                current.append(w);
                maxWidthPx = restLineMaxW;
            } else {
                if (current.length() == 0) current.append(w);
                else current.append(' ').append(w);
            }
        }

        if (current.length() > 0) lines.add(current.toString());
        return lines;
    }

    /**
     * Cuts a token into segments: the first is limited to firstMaxW and the rest to restMaxW. Each
     * segment holds at least one code point, so the loop always ends.
     */
    private List<String> breakTokenByWidth(Text probe, String token, double firstMaxW, double restMaxW) {
        List<String> out = new ArrayList<>();
        int start = 0;
        int n = token.length();
        double maxW = firstMaxW;
        while (start < n) {
            String rest = token.substring(start);
            String seg = takePrefixByWidth(probe, rest, maxW);
            if (seg.isEmpty()) {
                // As a last resort, take at least one code point.
                seg = rest.substring(0, Character.charCount(rest.codePointAt(0)));
            }
            out.add(seg);
            start += seg.length();
            maxW = restMaxW;
        }
        return out;
    }

    private String takePrefixByWidth(Text probe, String token, double maxWidth) {
        // Pick the maximum prefix (by code points) that still fits in maxWidth.
        int n = token.length();
        int end = 0;
        int i = 0;
        // Surrogate pairs are kept whole. The whole prefix is measured each time, so kerning is
        // included, and the loop stops at the first code point that overflows. It returns "" when
        // even the first code point is too wide.
        while (i < n) {
            int cp = token.codePointAt(i);
            int next = i + Character.charCount(cp);
            probe.setText(token.substring(0, next));
            double w = probe.getLayoutBounds().getWidth();
            if (w <= maxWidth) {
                end = next;
                i = next;
            } else {
                break;
            }
        }
        return token.substring(0, end);
    }

    /**
     * Reuses the shared probe node, so the font set on it earlier is the one measured.
     */
    private double measureWidth(Text probe, String s) {
        if (s == null || s.isEmpty()) return 0.0;
        probe.setText(s);
        return probe.getLayoutBounds().getWidth();
    }

    /**
     * Measures with a fresh Text node; a null font leaves the Text node's default font.
     */
    private double textWidth(String text, Font font) {
        if (text == null || text.isEmpty()) return 0.0;
        Text t = new Text(text);
        if (font != null) t.setFont(font);
        return t.getLayoutBounds().getWidth();
    }

    /**
     * Returns an empty list for null or blank content. Article templates get a single element with
     * line breaks normalised. Other templates split on whitespace and on the ASCII and full-width
     * commas and semicolons and the enumeration comma: "apple, banana；cat" gives [apple, banana,
     * cat].
     */
    private List<String> parseTokens(String templateName, String content) {
        if (content == null) return List.of();
        String trimmed = content.trim();
        if (trimmed.isEmpty()) return List.of();

        boolean isWordWorkbook = templateName != null && templateName.contains("英语单词");
        boolean isArticleWorkbook = templateName != null && templateName.contains("英语文章");
        if (isArticleWorkbook) {
            String normalized = content.replace("\r\n", "\n").replace('\r', '\n');
            return List.of(normalized);
        }
        if (isWordWorkbook) {
            String normalized = trimmed.replace('\r', ' ').replace('\n', ' ');
            return Arrays.stream(normalized.split("[\\s，,、;；]+"))
                    .map(String::trim)
                    .filter(s -> !s.isBlank())
                    .toList();
        }
        return Arrays.stream(trimmed.split("[\\s，,、;；]+"))
                .map(String::trim)
                .filter(s -> !s.isBlank())
                .toList();
    }

    /**
     * The outer page node, held at exactly A4 size; it carries the a4-paper style class for the
     * stylesheet.
     */
    private VBox createA4Paper() {
        VBox paper = new VBox();
        paper.getStyleClass().add("a4-paper");
        paper.setMinWidth(A4_WIDTH);
        paper.setPrefWidth(A4_WIDTH);
        paper.setMaxWidth(A4_WIDTH);
        paper.setMinHeight(A4_HEIGHT);
        paper.setPrefHeight(A4_HEIGHT);
        paper.setMaxHeight(A4_HEIGHT);
        return paper;
    }

    /**
     * Lays tokens out as pieces on rows: each token starts on a fresh row, and emptyLines blank
     * rows follow every token, including the last. With fillRowWithTrace, copies fill the row;
     * otherwise the trace count sets the number of copies.
     */
    private List<RowContent> layoutWordRows(EnglishConfig config, List<String> tokens, double fullW, int emptyLines, boolean fillRowWithTrace) {
        List<RowContent> rows = new ArrayList<>();

        Font font = resolveTokenFont(config);
        Text probe = new Text();
        probe.setFont(font);

        boolean drawTrace = config.getTraceMode() != EnglishConfig.TraceMode.NONE;
        double traceAlpha = Math.max(0.0, Math.min(1.0, config.getTraceOpacity() / 100.0));
        // Without tracing there is exactly one copy; with tracing the count is at least 1.
        int repeat = drawTrace ? Math.max(1, config.getTraceCount()) : 1;

        // 555 - 12 = 543px of usable width, with a 10px floor.
        double avail = Math.max(10.0, fullW - (TOKEN_LEFT_MARGIN * 2));
        List<TokenPiece> current = new ArrayList<>();
        double x = TOKEN_LEFT_MARGIN;

        for (String token : tokens) {
            double tokenW = tokenWidth(token, font);
            int copies = repeat;
            if (fillRowWithTrace) {
                // How many copies fit with 15px gaps: a 60px token gives floor(558 / 75) = 7, and
                // HALF mode gives 3.
                int cap = (int) Math.floor((avail + TOKEN_REPEAT_GAP) / (tokenW + TOKEN_REPEAT_GAP));
                cap = Math.max(1, cap);
                if (!drawTrace) {
                    copies = 1;
                } else if (config.getTraceMode() == EnglishConfig.TraceMode.HALF) {
                    copies = Math.max(1, cap / 2);
                } else {
                    copies = cap;
                }
            }

            for (int k = 0; k < copies; k++) {
                // Copy 0 is the solid sample; the later copies use the trace alpha.
                boolean sample = (k == 0);
                double alpha = sample ? 1.0 : traceAlpha;
                if (tokenW <= avail) {
                    double gap = current.isEmpty() ? 0 : TOKEN_REPEAT_GAP;
                    // A copy that would end past fullW (0.01 tolerance) starts a new row. For
                    // example, 7 copies of a 60px token end at 6 + 420 + 90 = 516, so they all fit
                    // on one row.
                    if (!current.isEmpty() && (x + gap + tokenW) > (fullW + 0.01)) {
                        rows.add(RowContent.of(current));
                        current = new ArrayList<>();
                        x = TOKEN_LEFT_MARGIN;
                        gap = 0;
                    }
                    x += gap;
                    current.add(new TokenPiece(token, sample, alpha, x));
                    x += tokenW;
                } else {
                    if (!current.isEmpty()) {
                        // A token wider than avail starts after a 15px gap. If fewer than about
                        // 8px would remain, it moves to a new row instead.
                        if ((x + TOKEN_REPEAT_GAP + 8.0) > fullW) {
                            rows.add(RowContent.of(current));
                            current = new ArrayList<>();
                            x = TOKEN_LEFT_MARGIN;
                        } else {
                            x += TOKEN_REPEAT_GAP;
                        }
                    }

                    String rest = token;
                    while (!rest.isEmpty()) {
                        // If under 8px remain, a new row is started before the next piece is cut,
                        // to avoid slivers.
                        if (!current.isEmpty() && (fullW - x) < 8.0) {
                            rows.add(RowContent.of(current));
                            current = new ArrayList<>();
                            x = TOKEN_LEFT_MARGIN;
                        }

                        // Takes the longest prefix that fits the space left on the row; the
                        // remaining text continues on the following rows.
                        String head = takePrefixByWidth(probe, rest, Math.max(1.0, fullW - x));
                        // If nothing fits and the row has content, the row is flushed and the cut
                        // is retried. On an empty row one code point is forced, so the loop always
                        // progresses.
                        if (head.isEmpty()) {
                            if (!current.isEmpty()) {
                                rows.add(RowContent.of(current));
                                current = new ArrayList<>();
                                x = TOKEN_LEFT_MARGIN;
                                continue;
                            }
                            head = rest.substring(0, Character.charCount(rest.codePointAt(0)));
                        }
                        double w = tokenWidth(head, font);
                        current.add(new TokenPiece(head, sample, alpha, x));
                        x += w;
                        rest = rest.substring(head.length());
                    }
                }
            }

            // Flushes the row, so the next token starts on a row of its own.
            if (!current.isEmpty()) {
                rows.add(RowContent.of(current));
                current = new ArrayList<>();
                x = TOKEN_LEFT_MARGIN;
            }
            // The inner flush never fires, because the row was just emptied above; only the blank
            // spacer rows are added here.
            if (emptyLines > 0) {
                if (!current.isEmpty()) {
                    rows.add(RowContent.of(current));
                    current = new ArrayList<>();
                    x = TOKEN_LEFT_MARGIN;
                }
                for (int i = 0; i < emptyLines; i++) {
                    rows.add(RowContent.blank());
                }
            }
        }

        // Only reachable when tokens is empty; every token's final row has already been flushed
        // inside the loop.
        if (!current.isEmpty()) rows.add(RowContent.of(current));
        return rows;
    }
}
