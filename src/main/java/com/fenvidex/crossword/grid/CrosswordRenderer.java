/*
 * Renders a crossword as a bitmap: one square size that fits both dimensions, a white field pushed
 * to the bottom-right, grid lines, filled blocks and centred letters from a row-major solution
 * string, then an outline. A single Paint serves every step, so each colour, typeface and style
 * set on it carries forward.
 */
package com.fenvidex.crossword.grid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Typeface;

public class CrosswordRenderer {
	public static Bitmap renderGrid(int width, int height, String solution, int rawWidth, int rawHeight) {

		float squareSize;
		// Integer division runs before the float conversion, so 500 pixels over 15 columns gives
		// 33; a zero width or height throws ArithmeticException.
		float squareWidth = rawWidth / width;
		float squareHeight = rawHeight / height;
		if (squareWidth < squareHeight) {
			squareSize = squareWidth;
		} else {
			squareSize = squareHeight;
		}

		// The extra pixel each way keeps the last grid line inside the bitmap.
		Bitmap bitmap = Bitmap.createBitmap(1 + rawWidth, 1 + rawHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint bgPaint = new Paint();
		Paint linePainter = bgPaint;
		bgPaint.setColor(Color.WHITE);
		bgPaint.setAntiAlias(false);
		
		// The rounding leftover lands on the left and top: 500 minus 15 squares of 33 gives left
		// 5.
		float left = 0 + rawWidth - width * squareSize;
		float right = left + width * squareSize;
		float top = 0 + rawHeight - height * squareSize;
		float bottom = top + height * squareSize;
		
		canvas.drawRect(left, top, right, bottom, bgPaint);

		linePainter.setColor(Color.BLACK);
		for (int i = 0; i < width + 1; i++) {
			float x = (int) (left + i * (squareSize));
			canvas.drawLine(x, (int)top, x, (int)bottom, linePainter);
		}

		for (int i = 0; i < height + 1; i++) {
			float y = (int) (top + i * (squareSize));
			canvas.drawLine((int)left, y, (int)right, y, linePainter);
		}
		Paint textPaint = linePainter;
		
		textPaint.setColor(Color.BLACK);
		textPaint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD,
				Typeface.BOLD));
		
        textPaint.setTextSize(GridMetrics.fontScale / width);

		textPaint.setAntiAlias(true);
		FontMetrics fm = textPaint.getFontMetrics();
		int fontHeight = (int) (fm.top + fm.bottom);

		for (int j = 0; j < height; j++) {
			for (int k = 0; k < width; k++) {
				// The solution needs at least width * height characters.
				char letter = solution.charAt(j * width + k);
				
				float leftX = left + k * squareSize;
				float topY = top + j * squareSize;
				float cellLeft = (int) (leftX + 1);
				float cellTop = (int) (topY + 1);
				float rightX = (int) (cellLeft + squareSize - 1);
				float bottomY = (int) (cellTop + squareSize - 1);
				// '0' is filled as a block and '.' is left blank; fill style still applies here,
				// since STROKE is set only after this loop.
				if (letter == '0') {
					// black
					canvas.drawRect(cellLeft, cellTop, rightX, bottomY, textPaint);
				} else if (letter != '.') {
					String string = "" + letter;
					float[] outf = new float[1];
					textPaint.getTextWidths(string, outf);
					int out = (int)outf[0];
					canvas.drawText(string,
							leftX + (squareSize-out)/2,
							topY + (squareSize-fontHeight)/2, textPaint);
				}
			}
		}

		linePainter.setColor(Color.WHITE);
		linePainter.setStyle(Style.STROKE);
		
		canvas.drawRect(left, top, right, bottom, linePainter);

		return bitmap;
	}
}
