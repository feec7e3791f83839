/*
 * Keeps the settings of each workbook type while the user stays in that type. MainView clears a
 * type's settings when the user switches to another type, so the next visit starts from defaults.
 */
package com.example.workbookgenerator.view;

import com.example.workbookgenerator.view.config.ChineseConfig;
import com.example.workbookgenerator.view.config.EnglishConfig;
import com.example.workbookgenerator.view.config.ExerciseConfig;

import java.util.function.Supplier;

/**
 * All state is static and every method synchronizes on the class, so there is one set of settings
 * per JVM, and each factory runs at most once until its clear call.
 */
public final class TemplateConfigStateStore {
    private static EnglishConfig englishConfig;
    private static ExerciseConfig mathConfig;
    private static ChineseConfig chineseConfig;
    /**
     * Starts at 1, and clearBlank returns it to 1, the lowest value the blank page spinner allows.
     */
    private static int blankPageCount = 1;

    private TemplateConfigStateStore() {
    }

    /**
     * The factory runs only when nothing is stored; otherwise it is ignored. Callers then change
     * the returned object in place.
     */
    public static synchronized EnglishConfig getOrCreateEnglishConfig(Supplier<EnglishConfig> factory) {
        if (englishConfig == null) {
            englishConfig = factory.get();
        }
        return englishConfig;
    }

    /**
     * Replaces the stored object outright; passing null has the same effect as clearEnglish.
     */
    public static synchronized void setEnglishConfig(EnglishConfig config) {
        englishConfig = config;
    }

    public static synchronized void clearEnglish() {
        englishConfig = null;
    }

    public static synchronized ExerciseConfig getOrCreateMathConfig(Supplier<ExerciseConfig> factory) {
        if (mathConfig == null) {
            mathConfig = factory.get();
        }
        return mathConfig;
    }

    public static synchronized void clearMath() {
        mathConfig = null;
    }

    public static synchronized ChineseConfig getOrCreateChineseConfig(Supplier<ChineseConfig> factory) {
        if (chineseConfig == null) {
            chineseConfig = factory.get();
        }
        return chineseConfig;
    }

    public static synchronized void clearChinese() {
        chineseConfig = null;
    }

    public static synchronized int getBlankPageCount() {
        return blankPageCount;
    }

    /**
     * The count is stored as given, with no range check.
     */
    public static synchronized void setBlankPageCount(int count) {
        blankPageCount = count;
    }

    public static synchronized void clearBlank() {
        blankPageCount = 1;
    }
}
