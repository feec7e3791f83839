/*
 * One entry of the workbook navigation bar: a header region that opens its type on a click and, on
 * hover, a dropdown list of that type's templates in a popup under the header. The popup hides
 * shortly after the pointer has left both the header and the list, or after a click in the list.
 */
package com.example.workbookgenerator.view;

import javafx.animation.PauseTransition;
import javafx.css.PseudoClass;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Popup;
import javafx.util.Duration;

public class HoverNavMenu {
    private static final PseudoClass SELECTED = PseudoClass.getPseudoClass("selected");

    private final StackPane buttonRegion = new StackPane();
    private final Popup popup = new Popup();
    private final StackPane dropdown = new StackPane();
    private final PauseTransition hideDelay = new PauseTransition(Duration.millis(180));
    private Runnable onClicked;

    public HoverNavMenu(String title) {
        Label label = new Label(title);
        label.getStyleClass().add("nav-title");
        buttonRegion.getChildren().add(label);
        buttonRegion.getStyleClass().add("nav-region");

        dropdown.getStyleClass().add("nav-dropdown");
        popup.getContent().add(dropdown);
        popup.setAutoHide(true);

        hideDelay.setOnFinished(e -> popup.hide());
        buttonRegion.setOnMouseEntered(e -> showDropdown());
        buttonRegion.setOnMouseExited(e -> hideDelay.playFromStart());
        dropdown.setOnMouseEntered(e -> hideDelay.stop());
        dropdown.setOnMouseExited(e -> hideDelay.playFromStart());
        // A click on a list row runs the row's own handler, then the list closes.
        dropdown.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> popup.hide());
        buttonRegion.setOnMouseClicked(e -> {
            popup.hide();
            if (onClicked != null) {
                onClicked.run();
            }
        });
    }

    private void showDropdown() {
        hideDelay.stop();
        if (dropdown.getChildren().isEmpty() || buttonRegion.getScene() == null || popup.isShowing()) {
            return;
        }
        Bounds b = buttonRegion.localToScreen(buttonRegion.getBoundsInLocal());
        if (b != null) {
            popup.show(buttonRegion, b.getMinX(), b.getMaxY());
        }
    }

    public void setOnClicked(Runnable onClicked) {
        this.onClicked = onClicked;
    }

    public void setDropdownContent(Node content) {
        dropdown.getChildren().setAll(content);
    }

    public StackPane getButtonRegion() {
        return buttonRegion;
    }

    public void setSelected(boolean selected) {
        buttonRegion.pseudoClassStateChanged(SELECTED, selected);
    }
}
