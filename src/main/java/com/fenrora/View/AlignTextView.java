/*
 * Draws text that the layout wraps onto several lines as at most two lines in the current text
 * colour. The first line holds the prefix that fits the measured width, and the second holds the
 * rest, cut short with "...". onDraw keeps stock drawing for a single line. Otherwise it derives a
 * line height and calls drawJustified, which uses getFittingPrefix and then ellipsize.
 */
package com.fenrora.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

/**
 * 多行时自行绘制文本：最多两行，第二行超出部分以省略号结尾
 */
public class AlignTextView extends AppCompatTextView {

    public AlignTextView(Context context) {
        super(context);
    }


    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 将 text 进行省略
     * @param canvasWidth 单行文本span的长度
     * @param text 需要省略的文本
     * @param textPaint paint
     */
    public CharSequence ellipsize(int canvasWidth, CharSequence text, TextPaint textPaint) {
        int currentSymbolCount = text.length();
        String ellipsis = "...";
        float symbolWidth = StaticLayout.getDesiredWidth(ellipsis, textPaint);
        // Grows the prefix one character at a time. At the first length i where prefix plus
        // ellipsis is wider than canvasWidth, the prefix of length i-1 was the last one that fit.
        // E.g. canvas 100 and "..." 12 wide: a prefix of 90 gives 102 > 100, so one character is
        // dropped and "..." is appended.
        for (int i = 0; i < currentSymbolCount; i++) {
            float w = StaticLayout.getDesiredWidth(text.subSequence(0, i), textPaint);
            if (w + symbolWidth > canvasWidth) {
                return text.subSequence(0, i - 1) + ellipsis;
            }
        }
        // Reached when no tested prefix overflows; the loop stops one character short of the full
        // text, and the text is returned without an ellipsis.
        return text;
    }

    /**
     * 绘制一段文本，最多两行
     */
    public void drawJustified(int canvasWidth, CharSequence text, int lineHeight, Canvas canvas) {
        TextPaint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.drawableState = getDrawableState();
        float wordsWidth = StaticLayout.getDesiredWidth(text, textPaint);
        int currentSymbolCount = text.length();
        float currentX = 0;
        // The first baseline sits one text size below the top of the canvas.
        float currentY = textPaint.getTextSize();
        CharSequence drawText;
        if (wordsWidth < canvasWidth) {
            // 全部写在一行中
            drawText = text;
        } else {
            // 求得出现在单行文本span的前缀
            drawText = getFittingPrefix(canvasWidth, text, textPaint);
            // 写在单行文本span中
            canvas.drawText(drawText, 0, drawText.length(), currentX, currentY, textPaint);
            // 由于上面已经写了一行，因此这里要计算剩余文本
            int usedSymbolCount = drawText.length();
            if (usedSymbolCount >= currentSymbolCount) {
                // 所有文本已经用尽
                return;
            }
            // The remainder is cut to fit with an ellipsis, and its own length then bounds the
            // final drawText.
            drawText = ellipsize(canvasWidth, text.subSequence(usedSymbolCount, currentSymbolCount), textPaint);
            currentSymbolCount = drawText.length();
            currentY += lineHeight; // new line baseline
        }
        // 绘制最后一行
        canvas.drawText(drawText, 0, currentSymbolCount, currentX, currentY, textPaint);
    }

    public CharSequence getFittingPrefix(int canvasWidth, CharSequence text, TextPaint textPaint) {
        CharSequence fittingPrefix = null;
        int currentSymbolCount = text.length();
        for (int i = 0; i < currentSymbolCount; i++) {
            // 遍历文本, 并对长度进行校正
            fittingPrefix = text.subSequence(0, i);
            // 得到文本的宽度
            float wordsWidth = StaticLayout.getDesiredWidth(fittingPrefix, textPaint);
            // Stops at the first prefix whose width reaches canvasWidth. The overshoot is then
            // compared with the last character's width, and the character is dropped when the
            // overshoot is smaller. E.g. canvas 100, prefix 104 and last character 10: 4 < 10
            // keeps the prefix of length i-1. A prefix exactly 100 wide is shortened the same way.
            if (wordsWidth >= canvasWidth) {
                float lastWidth = StaticLayout.getDesiredWidth(text.subSequence(i - 1, i), textPaint);
                if (wordsWidth - canvasWidth < lastWidth) {
                    fittingPrefix = text.subSequence(0, i - 1);
                }
                break;
            }
        }
        // If no prefix reaches the width, the result is the text minus its last character, because
        // the loop never tests the full length.
        return fittingPrefix;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout == null) {
            return;
        }
        // Single-line text keeps the stock TextView drawing.
        if (layout.getLineCount() < 2) {
            super.onDraw(canvas);
            return;
        }
        Paint.FontMetrics fontMetrics = getPaint().getFontMetrics();
        // Line height is the rounded-up ascent-to-descent span, scaled by the spacing multiplier,
        // plus the extra spacing, then truncated. E.g. span 23.4 → 24, × 1.2 + 2 = 30.8 → 30.
        int lineHeight = (int) ((int) Math.ceil(fontMetrics.descent - fontMetrics.ascent) * layout.getSpacingMultiplier()
                + layout.getSpacingAdd());
        drawJustified(getMeasuredWidth(), getText(), lineHeight, canvas);
    }

}
