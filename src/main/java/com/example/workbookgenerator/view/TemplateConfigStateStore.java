/*
 * Keeps the settings of each workbook type while the user stays in that type. MainView clears a
 * type's settings when the user switches to another type, so the next visit starts from defaults.
 */
package com.example.workbookgenerator.view;

import com.example.workbookgenerator.view.config.EnglishConfig;
import com.example.workbookgenerator.view.config.ExerciseConfig;

import java.util.function.Supplier;

public final class TemplateConfigStateStore {
    private static EnglishConfig englishConfig;
    private static ExerciseConfig mathConfig;

    private TemplateConfigStateStore() {
    }

    public static synchronized EnglishConfig getOrCreateEnglishConfig(Supplier<EnglishConfig> factory) {
        if (englishConfig == null) {
            englishConfig = factory.get();
        }
        return englishConfig;
    }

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
}
