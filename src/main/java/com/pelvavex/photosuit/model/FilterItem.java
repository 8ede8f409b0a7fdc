package com.pelvavex.photosuit.model;

/**
 * One entry of the editor's filter panel.
 */
public class FilterItem {
    public String name;
    /**
     * Whether the panel shows this entry as the chosen one.
     */
    public boolean selected;

    public FilterItem(String name, boolean selected) {
        this.name = name;
        this.selected = selected;
    }
}
