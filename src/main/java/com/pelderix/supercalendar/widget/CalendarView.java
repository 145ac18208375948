/*
 * Paints one month as a grid of 6 rows by 7 columns starting on Sunday, and turns taps into day
 * selections that it reports through CallBack. All instances read one static shown date, so
 * showDate, moveMonth and clickCell change what every instance paints on its next draw. showDate
 * reports both changeDate and clickDate, while a tap inside the month reports only clickDate.
 * onSizeChanged fixes the cell sizes that both onDraw and onTouchEvent divide by. Event dots come
 * from looking up each cell's toComString key in Schedule.eventDays at draw time.
 */
package com.pelderix.supercalendar.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.pelderix.supercalendar.R;
import com.pelderix.supercalendar.entity.Schedule;
import com.pelderix.supercalendar.model.CustomDate;

import java.util.Calendar;

/**
 * 月视图：6 行 7 列（周日开头），今天画圆圈，选中日实心圆，有事件的日期下方画小圆点
 */
public class CalendarView extends View {

    /**
     * Receiver for the view's events. onMesureCellHeight gets the cell width in whole pixels after
     * each size change. changeDate gets every date passed to showDate. clickDate gets every newly
     * selected date.
     */
    public interface CallBack {
        void onMesureCellHeight(int cellSpace);

        void clickDate(CustomDate date);

        void changeDate(CustomDate date);
    }

    private static final int ROWS = 6;
    private static final int COLS = 7;
    // 所有复用的视图共用当前显示的月份（day 为选中日）
    private static CustomDate sShowDate;

    private CallBack mCallBack;
    private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both are zero until onSizeChanged runs: the width is the view width over 7 and the height is
     * the view height over 6.
     */
    private float mCellWidth;
    private float mCellHeight;
    private int mColorMain, mColorGrey, mColorApp, mColorWhite;

    public CalendarView(Context context, CallBack callBack) {
        super(context);
        mCallBack = callBack;
        mColorMain = getResources().getColor(R.color.text_main);
        mColorGrey = getResources().getColor(R.color.text_sub);
        mColorApp = getResources().getColor(R.color.appColor);
        mColorWhite = getResources().getColor(R.color.white);
        // Centered alignment makes the x passed to drawText the cell centre cx.
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // Runs after mCallBack is assigned because showDate calls it at once, so callBack must be
        // non-null.
        showDate(today());
    }

