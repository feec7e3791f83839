/*
 * One numbered arithmetic problem: a operator b = result. blankLeft tells the fill-the-blank mode
 * which operand is left empty (a when true, b when false).
 */
package com.example.workbookgenerator.exercise;

public record ExerciseProblem(int index, int a, int b, String operator, int result, boolean blankLeft) {
}
