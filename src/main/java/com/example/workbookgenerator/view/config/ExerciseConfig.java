/*
 * Settings of a math workbook page: operation, number range label (an ExerciseRange label),
 * problem count, columns, mode, answer box style, and what the page shows. The five info fields
 * are properties so that the settings panel can bind its check boxes to them.
 */
package com.example.workbookgenerator.view.config;

public class ExerciseConfig extends InfoFieldsConfig {

    public enum Operation {
        ADD, SUBTRACT, MULTIPLY, DIVIDE, MIXED
    }

    /** CALCULATION leaves the result blank; FILL_BLANK prints the result and leaves one operand blank. */
    public enum Mode {
        CALCULATION, FILL_BLANK
    }

    public enum AnswerBoxStyle {
        UNDERLINE, PAREN, GRID, NONE
    }

    private Operation operation = Operation.ADD;
    private String numberRange = "10以内";
    private int count = 30;
    private int columns = 3;
    private Mode mode = Mode.CALCULATION;
    private AnswerBoxStyle answerBoxStyle = AnswerBoxStyle.UNDERLINE;
    private boolean showQuestionNumber = true;
    private boolean showAnswers;
    private boolean showBorder;

    public Operation getOperation() {
        return operation;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    public String getNumberRange() {
        return numberRange;
    }

    public void setNumberRange(String numberRange) {
        this.numberRange = numberRange;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public AnswerBoxStyle getAnswerBoxStyle() {
        return answerBoxStyle;
    }

    public void setAnswerBoxStyle(AnswerBoxStyle answerBoxStyle) {
        this.answerBoxStyle = answerBoxStyle;
    }

    public boolean isShowQuestionNumber() {
        return showQuestionNumber;
    }

    public void setShowQuestionNumber(boolean showQuestionNumber) {
        this.showQuestionNumber = showQuestionNumber;
    }

    public boolean isShowAnswers() {
        return showAnswers;
    }

    public void setShowAnswers(boolean showAnswers) {
        this.showAnswers = showAnswers;
    }

    public boolean isShowBorder() {
        return showBorder;
    }

    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
    }
}
