/*
 * The math workbook page (加法 / 减法 / 乘法 / 除法 / 加减混合 and 九九乘法表): settings beside a
 * scrolling preview of A4 pages. The settings live in an ExerciseConfig kept by
 * TemplateConfigStateStore while the user stays in math. 生成题目 runs ExerciseGenerator and
 * ExercisePageRenderer again; 九九乘法表 lays out the 45 facts of the table with the same cells.
 */
package com.example.workbookgenerator.view;

import com.example.workbookgenerator.exercise.ExerciseGenerator;
import com.example.workbookgenerator.exercise.ExerciseProblem;
import com.example.workbookgenerator.exercise.ExerciseRange;
import com.example.workbookgenerator.render.ExercisePageRenderer;
import com.example.workbookgenerator.render.PaginationCalculator;
import com.example.workbookgenerator.view.config.ExerciseConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.springframework.stereotype.Component;

/**
 * setTemplateName must run before initializeData, because generate and renderPages read the
 * config, which stays null until then.
 */
@Component
public class TemplateConfigView {
    private static final String MULTIPLICATION_TABLE = "九九乘法表";
    /**
     * Index i must match ExerciseConfig.Mode constant i, because the combo box selects by ordinal
     * and applies the choice with values()[i].
     */
    private static final List<String> MODES = List.of("计算模式", "填空模式");
    /**
     * As with MODES, the list order must match the order of the ExerciseConfig.AnswerBoxStyle
     * constants.
     */
    private static final List<String> BOX_STYLES = List.of("下划线", "括号", "方格", "无");

    @FXML
    private SplitPane mainSplitPane;
    @FXML
    private ScrollPane previewScrollPane;
    @FXML
    private VBox previewContentWrapper;
    @FXML
    private VBox configContent;
    @FXML
    private VBox actionBarContainer;

    private String workbookType;
    private String templateName;
    private ExerciseConfig config;
    /**
     * Empty until the first generate and kept afterwards, so print re-renders the same problems
     * with whatever display settings are current.
     */
    private List<ExerciseProblem> problems = List.of();

    private final ExerciseGenerator generator = new ExerciseGenerator();
    private final ExercisePageRenderer renderer = new ExercisePageRenderer(new PaginationCalculator());

    @FXML
    public void initialize() {
        mainSplitPane.setDividerPositions(0.7);
    }

    public void setWorkbookType(String workbookType) {
        this.workbookType = workbookType;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
        // The table keeps its own settings, so the range and answers it needs leave the shared ones alone.
        config = isMultiplicationTable() ? new ExerciseConfig()
                : TemplateConfigStateStore.getOrCreateMathConfig(ExerciseConfig::new);
        // The operation always comes from the template name and overwrites what the shared config
        // held from the previous math template.
        config.setOperation(operationFor(templateName));
        List<String> labels = rangeLabels(config.getOperation());
        // Switching families can leave behind a range from the other family; e.g. moving from 加法
        // to 乘法 finds an ADD_SUB_ label that is not in the MUL_ list and resets the range to the
        // first MUL_ label.
        if (!labels.contains(config.getNumberRange())) {
            config.setNumberRange(labels.getFirst());
        }
        if (isMultiplicationTable()) {
            // Set after the family check, so the table's fixed range replaces whatever that check
            // chose.
            config.setNumberRange(ExerciseRange.MUL_1X1.label());
            config.setShowAnswers(true);
        }
        buildUi();
    }

    /** Generates the problems and shows their pages. */
    public void initializeData() {
        generate();
    }

    /**
     * The first match wins, and 混合 is tested first, so a mixed name that also contains 减法 still
     * gives MIXED. 九九乘法表 gives MULTIPLY, and a null or unmatched name gives ADD.
     */
    static ExerciseConfig.Operation operationFor(String templateName) {
        String name = templateName == null ? "" : templateName;
        if (name.contains("混合")) return ExerciseConfig.Operation.MIXED;
        if (name.contains("减法")) return ExerciseConfig.Operation.SUBTRACT;
        if (name.contains("乘法")) return ExerciseConfig.Operation.MULTIPLY;
        if (name.contains("除法")) return ExerciseConfig.Operation.DIVIDE;
        return ExerciseConfig.Operation.ADD;
    }

    /** The range labels of the operation's family, in ExerciseRange order. */
    static List<String> rangeLabels(ExerciseConfig.Operation op) {
        // MIXED, ADD and SUBTRACT all share the ADD_SUB_ family; the match uses the enum constant
        // names, not their labels.
        String prefix = switch (op) {
            case MULTIPLY -> "MUL_";
            case DIVIDE -> "DIV_";
            default -> "ADD_SUB_";
        };
        return Arrays.stream(ExerciseRange.values())
                .filter(r -> r.name().startsWith(prefix))
                .map(ExerciseRange::label)
                .toList();
    }

