package chart;

import android.graphics.Rect;

/**
 * One grid label of GraphView: its text and the bounds that text takes when drawn.
 */
public class GraphLabel {
    public final String text;
    public final Rect bounds;

    public GraphLabel(String text, Rect bounds) {
        this.text = text;
        this.bounds = bounds;
    }
}
