/*
 * Draws an interactive crossword grid from the shared puzzle object held by the activity, and
 * turns touches, zoom gestures, zoom buttons and key presses into cursor moves, typed letters and
 * title-bar clue updates. cellSize, offsetX/offsetY, gridLeft/gridTop and zoomState together set
 * where every cell is drawn; zoom, pan and size changes all write them, and onDraw and the hit
 * test read them. Each input handler first changes puzzle.curX/curY, the anchor cell or
 * puzzle.selection, then calls restoreCursor, keepGridVisible and postInvalidate, and onDraw
 * repaints from that state. Almost every method reads puzzle, which is assigned only in setup, so
 * setPuzzleId has to run before the view is drawn or touched. Solving the puzzle opens a dialog
 * that offers the next puzzle or a purchase, and its Cancel button counts solves for a rating
 * prompt.
 */
package com.fenvidex.crossword.grid;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ZoomButtonsController;

/**
 * onLetterEntered is the one path that applies a typed character, and onKeyDown also routes letter
 * keys into it. The long-click listener is registered in setup and returns false, so it never
 * consumes the event. Zoom-button callbacks arrive only when the constructor created a
 * ZoomButtonsController.
 */
public class CrosswordView extends View implements View.OnClickListener, View.OnLongClickListener,
        ZoomButtonsController.OnZoomListener, LetterListener
     {
    /**
     * Assigned in setup from CrosswordActivity.puzzle, so this view and the activity work on the
     * same cursor, selection and cell data.
     */
    CrosswordGrid puzzle;
    
    protected int width;
    protected int height;
    
    /**
     * Pixel side of one square at the current zoom, set by computeCellSize on every size change
     * and zoom step; the font sizes are derived from it.
     */
    int cellSize;       
    int gridPixels;
    
    /**
     * Filled by buildClues, one Clue per row of the puzzle's across and down clue tables, in the
     * same order.
     */
    Clue acrossClues[];
    Clue downClues[];

    /**
     * Screen position of the view from getLocationOnScreen in onSizeChanged; event coordinates
     * have it added so touches and the grid origin are compared in the same screen space.
     */
    int screenTop;
    int screenLeft;
    /**
     * Top of the window's visible display frame when the status bar is shown, otherwise 0;
     * subtracted when the clue bubble is placed.
     */
    int statusBarHeight;

    /**
     * zoomState.scale is clamped to this range after every zoom step, so any change that would
     * leave it pushes it back to the nearest bound.
     */
    float minZoom = 1;
    float maxZoom = 4;    
    
    /**
     * Shared gesture state: current scale, whether a pinch is active, the last pinch span, the
     * focus point of the touch, the drag distance and the flag that drops moves after a finger
     * lifts.
     */
    ZoomState zoomState = new ZoomState(null, 0, 0, 0, 0, 0, 0, false, 1);
    
    /**
     * After clampOffsets both offsets stay between the min offsets and 0 while the grid is larger
     * than the view, and become 0 when it is smaller.
     */
    int offsetX = 0;    // Offset of puzzle layout from top left of view
    int offsetY = 0;      
    
    /**
     * For example a 600 px wide view and 15 columns of 80 px give 600 - 1200 = -600, so offsetX
     * may range from -600 to 0.
     */
    int minOffsetX; // Smallest allowed offsets, so the grid still covers the view.
    int minOffsetY;     
    
    /**
     * Midpoint of the two pinch fingers in view coordinates, written by midpoint() and used as the
     * zoom centre while pinching.
     */
    PointF midPoint = new PointF();
    CrosswordActivity activity;
    
    /**
     * Cell chosen by the previous ACTION_UP. -99 never matches a real cell, so the first tap on an
     * intersection cannot flip the direction.
     */
    int lastX = -99;
    int lastY = -99;
    /**
     * ACTION_MOVE drops events that arrive within 100 ms of this time.
     */
    long lastTouchTime = 0;
    
    /**
     * Touch point relative to the grid's top-left corner in pixels. Dividing it by cellSize gives
     * the column and row, and it is also the anchor when the zoom buttons are used.
     */
    float touchX;
    float touchY;
    /**
     * Grid-relative point that should stay under the finger or midpoint while zooming.
     */
    float pivotX;
    float pivotY;
    /**
     * Copies of touchX/touchY taken on each updateClueText call.
     */
    float savedTouchX;
    float savedTouchY;
    /**
     * Offsets recorded at touch-down in selectCellAt. A drag adds its total distance to these, so
     * panning follows the whole gesture instead of adding up per-event deltas.
     */
    private float panStartOffsetX;
    private float panStartOffsetY;
    
    /**
     * True only while a drag is panning a zoomed grid; cleared on down and up.
     */
    boolean panning = false;
    /**
     * True while the finger is down inside the grid; together with the zoom checks in onDraw it
     * decides whether the clue bubble is drawn.
     */
    boolean showClue = false;
    /**
     * Set by updateClueText from getCellChar for the current cell, so the bubble shows that cell's
     * content; the value "0" stops the bubble from being drawn.
     */
    String currentClueText = "";    

    Paint gridPaint = new Paint();    
    Paint highlightPaint = new Paint();
    Paint wrongPaint = new Paint();
    float charWidth[] = new float[1]; // array to hold char widths returned from getTextWidths   
    /**
     * Both set only through setFontSizes, so they follow cellSize after each zoom or size change.
     */
    private float clueTextSize;
    private float letterTextSize;

    /**
     * Shared bubble drawable; drawClueBubble moves it with setBounds before each draw.
     */
    Drawable bubble;

    /**
     * Null on devices that report multitouch, which is why ACTION_UP checks for null before
     * showing it.
     */
    ZoomButtonsController zoomController;

    /**
     * Pixel margins that centre the grid; onDraw and selectCellAt recompute them with their own
     * orientation and zoom rules.
     */
    private int gridLeft = 0;
    private int gridTop = 0;
    /**
     * Set once a drag goes more than one cell from the down point, so ACTION_UP does not treat the
     * gesture as a tap that flips direction.
     */
    private boolean moved = false;
    /**
     * Screen coordinates of the touch-down, used as the origin for the move-distance test.
     */
    private float downX;
    private float downY;
    /**
     * Set by adjustForKeyboard and consumed by the next onSizeChanged, which applies keyboardScale
     * after the view has been resized for the keyboard.
     */
    private boolean pendingRescale;
    
    /**
     * Static and set in each constructor, so every instance reads the resources of the view built
     * most recently.
     */
    public static Resources resources;
    /**
     * Replaced with a new rect the size of the view on each size change.
     */
    static Rect viewBounds;
    
    /**
     * While true, wrong letters are highlighted and drawn in wrongPaint even if hints are off. The
     * next touch or typed letter clears it through clearShowSolution.
     */
    private boolean showSolution = false;
	 /**
	  * Height ratio computed by adjustForKeyboard to enlarge the grid when the small keyboard
	  * takes space; finishPinch sets it to 0.
	  */
	 private float keyboardScale = 1;
	
    // This flag ensures only the first redraw sets up the selection
    public static boolean firstDraw = true;
    
    /**
     * Optional. When it is null, updateSelection skips the callback and onKeyDown skips
     * updateSelection after cursor moves.
     */
    private PackSelectListener gridListener = null;	
	
	
    /**
     * The context is cast to CrosswordActivity, so this view can only be inflated inside that
     * activity. On-screen zoom buttons are created only when the device lacks multitouch, where
     * pinching is not available.
     */
    public CrosswordView(Context context, AttributeSet attrs) {
        super(context, attrs);  

        activity = (CrosswordActivity)context;
        setFocusable(true);

        resources = getResources();
        bubble = resources.getDrawable(DrawableRes.bubble);

        PackageManager pm = context.getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)) {
            zoomController = new ZoomButtonsController(this);
            zoomController.setOnZoomListener(this);
        }       

    }
    
    /**
     * Shows a cancellable dialog whose single OK button just closes it.
     */
    private void showMessage(String message) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this.getContext());
        builder.setMessage(message)
               .setCancelable(true)
               .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                       }
               });
        builder.create().show();        
    }

    
    /**
     * Returns 0 for a single pointer; otherwise the straight-line distance, for example fingers at
     * (0,0) and (30,40) give 50.
     */
    private float pointerDistance(MotionEvent event) {
        if (event.getPointerCount() < 2) return 0;
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);        
    }
    
    /**
     * Adds up per-character widths cut to whole pixels, for example 10.7 + 9.6 gives 19, so the
     * result can be a few pixels under the real text width.
     */
    private int measureText(Paint paint, String text) {      
        float lWidths[] = new float[text.length()];         
        paint.getTextWidths(text, lWidths);
        int lTextWidth = 0;
        for (int i = 0; i < lWidths.length; i++) {
            lTextWidth += (int) lWidths[i];
        }
        return lTextWidth;
    }
    

    
    /**
     * Multiplies the scale by change, clamps it, recomputes cell and font sizes, then moves the
     * offsets so the pivot point stays under the pinch midpoint, or under touchX/touchY for button
     * and programmatic zooms. For example pivotX 100, change 2 and midPoint.x 150 give offsetX =
     * 150 - 200 = -50, and the old pixel 100, now at 200, sits at -50 + 200 = 150 under the
     * finger.
     */
    private void zoomAt(MotionEvent event, float change) {
        // Zoom around the pinch midpoint, or around the last touch point.
        zoomState.scale *= change;

        // With a null event the pivot set earlier by the pinch or touch handlers is kept.
        if (event != null) {
            pivotX = event.getX() - offsetX;
            pivotY = event.getY() - offsetY; 
        }


        // A change of 0, as passed by finishPinch and revealSolution, makes the scale 0, which
        // this clamp raises to minZoom; the offsets then become touchX/touchY before clamping.
        if (zoomState.scale > maxZoom) {
            zoomState.scale = maxZoom;
        }
        if (zoomState.scale < minZoom) {
            zoomState.scale = minZoom;
        }

        // Cell size must be recomputed before the offsets, because the min offsets below depend on
        // the new grid size.
        cellSize = computeCellSize();
        setFontSizes(cellSize);

        if (zoomState.pinching) {
            offsetX = (int)(midPoint.x - pivotX * change);
            offsetY = (int)(midPoint.y - pivotY * change);
        } else {
            offsetX = (int)(touchX - pivotX * change);
            offsetY = (int)(touchY - pivotY * change);            
        }
        
        // Limits for the new grid size, recomputed before clamping so the zoomed grid still covers
        // the view.
        minOffsetX = width - puzzle.width * cellSize;
        minOffsetY = height - puzzle.height * cellSize;
        clampOffsets();

    }
    
    /**
     * Called from onSizeChanged to apply keyboardScale. It shares zoomAt's scaling and clamping,
     * but its final offsets come from centerGrid, so the anchor cell ends up centred rather than
     * under a pivot.
     */
    private void zoomTo(MotionEvent event, float change) {
        // Zoom around the last touch point, then centre on the anchor cell.
        zoomState.scale *= change;

        if (event != null) {
            pivotX = event.getX() - offsetX;
            pivotY = event.getY() - offsetY; 
        }


        if (zoomState.scale > maxZoom) {
            zoomState.scale = maxZoom;
        }
        if (zoomState.scale < minZoom) {
            zoomState.scale = minZoom;
        }

        cellSize = computeCellSize();
        setFontSizes(cellSize);

        offsetX = (int)(touchX - pivotX * zoomState.scale);
        offsetY = (int)(touchY - pivotY * zoomState.scale);            
        
        minOffsetX = width - puzzle.width * cellSize;
        minOffsetY = height - puzzle.height * cellSize;
        centerGrid();
        

    }
   


	/**
	 * Puts the anchor cell in the middle of the view, then clamps. For example width 600, cellSize
	 * 60 and anchorX 10 give -600 + 270 = -330, so the cell spans 270 to 330 around the centre at
	 * 300.
	 */
	private void centerGrid() {
        offsetX = - puzzle.anchorX * cellSize + (width - cellSize) / 2;
        offsetY = - puzzle.anchorY * cellSize + (height - cellSize) / 2;
        clampOffsets();      
        
	}

	/**
	 * Draws a square bubble two cells wide above the touch focus, flipping it below the finger
	 * when it would leave the top, then draws the current cell's label and the currentClueText
	 * inside it. textHeight comes from onDraw's letter font.
	 */
	private void drawClueBubble(Canvas g, Paint gridPaint, int textHeight) {
        // For example cellSize 40 gives an 80 px bubble; with focusY 500 and no status bar it
        // spans y = 300 to 380, which is 2.5 to 1.5 bubble heights above the finger.
        int bubbleSize = cellSize * 2;

        int bubbleX = (int)(zoomState.focusX - bubbleSize / 2);
        int bubbleY = (int) (zoomState.focusY - (bubbleSize * 2.5) - statusBarHeight);
        
        int bx1 = (int)(zoomState.focusX + bubbleSize / 2);
        int by1 = (int) (zoomState.focusY - (bubbleSize * 1.5) - statusBarHeight);
        
        // In landscape the bubble flips below only when it would go above 0 and is shifted left by
        // the title view's width. In portrait it flips when it would overlap the title view and is
        // shifted up by that view's height.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (bubbleY < 0) {
                bubbleY = (int) (zoomState.focusY + (bubbleSize * 2));
                by1 = (int) (zoomState.focusY + (bubbleSize * 3));
            }
            bubbleX -= CrosswordActivity.titleView.getWidth();
            bx1 -= CrosswordActivity.titleView.getWidth();
        } else {
            if (bubbleY < CrosswordActivity.titleView.getHeight()) {
                bubbleY = (int) (zoomState.focusY + (bubbleSize * 2));
                by1 = (int) (zoomState.focusY + (bubbleSize * 3));
            }
            // Portrait drawing also rewrites touchY from the focus point, relative to the grid and
            // minus the title view height.
            touchY = zoomState.focusY - offsetY - gridTop - CrosswordActivity.titleView.getHeight();
            bubbleY -= CrosswordActivity.titleView.getHeight();
            by1 -= CrosswordActivity.titleView.getHeight();
        }
        

        bubble.setBounds(bubbleX, bubbleY, bx1, by1);
        bubble.draw(g);
        
        // Label of the current cell, or null for cells that carry no number; only a labelled cell
        // gets a number in the bubble.
        String clueNumber = puzzle.cellLabel(puzzle.curX, puzzle.curY);
        if (clueNumber != null) {

            int lTextWidth = measureText(gridPaint, clueNumber);
            // Measured from the paint's size before it is doubled on the next lines.
            int textHeight2 = (int) (gridPaint.getFontMetrics().top + gridPaint.getFontMetrics().bottom);

            gridPaint.setColor(resources.getColor(ColorIds.numberColor));
            gridPaint.setTextSize(clueTextSize * 2);
            g.drawText(clueNumber, bubbleX + lTextWidth / 6, bubbleY - textHeight2 * 7 / 6,
                    gridPaint);
        }
        
        gridPaint.setTextSize(letterTextSize * 2);
        
        // Width at double the letter size, so the text below can be centred horizontally in the
        // bubble.
        int textWidth = measureText(gridPaint, currentClueText);
              
        gridPaint.setColor(resources.getColor(ColorIds.bubbleBackground));
        gridPaint.setStyle(Paint.Style.FILL);
        gridPaint.setColor(resources.getColor(ColorIds.bubbleText));

        g.drawText(currentClueText, bubbleX + (bubbleSize - textWidth) / 2, bubbleY + (bubbleSize - 2 * textHeight) / 2, gridPaint);
          
	}
	/**
	 * When a touch lands on a block, moves one column toward a neighbour if the touch is in the
	 * outer third of the cell, without leaving the grid. With cellSize 60, touchX 130 leaves 10,
	 * which is under 20, so column 2 becomes 1; touchX 170 leaves 50, which is over 40, so it
	 * becomes 3.
	 */
	private int adjustColumn(final int columnA, float touchX) {
		int column = columnA;
		if ((touchX % cellSize) < (cellSize / 3) && column > 0) {
		    column--;
		}
		else if ((touchX % cellSize) > (cellSize * 2/3) && column < puzzle.width - 1) {
		    column++;
		}
		return column;
	}
	 /**
	  * Same outer-third rule as adjustColumn, applied to the row and clamped to 0..height-1.
	  */
	 private int adjustRow(final int row, float touchY) {
		int r = row;
		if ((touchY % cellSize) < (cellSize / 3) && r > 0) {
		    r--;
		}
		else if ((touchY % cellSize) > (cellSize * 2/3) && r < puzzle.height - 1) {
		    r++;
		}
		return r;
		
	}
    /**
     * Fills the anchor cell in the cursor colour, inset by one pixel so the grid lines stay
     * visible.
     */
    private void drawCursor(Canvas g, Paint gridPaint) {
        // Cursor
        gridPaint.setColor(resources.getColor(ColorIds.cursor));
        int cx = (gridLeft + offsetX + puzzle.anchorX * cellSize) + 1;
        int cy = (gridTop + offsetY + puzzle.anchorY * cellSize) + 1 ;
        g.drawRect(cx, cy, cx + cellSize - 1, cy + cellSize - 1, gridPaint);	
	}
	
    /**
     * Fills every cell of the word through the cursor in the current direction. It walks back from
     * the cursor while cellClueIndex still holds the same clue index to find the word's first
     * cell, then draws one rectangle as long as the clue table's third column.
     */
    private boolean drawWordHighlight(Canvas g, Paint gridPaint) {
        // On a block the anchor, which is the last letter cell chosen, stands in for the cursor so
        // a word can still be found.
        boolean onBlock = puzzle.isBlockCell(puzzle.curX, puzzle.curY);
        int cursorX = onBlock ? puzzle.anchorX : puzzle.curX;
        int cursorY = onBlock ? puzzle.anchorY : puzzle.curY;
        boolean acrossMode = puzzle.resolveDirection();    
        int clueIdx = puzzle.clueIndexAt(acrossMode, cursorX, cursorY);         
        
        // Highlight cells containing the whole word. In down mode the clue is also stored on the selection.
        gridPaint.setColor(resources.getColor(ColorIds.wordHighlight));
        if (acrossMode) { 
        	String clue = puzzle.acrossClues[clueIdx][2];
            if (clue != null) {
                int len = clue.length(); 
                // For example a word from column 3 at cursor column 6: the walk stops at column 2,
                // where the index differs, and the increment puts it back on 3.
                while (cursorX >= 0 && puzzle.cellClueIndex[cursorX][cursorY][0] == clueIdx) {
                    cursorX--;
                }
                cursorX++;
                int cx = gridLeft + offsetX + 1 + cursorX * cellSize;
                int cy = gridTop + offsetY + 1 + cursorY * cellSize;
                // Draws len cells across starting at the word's first column.
                g.drawRect(cx, cy, cx + len * cellSize - 1, cy + cellSize - 1, gridPaint);
            }
        } else {
        	String clue = puzzle.downClues[clueIdx][2];
            if (clue != null) {
	            int len = clue.length();
	            while (cursorY >= 0 && puzzle.cellClueIndex[cursorX][cursorY][1] == clueIdx) {
	                cursorY--;
	            }
	            cursorY++;
	            // Down mode also copies the clue's first two columns into the selection, which
	            // across mode does not do here.
	            puzzle.selection.clue = puzzle.downClues[clueIdx][0];
	            puzzle.selection.hint = puzzle.downClues[clueIdx][1];
	            int cx = (gridLeft + offsetX + 1 + cursorX * cellSize);
	            int cy = (gridTop + offsetY + 1 + cursorY * cellSize);
	            g.drawRect(cx, cy, cx + cellSize - 1, cy + len * cellSize - 1, gridPaint);
            }
        }
        
        // True when the cursor was on a letter cell
        return !onBlock;
	}
	/**
	 * Scrolls just enough to bring the anchor cell back into view with half a cell of margin. For
	 * example cellSize 60, anchorX 12 and offsetX -800 put the cell at 720 - 800 = -80, so offsetX
	 * becomes -720 + 30 = -690 and the cell starts at 30 px. Clamping may then override this near
	 * the grid edges.
	 */
	private void keepGridVisible() {

        if (offsetX + puzzle.anchorX * cellSize  < 0) {
            offsetX = -puzzle.anchorX * cellSize + cellSize / 2;
        }
        if (offsetX + puzzle.anchorX * cellSize > width - cellSize) {
            offsetX = -puzzle.anchorX * cellSize + (width - cellSize) - cellSize / 2;
        }
        if (offsetY + puzzle.anchorY * cellSize < 0) {
            offsetY = -puzzle.anchorY * cellSize + cellSize / 2;
        }
        if (offsetY + puzzle.anchorY * cellSize > height - cellSize) {
            offsetY = -puzzle.anchorY * cellSize + (height - cellSize) - cellSize / 2;
        }	
        
        clampOffsets();    
        
	}
	/**
	 * The lower bound is applied before the upper bound, so when the grid is narrower than the
	 * view the upper bound wins: width 600 and a 450 px grid give minOffsetX 150, and an offset of
	 * -10 becomes 150 and then 0.
	 */
	private void clampOffsets() {
		if (offsetX < minOffsetX) offsetX = minOffsetX;
        if (offsetX > 0) offsetX = 0;
        if (offsetY < minOffsetY) offsetY = minOffsetY;
        if (offsetY > 0) offsetY = 0;
	}
    
    /**
     * With fewer than two pointers the point is left as it was.
     */
    private void midpoint(PointF point, MotionEvent event) {
        if (event.getPointerCount() < 2) return;
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Maps a touch to a cell and makes it the cursor and anchor. It also records the focus point
     * and the pan start offsets that the move handler needs. Touches outside the grid only hide
     * the bubble.
     */
    private void selectCellAt(MotionEvent event) {

        gridPixels = puzzle.width * cellSize;
        int left = this.getLeft();
        int top = this.getTop();
        // The grid is centred in the view only at minimum zoom in portrait, which matches how
        // onDraw places it in that case.
        if (this.zoomState.scale != minZoom || Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridLeft = screenLeft;
            gridTop = screenTop ;
        } else {
            gridLeft = screenLeft + (width - gridPixels) / 2;
            gridTop = screenTop + (height - gridPixels) / 2;
        }

        // Focus point in screen coordinates; bubble placement and pan deltas are measured from it.
        zoomState.focusX = event.getX() + screenLeft;
        zoomState.focusY = event.getY() + screenTop;
        

        panStartOffsetX = offsetX;
        panStartOffsetY = offsetY;

        // In landscape the title view's width is also subtracted, matching the leftward shift of
        // the bubble.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.touchX = zoomState.focusX - this.offsetX - this.gridLeft - CrosswordActivity.titleView.getWidth();
            this.touchY = zoomState.focusY - this.offsetY - this.gridTop;
        } else {
            this.touchX = zoomState.focusX - this.offsetX - this.gridLeft;
            this.touchY = zoomState.focusY - this.offsetY - this.gridTop;
        }
        
        // Hit test against the grid's rectangle on screen; a touch outside it hides the bubble and
        // changes no selection.
        if (!(event.getX() + screenLeft < offsetX + gridLeft + left 
                || event.getX() + screenLeft > offsetX + gridLeft + left + gridPixels
                || event.getY() + screenTop < offsetY + gridTop + top - screenTop
                || event.getY() + screenTop > offsetY + gridTop + top + gridPixels)) {

            this.showClue = true;
            
            // Integer division picks the cell, for example touchX 237 with cellSize 50 gives
            // column 4. Values past the last cell, and below 0 on the next lines, are clamped into
            // the grid.
            int column = (int)(this.touchX / cellSize) < puzzle.width ? (int)(this.touchX / cellSize) : puzzle.width - 1;
            int row = (int)(this.touchY / cellSize) < puzzle.height ? (int)(this.touchY / cellSize) : puzzle.height - 1;

            if (column < 0) column = 0;
            if (row < 0) row = 0;
            
            // If on a block, try to move slightly
            if (puzzle.isBlockCell(column, row)) {
                column = adjustColumn(column, this.touchX);
                row = adjustRow(row, this.touchY);
            }
            
            if (!puzzle.isBlockCell(column, row)) {
                puzzle.curX = column;
                puzzle.curY = row;
                puzzle.anchorX = column;
                puzzle.anchorY = row;
                puzzle.selection.setPosition(column, row);
            }
            
            // The position is set even when the nudged cell is still a block, but updateSelection
            // only runs for a letter cell, so the title and listener are not updated for blocks.
            puzzle.curX = column;
            puzzle.curY = row;
            puzzle.anchorX = column;
            puzzle.anchorY = row;
            puzzle.selection.setPosition(column, row);

            if (!puzzle.isBlockCell(column, row)) {
            	updateSelection();
            }
            
        } else {
            this.showClue = false;
            postInvalidate();
            return;
        }
    }
        	
	

    /**
     * Records the view's screen position and the status bar height, stores the new size, applies
     * any pending keyboard rescale, and recomputes cell and font sizes.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        // Keyboard flags are refreshed first so later keyboard checks see the current hardware
        // state.
        CrosswordActivity.updateKeyboardFlags();
        
        int[] location = new int[2];
        this.getLocationOnScreen(location);        
        screenTop = location[1];
        screenLeft = location[0];
        
        // The status bar height is the top of the window's visible frame, and is used only when
        // the activity shows the status bar.
        if (BaseCrosswordActivity.showStatusBar ) {
            Rect rect = new Rect();
            Window window = ((Activity)this.getContext()).getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rect);
            statusBarHeight = rect.top;
        } else {
            statusBarHeight = 0;
        }

        String manufacturer = android.os.Build.MANUFACTURER;
        if (manufacturer.equalsIgnoreCase("Amazon")) {
            String model = android.os.Build.MODEL;
            if (model.equalsIgnoreCase("KFTT") || model.equalsIgnoreCase("KFOT") || model.equalsIgnoreCase("KFJWA") || model.equalsIgnoreCase("KFJWI")) {
                // No adjustment is currently applied for these models
            }
        }

        // width and height must be set before zoomTo and computeCellSize, which both read them.
        width = w;
        height = h;
        
        // Applies the scale computed by adjustForKeyboard once the view has its new size, then
        // clears the flag so it applies once.
        if (pendingRescale) {
            zoomTo(null, this.keyboardScale);
            pendingRescale = false;
        }
        
        viewBounds = new Rect(0, 0, w, h);
        // Zoom bounds run from the zoomState's view origin to the new width and height.
        zoomState.bounds = new Rect(zoomState.viewLeft, zoomState.viewTop, width, height);

        cellSize = computeCellSize();
        setFontSizes(cellSize);

        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Fits the grid to the tighter axis, then scales. For example a 480x800 view with 15x15 cells
     * gives 32 and 53; the smaller, 32, at scale 2 becomes 64.
     */
    protected int computeCellSize() {  

        int cellSizeX = (int)(width / puzzle.width);
        int cellSizeY = (int)(height / puzzle.height);

        boolean gridIsWider = (cellSizeX < cellSizeY);
        
        if (gridIsWider) {
            return (int) (cellSizeX * zoomState.scale);
        } else {
            return (int) (cellSizeY * zoomState.scale);
        } 
    }
    
    /**
     * For example a 50 px cell gives 15 px clue numbers and 40 px letters.
     */
    protected void setFontSizes(int cellSize) {   
        // Text sizes follow the cell size.
        clueTextSize = cellSize * 0.3f;
        letterTextSize = cellSize * 0.8f;
    }
    
    /**
     * Shows the small on-screen keyboard and returns its height. In landscape it also sets
     * keyboardScale so the grid is enlarged to fill the space left, applied at the next size
     * change. It returns 0 without showing anything when a hardware keyboard is present but hidden
     * in landscape.
     */
    protected int adjustForKeyboard(MotionEvent event) {

        // Forcing the soft keyboard overrides the detected hardware state, so the branches below
        // always show the small keyboard.
        if (BaseCrosswordActivity.forceSoftKeyboard) {
            CrosswordActivity.hasHardwareKeyboard = false;
            CrosswordActivity.keyboardHidden = false;
        }
        
        int lKeyboardHeight;
        if (Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (CrosswordActivity.hasHardwareKeyboard) {
                if (CrosswordActivity.keyboardHidden) {
                    return 0;
                }
                else { 
                    CrosswordActivity.showSmallKeyboard();
                    lKeyboardHeight =  CrosswordActivity.smallKeyboard.getKeyboard().getHeight();
                    float viewHeight = this.getHeight();
                    // For example a 600 px view and a 200 px keyboard give 600 / 400 = 1.5.
                    this.keyboardScale = viewHeight / (viewHeight - lKeyboardHeight);
                    this.pendingRescale = true;
                }                                
            } else {
                CrosswordActivity.showSmallKeyboard();
                lKeyboardHeight =  CrosswordActivity.smallKeyboard.getKeyboard().getHeight();
                // No hardware keyboard
                float viewHeight = this.getHeight();
                this.keyboardScale = viewHeight / (viewHeight - lKeyboardHeight);
                this.pendingRescale = true;
            }    
        } else {
            CrosswordActivity.showSmallKeyboard();
            lKeyboardHeight =  CrosswordActivity.smallKeyboard.getKeyboard().getHeight();
        }
        
        // Flags the activity to skip its orientation reset while the small keyboard is visible in
        // landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && CrosswordActivity.smallKeyboard.getVisibility() == View.VISIBLE) {
            CrosswordActivity.skipOrientationReset = true;
        } else {
            CrosswordActivity.skipOrientationReset = false;
        }
        return lKeyboardHeight;
    }

    /**
     * Invalidates only when the flag actually changes, so repeated touches and letters do not
     * force extra redraws.
     */
    public void clearShowSolution() {
    	if (showSolution) {
    		showSolution = false;
    		postInvalidate();
    	}
    	
    }

	/**
	 * Hides the small keyboard, drops the keyboard scale and zooms back to minZoom, since a change
	 * of 0 is clamped up; it always returns 0.
	 */
	protected int finishPinch(MotionEvent event) {
        CrosswordActivity.hideSmallKeyboard();
        keyboardScale = 0;
        this.zoomAt(event, 0);
        
        CrosswordActivity.skipOrientationReset = false;
	    return 0;
	}
	
    /**
     * Paints in layers: background, word highlight and cursor, blocks, wrong-letter highlights
     * with clue numbers, letters, grid lines, border, then the bubble. Each later layer draws over
     * the earlier ones. Cells wholly outside the view are skipped in every cell loop.
     */
    @Override
    protected void onDraw(Canvas g) {
        
        highlightPaint.setColor(resources.getColor(ColorIds.highlight));
        wrongPaint.setColor(resources.getColor(ColorIds.wrong));
        

        // Set the default selection on the first redraw
        if (firstDraw) {
            // firstDraw is static, so only the first draw after it is set true runs this, across
            // all instances.
            firstDraw = false;
            updateSelection();
        }

        gridPixels = puzzle.width * cellSize;
        gridLeft = 0;
        gridTop = 0;
        
        // The grid is centred only in portrait; in landscape it starts at the view's top-left.
        if (Resources.getSystem().getConfiguration().orientation 
                != Configuration.ORIENTATION_LANDSCAPE) {

            if (width > gridPixels) {
                gridLeft = (width - gridPixels) / 2;
            } 
            
            if (height > gridPixels) {
                gridTop = (height - gridPixels) / 2;
            }
            
        }
        
        gridPaint.setAntiAlias(false);      
        
        // Erase background
        gridPaint.setColor(resources.getColor(ColorIds.gridBackground));
        g.drawRect(gridLeft, gridTop, gridLeft + gridPixels, gridTop + gridPixels, gridPaint);

        // Drawn before the block layer, so blocks are painted over any part of the highlight that
        // reaches them.
        if (!puzzle.isBlockCell(puzzle.curX, puzzle.curY)) {
            drawWordHighlight(g, gridPaint);
            drawCursor(g, gridPaint);
        }

        
        // Draw black cells
        gridPaint.setColor(resources.getColor(ColorIds.block));
        for (int row = 0; row < puzzle.height; row++) {
            for (int col = 0; col < puzzle.width; col++) {
                int left = gridLeft + offsetX + col * cellSize;
                int top = gridTop + offsetY + row * cellSize;
                int right = left + cellSize;
                int bottom = top + cellSize;
                // Culls cells entirely outside the view to keep large zoomed grids cheap to draw.
                if (left > getWidth() || right < 0 || top > getHeight() || bottom < 0) {
                    continue;
                }
                // The solution string is row-major, indexed as row * puzzle.width + col. For a
                // 15x15 grid, row 2 col 3 gives index 33.
                if (puzzle.solution.charAt(row * puzzle.width + col) == '.') {
                    g.drawRect(left, top, right, bottom, gridPaint);
                }
            }
        }
        
        // Draw numbers
        gridPaint.setAntiAlias(true);

        gridPaint.setColor(resources.getColor(ColorIds.numberColor));
        gridPaint.setTextSize(clueTextSize);

        // Font metrics top is above the baseline and bottom below it; their sum is used as the
        // vertical adjustment for placing text.
        int textHeight = (int) (gridPaint.getFontMetrics().top + gridPaint.getFontMetrics().bottom);

        for (int row = 0; row < puzzle.height; row++) {
            for (int col = 0; col < puzzle.width; col++) {
                int left = gridLeft + offsetX + col * cellSize;
                int top = gridTop + offsetY + row * cellSize;
                int right = left + cellSize;
                int bottom = top + cellSize;
                if (left > getWidth() || right < 0 || top > getHeight() || bottom < 0) {
                    continue;
                }
                // Same row * width + col indexing as the block pass, so the letter and the
                // solution are compared for the same cell.
                char solutionChar = puzzle.solution.charAt(row * puzzle.width + col);
				char charAt = puzzle.cells[col][row];
				// A cell counts as wrong only when it holds a letter (not '.' or ' '), is not a
				// block in the solution and differs from it; this only applies with hints on or
				// during a reveal.
				if ((BaseCrosswordActivity.hintsEnabled || showSolution) && solutionChar != '.' && charAt != '.' && charAt != ' ' && solutionChar != charAt) {
					// The cursor cell's highlight is inset by an eighth of a cell, 8 px for a 64
					// px cell, so the cursor colour shows around it.
					if (col == puzzle.curX && row == puzzle.curY) {
						g.drawRect(left + cellSize / 8, top + cellSize / 8, right - cellSize / 8,
								bottom - cellSize / 8, highlightPaint);
					} else {
						g.drawRect(left, top, right, bottom, highlightPaint);
					}
				}

                // Draw the cell numbers
                String clueNumber = puzzle.cellLabel(col, row);
                if (clueNumber != null) {
                    // Numbers sit 2 px in from the cell's left edge near its top.
                    g.drawText(clueNumber , gridLeft + offsetX + col * cellSize + 2,
                            gridTop + offsetY + row * cellSize + 3 - textHeight, gridPaint);
                }               
            }
        }

        
        gridPaint.setColor(resources.getColor(ColorIds.letterColor));
        gridPaint.setTextSize(letterTextSize);
        wrongPaint.setTextSize(letterTextSize);
        textHeight = (int) (gridPaint.getFontMetrics().top + gridPaint.getFontMetrics().bottom);

        
        for (int row = 0; row < puzzle.height; row++) {
            for (int col = 0; col < puzzle.width; col++) {
                int left = gridLeft + offsetX + col * cellSize;
                int top = gridTop + offsetY + row * cellSize;
                if (left > getWidth() || left+cellSize < 0 || top > getHeight() || top +cellSize< 0) {
                    continue;
                }
                
                char c = puzzle.cells[col][row];
                // Cells holding '.' get no letter at all.
                if (c == '.') {
                    continue;
                }
                
                // One-character string so getTextWidths fills charWidth[0], which is used to
                // centre the letter in its cell.
                String values = "" + c;             
                gridPaint.getTextWidths(values, charWidth);
                 
                char solutionChar = puzzle.solution.charAt(row * puzzle.width + col);
                char charAt = puzzle.cells[col][row];
                // Same wrong-cell test as the highlight pass, so wrong letters also get the
                // wrongPaint colour.
                if ((BaseCrosswordActivity.hintsEnabled || showSolution) && solutionChar != '.' && charAt != '.' && charAt != ' ' && solutionChar != charAt) {
                    g.drawText(values,
                            gridLeft + offsetX + col * cellSize + (cellSize - (int) charWidth[0]) / 2,
                            gridTop + offsetY + row * cellSize + (cellSize - textHeight) / 2, 
                            wrongPaint);
                } else {
                    g.drawText(values,
                            gridLeft + offsetX + col * cellSize + (cellSize - (int) charWidth[0]) / 2,
                            gridTop + offsetY + row * cellSize + (cellSize - textHeight) / 2, 
                            gridPaint);
                }
            }
        }   
        
        // Grid border and lines between cells    
        gridPaint.setColor(resources.getColor(ColorIds.gridLines));
        // width + 1 vertical lines and height + 1 horizontal lines draw both the inner lines and
        // the outer edges.
        for (int col = 0; col < puzzle.width + 1; col++) {
            g.drawLine((gridLeft + offsetX + col * cellSize), gridTop + offsetY,
                    (gridLeft + offsetX + col * cellSize), gridTop + offsetY + puzzle.height * cellSize,
                    gridPaint);
        }   
        for (int row = 0; row < puzzle.height + 1; row++) {
            g.drawLine(gridLeft + offsetX, (gridTop + offsetY + row * cellSize),
                    gridLeft + offsetX + puzzle.width * cellSize, (gridTop + offsetY + row * cellSize),
                    this.gridPaint);    
        } 

        // The border is stroked, then the style goes back to FILL because later calls on the
        // shared paint expect fills.
        gridPaint.setColor(resources.getColor(ColorIds.gridBorder));
        gridPaint.setStyle(Paint.Style.STROKE);
        g.drawRect(gridLeft + offsetX, gridTop + offsetY,
                gridLeft + offsetX + gridPixels, gridTop + offsetY + gridPixels, gridPaint);    // grid        
        gridPaint.setStyle(Paint.Style.FILL);

        // The bubble is shown only while a finger is on the grid at minimum zoom and not pinching,
        // since the grid is panned instead when zoomed.
        if (showClue && !currentClueText.equals("0") && (zoomState.scale == minZoom && !zoomState.pinching)) {
            drawClueBubble(g, gridPaint, textHeight);
        }

        // The welcome dialog is shown from the first draw only, guarded by a static flag; the
        // build flavour selects its text.
        if (!BaseCrosswordActivity.welcomePopupShown) {
            if (AppConfig.flavor.equals("bb")) {
            	showMessage(getContext().getString(ResString.welcomeBb));
            } else {
            	showMessage(getContext().getString(ResString.welcome));
            }
                        
            BaseCrosswordActivity.welcomePopupShown = true;
        }
        
    }

    /**
     * Each button press scales by 1.5 around the last touch point, so 1 goes to 1.5, 2.25, 3.375,
     * then is clamped to 4.
     */
    @Override
    public void onZoom(boolean zoomIn)
        {
        if (zoomIn) {
            zoomAt(null, 1.5f);
        } else {
            zoomAt(null, 1/1.5f);
        }       
        postInvalidate();
    }


    @Override
    public void onClick(View v)
        {
        }

    @Override
    public boolean onLongClick(View v)
        {
        return false;
        }

    @Override
    public void onVisibilityChanged(boolean visible)
        {
        }

    
    /**
     * Takes the activity's puzzle, builds the Clue arrays and makes sure a selection exists before
     * anything reads it. A cursor still at -1 is moved to the puzzle's first cell, then the title
     * and listener are updated.
     */
    private void setup(Context context) {
        puzzle = CrosswordActivity.puzzle;
        buildClues();

        puzzle.ensureSelection();

        setLongClickable(true);
        setOnLongClickListener(this);

        if (puzzle.curX == -1 || puzzle.curY == -1) {
            puzzle.curX = puzzle.firstX;
            puzzle.curY = puzzle.firstY;
        }

        updateSelection();
    }

    /**
     * Setting a listener also makes onKeyDown refresh the selection after each arrow-key move.
     */
    public void setGridListener(PackSelectListener listener) {
    	gridListener = listener;
    	
    }
    
    /**
     * Scrolls so the anchor cell is at the top-left corner, then clamps, which pulls the grid back
     * when the anchor is near the right or bottom edge.
     */
    public void resetScroll() {
        offsetX = - puzzle.anchorX * cellSize;
        offsetY = - puzzle.anchorY * cellSize;
        clampOffsets();
    }

    /**
     * Shows the clue text, second column, for the current cell in the current direction and makes
     * that cell the anchor and selection position. It does nothing on a block.
     */
    public void announceCurrentClue() {
        if (puzzle.isBlockCell(puzzle.curX, puzzle.curY)) {
        	return;
        }
        if (puzzle.selection.acrossMode) {
            int clueIdx = puzzle.cellClueIndex[puzzle.curX][puzzle.curY][0];
	        CrosswordActivity.setTitleText(puzzle.acrossClues[clueIdx][1]);
        } else {
            int clueIdx = puzzle.cellClueIndex[puzzle.curX][puzzle.curY][1];           
            CrosswordActivity.setTitleText(puzzle.downClues[clueIdx][1]);
        }
        CrosswordActivity.puzzle.anchorX = CrosswordActivity.puzzle.curX;
        CrosswordActivity.puzzle.anchorY = CrosswordActivity.puzzle.curY;
        CrosswordActivity.puzzle.selection.setPosition(CrosswordActivity.puzzle.anchorX, CrosswordActivity.puzzle.anchorY);
    }
    /**
     * Returns true only when the cursor is on a letter cell, and only then moves the anchor there.
     * It sets the title to the clue text and passes the clue index, its first-column heading and
     * the direction to the listener. A cursor outside the index tables, such as -1, returns false
     * before any update.
     */
    public boolean updateSelection() {
    	boolean result = false;
    	try {
    		if (!puzzle.isBlockCell(puzzle.curX, puzzle.curY))  {
    			puzzle.anchorX = puzzle.curX;
    			puzzle.anchorY = puzzle.curY;
    			result = true;
    		}
    		boolean acrossMode = puzzle.resolveDirection();

    		int clueIndex; 
    		String clueHeading;
    		
    		if (acrossMode) {
    			// cellClueIndex holds the across clue index at [0] and the down clue index at [1]
    			// for each cell.
    			clueIndex = puzzle.cellClueIndex[puzzle.curX][puzzle.curY][0];
    			clueHeading = puzzle.acrossClues[clueIndex][0];
                
    			CrosswordActivity.setTitleText(puzzle.acrossClues[clueIndex][1]);
    		} else {
    			clueIndex = puzzle.cellClueIndex[puzzle.curX][puzzle.curY][1];
    			clueHeading = puzzle.downClues[clueIndex][0];
    			CrosswordActivity.setTitleText(puzzle.downClues[clueIndex][1]);
    		}

    		if (gridListener != null) {
    			gridListener.onPackSelected(clueIndex, clueHeading, puzzle.selection.acrossMode);
    		}
    	} catch (ArrayIndexOutOfBoundsException e) {
    		return false;
    	}
    	return result;
    }


    /**
     * Each Clue takes its heading and text from the first two columns and an empty last field,
     * tagged with its direction.
     */
    public void buildClues() {
        acrossClues = new Clue[puzzle.acrossClues.length];
        downClues = new Clue[puzzle.downClues.length];
        
        for (int i=0;i<puzzle.acrossClues.length;i++) {
            Clue clue = new Clue("ACROSS", puzzle.acrossClues[i][0], puzzle.acrossClues[i][1], "");
            acrossClues[i] = clue;
        }
        for (int i=0;i<puzzle.downClues.length;i++) {
            Clue clue = new Clue("DOWN", puzzle.downClues[i][0], puzzle.downClues[i][1], "");
            downClues[i] = clue;
        }       
        
    }
    
    /**
     * After the jump, the title shows the new entry's clue text and the grid scrolls to keep the
     * cursor visible.
     */
    public void moveToNextWord()  {
    	puzzle.jumpToNextWord();
    	CrosswordActivity.setTitleText(puzzle.currentEntry().clueText);
        keepGridVisible();
        postInvalidate();
    }

    public void moveToPreviousWord() {
    	puzzle.jumpToPreviousWord();
    	CrosswordActivity.setTitleText(puzzle.currentEntry().clueText);
        keepGridVisible();
        postInvalidate();
    }
    
    /**
     * Finds the first clue whose first column equals clueId and moves the selection to it. If none
     * matches, the selection stays put and its current position is copied back to the cursor.
     */
    public void selectClue(boolean across, String clueId) {
    	if (across) {
    		for (int i=0;i<puzzle.acrossClues.length;i++) {
    			if (puzzle.acrossClues[i][0].equals(clueId)) {
    	    		puzzle.selection.selectClue(true, i);
    	    		break;
    			}
    		}
    	} else {
    		for (int i=0;i<puzzle.downClues.length;i++) {
    			if (puzzle.downClues[i][0].equals(clueId)) {
    				puzzle.selection.selectClue(false, i);
    				break;
    			}
			}
    		
    	}
		puzzle.curX = puzzle.selection.getX(); 
		puzzle.curY = puzzle.selection.getY();
		puzzle.anchorX = puzzle.curX;
        puzzle.anchorY = puzzle.curY;
    	postInvalidate();
    }
    
    /**
     * Returns the puzzle's selection object itself, so callers' changes act on the live cursor.
     */
    public CrosswordCursor getCursor() {
   	 return puzzle.selection;
    }

    /**
     * Zooms back to minZoom, since change 0 is clamped, and turns on showSolution so every wrong
     * letter is marked.
     */
    public void revealSolution() {
        zoomAt(null, 0);

        showSolution = true;
        
        postInvalidate();
    	
    }

    /**
     * Handles one character for the current cell and ignores input while the cursor is on a block.
     * Space or delete blank the cell and may move the cursor; other characters are typed and the
     * cursor advances. Depending on the settings it may jump to the next clue, and when the grid
     * becomes solved the result dialog opens.
     */
    @Override
    public void onLetterEntered(char c, int keyCode) {

        if (puzzle.isBlockCell(puzzle.curX, puzzle.curY)) {
            return;
        }

        // Both keys write a blank ' '; space then advances unless stationarySpace is set.
        if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_SPACE) {
            
            puzzle.selection.typeLetter(' '); 
                
            if (keyCode == KeyEvent.KEYCODE_SPACE) {
                if (!BaseCrosswordActivity.stationarySpace) {
                    puzzle.selection.advance(true, false);
                }
            } else {
                // Taken together these return early when across mode has a blank to the left or
                // down mode has a blank above, so only then does delete stay put. Otherwise it
                // steps back unless stationaryDelete is set.
                if (!puzzle.selection.acrossMode || puzzle.selection.hasBlankLeft()) {
                    if (puzzle.selection.acrossMode || puzzle.selection.hasBlankAbove()) {
                        puzzle.restoreCursor();
                        keepGridVisible();
                        postInvalidate();
                        return;
                    }
                }
                if (!BaseCrosswordActivity.stationaryDelete) {
                    puzzle.selection.moveBackward();
                }
            }
            puzzle.restoreCursor();
            keepGridVisible();
            postInvalidate();
            return;
        }

        // The marked and word-end states are captured before typing, so the next-clue jump can
        // compare before and after.
        boolean blockCompleted = puzzle.selection.isCellMarked();
        boolean wasAtWordEnd = puzzle.selection.isAtWordEnd();
        
        // Only letters are upper-cased; other characters are typed as given.
        if (Character.isLetter(c)) {
            c = Character.toUpperCase(c);
        }
        puzzle.selection.typeLetter(c);

        // Word-end state after typing but before advancing; unless jumpFilledCells is set, it
        // decides whether an unmarked cell's completion jumps.
        boolean blocked = puzzle.selection.isAtWordEnd();
        boolean atWordEnd = puzzle.selection.advance(false, blockCompleted);        
        
        boolean completedNow = puzzle.selection.isCellMarked();
        
        // When jumping is enabled: for a cell that was marked at a word end, the jump needs it
        // still marked and either jumpFilledCells or the advance reaching a word end. Otherwise
        // the word must be finished this keystroke or full under jumpFilledCells.
        if (BaseCrosswordActivity.jumpToNextClue) {
            if (blockCompleted && wasAtWordEnd) {
                if (BaseCrosswordActivity.jumpFilledCells && completedNow || atWordEnd && completedNow) {
                    puzzle.jumpToNextWord();
                    CrosswordActivity.setTitleText(puzzle.currentEntry().clueText);
                }
            } else if (!blockCompleted
                    && (atWordEnd && completedNow || (BaseCrosswordActivity.jumpFilledCells && puzzle.isWordFull(puzzle.selection.acrossMode)))) {
                if (BaseCrosswordActivity.jumpFilledCells || blocked) {
                    puzzle.jumpToNextWord();
                    CrosswordActivity.setTitleText(puzzle.currentEntry().clueText);
                }
            }
        }
        
        // Any typed letter ends a reveal, so only hint-mode marking continues.
        clearShowSolution();
        puzzle.restoreCursor();

        // The title and listener are refreshed only when the advance reports a word end.
        if (atWordEnd) {
            updateSelection();
        }
        keepGridVisible();
        if (puzzle.checkSolved()) {
            showCompletion();
            
        }
        postInvalidate();
    }
    
    
    /**
     * Looks up the solved text and hands it to the result dialog, which may replace it.
     */
    private void showCompletion() {
        
        String packFinishedMessage = this.getContext().getString(ResString.puzzleSolved);
        showResultDialog(packFinishedMessage);
    }

    private void showResultDialog(String message) {

        // getNextUnsolvedPuzzle returns -2 when the pack is finished and a value of 0 or more for
        // the next puzzle.
        activity.currentPackId = puzzle.packIndex;
        final int resumePack = activity.getNextUnsolvedPuzzle();
        // A finished pack replaces the message; the lite build gets its own text.
        if (resumePack == -2) {
            if (AppConfig.isLite()) {
                message = "Congratulations!\nTap to buy the full game, or Cancel and press Back to play a new pack.";
            } else {
                message = getContext().getString(ResString.packFinished);                
            }
        }
        final Context context = this.getContext();
        

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this.getContext());
        builder.setMessage(message)
               .setCancelable(true)
               .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                            // The solve count and rating flags live in the "apprater" preferences
                            // and are updated only when the dialog is cancelled.
                            SharedPreferences settings = context.getSharedPreferences("apprater", 0);
                            int puzzleSolvedCount = settings.getInt("puzzleSolvedCount", 0);

                            SharedPreferences.Editor editor = settings.edit();

                            // Counting goes ahead until "dontshowagain" is stored as true.
                            boolean dontshowagain = settings.getBoolean("dontshowagain", false);
                            // Once dontshowagain is true, solves are no longer counted and no
                            // prompt is shown.
                            if (dontshowagain) {
                                return;
                            }
                            
                            puzzleSolvedCount = puzzleSolvedCount + 1;
                            editor.putInt("puzzleSolvedCount", puzzleSolvedCount);
                            editor.apply();
                            
                            // canRate returns true, so this check never stops the flow here.
                            if (!canRate(getContext())) {
                                return;
                                
                            }
                            
                            boolean shouldNag = PrefUtils.shouldShowNag(settings);
                            boolean wasUsedRecently = PrefUtils.wasUsedRecently(settings);
                            boolean fedBackToUs = settings.getBoolean("fedBackToUs", false);

                            boolean ratingVisited = settings.getBoolean("ratingVisited", false);

                            // Prompts only after more than two solves, when rating is enabled and
                            // not yet visited, feedback has not been sent, the nag interval allows
                            // it and the app was used recently. The nag time is stored before
                            // showing.
                            if (AppConfig.enableRatingPrompt && puzzleSolvedCount > 2 && !ratingVisited) {
                                if (!fedBackToUs && shouldNag && wasUsedRecently) {
                                    
                                    editor.putLong("lastNagTime", System.currentTimeMillis());
                                    editor.apply();
                                    
                                    RatingPrompt.show(getContext(), editor, (CrosswordActivity)getContext());
      
                                }                           
                            }
                       }

				
               });
        
        // A finished pack offers a purchase only when the pack is still locked; otherwise a
        // non-negative index offers the next puzzle. Any other negative index leaves only Cancel.
        if (resumePack == -2) {
            if (!PackListActivity.isPackUnlocked(AppConfig.getPackId(puzzle.packIndex))) {
                builder.setPositiveButton("Buy this pack", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        activity.finishWithInAppResult();
                    }
                });
            }
        } else {
            if (resumePack >= 0) {
                builder.setPositiveButton("Next puzzle", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                         dialog.cancel();
                            activity.openPuzzleList(resumePack);
                        
                    }
             });
            }   
        }
        
        builder.create().show();        
    }

    /**
     * Always returns true.
     */
    public static boolean canRate(Context context) {
        return true;
    }

    /**
     * Handles hardware keys. Delete and space write '.', which the letter pass skips and the
     * wrong-letter test ignores, so the cell shows empty. Back goes to the activity, letters go
     * through onLetterEntered, and arrow keys move the cursor or switch direction. Keys not
     * handled here go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_SPACE) {
            
            puzzle.selection.typeLetter('.');
            if (keyCode == KeyEvent.KEYCODE_SPACE) {
                if (!BaseCrosswordActivity.stationarySpace) {
                    puzzle.selection.advance(true, false);
                }
            } else {
                // Delete steps back only when there is no blank in the current direction, the
                // opposite condition to the early return in onLetterEntered, and it ignores
                // stationaryDelete.
                if (puzzle.selection.acrossMode && !puzzle.selection.hasBlankLeft() 
                        || !puzzle.selection.acrossMode && !puzzle.selection.hasBlankAbove()) {
                    puzzle.selection.moveBackward();
                }
            }
            puzzle.restoreCursor();
            keepGridVisible();
            postInvalidate();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) // All controllers have a back button
            {
            // Repeats of a held Back key are ignored, so one press triggers onBackPressed once.
            if (event.getRepeatCount() == 0)
                {
                ((CrosswordActivity)this.getContext()).onBackPressed();
                return true;
                }
            }
        // Maps the key code to its label on the virtual keyboard layout, so letter keys arrive
        // here as characters.
        char keyChar = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getDisplayLabel(keyCode);


        if (Character.isLetter(keyChar)) {
            onLetterEntered(keyChar, keyCode); 
            return true;
        }
        
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_DPAD_LEFT:
            // At an intersection, pressing an arrow across the current direction switches
            // direction instead of moving, for example Left in down mode switches to across.
            if (puzzle.isAtIntersection() && !puzzle.selection.acrossMode) { 
                puzzle.selection.acrossMode = !puzzle.selection.acrossMode;
            } else {   
                puzzle.selection.moveLeft();
            }
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            if (puzzle.isAtIntersection() && !puzzle.selection.acrossMode) { 
                puzzle.selection.acrossMode = !puzzle.selection.acrossMode;
            } else {   
                puzzle.selection.moveRight(false, true);      
            }
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            if (puzzle.isAtIntersection() && puzzle.selection.acrossMode) { 
                puzzle.selection.acrossMode = !puzzle.selection.acrossMode;
            } else {   
                puzzle.selection.moveDown(false, true);
            }
            break;
        case KeyEvent.KEYCODE_DPAD_UP:
            if (puzzle.isAtIntersection() && puzzle.selection.acrossMode) { 
                puzzle.selection.acrossMode = !puzzle.selection.acrossMode;
            } else {   
                puzzle.selection.moveUp();
            }
            break;
        default:
            return super.onKeyDown(keyCode, event);
        }
        
        // After any arrow key the cursor is restored and kept on screen; the selection is
        // refreshed only when a listener is set.
        puzzle.restoreCursor();
        keepGridVisible();
        if (gridListener != null) {
        	updateSelection();
        }
        postInvalidate();
        return true;
    }
    
    /**
     * Any touch first ends a reveal and sends an accessibility click. Down selects a cell at once
     * and a second finger starts a pinch. Moves pinch-zoom, scrub the selection at minimum zoom or
     * pan when zoomed. Up may flip direction on a repeated tap at an intersection and may show the
     * keyboard.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        clearShowSolution();
        
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
        
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
            	panning = false;
            	
            	// Do immediate selection
                downX = event.getX() + screenLeft;
                downY = event.getY() + screenTop;
                
                selectCellAt(event);
                updateClueText();
                postInvalidate();
                                    
                break; 

            // Records the starting span and midpoint so later moves zoom relative to them.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() < 2) break;
                zoomState.pinching = true;
                zoomState.lastSpan = pointerDistance(event);
                
                midpoint(midPoint, event);
                pivotX = midPoint.x - offsetX;
                pivotY = midPoint.y - offsetY;

                
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // After a finger lifts, moves are dropped until ACTION_UP resets the flag, so the
                // remaining finger does not jump into a pan.
                zoomState.ignoreMove = true;
                zoomState.pinching = false;

                break;
            case MotionEvent.ACTION_MOVE:
                if (zoomState.ignoreMove) break;
                if (System.currentTimeMillis() - lastTouchTime <= 100) break;
                    if (zoomState.pinching) {
                        midpoint(midPoint, event);
                        pivotX = midPoint.x - offsetX - gridLeft;
                        pivotY = midPoint.y - offsetY - gridTop;

                        float span = pointerDistance(event);

                        float change = span / zoomState.lastSpan;
                        // Ratios within 1% are ignored. Because lastSpan is updated on every move,
                        // the threshold applies per event, for example 210 / 200 = 1.05 zooms but
                        // 201 / 200 = 1.005 does not.
                        if (change > 1.01f || change < .99f) {
                            // Only zoom-in is limited here; zoom-out is left to the clamp in
                            // zoomAt.
                            if (zoomState.scale * change < maxZoom) {
                                zoomAt(null, change);
                                postInvalidate();
                            }
                        }
                        zoomState.lastSpan = span;

                    } else {
                        if (Math.abs(this.downX - (event.getX() + screenLeft)) > cellSize
                                || Math.abs(this.downY - (event.getY() + screenTop)) > cellSize) {
                            moved = true;
                        }
                    
                        // At minimum zoom a drag reselects the cell under the finger; at higher
                        // zoom it pans.
                        if (this.zoomState.scale == minZoom) {
                            selectCellAt(event);
                            updateClueText();
                            postInvalidate();
                        } else {
                            float newX = event.getX() + screenLeft;
                            float newY = event.getY() + screenTop;
                        
                            panning = true;

                            // Drag is measured from the focus point set at touch-down and added to
                            // the offsets recorded then, so the grid follows the finger.
                            zoomState.dragX = newX - zoomState.focusX;
                            zoomState.dragY = newY - zoomState.focusY;
                            offsetX = (int)(panStartOffsetX + zoomState.dragX);
                            offsetY = (int)(panStartOffsetY + zoomState.dragY);
                            clampOffsets();
                            
                            postInvalidate();
                        }
                        
                    }
                    break;
            case MotionEvent.ACTION_UP:
                // Zoom buttons appear after each gesture on devices that use them.
                if (zoomController != null) zoomController.setVisible(true);
                showClue = false;
                zoomState.ignoreMove = false;
                
                // In landscape the small keyboard is brought up when it is gone, or when the soft
                // keyboard is forced.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                        && (CrosswordActivity.smallKeyboard.getVisibility() == View.GONE || BaseCrosswordActivity.forceSoftKeyboard)) {
                    adjustForKeyboard(event);    
                } 

                if (puzzle.isAtIntersection()) {
                    // A tap without movement on the same intersection cell as the previous tap
                    // flips direction, so repeated taps alternate across and down.
                    if (!moved && lastX == puzzle.curX && lastY == puzzle.curY) {
                        // swap direction when tapping the same intersection cell again
                        puzzle.selection.acrossMode = !puzzle.selection.acrossMode; 
                    }
                    updateSelection();
                    
                } 
                lastX = puzzle.curX;
                lastY = puzzle.curY;

                panning = false;
                moved = false;
                postInvalidate();
    			break;

         }
        // Every event is consumed so this view receives the whole gesture.
        return true;
    }

    /**
     * Stores the current cell's character as the bubble text and saves the touch point with it.
     */
    private void updateClueText() {
        currentClueText = puzzle.getCellChar(puzzle.curX, puzzle.curY);
        savedTouchX = this.touchX;
        savedTouchY = this.touchY; 
    }

    /**
     * Rebuilds the view's puzzle state through setup from the activity's current puzzle.
     */
    public void setPuzzleId(int puzzleId) {
    	this.setup(this.getContext());
	}

}
