/*
 * Lays arithmetic problems out on fixed A4-sized JavaFX pages, each holding a title, an optional
 * student-info row, a grid of problem cells and a page-number footer. renderPages asks the
 * PaginationCalculator how many rows fit, passing this class's info-row and cell builders as
 * callbacks, then slices the problems into per-page sublists and builds one page for each. Cell
 * slot widths come from metricsFor, which estimates digit counts from the configured number range
 * and measures text with off-scene Text nodes. resolveFontSize picks the largest font whose cell
 * fits a column and caches that choice in instance fields that every later call reads. Each grid's
 * vertical gap is stretched to fill the page height, using a probe row that is sized with applyCss
 * and layout.
 */
package com.example.workbookgenerator.render;

import com.example.workbookgenerator.exercise.ExerciseProblem;
import com.example.workbookgenerator.exercise.ExerciseRange;
import com.example.workbookgenerator.view.config.ExerciseConfig;
import com.example.workbookgenerator.view.config.InfoFieldsConfig;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * Builds and measures exercise pages. Owns cell sizing heuristics and the
 * grid construction; delegates page budget calculation to {@link PaginationCalculator}.
 */
public class ExercisePageRenderer {

    /**
     * Page size in JavaFX pixels, matching A4 at 72 units per inch; every page and width estimate
     * is based on these two values.
     */
    public static final int A4_WIDTH = 595;
    public static final int A4_HEIGHT = 842;
    private static final double INFO_LINE_W = 48;
    private static final double INFO_LINE_H = 16; // 与信息行填空框高度保持一致

    /**
     * Supplies the rows-per-page count that renderPages uses to split problems across pages.
     */
    private final PaginationCalculator paginationCalculator;

    public ExercisePageRenderer(PaginationCalculator paginationCalculator) {
        this.paginationCalculator = paginationCalculator;
    }

    /**
     * Used both as the row target handed to the pagination calculator and as the row cap when
     * spreading the grid's vertical gap.
     */
    private static final int TARGET_ROWS_PER_PAGE = 10;
    private static final double GRID_HGAP = 16;
    /**
     * Bounds that the computed vertical gap between grid rows is clamped to.
     */
    private static final double GRID_VGAP_MIN = 2;
    private static final double GRID_VGAP_MAX = 60;
    /**
     * Horizontal padding on each side of the page, so the usable inner width is 595 - 2 * 24 =
     * 547.
     */
    private static final double PAGE_PAD_H = 24;
    private static final double CELL_SPACING = 1;
    /**
     * Extra pixels added to measured text widths so that glyphs are not clipped inside their
     * fixed-width slots.
     */
    private static final double SLOT_PAD = 1;
    private static final double SLOT_SAFETY = 1;
    private static final String TEXT_COLOR = "#000000";
    private static final double CELL_FONT_MAX = 14;
    /**
     * Font search range for cells: resolveFontSize tries sizes from 14 down to 9 in half-point
     * steps.
     */
    private static final double CELL_FONT_MIN = 9;

    // ---------- Layout & pagination ----------

    public List<VBox> renderPages(String templateName, ExerciseConfig cfg, List<ExerciseProblem> problems) {
        // Columns are forced to at least 1 so that the divisions below cannot hit zero.
        int cols = Math.max(1, cfg.getColumns());
        int rowsPerPage = paginationCalculator.measureRowsPerPage(
                cols, templateName, cfg, problems,
                this::buildInfoRowTemplate,
                this::buildExerciseCell,
                TARGET_ROWS_PER_PAGE);
        // Guarded to at least 1 in case the calculator reports zero rows, which would otherwise
        // make pageCount divide by zero.
        int perPage = Math.max(1, rowsPerPage * cols);
        List<VBox> pages = new ArrayList<>();
        // Example: 45 problems, 4 columns and 5 rows give perPage 20 and pageCount 3, and the last
        // page takes indices 40 to 45. An empty list yields no pages.
        int pageCount = (int) Math.ceil((double) problems.size() / perPage);
        for (int pageNo = 1; pageNo <= pageCount; pageNo++) {
            int from = (pageNo - 1) * perPage;
            int to = Math.min(problems.size(), pageNo * perPage);
            // subList is a view backed by the caller's list, and pageNo starts at 1 because it is
            // printed in the footer.
            pages.add(createExercisePage(templateName, cfg, problems.subList(from, to), pageNo));
        }
        return pages;
    }

