/*
 * Shows the template choices for one workbook type as fixed-size clickable cards and hands the
 * chosen template to MainView. initialize fills two lookup tables keyed by "math", "chinese",
 * "english" and "blank". The caller then sets the type with setWorkbookType and calls
 * initializeData, which sets the two-part heading and rebuilds one card per template name.
 * createPreviewBody picks each card's preview: either a bundled image or a three-column grid of
 * sample items from getPreviewItems. Clicking a card looks up MainView from the Spring context and
 * passes it the current type and that card's name.
 */
package com.example.workbookgenerator.view;

import com.example.workbookgenerator.WorkbookGeneratorApplication;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;

import org.springframework.stereotype.Component;

/**
 * 输入作业类型，选项：数学，语文，英语，空白
 */
@Component
public class TemplateSelectionView {
    /**
     * Cards are locked to 270 by 320. The 320 is filled exactly by the 255-high preview area, the
     * 1-high divider and the 64-high name strip (255 + 1 + 64 = 320).
     */
    private static final double CARD_W = 270;
    private static final double CARD_H = 320;
    private static final double DIVIDER_H = 1;
    private static final double BOTTOM_H = 64;

    @FXML
    private Label titleLeft;

    @FXML
    private Label titleRight;

    @FXML
    private FlowPane templateFlowPane;

    /**
     * Key into both maps. While it is null, initializeData shows the fallback title and no cards.
     */
    private String workbookType;
    /**
     * Maps each type key to the ordered template names shown as cards.
     */
    private final Map<String, String[]> templateMap = new HashMap<>();
    /**
     * Maps each type key to a heading; the first space in the heading splits it between the left
     * and right title labels.
     */
    private final Map<String, String> titleMap = new HashMap<>();

    @FXML
    public void initialize() {
        initializeTemplateData();
        // With 270-wide cards, a 1160 wrap length fits at most four cards per row (4 × 270 = 1080,
        // while 5 × 270 = 1350). Any gap set elsewhere can only lower that number.
        templateFlowPane.setPrefWrapLength(1160);
        templateFlowPane.setMaxWidth(1160);
        templateFlowPane.setAlignment(Pos.TOP_CENTER);
    }

    private void initializeTemplateData() {
        // 数学模板
        templateMap.put("math", new String[] {
                "加法练习题", "减法练习题", "乘法练习题", "除法练习题", "加减混合运算", "九九乘法表"
        });
        // 语文模板
        templateMap.put("chinese", new String[] {
                "汉字描红字帖", "汉字描红拼音字帖", "汉字描红笔顺字帖", "汉字描红拼音笔顺字帖"
        });
        // 英语模板
        templateMap.put("english", new String[] {
                "英语字母字帖", "英语单词字帖", "英语文章字帖", "音标临摹字帖"
        });
        // 空白模板
        templateMap.put("blank", new String[] {
                "英语作业纸", "田字格作业纸", "田字格拼音作业纸", "米字格作业纸", "米字格拼音作业纸", "方格纸"
        });

        titleMap.put("math", "数学算式 一贴搞定");
        titleMap.put("chinese", "同步生字 规范书写");
        titleMap.put("english", "写好字母 拼好单词");
        titleMap.put("blank", "空白字帖 自由创作");
    }

    /**
     * Must be called before initializeData. Each card's click handler also reads the type later,
     * when the card is clicked.
     */
    public void setWorkbookType(String workbookType) {
        this.workbookType = workbookType;
    }

    public void initializeData() {
        String title = titleMap.getOrDefault(workbookType, "选择模板");
        // Splits only at the first space, so "数学算式 一贴搞定" gives "数学算式" on the left and "一贴搞定" on
        // the right. The fallback "选择模板" has no space, so the right label is set empty.
        String[] parts = title.split(" ", 2);
        titleLeft.setText(parts.length > 0 ? parts[0] : title);
        titleRight.setText(parts.length > 1 ? parts[1] : "");
        // Removes cards from any earlier type, so repeated calls don't pile up cards.
        templateFlowPane.getChildren().clear();

        // An unknown or null type leaves the pane empty.
        if (templateMap.containsKey(workbookType)) {
            for (String template : templateMap.get(workbookType)) {
                VBox templateCard = createTemplateCard(template);
                templateFlowPane.getChildren().add(templateCard);
            }
        }
    }