    /**
     * Converts the 0-based Calendar month to the 1-based month that CustomDate uses throughout
     * this class.
     */
    private static CustomDate today() {
        Calendar c = Calendar.getInstance();
        return new CustomDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    // 显示 date 所在的月份并选中 date
    private void showDate(CustomDate date) {
        // The field is static, so every instance paints this month on its next draw.
        sShowDate = date;
        invalidate();
        // changeDate is called first, then clickDate, both with the same date.
        mCallBack.changeDate(date);
        mCallBack.clickDate(date);
    }

    public void backToday() {
        showDate(today());
    }

    public void updateDate(CustomDate date) {
        showDate(date);
    }

    // 前后移动 n 个月，选中日超出新月份天数时取该月最后一天
    void moveMonth(int n) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // Calendar is lenient by default, so an overflowing month rolls into the year: for
        // December (month 12) and n = 1 the month index 12 reads back as January of the next year.
        c.set(sShowDate.year, sShowDate.month - 1 + n, 1);
        int max = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Example: with 31 March shown, moving +1 gives April, whose maximum is 30, so 30 April is
        // selected.
        showDate(new CustomDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, Math.min(sShowDate.day, max)));
    }

    // 当月 1 号所在的格子序号
    private static int firstCell(CustomDate date) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(date.year, date.month - 1, 1);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives the column
        // of day 1 in the first row; a month starting on Wednesday yields cell 3.
        return c.get(Calendar.DAY_OF_WEEK) - 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height requests six rows of square cells: a 1080-pixel width gives 1080 / 7 = 154
        // (integer division), times 6 = 924, which resolveSize then bounds by the parent's spec.
        setMeasuredDimension(width, resolveSize(width / COLS * ROWS, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCellWidth = w / (float) COLS;
        mCellHeight = h / (float) ROWS;
        // Reports the integer cell width rather than mCellHeight.
        mCallBack.onMesureCellHeight(w / COLS);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Read once so that the whole pass paints a single month.
        CustomDate show = sShowDate;
        String today = today().toComString();
        // Circle, text and dot all scale with the smaller cell side so they fit non-square cells;
        // 154×150 cells give radius 60 and text size 52.5.
        float size = Math.min(mCellWidth, mCellHeight);
        float radius = size * 0.4f;
        mTextPaint.setTextSize(size * 0.35f);
        // ascent is negative and descent positive, so this offset shifts the baseline until the
        // text's vertical middle sits on cy.
        float textOffset = -(mTextPaint.ascent() + mTextPaint.descent()) / 2;

        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(show.year, show.month - 1, 1);
        // Backs up to the Sunday that opens the first row. The 42 cells from there cover any
        // month, which needs at most 6 + 31 = 37 cells; the cells left over show neighbouring
        // months' days in grey.
        c.add(Calendar.DAY_OF_MONTH, -firstCell(show));
        for (int i = 0; i < ROWS * COLS; i++) {
            CustomDate date = new CustomDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
            // Advanced right after the read so the next iteration sees the following day.
            c.add(Calendar.DAY_OF_MONTH, 1);
            float cx = (i % COLS + 0.5f) * mCellWidth;
            float cy = (i / COLS + 0.5f) * mCellHeight;
            boolean inMonth = date.month == show.month;
            int textColor = inMonth ? mColorMain : mColorGrey;
            int dotColor = mColorApp;
            // Selection only applies inside the shown month, so a grey day from a neighbouring
            // month with the same number is never filled.
            if (inMonth && date.day == show.day) {
                mCirclePaint.setStyle(Paint.Style.FILL);
                mCirclePaint.setColor(mColorApp);
                canvas.drawCircle(cx, cy, radius, mCirclePaint);
                textColor = mColorWhite;
                dotColor = mColorWhite;
            } else if (date.toComString().equals(today)) {
                mCirclePaint.setStyle(Paint.Style.STROKE);
                mCirclePaint.setStrokeWidth(size * 0.04f);
                mCirclePaint.setColor(mColorApp);
                canvas.drawCircle(cx, cy, radius, mCirclePaint);
                textColor = mColorApp;
            }
            mTextPaint.setColor(textColor);
            canvas.drawText(String.valueOf(date.day), cx, cy + textOffset, mTextPaint);
            // The dot sits below the number; on the selected cell dotColor is white so the dot
            // shows against the filled circle.
            if (Schedule.eventDays.contains(date.toComString())) {
                mCirclePaint.setStyle(Paint.Style.FILL);
                mCirclePaint.setColor(dotColor);
                canvas.drawCircle(cx, cy + size * 0.27f, size * 0.04f, mCirclePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true on ACTION_DOWN is what makes the view receive the ACTION_UP of the same
        // gesture.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                int col = (int) (event.getX() / mCellWidth);
                int row = (int) (event.getY() / mCellHeight);
                // Drops points past the last column or row, such as a finger lifted beyond the
                // view's right or bottom edge.
                if (col < COLS && row < ROWS) {
                    clickCell(row * COLS + col);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    // 只响应当月的日期
    private void clickCell(int cell) {
        CustomDate show = sShowDate;
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(show.year, show.month - 1, 1);
        // Turns the cell back into a day number: with day 1 in cell 3, cell 10 gives 10 - 3 + 1 =
        // 8.
        int day = cell - firstCell(show) + 1;
        if (day < 1 || day > c.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            return;
        }
        // Year and month are kept, so unlike showDate no changeDate callback is sent.
        sShowDate = new CustomDate(show.year, show.month, day);
        invalidate();
        mCallBack.clickDate(sShowDate);
    }
}
