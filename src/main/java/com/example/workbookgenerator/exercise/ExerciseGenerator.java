/*
 * Builds numbered arithmetic problems for one operation and one named range. generate resolves the
 * label through ExerciseRange into operand bounds and a result cap, then calls generateOne once
 * per index. generateOne picks the operator branch and hands off to buildAdd or buildSubtract, or
 * builds multiply and divide problems inline. Every branch draws from the single shared Random
 * through randInt. Problems are kept distinct by a signature of operator and operands, with a
 * bounded retry loop per index.
 */
package com.example.workbookgenerator.exercise;

import com.example.workbookgenerator.view.config.ExerciseConfig.Operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * 从范围配置随机生成题目内容。
 */
public class ExerciseGenerator {

    /**
     * Shared by every draw; passing a seeded Random to the second constructor makes the whole
     * sequence repeatable.
     */
    private final Random random;

    public ExerciseGenerator() {
        this(new Random());
    }

    public ExerciseGenerator(Random random) {
        this.random = random;
    }

    /**
     * A null op falls back to ADD and an unknown label to the ten range. A count of zero yields an
     * empty list, and a negative count makes the ArrayList constructor throw. Indexes start at 1.
     */
    public List<ExerciseProblem> generate(Operation op, String rangeLabel, int count) {
        if (op == null) op = Operation.ADD;
        ExerciseRange range = ExerciseRange.fromLabel(rangeLabel);
        int[] bounds = ExerciseRange.boundsFor(op, range);
        int aMin = bounds[0];
        int aMax = bounds[1];
        int bMin = bounds[2];
        int bMax = bounds[3];
        int resultLimit = ExerciseRange.resultLimitFor(op, range);

        List<ExerciseProblem> problems = new ArrayList<>(count);
        Set<String> used = new HashSet<>();
        // Retry budget per problem: count 10 gives 300, and count 1 gives 60. It does not shrink
        // as the signature set fills, so small ranges asked for many problems reach the fallback.
        int maxAttempts = Math.max(60, count * 30);
        for (int i = 1; i <= count; i++) {
            ExerciseProblem picked = null;
            for (int attempt = 0; attempt < maxAttempts; attempt++) {
                ExerciseProblem candidate = generateOne(i, op, aMin, aMax, bMin, bMax, resultLimit);
                // add returns false when the signature is already used. The blank side is not part
                // of the signature, so the same numbers with a different blank still count as a
                // repeat.
                if (used.add(signature(candidate))) {
                    picked = candidate;
                    break;
                }
                // 记录最近一个候选作为兜底，尝试次数用尽时允许重复
                picked = candidate;
            }
            problems.add(picked);
        }
        return problems;
    }

    /**
     * The 45 facts of the multiplication table in its usual order, column by column: 1×1, 1×2,
     * 2×2, 1×3 … 9×9, with a never above b.
     */
    public static List<ExerciseProblem> multiplicationTable() {
        List<ExerciseProblem> facts = new ArrayList<>(45);
        for (int b = 1; b <= 9; b++) {
            for (int a = 1; a <= b; a++) {
                facts.add(new ExerciseProblem(facts.size() + 1, a, b, "×", a * b, false));
            }
        }
        return facts;
    }

    private static String signature(ExerciseProblem p) {
        return p.operator() + "|" + p.a() + "|" + p.b();
    }

    private ExerciseProblem generateOne(int index, Operation op,
                                        int aMin, int aMax, int bMin, int bMax, int resultLimit) {
        boolean blankLeft = random.nextBoolean();
        if (op == Operation.MIXED) {
            // +/- 各占 50%
            boolean plus = random.nextBoolean();
            if (plus) {
                return buildAdd(index, aMin, aMax, bMin, bMax, resultLimit, blankLeft);
            } else {
                return buildSubtract(index, aMin, aMax, bMin, bMax, resultLimit, blankLeft);
            }
        }
        if (op == Operation.DIVIDE) {
            // The divisor is clamped to at least 1, and the dividend is built as b times a
            // quotient k, so every division is exact. loK is ceil(aMin / b) and hiK is floor(aMax
            // / b); for 10..99 with b = 7, loK = 2 and hiK = 14, so a ranges 14..98.
            int b = Math.max(1, randInt(bMin, bMax));
            int loK = (aMin + b - 1) / b;
            int hiK = aMax / b;
            // Taken only when no multiple of b lies in [aMin, aMax]. The smallest multiple at or
            // above aMin is used, with the quotient at least 1, and it may exceed aMax.
            if (hiK < loK) {
                loK = Math.max(1, loK);
                int a = b * loK;
                return new ExerciseProblem(index, a, b, "÷", loK, blankLeft);
            }
            int k = randInt(loK, hiK);
            int a = b * k;
            return new ExerciseProblem(index, a, b, "÷", k, blankLeft);
        }
        if (op == Operation.MULTIPLY) {
            // Operands are clamped to at least 1; with the shown bounds the product peaks at 99 ×
            // 999 = 98901.
            int a = Math.max(1, randInt(aMin, aMax));
            int b = Math.max(1, randInt(bMin, bMax));
            return new ExerciseProblem(index, a, b, "×", a * b, blankLeft);
        }
        if (op == Operation.SUBTRACT) {
            return buildSubtract(index, aMin, aMax, bMin, bMax, resultLimit, blankLeft);
        }
        // ADD
        return buildAdd(index, aMin, aMax, bMin, bMax, resultLimit, blankLeft);
    }

    private ExerciseProblem buildAdd(int index, int aMin, int aMax, int bMin, int bMax,
                                     int resultLimit, boolean blankLeft) {
        // Caps a at limit - 1 so b can still be 1, then caps b at limit - a so the sum stays
        // within the limit while bMin is 1. For the ten range, a is in 1..9, and a = 7 gives b in
        // 1..3 with sums 8..10. Each upper bound is raised to its lower bound when the cap falls
        // below it.
        int realLimit = Math.max(2, resultLimit);

        int loA = Math.max(1, aMin);
        int hiA = Math.max(loA, Math.min(aMax, realLimit - 1));
        int a = randInt(loA, hiA);

        int loB = Math.max(1, bMin);
        int hiB = Math.max(loB, Math.min(bMax, realLimit - a));
        int b = randInt(loB, hiB);

        return new ExerciseProblem(index, a, b, "+", a + b, blankLeft);
    }

    private ExerciseProblem buildSubtract(int index, int aMin, int aMax, int bMin, int bMax,
                                          int resultLimit, boolean blankLeft) {
        int realLimit = Math.max(2, resultLimit);

        // 先决定被减数 a（不超过上界且不小于下界），再决定减数 b，保证结果不负
        int loA = Math.max(2, aMin);
        int hiA = Math.max(loA, Math.min(aMax, realLimit));
        int a = randInt(loA, hiA);

        // With a at least 2 and b at most a - 1, the difference is at least 1; for range 20, a =
        // 13 gives b in 1..12.
        int loB = Math.max(1, bMin);
        int hiB = Math.max(loB, Math.min(bMax, a - 1));
        int b = randInt(loB, hiB);

        return new ExerciseProblem(index, a, b, "-", a - b, blankLeft);
    }

    /**
     * Inclusive at both ends; an empty or single-value range returns min without consuming a
     * random value.
     */
    private int randInt(int min, int max) {
        if (max <= min) return min;
        return min + random.nextInt(max - min + 1);
    }
}