    /**
     * Min, pref and max width and height are all pinned so that no parent layout can stretch or
     * shrink the page. Padding is horizontal only.
     */
    public VBox createA4Paper() {
        VBox paper = new VBox();
        paper.getStyleClass().add("a4-paper");
        paper.setMinWidth(A4_WIDTH);
        paper.setPrefWidth(A4_WIDTH);
        paper.setMaxWidth(A4_WIDTH);
        paper.setMinHeight(A4_HEIGHT);
        paper.setPrefHeight(A4_HEIGHT);
        paper.setMaxHeight(A4_HEIGHT);
        paper.setPadding(new Insets(0, PAGE_PAD_H, 0, PAGE_PAD_H));
        return paper;
    }

    private VBox createExercisePage(
            String templateName,
            ExerciseConfig cfg,
            List<ExerciseProblem> problems,
            int pageNo) {
        VBox paper = createA4Paper();
        paper.setSpacing(10);
        // A null template name gives an empty title rather than the text "null".
        Label title = new Label(templateName == null ? "" : templateName);
        title.setStyle("-fx-font-size: 22px; -fx-font-weight: bold; -fx-padding: 18 0 0 0;");
        title.setMaxWidth(Double.MAX_VALUE);
        title.setAlignment(Pos.TOP_CENTER);
        paper.getChildren().add(title);
        // The same builder is passed to the pagination calculator, so the measured info-row height
        // matches the real one.
        Node info = buildInfoRowTemplate(cfg);
        paper.getChildren().add(info);
        GridPane grid = buildExerciseGrid(cfg, problems);
        // The grid absorbs the leftover vertical space, which keeps the footer at the bottom of
        // the fixed-height page.
        VBox.setVgrow(grid, Priority.ALWAYS);
        paper.getChildren().add(grid);
        Label footer = new Label("第" + pageNo + "页");
        footer.setPadding(new Insets(0, 0, 6, 0));
        footer.setStyle("-fx-text-fill: #999999; -fx-font-size: 12px;");
        footer.setMaxWidth(Double.MAX_VALUE);
        footer.setAlignment(Pos.CENTER);
        paper.getChildren().add(footer);
        return paper;
    }

    /**
     * Counts the enabled fields first so the row width can be split evenly. If no field is
     * enabled, the padded but empty row is returned.
     */
    public Node buildInfoRowTemplate(InfoFieldsConfig cfg) {
        HBox row = new HBox(18);
        row.setPadding(new Insets(6, 18, 20, 18));
        row.setAlignment(Pos.CENTER);
        int count = 0;
        if (cfg.showClassProperty().get()) count++;
        if (cfg.showNameProperty().get()) count++;
        if (cfg.showStudentIdProperty().get()) count++;
        if (cfg.showDateProperty().get()) count++;
        if (cfg.showScoreProperty().get()) count++;
        if (count == 0) return row;
        // Example: with three fields enabled, each item is (529 - 2 * 18) / 3 ≈ 164.3 wide.
        double paperInnerW = 529;
        double itemW = (paperInnerW - (count - 1) * 18) / count;
        if (cfg.showClassProperty().get()) row.getChildren().add(styledInfoNode("班级:", itemW));
        if (cfg.showNameProperty().get()) row.getChildren().add(styledInfoNode("姓名:", itemW));
        if (cfg.showStudentIdProperty().get()) row.getChildren().add(styledInfoNode("学号:", itemW));
        if (cfg.showDateProperty().get()) row.getChildren().add(styledInfoNode("日期:", itemW));
        if (cfg.showScoreProperty().get()) row.getChildren().add(styledInfoNode("得分:", itemW));
        return row;
    }

    private static double clamp(double v, double min, double max) { return Math.max(min, Math.min(max, v)); }

    /**
     * Fixed estimate that does not read cfg: 44.4 + 42 + 20.4 + 26 + 30 = 162.8, leaving 842 -
     * 162.8 = 679.2 for the grid.
     */
    private double estimateReservedHeight(ExerciseConfig cfg) {
        double titleH = 44.4;
        double infoH = 14 * 3;
        double footerH = 12 * 1.7;
        double gridPad = 26;
        double spacings = 30;
        return titleH + infoH + footerH + gridPad + spacings;
    }