    private boolean isMultiplicationTable() {
        return MULTIPLICATION_TABLE.equals(templateName);
    }

    private void generate() {
        // The table ignores the range and count settings and always takes the fixed table
        // problems.
        problems = isMultiplicationTable()
                ? ExerciseGenerator.multiplicationTable()
                : generator.generate(config.getOperation(), config.getNumberRange(), config.getCount());
        // Only this method, called from initializeData and the 生成题目 button, redraws the preview;
        // other settings edits update the config and wait for the next generate.
        previewContentWrapper.getChildren().setAll(renderPages());
    }

    private List<VBox> renderPages() {
        return renderer.renderPages(templateName, config, problems);
    }

    private void buildUi() {
        configContent.getChildren().clear();
        actionBarContainer.getChildren().clear();

        Label title = new Label(templateName);
        title.getStyleClass().add("config-title");

        ComboBox<String> range = new ComboBox<>();
        range.getItems().setAll(rangeLabels(config.getOperation()));
        range.setValue(config.getNumberRange());
        // The range and count controls write to the config at once, but new problems appear only
        // after the next generate.
        range.setOnAction(e -> config.setNumberRange(range.getValue()));

        TextField count = new TextField(String.valueOf(config.getCount()));
        // Allows 0 to 4 digits, so the text is always empty or a number from 0 to 9999; an empty
        // field is stored as a count of 0.
        count.setTextFormatter(new TextFormatter<String>(c -> c.getControlNewText().matches("\\d{0,4}") ? c : null));
        count.textProperty().addListener((obs, o, n) -> config.setCount(n.isEmpty() ? 0 : Integer.parseInt(n)));
        // For the table these are locked, because generate never reads them in that case.
        range.setDisable(isMultiplicationTable());
        count.setDisable(isMultiplicationTable());

        ComboBox<Integer> columns = new ComboBox<>();
        columns.getItems().setAll(1, 2, 3, 4, 5);
        columns.setValue(config.getColumns());
        columns.setOnAction(e -> config.setColumns(columns.getValue()));

        // The empty onChange means a mode or box-style change shows in the preview only after
        // generate; print picks it up at once because it re-renders.
        ComboBox<String> mode = PageActions.choice(MODES, config.getMode().ordinal(),
                i -> config.setMode(ExerciseConfig.Mode.values()[i]), () -> { });
        ComboBox<String> boxStyle = PageActions.choice(BOX_STYLES, config.getAnswerBoxStyle().ordinal(),
                i -> config.setAnswerBoxStyle(ExerciseConfig.AnswerBoxStyle.values()[i]), () -> { });

        CheckBox number = check("显示题号", config.isShowQuestionNumber(), config::setShowQuestionNumber);
        CheckBox answers = check("显示答案", config.isShowAnswers(), config::setShowAnswers);
        CheckBox border = check("显示边框", config.isShowBorder(), config::setShowBorder);

        // Info field changes likewise leave the preview as it is until the next generate.
        FlowPane info = PageActions.infoFields(config, () -> { });

        Button generateBtn = new Button("生成题目");
        generateBtn.getStyleClass().add("action-generate");
        generateBtn.setMaxWidth(Double.MAX_VALUE);
        generateBtn.setOnAction(e -> generate());

        configContent.getChildren().addAll(title,
                PageActions.field("数字范围", range), PageActions.field("题目数量", count), PageActions.field("列数", columns),
                PageActions.field("题目模式", mode), PageActions.field("答题框样式", boxStyle),
                new FlowPane(10, 6, number, answers, border), PageActions.field("信息栏", info), generateBtn);

        VBox actionBar = PageActions.createActionBar();
        actionBarContainer.getChildren().add(actionBar);
        // Print renders from the current config and problems, so it can differ from a preview that
        // has not been refreshed; export takes exactly what is on screen.
        PageActions.wire(actionBar, this::renderPages, this::currentPages, this::stage);
    }

    /**
     * Each toggle writes straight into the config through onChange and redraws nothing.
     */
    private static CheckBox check(String text, boolean value, Consumer<Boolean> onChange) {
        CheckBox box = new CheckBox(text);
        box.setSelected(value);
        box.selectedProperty().addListener((obs, o, n) -> onChange.accept(n));
        return box;
    }

    private List<VBox> currentPages() {
        List<VBox> pages = new ArrayList<>();
        for (Node n : previewContentWrapper.getChildren()) {
            if (n instanceof VBox v) pages.add(v);
        }
        return pages;
    }

    private Stage stage() {
        // Null until the preview is in a scene, and that null is passed to the export and print
        // calls as the owner.
        return previewContentWrapper.getScene() == null ? null : (Stage) previewContentWrapper.getScene().getWindow();
    }
}
