/*
 * Draws one clue's answer as a row of square cells and turns taps and keys into edits and cursor
 * moves on the shared puzzle. setClue must run before the view draws or is touched, because onDraw
 * and onTouch read the clue. onMeasure makes each cell the screen width divided by the puzzle
 * width, less one pixel, and drawCells fills the cells from left to right. The static lastClueKey
 * (number plus direction) is shared by every instance, and onDraw uses it to decide whether this
 * row is drawn as selected.
 */
package com.fenvidex.crossword.grid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class ClueInput extends View implements View.OnTouchListener, View.OnKeyListener {
	
    private int letterHeight = 0;
    private float fontTop;
    private int numberHeight = 0;
    private float cellWidthF;
    
    /**
     * setClue replaces these starting values with an array of nulls, so no numbers are drawn after
     * that.
     */
    private String[] cellNumbers = { "2", "", "", "", "", "3", "", "" };
    
    private int maxCells = 8;
    public int startRow;
    public int startColumn;
    public boolean highlightErrors = false;
    private boolean pressed = false;
    private int cellSize = 0;
    private int textSize = 15; 
    private int defaultSize = 25;
    /**
     * Shared by every row, so selecting one clue clears the selected look on the others at their
     * next draw.
     */
    private static String lastClueKey = "";

    private ClueActivity activity = null;
    private Resources resources = getResources();
    private Clue clue = null;
    
    private Paint paint = new Paint(); 
    private Paint numberPaint = new Paint();

    public ClueInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        numberPaint.setTextSize(textSize);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        setOnTouchListener(this);
    }

    private void drawCells(Canvas canvas) {
    	
        if (isSelected()) {
            paint.setColor(resources.getColor(ColorIds.selectedCell));
        } else {
            paint.setColor(resources.getColor(ColorIds.unselectedBackground));
        }

        paint.setStyle(Paint.Style.FILL);
        // The background spans all answer cells at full view height and is drawn even when the
        // answer is empty.
        canvas.drawRect(0, 0, cellSize * clue.answer.length(), getBottom(), paint);

        paint.setColor(resources.getColor(ColorIds.letter));
        paint.setStyle(Paint.Style.STROKE);

        if (clue.answer.length()==0) {
            return;
        }

        // Widths of the entered letters, used below to center each letter in its cell.
        float[] widthRecorder = new float[clue.answer.length()];
        String text = getText();
        
        paint.getTextWidths(text, widthRecorder);
        
        int left = 0;
        
        for (int i=0; i<clue.answer.length(); i++) {
        	
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.FILL);

            paint.setColor(resources.getColor(ColorIds.cell));
            
            if (isSelected()) {
                paint.setColor(resources.getColor(ColorIds.selectedCell));
            }

            // Both '.' and ' ' mean an empty cell, which is never marked as an error.
            if ((clue.getLetters()[i]!='.') && (clue.getLetters()[i]!=' ')) {
                char correctLetter = clue.answer.charAt(i);
                char enteredLetter = clue.getLetters()[i];
                // A filled cell turns red when hints or highlightErrors are on and its letter
                // differs from the answer.
                if ((BaseCrosswordActivity.hintsEnabled || highlightErrors)
                     && (enteredLetter != '.')
                     && (correctLetter != '.') && (correctLetter != ' ') && (enteredLetter != correctLetter)) 
                {
                    paint.setColor(resources.getColor(ColorIds.errorCell));
                }
            }

            // The cursor cell's color replaces the error color, but only in the selected row.
            if (isSelected() && i==clue.getProgress()) {
                paint.setColor(resources.getColor(ColorIds.currentCell));
            }
            
            canvas.drawRect(left, 0, left+cellSize, cellSize, paint);
            paint.setColor(resources.getColor(ColorIds.number));

            String number = cellNumbers[i];
            if (number!=null && number!="") {
                float yPos = numberHeight - numberPaint.getFontMetrics().bottom;
                canvas.drawText(number, left+2, yPos, numberPaint);
            }

            // Draw letter
            if ((clue.getLetters()[i]!='.') && (clue.getLetters()[i]!=' ')) {
                paint.setColor(resources.getColor(ColorIds.letter));
                String letter = clue.getLetters()[i]+"";
                float letterWidth = widthRecorder[i];
                // Centers the letter across the cell. Example: cellSize 40 and a 16-pixel letter
                // give x = left + 12.
                canvas.drawText(letter, left+(cellSize-letterWidth)/2, cellSize-paint.getFontMetrics().bottom-2, paint);
            }

            // Draw cell borders
            paint.setColor(resources.getColor(ColorIds.cellBorder));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            canvas.drawRect(left, 0, left+cellSize, cellSize, paint);
            
            // Move along one cell
            left += cellSize;

        }
        
    }

    public void setClue(Clue newClue, ClueActivity newActivity, boolean selected) {
        clue = newClue;
        setSelected(selected);
        if (selected) {
            lastClueKey = clue.number + clue.direction;
        }
        cellNumbers = new String[clue.answer.length()];
        activity = newActivity;
    }

    /**
     * DOWN moves down rows from the start cell, and any other direction moves across columns.
     * Example: start row 2, column 5, index 3, DOWN gives cursor (5, 5). The anchor is set to the
     * cursor as well.
     */
    public void selectCell(int index) {

        if (clue.direction.equals("DOWN")) {
            CrosswordActivity.puzzle.curX = startColumn;
            CrosswordActivity.puzzle.curY = startRow + index;
        } else {
            CrosswordActivity.puzzle.curX = startColumn + index;
            CrosswordActivity.puzzle.curY = startRow;
        }
        
        CrosswordActivity.puzzle.anchorX = CrosswordActivity.puzzle.curX; CrosswordActivity.puzzle.anchorY = CrosswordActivity.puzzle.curY;
        
        CrosswordActivity.puzzle.selection.setPosition(CrosswordActivity.puzzle.anchorX, CrosswordActivity.puzzle.anchorY);
        
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	
        super.onDraw(canvas);
        
        // Selection is worked out again on each draw from the shared key, not kept from setClue.
        if ((clue.number + clue.direction).equals(lastClueKey)) {
            setSelected(true);
        } else {
            setSelected(false);
        }
        
        paint.setAntiAlias(true);

        drawCells(canvas);

    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
     
    	// Acts only on key release. Delete always moves back here, unlike ClueActivity, which
    	// checks stationaryDelete. Returning false lets the event go on to other handlers.
    	if (event.getAction() == KeyEvent.ACTION_UP) {
            if (KeyEvent.KEYCODE_DEL == keyCode) {
                CrosswordActivity.puzzle.typeLetter('.');
                CrosswordActivity.puzzle.movePrevious();
                CrosswordActivity.puzzle.acrossClueView.notifyDataSetChanged();
                postInvalidate();
            } else if (KeyEvent.KEYCODE_SPACE == keyCode) {
                CrosswordActivity.puzzle.typeLetter('.');
                if (!BaseCrosswordActivity.stationarySpace) {
                    CrosswordActivity.puzzle.moveNext(true);
                }
                CrosswordActivity.puzzle.acrossClueView.notifyDataSetChanged();
                postInvalidate();
            }
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	
    	// Calculate the cell size from the screen width
        Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        // Example: a 1080-pixel screen and a 15-column puzzle give 1080/15 - 1 = 71-pixel cells,
        // and letters at 60% of that, 42.6.
        cellSize = display.getWidth() / CrosswordActivity.crosswordView.puzzle.width -1;
        cellWidthF = cellSize * 0.60f;
        paint.setTextSize(cellWidthF);
        
        Paint.FontMetrics metrics = paint.getFontMetrics();
        fontTop = metrics.top;
        letterHeight = (int) (metrics.bottom - metrics.top);

        metrics = numberPaint.getFontMetrics();
        numberHeight = (int) (metrics.bottom - metrics.top);
        
        // The view is always the full screen width and exactly one cell tall.
        setMeasuredDimension(display.getWidth(), cellSize);
        
    }

    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            setSelected(true);
            clue.selected = true;
            if (clue.direction.equals("ACROSS")) {
                CrosswordActivity.puzzle.selection.acrossMode = true;
            } else {
                CrosswordActivity.puzzle.selection.acrossMode = false;
            }
            lastClueKey = clue.number + clue.direction;
            CrosswordActivity.puzzle.acrossClueView.selectedClue = clue;
            CrosswordActivity.puzzle.downClueView.selectedClue = clue;
            int xCoord = 0;
            int location[] = new int[2];
            getLocationOnScreen(location);
            xCoord = location[0];
            // The cell index comes from how far the touch lies right of the view's left edge on
            // screen. Example: 150 pixels with 71-pixel cells gives index 2. A touch beyond the
            // last cell selects cell 0.
            int index = (int) (event.getRawX()-xCoord)/cellSize;
            if (index>=clue.answer.length()) {
                index = 0;
            }
            selectCell(index);
            // Invalidated rather than just changed, so both lists rebuild their rows with the new
            // selection.
            CrosswordActivity.puzzle.acrossClueView.notifyDataSetInvalidated();
            CrosswordActivity.puzzle.downClueView.notifyDataSetInvalidated();
            postInvalidate();
        }
        // Returns false so the tap is not consumed here.
        return false;
    }

    public String getText() {
        // The text has one character per cell, including the '.' or ' ' empty markers.
        return new String(clue.getLetters());
    }
    
}