    /**
     * Builds a fixed-width label followed by a 48-wide line, bottom-aligned inside a 16-high pane
     * so that it reads as a fill-in blank.
     */
    private Node styledInfoNode(String prefix, double itemW) {
        HBox h = new HBox(6);
        h.setAlignment(Pos.CENTER_LEFT);
        h.setMinWidth(itemW);
        h.setPrefWidth(itemW);
        h.setMaxWidth(itemW);
        Label l = new Label(prefix);
        l.setStyle("-fx-text-fill: #333333; -fx-font-size: 13px;");
        Line line = new Line(0, 0, INFO_LINE_W, 0);
        line.setStroke(Color.web("#333333"));
        line.setStrokeWidth(1);
        StackPane linePane = new StackPane(line);
        linePane.setPrefHeight(INFO_LINE_H);
        linePane.setAlignment(Pos.BOTTOM_LEFT);
        h.getChildren().addAll(l, linePane);
        return h;
    }

    /**
     * A fixed gap of -1 tells the overload below to compute the vertical gap from the page height.
     */
    private GridPane buildExerciseGrid(ExerciseConfig cfg, List<ExerciseProblem> problems) {
        return buildExerciseGrid(cfg, problems, -1);
    }

    private GridPane buildExerciseGrid(ExerciseConfig cfg, List<ExerciseProblem> problems, double fixedVgap) {
        int cols = Math.max(1, cfg.getColumns());
        GridPane grid = new GridPane();
        grid.setPadding(new Insets(20, 0, 6, 0));
        grid.setHgap(GRID_HGAP);
        // A non-negative fixedVgap is used as given. Otherwise the max gap is a placeholder that
        // the block below replaces.
        double vgap = (fixedVgap >= 0) ? fixedVgap : GRID_VGAP_MAX;
        grid.setVgap(vgap);
        for (int c = 0; c < cols; c++) {
            ColumnConstraints cc = new ColumnConstraints();
            cc.setPercentWidth(100.0 / cols);
            grid.getColumnConstraints().add(cc);
        }
        for (int i = 0; i < problems.size(); i++) {
            // Row-major placement: with 3 columns, index 5 goes to row 1, column 2.
            int r = i / cols;
            int c = i % cols;
            grid.add(buildExerciseCell(problems.get(i), cfg), c, r);
        }
        if (fixedVgap < 0) {
            int rows = (int) Math.ceil((double) problems.size() / cols);
            rows = Math.max(1, rows);
            double reserved = estimateReservedHeight(cfg);
            double usable = A4_HEIGHT - reserved;
            // Off-scene probe with one cell per column, taken from the leading problems and
            // repeating the last one when there are fewer problems than columns. Its tallest child
            // gives the row height.
            GridPane probe = new GridPane();
            probe.setPadding(new Insets(12, 0, 0, 0));
            probe.setHgap(GRID_HGAP);
            probe.setVgap(GRID_VGAP_MIN);
            for (int c = 0; c < cols; c++) {
                ColumnConstraints cc = new ColumnConstraints();
                cc.setPercentWidth(100.0 / cols);
                probe.getColumnConstraints().add(cc);
            }
            if (!problems.isEmpty()) {
                for (int c = 0; c < cols; c++) {
                    ExerciseProblem p = problems.get(Math.min(c, problems.size() - 1));
                    probe.add(buildExerciseCell(p, cfg), c, 0);
                }
            }
            probe.applyCss();
            probe.layout();
            double rowH = 0;
            for (Node child : probe.getChildren()) {
                rowH = Math.max(rowH, child.getLayoutBounds().getHeight());
            }
            // Falls back to 18 when nothing was measured, for example when there are no problems.
            if (rowH <= 0) rowH = 18;
            // With one row the denominator stays at 1. Example: usable 679.2, 10 rows and rowH 18
            // give (679.2 - 180) / 9 ≈ 55.5, which lies inside the 2 to 60 clamp.
            int denom = Math.max(1, Math.min(rows, TARGET_ROWS_PER_PAGE) - 1);
            double desiredRows = Math.min(rows, TARGET_ROWS_PER_PAGE);
            double desiredVgap = (usable - desiredRows * rowH) / denom;
            double actualVgap;
            if (rows <= TARGET_ROWS_PER_PAGE) {
                actualVgap = clamp(desiredVgap, GRID_VGAP_MIN, GRID_VGAP_MAX);
            } else {
                double denom2 = Math.max(1, rows - 1);
                double v2 = (usable - rows * rowH) / denom2;
                actualVgap = clamp(v2, GRID_VGAP_MIN, GRID_VGAP_MAX);
            }
            grid.setVgap(actualVgap);
        }
        if (cfg.isShowBorder()) {
            grid.setBorder(new Border(new BorderStroke(Color.web("#DDDDDD"), BorderStrokeStyle.SOLID, CornerRadii.EMPTY, new BorderWidths(1))));
        } else {
            grid.setBorder(null);
        }
        // CSS and layout are applied so that applyAutoFitToGrid can read a width. It falls back
        // when the width is still zero.
        grid.applyCss();
        grid.layout();
        applyAutoFitToGrid(grid, cfg);
        return grid;
    }

