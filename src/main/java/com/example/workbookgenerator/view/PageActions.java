/*
 * The action bar under the settings of every workbook page: a row of 打印, a gap and 导出 (whose
 * menu offers PNG and PDF), as EnglishTemplateConfigController reads it. wire joins the buttons of
 * the math, Chinese and blank pages to ExportPrintService: print gets freshly rendered pages,
 * because printing moves the nodes into its own wrapper; export takes the pages on show.
 * infoFields, field and choice are the settings controls that every panel shares.
 */
package com.example.workbookgenerator.view;

import com.example.workbookgenerator.export.ExportPrintService;
import com.example.workbookgenerator.view.config.InfoFieldsConfig;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.beans.property.BooleanProperty;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public final class PageActions {
    private PageActions() {
    }

    public static VBox createActionBar() {
        Button print = new Button("打印");
        print.getStyleClass().add("action-print");
        print.setMaxWidth(Double.MAX_VALUE);
        Region gap = new Region();
        gap.setMinWidth(12);
        Button export = new Button("导出");
        export.getStyleClass().add("action-export");
        export.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(print, Priority.ALWAYS);
        HBox.setHgrow(export, Priority.ALWAYS);
        HBox row = new HBox(print, gap, export);
        row.setAlignment(Pos.CENTER);
        VBox bar = new VBox(row);
        bar.getStyleClass().add("action-bar");
        return bar;
    }

    public static void wire(VBox actionBar, Supplier<List<VBox>> printPages, Supplier<List<VBox>> shownPages,
                            Supplier<Stage> owner) {
        HBox row = (HBox) actionBar.getChildren().get(0);
        Button print = (Button) row.getChildren().get(0);
        Button export = (Button) row.getChildren().get(2);
        ExportPrintService service = new ExportPrintService();
        print.setOnAction(e -> service.printPages(printPages.get(), owner.get()));
        ContextMenu menu = new ContextMenu();
        MenuItem png = new MenuItem("导出PNG");
        MenuItem pdf = new MenuItem("导出PDF");
        png.setOnAction(e -> service.exportAsPng(shownPages.get(), owner.get()));
        pdf.setOnAction(e -> service.exportAsPdf(shownPages.get(), owner.get()));
        menu.getItems().addAll(png, pdf);
        export.setOnAction(e -> {
            if (menu.isShowing()) menu.hide();
            else menu.show(export, Side.TOP, 0, 0);
        });
    }

    /** Check boxes bound to the five info fields; each change also runs onChange. */
    public static FlowPane infoFields(InfoFieldsConfig cfg, Runnable onChange) {
        return new FlowPane(10, 6,
                infoBox("班级", cfg.showClassProperty(), onChange), infoBox("姓名", cfg.showNameProperty(), onChange),
                infoBox("学号", cfg.showStudentIdProperty(), onChange), infoBox("日期", cfg.showDateProperty(), onChange),
                infoBox("得分", cfg.showScoreProperty(), onChange));
    }

    private static CheckBox infoBox(String text, BooleanProperty property, Runnable onChange) {
        CheckBox box = new CheckBox(text);
        box.setSelected(property.get());
        box.selectedProperty().addListener((obs, o, n) -> {
            property.set(n);
            onChange.run();
        });
        return box;
    }

    public static VBox field(String label, Node control) {
        Label l = new Label(label);
        l.getStyleClass().add("config-label");
        return new VBox(4, l, control);
    }

    public static ComboBox<String> choice(List<String> items, int selected, Consumer<Integer> apply, Runnable onChange) {
        ComboBox<String> box = new ComboBox<>();
        box.getItems().setAll(items);
        box.getSelectionModel().select(selected);
        box.setOnAction(e -> {
            apply.accept(box.getSelectionModel().getSelectedIndex());
            onChange.run();
        });
        return box;
    }
}
