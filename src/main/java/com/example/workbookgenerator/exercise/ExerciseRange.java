/*
 * Names the selectable ranges by their display labels and turns a range plus an operation into the
 * operand bounds and result cap that ExerciseGenerator reads. Labels are resolved with fromLabel,
 * and boundsFor and resultLimitFor then switch on the range within the operation's family. Range
 * and operation are independent inputs. A range from another family hits the default case, which
 * gives the smallest range of the operation's own family, and null or unknown input resolves to
 * ADD_SUB_MIX_10.
 */
package com.example.workbookgenerator.exercise;

import com.example.workbookgenerator.view.config.ExerciseConfig.Operation;

public enum ExerciseRange {
    ADD_SUB_MIX_10("10以内"),
    ADD_SUB_MIX_20("20以内"),
    ADD_SUB_MIX_50("50以内"),
    ADD_SUB_MIX_100("100以内"),
    ADD_SUB_MIX_1000("1000以内"),

    MUL_1X1("1位数×1位数"),
    MUL_1X2("1位数×2位数"),
    MUL_1X3("1位数×3位数"),
    MUL_2X2("2位数×2位数"),
    MUL_2X3("2位数×3位数"),

    DIV_2D_1D("2位数÷1位数"),
    DIV_3D_1D("3位数÷1位数"),
    DIV_3D_2D("3位数÷2位数"),
    DIV_4D_1D("4位数÷1位数"),
    DIV_4D_2D("4位数÷2位数"),
    DIV_4D_3D("4位数÷3位数");

    private final String label;

    ExerciseRange(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    /**
     * Exact, case-sensitive match on the label text; null or no match gives ADD_SUB_MIX_10 rather
     * than an exception.
     */
    public static ExerciseRange fromLabel(String label) {
        if (label == null) return ADD_SUB_MIX_10;
        for (ExerciseRange r : values()) {
            if (r.label.equals(label)) return r;
        }
        return ADD_SUB_MIX_10;
    }

    /**
     * 返回 [aMin, aMax, bMin, bMax]。
     * 对于 ADD_SUB_MIX_*，表示数字范围的绝对上下界（由 buildAdd/buildSubtract 做结果约束）。
     * 对于 MULTIPLY/DIVIDE，表示两个操作数的取值范围。
     */
    public static int[] boundsFor(Operation op, ExerciseRange range) {
        if (range == null) range = ADD_SUB_MIX_10;
        if (op == Operation.MULTIPLY) {
            switch (range) {
                case MUL_1X1: return new int[]{1, 9, 1, 9};
                case MUL_1X2: return new int[]{1, 9, 10, 99};
                case MUL_1X3: return new int[]{1, 9, 100, 999};
                case MUL_2X2: return new int[]{10, 99, 10, 99};
                case MUL_2X3: return new int[]{10, 99, 100, 999};
                // Reached for any range outside the multiply group, such as an add/subtract label
                // paired with MULTIPLY.
                default: return new int[]{1, 9, 1, 9};
            }
        }
        if (op == Operation.DIVIDE) {
            // [被除数 a 取值 min, max, 除数 b 取值 min, max]
            switch (range) {
                // Divisors start at 2, so one-digit divisors never produce division by 1.
                case DIV_2D_1D: return new int[]{10, 99, 2, 9};
                case DIV_3D_1D: return new int[]{100, 999, 2, 9};
                case DIV_3D_2D: return new int[]{100, 999, 10, 99};
                case DIV_4D_1D: return new int[]{1000, 9999, 2, 9};
                case DIV_4D_2D: return new int[]{1000, 9999, 10, 99};
                case DIV_4D_3D: return new int[]{1000, 9999, 100, 999};
                default: return new int[]{10, 99, 2, 9};
            }
        }
        // ADD_SUB_MIX
        switch (range) {
            // Both operands share the same span here. The sum or difference is kept within range
            // by the cap from resultLimitFor, applied in the generator's add and subtract
            // builders.
            case ADD_SUB_MIX_10: return new int[]{1, 10, 1, 10};
            case ADD_SUB_MIX_20: return new int[]{1, 20, 1, 20};
            case ADD_SUB_MIX_50: return new int[]{1, 50, 1, 50};
            case ADD_SUB_MIX_100: return new int[]{1, 100, 1, 100};
            case ADD_SUB_MIX_1000: return new int[]{1, 1000, 1, 1000};
            default: return new int[]{1, 10, 1, 10};
        }
    }

    public static int resultLimitFor(Operation op, ExerciseRange range) {
        // Checked before the null fallback, so multiply and divide always get an effectively
        // unbounded cap, which their generator branches do not use.
        if (op == Operation.MULTIPLY || op == Operation.DIVIDE) return Integer.MAX_VALUE;
        if (range == null) range = ADD_SUB_MIX_10;
        switch (range) {
            case ADD_SUB_MIX_10: return 10;
            case ADD_SUB_MIX_20: return 20;
            case ADD_SUB_MIX_50: return 50;
            case ADD_SUB_MIX_100: return 100;
            case ADD_SUB_MIX_1000: return 1000;
            default: return 10;
        }
    }
}