    // ---------- Cell rendering ----------

    public Node buildExerciseCell(ExerciseProblem p, ExerciseConfig cfg) {
        // The font size is shared across cells and only recomputed when the settings signature
        // changes.
        double fontSize = resolveFontSize(cfg);
        return buildExerciseCell(p, cfg, fontSize);
    }

    /**
     * Lays out an optional question number, then a, the operator, b, "=" and the result, each in a
     * fixed slot. In calculation mode the result slot is the blank. Otherwise blankLeft selects
     * which operand is blank while the result is printed.
     */
    private Node buildExerciseCell(ExerciseProblem p, ExerciseConfig cfg, double fontSize) {
        CellMetrics m = metricsFor(cfg, fontSize);
        HBox box = new HBox(CELL_SPACING);
        box.setAlignment(Pos.CENTER);
        box.setMaxWidth(Double.MAX_VALUE);
        if (cfg.isShowQuestionNumber()) {
            // The number uses the smaller question font and gray text, clipped to the noW slot.
            box.getChildren().add(fixedSlot(cellText(p.index() + ".", questionFontSize(fontSize), "#666666", m.noW), m.noW));
        }
        Label op = cellText(p.operator(), fontSize, TEXT_COLOR, m.opW);
        Label eq = cellText("=", fontSize, TEXT_COLOR, m.eqW);
        if (cfg.getMode() == ExerciseConfig.Mode.CALCULATION) {
            box.getChildren().addAll(
                    fixedSlot(cellText(String.valueOf(p.a()), fontSize, TEXT_COLOR, m.numW), m.numW, Pos.CENTER_RIGHT),
                    fixedSlot(op, m.opW),
                    fixedSlot(cellText(String.valueOf(p.b()), fontSize, TEXT_COLOR, m.numBW), m.numBW, Pos.CENTER_LEFT),
                    fixedSlot(eq, m.eqW),
                    buildAnswerSlot(cfg, cfg.isShowAnswers() ? String.valueOf(p.result()) : null, m.resW, fontSize));
            return box;
        }
        boolean blankLeft = p.blankLeft();
        Node left = blankLeft ? buildAnswerSlot(cfg, cfg.isShowAnswers() ? String.valueOf(p.a()) : null, m.numW, fontSize, Pos.CENTER_RIGHT)
                : fixedSlot(cellText(String.valueOf(p.a()), fontSize, TEXT_COLOR, m.numW), m.numW, Pos.CENTER_RIGHT);
        Node right = blankLeft ? fixedSlot(cellText(String.valueOf(p.b()), fontSize, TEXT_COLOR, m.numBW), m.numBW, Pos.CENTER_LEFT)
                : buildAnswerSlot(cfg, cfg.isShowAnswers() ? String.valueOf(p.b()) : null, m.numBW, fontSize, Pos.CENTER_LEFT);
        box.getChildren().addAll(left, fixedSlot(op, m.opW), right, fixedSlot(eq, m.eqW),
                fixedSlot(cellText(String.valueOf(p.result()), fontSize, TEXT_COLOR, m.resW), m.resW));
        return box;
    }

    // ---------- Cell sizing helpers ----------

    private record CellMetrics(double noW, double numW, double numBW, double opW, double eqW, double resW) {
    }

    /**
     * Two points smaller than the cell font, with a floor of 8: 14 gives 12, and 9 gives 8.
     */
    private static double questionFontSize(double fontSize) {
        return Math.max(8, fontSize - 2);
    }