    /**
     * Stacks three parts: a fixed 255-high preview area, a 1-high divider and a 64-high name
     * label. The template name appears both in the preview title and in the bottom strip.
     */
    private VBox createTemplateCard(String templateName) {
        VBox card = new VBox();
        card.getStyleClass().add("tpl-card");
        card.setPrefWidth(CARD_W);
        card.setMinWidth(CARD_W);
        card.setMaxWidth(CARD_W);
        card.setPrefHeight(CARD_H);
        card.setMinHeight(CARD_H);
        card.setMaxHeight(CARD_H);

        VBox previewWrap = new VBox();
        previewWrap.getStyleClass().add("tpl-card-preview-wrap");
        previewWrap.setPrefHeight(255);
        previewWrap.setMinHeight(255);
        previewWrap.setMaxHeight(255);

        VBox previewInner = new VBox();
        previewInner.getStyleClass().add("tpl-card-preview-inner");
        // Lets the inner box fill the whole 255-high wrapper below nothing else.
        VBox.setVgrow(previewInner, Priority.ALWAYS);
        previewInner.setMaxHeight(Double.MAX_VALUE);

        // 内部标题
        Label innerTitle = new Label(templateName);
        innerTitle.getStyleClass().add("tpl-card-preview-title");
        innerTitle.setMaxWidth(Double.MAX_VALUE);
        innerTitle.setAlignment(Pos.CENTER);

        // 预览内容
        Node previewBody = createPreviewBody(templateName, previewWrap, innerTitle);

        previewInner.getChildren().addAll(innerTitle, previewBody);

        // 圆角裁剪
        Rectangle clip = new Rectangle();
        // The clip rectangle follows previewInner's size through bindings, so the 16-unit rounded
        // corners stay correct whenever the inner box is resized.
        clip.widthProperty().bind(previewInner.widthProperty());
        clip.heightProperty().bind(previewInner.heightProperty());
        clip.setArcWidth(16);
        clip.setArcHeight(16);
        previewInner.setClip(clip);

        previewWrap.getChildren().add(previewInner);

        VBox divider = new VBox();
        divider.getStyleClass().add("tpl-card-divider");
        divider.setMinHeight(DIVIDER_H);
        divider.setPrefHeight(DIVIDER_H);
        divider.setMaxHeight(DIVIDER_H);

        Label bottomName = new Label(templateName);
        bottomName.getStyleClass().add("tpl-card-bottom-name");
        bottomName.setMinHeight(BOTTOM_H);
        bottomName.setPrefHeight(BOTTOM_H);
        bottomName.setMaxHeight(BOTTOM_H);
        bottomName.setMaxWidth(Double.MAX_VALUE);
        bottomName.setAlignment(Pos.CENTER);

        card.getChildren().addAll(previewWrap, divider, bottomName);
        // 模板卡片点击事件
        card.setOnMouseClicked(event -> {
            // Reads workbookType at click time, not when the card was built, and fetches MainView
            // from the Spring context on every click.
            MainView mainView = WorkbookGeneratorApplication.getSpringContext().getBean(MainView.class);
            mainView.loadTemplateConfigView(workbookType, templateName);
        });
        return card;
    }

