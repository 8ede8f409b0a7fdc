package com.pelvavex.photosuit.bd;

/**
 * A font of the text screen: its asset path.
 */
public class FontItem {
    /**
     * A path under assets, given to Typeface.createFromAsset.
     */
    public String path;
    public boolean selected;

    public FontItem(String path, boolean selected) {
        this.path = path;
        this.selected = selected;
    }
}