    /**
     * MIXED returns both symbols so the operator slot fits the wider one. The default branch
     * covers ADD and any other value.
     */
    private static List<String> operatorSymbols(ExerciseConfig.Operation op) {
        return switch (op) {
            case MULTIPLY -> List.of("×");
            case DIVIDE -> List.of("÷");
            case SUBTRACT -> List.of("-");
            case MIXED -> List.of("+", "-");
            default -> List.of("+");
        };
    }

    /**
     * Example: 2 columns give (547 - 16) / 2 = 265.5.
     */
    private static double columnWidth(ExerciseConfig cfg) {
        int cols = Math.max(1, cfg.getColumns());
        double inner = A4_WIDTH - PAGE_PAD_H * 2;
        return (inner - (cols - 1) * GRID_HGAP) / cols;
    }

    /**
     * Adds one CELL_SPACING gap between adjacent slots: 5 slots without the question number, 6
     * with it.
     */
    private static double contentWidth(ExerciseConfig cfg, CellMetrics m) {
        int slots = 5 + (cfg.isShowQuestionNumber() ? 1 : 0);
        double w = m.numW + m.numBW + m.opW + m.eqW + m.resW;
        if (cfg.isShowQuestionNumber()) w += m.noW;
        return w + CELL_SPACING * (slots - 1);
    }

    /**
     * Memo for resolveFontSize. A value of -1 and a null signature mean nothing has been computed
     * yet.
     */
    private double cachedFontSize = -1;
    private String cachedFontSignature = null;

    private double resolveFontSize(ExerciseConfig cfg) {
        // Cache key built from the settings that affect the chosen font size.
        String sig = cfg.getOperation() + "|" + cfg.getNumberRange() + "|" + cfg.getColumns() + "|" +
                cfg.getMode() + "|" + cfg.getAnswerBoxStyle() + "|" + cfg.isShowQuestionNumber() + "|" +
                cfg.isShowAnswers();
        // Any settings change that is not part of the signature leaves the cached size in use.
        if (sig.equals(cachedFontSignature)) return cachedFontSize;
        double avail = columnWidth(cfg);
        double chosen = CELL_FONT_MIN;
        // Returns the first size whose content width fits the column with a 0.5 margin. If none
        // fits, it stays at 9 even if that overflows.
        for (double size = CELL_FONT_MAX; size >= CELL_FONT_MIN; size -= 0.5) {
            if (contentWidth(cfg, metricsFor(cfg, size)) <= avail - 0.5) {
                chosen = size;
                break;
            }
        }
        cachedFontSignature = sig;
        cachedFontSize = chosen;
        return chosen;
    }

