/*
 * Serializable record of one drawing point: position, color, stroke width, line id, and optional
 * text with its styling. toString turns a point into its data-point string by Base64-encoding any
 * text and passing every field to Tools.convertToDataPoint.
 */
package com.alrera.draw;

import java.io.Serializable;

public class CustomPoint implements Serializable {
    /**
     * Fixed so stored forms keep deserializing as long as this value stays the same.
     */
    private static final long serialVersionUID = -3176428371511761841L;
    public boolean bold;
    public boolean cut = false;
    public int color = 0;
    /**
     * Transient, so a deserialized point always comes back with drawn false.
     */
    public transient boolean drawn = false;
    public short font;
    /**
     * Points built without an explicit line id belong to line "0".
     */
    public String lineID = "0";
    public float rotation;
    public int strokeWidth = 0;
    public String text;
    public int textWidth;
    public int x;
    public int y;

    public CustomPoint() {
    }

    public CustomPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public CustomPoint(int x, int y, int color, int strokeWidth) {
        this.x = x;
        this.y = y;
        this.strokeWidth = strokeWidth;
        this.color = color;
    }

    public CustomPoint(int x, int y, int color, int strokeWidth, String lineID) {
        this.x = x;
        this.y = y;
        this.lineID = lineID;
        this.strokeWidth = strokeWidth;
        this.color = color;
    }

    public CustomPoint(float x, float y) {
        // Casting truncates toward zero: 3.9f becomes 3 and -3.9f becomes -3.
        this.x = (int) x;
        this.y = (int) y;
    }

    public String toString() {
        // Null text stays null rather than being encoded.
        String encodedText = this.text != null ? Tools.encodeBase64(this.text) : null;
        return Tools.convertToDataPoint(this.lineID, this.x, this.y, this.color, this.strokeWidth, encodedText, this.cut, this.bold, this.font, this.rotation);
    }

    public void setCut(boolean cut) {
        this.cut = cut;
    }

    public boolean isCut() {
        return this.cut;
    }

    public int getColor() {
        return this.color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isDrawn() {
        return this.drawn;
    }

    public void setDrawn(boolean drawn) {
        this.drawn = drawn;
    }

    public String getLineID() {
        return this.lineID;
    }

    public void setLineID(String lineID) {
        this.lineID = lineID;
    }

    public int getStrokeWidth() {
        return this.strokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }
}
