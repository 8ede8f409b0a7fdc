package com.pelvavex.photosuit.bd;

/**
 * A colour of the text screen, as "#RRGGBB".
 */
public class ColorItem {
    /**
     * Read with Color.parseColor, which throws on a malformed string.
     */
    public String color;
    public boolean selected;

    public ColorItem(String color, boolean selected) {
        this.color = color;
        this.selected = selected;
    }
}