    // Operand and result slots only need enough width for the largest expected values.
    private CellMetrics metricsFor(ExerciseConfig cfg, double fontSize) {
        // The range label is resolved to bound values. Elements 1 and 3 are used as the operand
        // maxima, and element 2 is used as the divisor for division.
        ExerciseRange r = ExerciseRange.fromLabel(cfg.getNumberRange());
        ExerciseConfig.Operation op = cfg.getOperation();
        int[] b = ExerciseRange.boundsFor(op, r);
        int maxA;
        int maxB;
        if (op == ExerciseConfig.Operation.DIVIDE) {
            maxA = b[1];
            maxB = b[3];
        } else if (op == ExerciseConfig.Operation.MULTIPLY) {
            maxA = b[1];
            maxB = b[3];
        } else if (op == ExerciseConfig.Operation.ADD) {
            // Addition caps both operands at the result limit minus one, with a minimum of 1.
            // Example: bounds of 99 and a limit of 100 give 99, which is 2 digits.
            maxA = maxB = Math.max(1, Math.min(Math.max(b[1], b[3]), ExerciseRange.resultLimitFor(op, r) - 1));
        } else {
            // Subtraction and mixed operations cap the operands at the result limit itself.
            maxB = Math.max(1, Math.min(Math.max(b[1], b[3]), ExerciseRange.resultLimitFor(op, r)));
            maxA = maxB;
        }
        // Digit counts are capped at 5, which limits slot width for very large ranges.
        int digA = Math.min(5, digitsOf(maxA));
        int digB = Math.min(5, digitsOf(maxB));
        int maxRes;
        if (op == ExerciseConfig.Operation.MULTIPLY) {
            maxRes = Math.min(9999999, b[1] * b[3]);
        } else if (op == ExerciseConfig.Operation.DIVIDE) {
            // The largest quotient is estimated as the largest dividend over the smallest divisor,
            // with the divisor forced to at least 1.
            maxRes = Math.max(1, b[1] / Math.max(1, b[2]));
        } else {
            maxRes = Math.min(9999999, ExerciseRange.resultLimitFor(op, r));
        }
        int digRes = Math.min(5, digitsOf(maxRes));
        // Uses the wider of the "0" and "8" glyphs so that any digit fits.
        double digitW = Math.max(textWidthOf("0", fontSize), textWidthOf("8", fontSize));
        // The question-number slot is sized from the fixed sample text "60." in the smaller
        // question font.
        double noW = textWidthOf("60.", questionFontSize(fontSize)) + SLOT_PAD + SLOT_SAFETY;
        // The operator slot is at least half the font size, widened to the widest symbol plus
        // padding.
        double opW = fontSize * 0.5;
        for (String s : operatorSymbols(op)) {
            opW = Math.max(opW, textWidthOf(s, fontSize) + SLOT_PAD + SLOT_SAFETY);
        }
        double eqW = Math.max(fontSize * 0.5, textWidthOf("=", fontSize) + SLOT_PAD + SLOT_SAFETY);
        // The extra width that parentheses add goes only to the slots that can hold blanks: the
        // result in calculation mode, the operands otherwise.
        double parenPad = 0;
        if (cfg.getAnswerBoxStyle() == ExerciseConfig.AnswerBoxStyle.PAREN) {
            parenPad = Math.max(0, textWidthOf("(0)", fontSize) - digitW);
        }
        boolean calc = cfg.getMode() == ExerciseConfig.Mode.CALCULATION;
        double numParen = calc ? 0 : parenPad;
        double resParen = calc ? parenPad : 0;
        // Example: 2 digits at a measured digit width of 8 give 16 + 2 + 1 = 19, against a floor
        // of 14 + 5 = 19 at font size 14.
        double numW = Math.max(fontSize + 5, digA * digitW + SLOT_PAD * 2 + SLOT_SAFETY) + numParen;
        double numBW = Math.max(fontSize + 5, digB * digitW + SLOT_PAD * 2 + SLOT_SAFETY) + numParen;
        double resW = Math.max(fontSize + 7, digRes * digitW + SLOT_PAD * 2 + SLOT_SAFETY) + resParen;
        return new CellMetrics(noW, numW, numBW, opW, eqW, resW);
    }

    /**
     * Counts decimal digits of the magnitude. Zero counts as 1.
     */
    private static int digitsOf(int v) {
        return String.valueOf(Math.abs(v)).length();
    }

    /**
     * Measures with a detached Text node in the default font family, rounded up to a whole pixel.
     */
    private static double textWidthOf(String s, double fontSize) {
        Text t = new Text(s == null ? "" : s);
        t.setFont(Font.font(fontSize));
        return Math.ceil(t.getLayoutBounds().getWidth());
    }

    private StackPane fixedSlot(Node content, double width) {
        return fixedSlot(content, width, Pos.CENTER);
    }

    /**
     * Pins the slot to the given width and ANSWER_BOX_H height. Content may be null, which gives
     * an empty slot.
     */
    private StackPane fixedSlot(Node content, double width, Pos alignment) {
        StackPane sp = new StackPane();
        if (content != null) sp.getChildren().add(content);
        sp.setMinSize(width, ANSWER_BOX_H);
        sp.setPrefSize(width, ANSWER_BOX_H);
        sp.setMaxSize(width, ANSWER_BOX_H);
        sp.setAlignment(alignment);
        return sp;
    }

    /**
     * Text is clipped instead of wrapped or shown with an ellipsis, so a too-long value never
     * changes the slot size.
     */
    private Label cellText(String text, double fontSize, String color) {
        Label l = new Label(text == null ? "" : text);
        l.setStyle("-fx-text-fill: " + color + "; -fx-font-size: " + fontSize + "px;");
        l.setAlignment(Pos.CENTER);
        l.setWrapText(false);
        l.setTextOverrun(OverrunStyle.CLIP);
        return l;
    }