    /**
     * Math templates get an image for the multiplication-table name and a grid for every other
     * name. Other types use "/images/<name>.png" when that resource exists and fall back to the
     * same kind of grid otherwise.
     */
    private Node createPreviewBody(String templateName, VBox previewWrap, Label innerTitle) {
        // 如果是数学类型的模板
        if ("math".equals(workbookType)) {
            if ("九九乘法表".equals(templateName)) {
                // Loaded from the classpath at a fixed width of 218, with the height following the
                // image's aspect ratio.
                Image img = new Image(getClass().getResourceAsStream("/images/jiujiu.png"));
                ImageView iv = new ImageView(img);
                iv.getStyleClass().add("tpl-card-preview-img");
                iv.setPreserveRatio(true);
                iv.setFitWidth(218);
                return iv;
            } else {
                GridPane grid = new GridPane();
                grid.getStyleClass().add("tpl-card-preview-grid");
                grid.setHgap(10);
                grid.setVgap(6);
                grid.setAlignment(Pos.CENTER);

                // The three column constraints are identical: each column grows and centres its
                // cell, so the columns share extra width equally.
                ColumnConstraints c0 = new ColumnConstraints();
                c0.setHgrow(Priority.ALWAYS);
                c0.setFillWidth(true);
                c0.setHalignment(HPos.CENTER);

                ColumnConstraints c1 = new ColumnConstraints();
                c1.setHgrow(Priority.ALWAYS);
                c1.setFillWidth(true);
                c1.setHalignment(HPos.CENTER);

                ColumnConstraints c2 = new ColumnConstraints();
                c2.setHgrow(Priority.ALWAYS);
                c2.setFillWidth(true);
                c2.setHalignment(HPos.CENTER);
                grid.getColumnConstraints().addAll(c0, c1, c2);

                String[] items = getPreviewItems(templateName);
                for (int i = 0; i < items.length; i++) {
                    // Items fill the grid row by row, three per row: index i goes to row i / 3 and
                    // column i % 3. For example, index 7 lands in row 2, column 1, and 18 items
                    // make six rows.
                    int row = i / 3;
                    int col = i % 3;
                    Label cell = new Label(items[i]);
                    cell.getStyleClass().add("tpl-card-preview-cell");
                    cell.setMaxWidth(Double.MAX_VALUE);
                    cell.setAlignment(Pos.CENTER);
                    grid.add(cell, col, row);
                }
                return grid;
            }
        } else {
            // 其他类型模板优先显示图片
            String imagePath = "/images/" + templateName + ".png";
            // A null from getResource is the existence check, so a missing picture falls back to
            // the text grid instead of failing to load.
            if (getClass().getResource(imagePath) != null) {
                StackPane imageContainer = new StackPane();
                imageContainer.getStyleClass().add("tpl-card-preview-img-container");
                VBox.setVgrow(imageContainer, Priority.ALWAYS);
                // A zero minimum size lets the container shrink below the image's natural size
                // inside the fixed-height card.
                imageContainer.setMinSize(0, 0);
                imageContainer.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
                Image img = new Image(getClass().getResource(imagePath).toExternalForm());
                ImageView iv = new ImageView(img);
                iv.getStyleClass().add("tpl-card-preview-img");
                iv.setSmooth(true);
                iv.setPreserveRatio(true);
                imageContainer.setMaxWidth(Double.MAX_VALUE);
                imageContainer.setPrefWidth(218);
                // Fit width and height follow the container, and because the ratio is preserved,
                // the image scales to whichever limit is tighter.
                iv.fitWidthProperty().bind(imageContainer.widthProperty());
                iv.fitHeightProperty().bind(imageContainer.heightProperty());
                // Unmanaged, the view is left out of the container's size calculation, so the
                // bound fit size cannot push the container's own size back up.
                iv.setManaged(false);
                // The container places only managed children, so the view is centred by hand.
                iv.layoutXProperty().bind(Bindings.createDoubleBinding(
                        () -> (imageContainer.getWidth() - iv.getLayoutBounds().getWidth()) / 2,
                        imageContainer.widthProperty(), iv.layoutBoundsProperty()));
                iv.layoutYProperty().bind(Bindings.createDoubleBinding(
                        () -> (imageContainer.getHeight() - iv.getLayoutBounds().getHeight()) / 2,
                        imageContainer.heightProperty(), iv.layoutBoundsProperty()));
                StackPane.setAlignment(iv, Pos.CENTER);
                imageContainer.getChildren().add(iv);
                return imageContainer;
            } else {
                GridPane grid = new GridPane();
                grid.getStyleClass().add("tpl-card-preview-grid");
                grid.setHgap(10);
                grid.setVgap(6);
                grid.setAlignment(Pos.CENTER);

                ColumnConstraints c0 = new ColumnConstraints();
                c0.setHgrow(Priority.ALWAYS);
                c0.setFillWidth(true);
                c0.setHalignment(HPos.CENTER);

                ColumnConstraints c1 = new ColumnConstraints();
                c1.setHgrow(Priority.ALWAYS);
                c1.setFillWidth(true);
                c1.setHalignment(HPos.CENTER);

                ColumnConstraints c2 = new ColumnConstraints();
                c2.setHgrow(Priority.ALWAYS);
                c2.setFillWidth(true);
                c2.setHalignment(HPos.CENTER);
                grid.getColumnConstraints().addAll(c0, c1, c2);

                // Non-math names have no case in getPreviewItems, so this grid holds a single cell
                // containing the template name.
                String[] items = getPreviewItems(templateName);
                for (int i = 0; i < items.length; i++) {
                    int row = i / 3;
                    int col = i % 3;
                    Label cell = new Label(items[i]);
                    cell.getStyleClass().add("tpl-card-preview-cell");
                    cell.setMaxWidth(Double.MAX_VALUE);
                    cell.setAlignment(Pos.CENTER);
                    grid.add(cell, col, row);
                }
                return grid;
            }
        }
    }

