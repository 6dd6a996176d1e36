/*
 * Draws a line chart: one horizontal grid line per label with its text at the right, a vertical
 * line closing the grid, and a polyline of values scaled between minValue and maxValue. Callers
 * fill values, labels and the range fields. draw returns without painting anything until the range
 * is non-zero and labels is non-empty. Spacing comes from each label's bounds height, so bounds
 * must be set before drawing.
 */
package ru.quavilio.system_app_manager.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import chart.GraphLabel;

import ru.quavilio.system_app_manager.R;

public class GraphView extends View {

	public final ArrayList<Integer> values = new ArrayList<>();
	public final ArrayList<GraphLabel> labels;
	public final Paint linePaint;
	public final Paint gridPaint;
	public final TextPaint labelPaint;
	public final Path path;
	public int minValue = 0;
	public int maxValue = 0;
	/**
	 * Width kept free at the right for label text; grid lines and graph end 12 px before it.
	 */
	public int rightPadding = 0;

	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		labels = new ArrayList<>();
		linePaint = new Paint();
		gridPaint = new Paint();
		labelPaint = new TextPaint();
		path = new Path();

		labelPaint.setAntiAlias(true);

		// 11 sp converted to pixels for the current display, truncated to an int.
		labelPaint.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getContext().getResources().getDisplayMetrics()));
		labelPaint.setColor(ContextCompat.getColor(getContext(), R.color.black));
		labelPaint.setTextAlign(Paint.Align.LEFT);

		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(8);
		linePaint.setDither(true);
		linePaint.setPathEffect(new CornerPathEffect(10));
		linePaint.setAntiAlias(true);
		linePaint.setColor(ContextCompat.getColor(getContext(), R.color.progressHigh));

		gridPaint.setStrokeJoin(Paint.Join.ROUND);
		gridPaint.setStrokeCap(Paint.Cap.ROUND);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setStrokeWidth(2);
		gridPaint.setDither(true);
		gridPaint.setPathEffect(new CornerPathEffect(10));
		gridPaint.setAntiAlias(true);
		gridPaint.setColor(ContextCompat.getColor(getContext(), R.color.progressHigh));
	}

	@Override
	public final void draw(Canvas canvas) {
		// Returning here also prevents dividing by maxValue - minValue when it is zero and reading
		// labels.get(0) from an empty list.
		if((minValue == maxValue) || (labels.size() == 0)) {
			return;
		}

		// Example: height 300 and 3 labels of height 20 give gridSide 100 and stepY 90, with the
		// grid running from y 10 to y 290.
		float gridSide = (float) getHeight() / labels.size();
		float stepY = gridSide - labels.get(0).bounds.height() / 2f;
		float minGridY = labels.get(0).bounds.height() / 2f;
		float maxGridY = getHeight() - (labels.get(labels.size() - 1).bounds.height() / 2f);
		float linesRight = getWidth() - rightPadding - 12;

		canvas.drawLine(linesRight, minGridY, linesRight, maxGridY, gridPaint);

		// With 3 labels centerLabel is 1.0, so index 1 takes the upper branch: y = 90 * 2 - 10 =
		// 170, line at 160 (numbers as above).
		float centerLabel = (labels.size() - 1) / 2f;

		for(int i = 0; i < labels.size(); i++) {
			GraphLabel label = labels.get(i);
			float y = 0f;

			// The first and last grid lines sit half a label height inside the top and bottom
			// edges; each label's baseline is half a label height below its line.
			if(i == 0) {
				y = label.bounds.height();
				canvas.drawLine(0, y / 2f, linesRight, y / 2f, gridPaint);
			} else if(i == labels.size() - 1) {
				y = getHeight();
				canvas.drawLine(0, y - label.bounds.height() / 2f, linesRight, y - label.bounds.height() / 2f, gridPaint);
			} else if(i <= centerLabel) {
				y = ((stepY * (i + 1)) - (label.bounds.height() / 2f));
				canvas.drawLine(0, y - label.bounds.height() / 2f, linesRight, y - label.bounds.height() / 2f, gridPaint);
			} else {
				y = (stepY * (i + 1) + label.bounds.height() / 2f);
				canvas.drawLine(0, y - label.bounds.height() / 2f, linesRight, y - label.bounds.height() / 2f, gridPaint);
			}

			// Label text starts at the padding edge, left-aligned, with its baseline at y.
			canvas.drawText(label.text, getWidth() - rightPadding, y, labelPaint);
		}

		int graphWidth = getWidth() - rightPadding - 12;
		float labelBottomPadding = labels.get(0).bounds.height() / 2f;
		path.reset();

		// Fewer than two values need no horizontal step; with no values the loop adds nothing to
		// the path.
		float step = values.size() < 2 ? 0f : (graphWidth * 1f) / (values.size() - 1);

		// Values map onto the view height: maxValue at the top, minValue at the bottom
		if(values.size() == 1) {
			// Example: height 300, range 0 to 100 and value 25 give yValue 75 and a flat line at y
			// 225.
			float yValue = maxValue - values.get(0);
			float y = (getHeight() * yValue) / (maxValue - minValue);
			path.moveTo(0, y);
			path.lineTo(graphWidth, y);
		} else {
			for(int i = 0; i < values.size(); i++) {
				// With 5 values and graphWidth 400, step is 100 and x runs 0, 100, 200, 300, 400,
				// so the last point meets the right edge.
				float x = step * i;
				float yValue = maxValue - values.get(i);
				// Example: height 300, range 0 to 100, value 50 and label height 20 give y = 150 -
				// 10 = 140.
				float y = (getHeight() * yValue) / (maxValue - minValue) - labelBottomPadding;

				if(i == 0) {
					path.moveTo(x, y);
				} else {
					path.lineTo(x, y);
				}
			}
		}

		canvas.drawPath(path, linePaint);

		super.draw(canvas);
	}
}
