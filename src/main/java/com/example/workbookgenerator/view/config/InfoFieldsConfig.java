/*
 * The five fields of a page's info row (班级, 姓名, 学号, 日期, 得分) that every workbook's settings
 * hold, as properties so that the settings panels can bind their check boxes to them.
 */
package com.example.workbookgenerator.view.config;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class InfoFieldsConfig {
    private final BooleanProperty showClass = new SimpleBooleanProperty(true);
    private final BooleanProperty showName = new SimpleBooleanProperty(true);
    private final BooleanProperty showStudentId = new SimpleBooleanProperty(false);
    private final BooleanProperty showDate = new SimpleBooleanProperty(true);
    private final BooleanProperty showScore = new SimpleBooleanProperty(false);

    public BooleanProperty showClassProperty() {
        return showClass;
    }

    public BooleanProperty showNameProperty() {
        return showName;
    }

    public BooleanProperty showStudentIdProperty() {
        return showStudentId;
    }

    public BooleanProperty showDateProperty() {
        return showDate;
    }

    public BooleanProperty showScoreProperty() {
        return showScore;
    }
}
