/*
 * Finds how many grid rows of exercise cells fit on one A4 page. It builds, off screen, the parts
 * of a real page (title, the info row from the renderer's builder, one row of cells from the
 * renderer's cell builder, footer), lays them out with CSS applied, and divides the height left
 * for the grid by the measured row height plus the smallest row gap.
 */
package com.example.workbookgenerator.render;

import com.example.workbookgenerator.exercise.ExerciseProblem;
import com.example.workbookgenerator.view.config.ExerciseConfig;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class PaginationCalculator {
    /** The page's child spacing, the grid's top and bottom padding and its smallest row gap, as the renderer sets them. */
    private static final double PAGE_SPACING = 10;
    private static final double GRID_PAD = 20 + 6;
    private static final double MIN_VGAP = 2;

    /**
     * Rows that fit, at least 1 and at most targetRows. An empty problem list measures a row of
     * one sample problem.
     */
    public int measureRowsPerPage(int cols, String templateName, ExerciseConfig cfg, List<ExerciseProblem> problems,
                                  Function<ExerciseConfig, Node> infoRowBuilder,
                                  BiFunction<ExerciseProblem, ExerciseConfig, Node> cellBuilder,
                                  int targetRows) {
        Label title = new Label(templateName == null ? "" : templateName);
        title.setStyle("-fx-font-size: 22px; -fx-font-weight: bold; -fx-padding: 18 0 0 0;");
        Node info = infoRowBuilder.apply(cfg);
        HBox row = new HBox();
        int n = Math.max(1, cols);
        for (int c = 0; c < n; c++) {
            ExerciseProblem p = problems.isEmpty()
                    ? new ExerciseProblem(1, 8, 8, "+", 16, false)
                    : problems.get(Math.min(c, problems.size() - 1));
            row.getChildren().add(cellBuilder.apply(p, cfg));
        }
        Label footer = new Label("第1页");
        footer.setPadding(new Insets(0, 0, 6, 0));
        footer.setStyle("-fx-text-fill: #999999; -fx-font-size: 12px;");

        VBox probe = new VBox(title, info, row, footer);
        new Scene(new Group(probe));
        probe.applyCss();
        probe.layout();

        double reserved = title.prefHeight(-1) + info.prefHeight(-1) + footer.prefHeight(-1)
                + PAGE_SPACING * 3 + GRID_PAD;
        double rowH = Math.max(1, row.prefHeight(-1));
        double available = ExercisePageRenderer.A4_HEIGHT - reserved;
        int fit = (int) Math.floor((available + MIN_VGAP) / (rowH + MIN_VGAP));
        return Math.max(1, Math.min(targetRows, fit));
    }
}
