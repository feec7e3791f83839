/*
 * Settings of an English workbook page: the letters, words or phonetic symbols (content) or the
 * article, how the copies are traced, the font, the ruling and the info fields of the header.
 * traceOpacity is a percentage.
 */
package com.example.workbookgenerator.view.config;

/**
 * Plain fields with getters and setters and no range checks. The English settings panel keeps the
 * values in bounds: emptyLines 0 to 5, traceCount 0 to 20 and traceOpacity 0 to 100.
 */
public class EnglishConfig extends InfoFieldsConfig {

    /**
     * EnglishConfigUiFactory turns the index of a choice box into a constant with values()[i], and
     * shows the current constant through ordinal(). Each enum here must therefore keep the same
     * length and order as its label list there (FONTS for this one).
     */
    public enum FontStyle {
        FONT1, FONT2, FONT3, FONT4
    }

    /**
     * Matched by position with TRACE_MODES in the panel: index 0 is NONE, 1 is HALF and 2 is FULL.
     */
    public enum TraceMode {
        NONE, HALF, FULL
    }

    public enum LineColor {
        GREEN, RED, BLUE, BLACK
    }

    public enum GridStyle {
        SINGLE_LINE, THREE_LINES_WITH_DOT, FOUR_LINES
    }

    /**
     * Used only for article templates, where the panel shows it in place of TraceMode.
     */
    public enum ArticlePracticeType {
        TRACE, COPY
    }

    /**
     * Article templates edit articleContent and all others edit content, so switching templates
     * leaves the other text untouched.
     */
    private String content = "";
    private String articleContent = "";
    /**
     * Both default to 0. The panel shows traceCount only for word and phonetic templates.
     */
    private int emptyLines;
    private int traceCount;
    private TraceMode traceMode = TraceMode.NONE;
    /**
     * A whole-number percentage, default 30, written by the panel's 0 to 100 slider.
     */
    private int traceOpacity = 30;
    private FontStyle fontStyle = FontStyle.FONT1;
    private LineColor lineColor = LineColor.GREEN;
    private GridStyle gridStyle = GridStyle.FOUR_LINES;
    private ArticlePracticeType articlePracticeType = ArticlePracticeType.TRACE;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getArticleContent() {
        return articleContent;
    }

    public void setArticleContent(String articleContent) {
        this.articleContent = articleContent;
    }

    public int getEmptyLines() {
        return emptyLines;
    }

    public void setEmptyLines(int emptyLines) {
        this.emptyLines = emptyLines;
    }

    public int getTraceCount() {
        return traceCount;
    }

    public void setTraceCount(int traceCount) {
        this.traceCount = traceCount;
    }

    public TraceMode getTraceMode() {
        return traceMode;
    }

    public void setTraceMode(TraceMode traceMode) {
        this.traceMode = traceMode;
    }

    public int getTraceOpacity() {
        return traceOpacity;
    }

    public void setTraceOpacity(int traceOpacity) {
        this.traceOpacity = traceOpacity;
    }

    public FontStyle getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(FontStyle fontStyle) {
        this.fontStyle = fontStyle;
    }

    public LineColor getLineColor() {
        return lineColor;
    }

    public void setLineColor(LineColor lineColor) {
        this.lineColor = lineColor;
    }

    public GridStyle getGridStyle() {
        return gridStyle;
    }

    public void setGridStyle(GridStyle gridStyle) {
        this.gridStyle = gridStyle;
    }

    public ArticlePracticeType getArticlePracticeType() {
        return articlePracticeType;
    }

    public void setArticlePracticeType(ArticlePracticeType articlePracticeType) {
        this.articlePracticeType = articlePracticeType;
    }
}
