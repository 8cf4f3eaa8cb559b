/*
 * A mutable holder that the map code fills through setters and reads back through getters. Nothing
 * here checks or derives a value, so any field left unset stays null, or 0 for the colour.
 */
package tordevik.com.android.models;

import android.graphics.drawable.Drawable;

/**
 * The content of a map marker's info window: the dog's current position or a point of its track.
 */
public class InfoWindowLocation {

    /**
     * Tells which of the two kinds of info window the holder describes; getType returns null until
     * setType is called.
     */
    public enum TYPE {
        CURRENT,
        TRACK
    }

    private TYPE type;
    private String title;
    private String subtitle;
    private Drawable image;
    /**
     * An int colour, 0 until setColor is called.
     */
    private int color;

    public TYPE getType() {
        return type;
    }

    public void setType(TYPE type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public Drawable getImage() {
        return image;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
