/*
 * The letter fonts of the English workbooks. Brawler and Winky Sans are bundled under /fonts (OFL,
 * see the licence files beside them) and loaded once; loadAndGetFamily returns the family name
 * that JavaFX knows them by. DEFAULT is the system's default family, and Involve, which is not
 * bundled, falls back to it too.
 */
package com.example.workbookgenerator.render;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

import javafx.scene.text.Font;

public final class EnglishFontManager {

    public enum EnglishFont {
        DEFAULT(null),
        BRAWLER("/fonts/Brawler-Regular.ttf"),
        INVOLVE(null),
        WINKY_SANS("/fonts/WinkySans-Regular.ttf");

        private final String resource;

        EnglishFont(String resource) {
            this.resource = resource;
        }
    }

    private static final Map<EnglishFont, String> FAMILIES = new EnumMap<>(EnglishFont.class);

    private EnglishFontManager() {
    }

    public static synchronized String loadAndGetFamily(EnglishFont font) {
        EnglishFont key = font == null ? EnglishFont.DEFAULT : font;
        return FAMILIES.computeIfAbsent(key, EnglishFontManager::load);
    }

    private static String load(EnglishFont font) {
        if (font.resource != null) {
            try (InputStream in = EnglishFontManager.class.getResourceAsStream(font.resource)) {
                Font loaded = in == null ? null : Font.loadFont(in, 24);
                if (loaded != null) {
                    return loaded.getFamily();
                }
            } catch (Exception e) {
                System.err.println("[EnglishFontManager] 字体加载失败 " + font + ": " + e);
            }
        }
        return Font.getDefault().getFamily();
    }
}