    /**
     * Shrinks the font in 0.5 steps until the text fits maxWidth or the size drops to 6. A
     * non-positive width or empty text keeps the original size.
     */
    private Label cellText(String text, double fontSize, String color, double maxWidth) {
        double size = fontSize;
        if (maxWidth > 0 && text != null && !text.isEmpty()) {
            while (size > 6 && textWidthOf(text, size) > maxWidth) size -= 0.5;
        }
        return cellText(text, size, color);
    }

    /**
     * Uses the laid-out grid width if known, otherwise the 547-pixel inner page width. Example: 3
     * columns at 547 give a cell cap of (547 - 32) / 3 ≈ 171.7.
     */
    private void applyAutoFitToGrid(GridPane grid, ExerciseConfig cfg) {
        int cols = Math.max(1, cfg.getColumns());
        double gridW = grid.getWidth();
        if (gridW <= 0) {
            grid.applyCss();
            grid.layout();
            gridW = grid.getWidth();
        }
        if (gridW <= 0) {
            gridW = A4_WIDTH - PAGE_PAD_H * 2;
        }
        double colW = (gridW - (cols - 1) * GRID_HGAP) / cols;
        for (Node n : grid.getChildren()) {
            if (n instanceof HBox box) {
                box.setMinWidth(0);
                // The cap is never below 10, and any horizontal scaling is reset.
                box.setMaxWidth(Math.max(10, colW));
                box.setScaleX(1.0);
            }
        }
    }

    /**
     * Height shared by every fixed slot and answer box, so all the cells in a row align.
     */
    private static final double ANSWER_BOX_H = 18;

    private StackPane buildAnswerSlot(ExerciseConfig cfg, String answer, double width, double fontSize) {
        return buildAnswerSlot(cfg, answer, width, fontSize, Pos.CENTER);
    }

    /**
     * Builds the blank or answer slot in the configured style. UNDERLINE shows either the answer
     * or a bottom line, PAREN shows "(  )" or "(answer)", GRID adds a 1-pixel border, and NONE is
     * empty unless there is an answer.
     */
    private StackPane buildAnswerSlot(ExerciseConfig cfg, String answer, double width, double fontSize, Pos align) {
        StackPane slot = fixedSlot(null, width);
        boolean showAnswer = answer != null;
        switch (cfg.getAnswerBoxStyle()) {
            case UNDERLINE -> {
                if (showAnswer) {
                    slot.getChildren().add(cellText(answer, fontSize, TEXT_COLOR, width));
                } else {
                    slot.getChildren().add(answerUnderline(width));
                    // A null alignment is treated as centered, and the underline is anchored to
                    // the bottom edge on the matching side.
                    Pos h = align == null ? Pos.CENTER : align;
                    StackPane.setAlignment(slot.getChildren().get(0),
                            h == Pos.CENTER_RIGHT ? Pos.BOTTOM_RIGHT : (h == Pos.CENTER_LEFT ? Pos.BOTTOM_LEFT : Pos.BOTTOM_CENTER));
                }
            }
            case PAREN -> slot.getChildren().add(cellText(showAnswer ? "(" + answer + ")" : "(  )", fontSize, TEXT_COLOR, width));
            case GRID -> {
                slot.setBorder(new Border(new BorderStroke(Color.web("#666666"), BorderStrokeStyle.SOLID, CornerRadii.EMPTY, new BorderWidths(1))));
                // In the GRID style the answer uses a font one point smaller, with a floor of 8,
                // and is not shrunk to the slot width.
                if (showAnswer) slot.getChildren().add(cellText(answer, Math.max(8, fontSize - 1), TEXT_COLOR));
            }
            case NONE -> {
                if (showAnswer) slot.getChildren().add(cellText(answer, fontSize, TEXT_COLOR, width));
            }
            default -> { }
        }
        return slot;
    }

    /**
     * The line is 4 pixels shorter than its slot but never shorter than 12.
     */
    private Line answerUnderline(double slotWidth) {
        Line line = new Line(0, 0, Math.max(12, slotWidth - 4), 0);
        line.setStroke(Color.web("#222222"));
        line.setStrokeWidth(1);
        line.setStrokeLineCap(StrokeLineCap.BUTT);
        return line;
    }

    /**
     * A white fill replaces transparent areas in the image, and passing null lets JavaFX allocate
     * an image of the node's size.
     */
    public WritableImage snapshot(Node node) {
        SnapshotParameters params = new SnapshotParameters();
        params.setFill(Color.WHITE);
        return node.snapshot(params, null);
    }
}