    /**
     * templateName must not be null, because a switch on a null String throws
     * NullPointerException. Each of the five arithmetic names returns 18 sample items, which fill
     * six full grid rows. Any other name returns a one-element array holding the name itself.
     */
    private String[] getPreviewItems(String templateName) {
        switch (templateName) {
            case "加法练习题":
                return new String[] {"2+3=__", "4+6=__", "7+2=__", "5+1=__", "8+3=__", "3+8=__", "3+9=__", "2+4=__", "3+6=__", "7+7=__", "6+1=__", "8+9=__", "2+4=__", "8+5=__", "8+9=__", "7+2=__", "5+3=__", "3+6=__"};
            case "减法练习题":
                return new String[] {"23-2=__", "32-3=__", "49-6=__", "26-24=__", "65-1=__", "54-32=__", "33-9=__", "13-58=__", "7-7=__", "19-17=__", "68-31=__", "43-3=__", "46-4=__", "87-55=__", "48-94=__", "77-25=__", "54-33=__", "36-6=__"};
            case "乘法练习题":
                return new String[] {"36×6=__", "5×3=__", "23×2=__", "9×6=__", "5×1=__", "32×3=__", "6×2=__", "19×6=__", "32×3=__", "5×3=__", "19×6=__", "46×4=__", "7×7=__", "9×7=__", "7×7=__", "3×3=__", "2×4=__", "8×5=__"};
            case "除法练习题":
                return new String[] {"7÷7=__", "36÷6=__", "23÷2=__", "6÷2=__", "5÷1=__", "32÷3=__", "19÷6=__", "46÷4=__", "7÷7=__", "9÷7=__", "7÷7=__", "3÷3=__", "2÷4=__", "8÷5=__", "46÷4=__", "46÷4=__", "5÷3=__", "19÷6=__"};
            case "加减混合运算":
                return new String[] {"3+2=__", "4-1=__", "5+2=__", "8-3=__", "9+4=__", "7-6=__", "9-4=__", "6+2=__", "3+3=__", "8+1=__", "5-3=__", "7+1=__", "9-5=__", "6+3=__", "8-7=__", "7-2=__", "5+1=__", "6-4=__"};
            default:
                return new String[] {templateName};
        }
    }
}
