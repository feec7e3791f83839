/*
 * Settings of a Chinese tracing page: the characters to practise, one row of cells each, and the
 * info fields of the header.
 */
package com.example.workbookgenerator.view.config;

public class ChineseConfig extends InfoFieldsConfig {
    private String characters = "天地人";

    public String getCharacters() {
        return characters;
    }

    public void setCharacters(String characters) {
        this.characters = characters;
    }
}
