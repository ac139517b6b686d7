/*
 * Draws a 3x3 dot grid and turns a finger drag into an ordered list of cells, reporting it through
 * OnPatternListener. A touch runs from onTouchEvent through handleTouch and hitCell to addCell and
 * appendCell, which mark mDrawn, extend mPattern and pass a copy of the list to the listener;
 * onDraw then reads the same two structures. ACTION_DOWN clears the last pattern, the first hit
 * cell fires onPatternStart, and ACTION_UP fires onPatternDetected while leaving the cells on
 * screen. That lets the owner recolor the result with setDisplayMode and remove it with
 * clearPattern.
 */
package com.melrolia.safebox.lock.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots on which the user draws a pattern. The grid is a centered square; cells are
 * reported to the OnPatternListener as they are hit, and the whole pattern when the finger lifts.
 */
public class LockPatternView extends View {

    /**
     * One immutable position in the grid; only the nine instances built in CELLS exist, so two
     * cells at the same position are the same object.
     */
    public static class Cell {
        /**
         * Filled once, when the class loads; of() hands out these instances and never builds new
         * ones.
         */
        private static final Cell[][] CELLS = new Cell[3][3];

        static {
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) {
                    CELLS[r][c] = new Cell(r, c);
                }
            }
        }

        private final int row;
        private final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /**
         * Rows and columns outside 0..2 throw, so a Cell always indexes mDrawn and CELLS safely.
         */
        public static Cell of(int row, int column) {
            if (row < 0 || row > 2 || column < 0 || column > 2) {
                throw new IllegalArgumentException("row and column must be in 0..2");
            }
            return CELLS[row][column];
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public String toString() {
            return "(row=" + row + ",clmn=" + column + ")";
        }
    }

    public enum DisplayMode {
        Correct, Wrong
    }

    /**
     * Each list it receives is a fresh copy, so a listener may keep it or change it without
     * affecting the view.
     */
    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    private static final int COLOR_DOT = 0xFF9E9E9E;
    private static final int COLOR_CORRECT = 0xFF1E88E5;
    private static final int COLOR_WRONG = 0xFFE53935;
    /**
     * The hit radius is 0.35 of a cell, below the 0.5 half cell, so the hit circles never overlap
     * and a point lies in at most one of them.
     */
    private static final float HIT_FACTOR = 0.35f;

    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    /**
     * Cells in the order they were hit, with no repeats; at most nine.
     */
    private final ArrayList<Cell> mPattern = new ArrayList<Cell>(9);
    /**
     * Marks the cells already in mPattern, by row and column; hitCell and onDraw read it instead
     * of searching the list.
     */
    private final boolean[][] mDrawn = new boolean[3][3];
    /**
     * Pixels per dp; scales the stroke width and the minimum measured size.
     */
    private final float mDensity;

    private OnPatternListener mListener;
    private DisplayMode mDisplayMode = DisplayMode.Correct;
    private boolean mInputEnabled = true;
    private boolean mTactileFeedbackEnabled = false;
    /**
     * True from the first hit cell until the finger lifts or the gesture is cancelled; while it is
     * true, onDraw adds a line to the finger.
     */
    private boolean mInProgress = false;
    /**
     * Last finger position, in view coordinates; the end of that trailing line.
     */
    private float mTouchX = -1;
    private float mTouchY = -1;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mDotPaint.setStyle(Paint.Style.FILL);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
        // A 6dp stroke, e.g. 9 pixels at density 1.5.
        mPathPaint.setStrokeWidth(6 * mDensity);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        mListener = listener;
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        mTactileFeedbackEnabled = enabled;
    }

    /**
     * Only the color changes; the cells stay, so a finished pattern can be shown as Wrong.
     */
    public void setDisplayMode(DisplayMode mode) {
        mDisplayMode = mode;
        invalidate();
    }

    public void enableInput() {
        mInputEnabled = true;
    }

    /**
     * Public form of resetPattern that also repaints; it does not notify the listener.
     */
    public void clearPattern() {
        resetPattern();
        invalidate();
    }

    /**
     * Clears the cells, the drawn marks and the in-progress flag, and goes back to the Correct
     * color; it does not repaint, so callers invalidate.
     */
    private void resetPattern() {
        mPattern.clear();
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                mDrawn[r][c] = false;
            }
        }
        mDisplayMode = DisplayMode.Correct;
        mInProgress = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for at least 240dp on each side; resolveSize gives that up to what the parent
        // allows, or the exact size the parent sets.
        int min = (int) (240 * mDensity);
        setMeasuredDimension(resolveSize(min, widthMeasureSpec), resolveSize(min, heightMeasureSpec));
    }

    /**
     * The side of the square grid: the smaller of the width and height inside the padding, so the
     * grid stays square in any view shape.
     */
    private float gridSize() {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.min(w, h);
    }

    private float cellSize() {
        return gridSize() / 3f;
    }

    /**
     * The square is centered on the longer axis; e.g. 300 x 400 pixels with no padding gives a
     * cell of 100, centerX(0) = 50 and centerY(0) = (400 - 300) / 2 + 50 = 100.
     */
    private float centerX(int column) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        return getPaddingLeft() + (w - gridSize()) / 2f + cellSize() * (column + 0.5f);
    }

    private float centerY(int row) {
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        return getPaddingTop() + (h - gridSize()) / 2f + cellSize() * (row + 0.5f);
    }

    /**
     * Returns the cell whose hit circle holds the point, or null; a cell already in the pattern
     * counts as no hit, so each cell is added at most once.
     */
    private Cell hitCell(float x, float y) {
        float radius = cellSize() * HIT_FACTOR;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                float dx = x - centerX(c);
                float dy = y - centerY(r);
                if (dx * dx + dy * dy <= radius * radius) {
                    // Since the circles do not overlap, the search can stop at the first circle
                    // that holds the point.
                    return mDrawn[r][c] ? null : Cell.of(r, c);
                }
            }
        }
        return null;
    }

    /**
     * A jump over one cell in a straight line also takes the cell in between, if it is not yet
     * drawn, before the target cell.
     */
    private void addCell(Cell cell) {
        if (!mPattern.isEmpty()) {
            Cell last = mPattern.get(mPattern.size() - 1);
            int dr = cell.row - last.row;
            int dc = cell.column - last.column;
            // Both steps are even, i.e. 0 or ±2 (Java keeps -2 % 2 at 0); e.g. from (0,0) to (2,2)
            // the middle is (1,1), and from (0,2) to (0,0) it is (0,1). The two steps cannot both
            // be 0, because hitCell never returns a drawn cell.
            if (dr % 2 == 0 && dc % 2 == 0) {
                int midRow = last.row + dr / 2;
                int midCol = last.column + dc / 2;
                if (!mDrawn[midRow][midCol]) {
                    appendCell(Cell.of(midRow, midCol));
                }
            }
        }
        appendCell(cell);
        if (mTactileFeedbackEnabled) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        }
    }

    /**
     * Every cell enters the pattern here, so the listener hears about each one, including an
     * in-between cell added by addCell.
     */
    private void appendCell(Cell cell) {
        mDrawn[cell.row][cell.column] = true;
        mPattern.add(cell);
        if (mListener != null) {
            // A copy, so later cells do not change a list the listener already holds.
            mListener.onPatternCellAdded(new ArrayList<Cell>(mPattern));
        }
    }

    /**
     * A point outside every circle, or on a drawn cell, is ignored; so the pattern begins only
     * when the first cell is hit, not when the finger goes down.
     */
    private void handleTouch(float x, float y) {
        Cell cell = hitCell(x, y);
        if (cell == null) {
            return;
        }
        // The first hit of a gesture starts it and resets the color, even if setDisplayMode set
        // Wrong since the last reset.
        if (!mInProgress) {
            mInProgress = true;
            mDisplayMode = DisplayMode.Correct;
            if (mListener != null) {
                mListener.onPatternStart();
            }
        }
        addCell(cell);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the whole gesture unhandled; nothing shown here turns
        // mInputEnabled off, only enableInput sets it.
        if (!mInputEnabled || !isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Checked before resetPattern empties the list, so onPatternCleared fires only if
                // there was a pattern to clear.
                boolean hadPattern = !mPattern.isEmpty();
                resetPattern();
                if (hadPattern && mListener != null) {
                    mListener.onPatternCleared();
                }
                mTouchX = x;
                mTouchY = y;
                handleTouch(x, y);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // A fast drag packs several points into one MOVE event; checking each one stops
                // cells between them from being skipped.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    handleTouch(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                handleTouch(x, y);
                // Stored after the hit test, for the trailing line that onDraw adds.
                mTouchX = x;
                mTouchY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // A drag that never hit a cell reports nothing. The cells stay marked, so the
                // pattern stays on screen until the next DOWN or clearPattern.
                if (mInProgress) {
                    mInProgress = false;
                    if (mListener != null) {
                        mListener.onPatternDetected(new ArrayList<Cell>(mPattern));
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Unlike UP, a cancel drops the unfinished pattern and tells the listener it was
                // cleared.
                if (mInProgress) {
                    resetPattern();
                    if (mListener != null) {
                        mListener.onPatternCleared();
                    }
                }
                invalidate();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn dots and the path share one color chosen by the mode; undrawn dots always use
        // COLOR_DOT.
        int color = (mDisplayMode == DisplayMode.Wrong) ? COLOR_WRONG : COLOR_CORRECT;
        float cell = cellSize();

        if (!mPattern.isEmpty()) {
            mPath.rewind();
            for (int i = 0; i < mPattern.size(); i++) {
                Cell c = mPattern.get(i);
                float cx = centerX(c.column);
                float cy = centerY(c.row);
                if (i == 0) {
                    mPath.moveTo(cx, cy);
                } else {
                    mPath.lineTo(cx, cy);
                }
            }
            // While drawing, the path goes on from the last cell to the finger.
            if (mInProgress) {
                mPath.lineTo(mTouchX, mTouchY);
            }
            // The alpha is set after the color because setColor also replaces the alpha; 160 of
            // 255 makes the line partly transparent.
            mPathPaint.setColor(color);
            mPathPaint.setAlpha(160);
            canvas.drawPath(mPath, mPathPaint);
        }

        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                float cx = centerX(c);
                float cy = centerY(r);
                // Cells in the pattern get a dot of 0.12 cell radius, e.g. 12 pixels for a 100
                // pixel cell; the rest get half that.
                if (mDrawn[r][c]) {
                    mDotPaint.setColor(color);
                    canvas.drawCircle(cx, cy, cell * 0.12f, mDotPaint);
                } else {
                    mDotPaint.setColor(COLOR_DOT);
                    canvas.drawCircle(cx, cy, cell * 0.06f, mDotPaint);
                }
            }
        }
    }
}
