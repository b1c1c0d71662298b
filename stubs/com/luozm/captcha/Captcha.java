// Stand-in for the slider captcha view of com.luozm.captcha:captcha 1.1.x (not served by any
// registry). Only the members SignActivity and ForgetPasswordActivity call: setCaptchaListener,
// reset(boolean) and CaptchaListener. It draws a picture with a gap and a slider below it; dragging
// the slider moves the piece, and releasing it within a few pixels of the gap passes.
package com.luozm.captcha;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;

public class Captcha extends View {

    private static final int MAX_FAILED = 3;

    private final Random random = new Random();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private CaptchaListener listener;
    private Bitmap picture;
    private int pictureHeight, pieceSize, gapX, gapY;
    private int offset;
    private float downX = -1;
    private long downTime;
    private int failedCount;
    private String message;

    public Captcha(Context context) {
        this(context, null);
    }

    /**
     * The attributes reach only View here, while the library reads its own, such as the picture
     * source and the maximum failed count; so in this stub the picture is drawn in code and the
     * third failure always calls onMaxFailed.
     */
    public Captcha(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setCaptchaListener(CaptchaListener listener) {
        this.listener = listener;
    }

    /** Puts the slider back and moves the gap; clearFailed also forgets the failed tries. */
    public void reset(boolean clearFailed) {
        if (clearFailed) {
            failedCount = 0;
        }
        offset = 0;
        downX = -1;
        message = null;
        placeGap();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, width / 2 + barHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        pictureHeight = h - barHeight();
        pieceSize = Math.max(1, Math.min(pictureHeight / 3, w / 6));
        picture = Bitmap.createBitmap(Math.max(1, w), Math.max(1, pictureHeight), Bitmap.Config.ARGB_8888);
        drawPicture(new Canvas(picture), w, pictureHeight);
        placeGap();
    }

    private int barHeight() {
        return (int) (40 * density);
    }

    private void placeGap() {
        if (picture == null) {
            return;
        }
        gapX = 2 * pieceSize + random.nextInt(Math.max(1, getWidth() - 3 * pieceSize - 4));
        gapY = pieceSize / 3 + random.nextInt(Math.max(1, pictureHeight - pieceSize - 2 * (pieceSize / 3)));
    }

    /** A light landscape: sky, sun and two hills, drawn in code. */
    private static void drawPicture(Canvas canvas, int w, int h) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new LinearGradient(0, 0, 0, h, 0xFF90CAF9, 0xFFE3F2FD, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, p);
        p.setShader(null);
        p.setColor(0xFFFFD54F);
        canvas.drawCircle(w * 0.8f, h * 0.25f, h * 0.12f, p);
        Path hill = new Path();
        hill.moveTo(0, h);
        hill.quadTo(w * 0.3f, h * 0.3f, w * 0.6f, h);
        hill.close();
        p.setColor(0xFF9CCC65);
        canvas.drawPath(hill, p);
        hill.reset();
        hill.moveTo(w * 0.35f, h);
        hill.quadTo(w * 0.7f, h * 0.45f, w, h);
        hill.close();
        p.setColor(0xFF7CB342);
        canvas.drawPath(hill, p);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (picture == null) {
            return;
        }
        int w = getWidth();
        canvas.drawBitmap(picture, 0, 0, null);
        // the gap
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xC8000000);
        canvas.drawRect(gapX, gapY, gapX + pieceSize, gapY + pieceSize, paint);
        // the piece, cut from the gap's place, at the slider's offset
        Rect piece = new Rect(offset, gapY, offset + pieceSize, gapY + pieceSize);
        canvas.drawBitmap(picture, new Rect(gapX, gapY, gapX + pieceSize, gapY + pieceSize), piece, null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(Color.WHITE);
        canvas.drawRect(piece, paint);
        // the slider bar and its thumb
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFE0E0E0);
        canvas.drawRect(0, pictureHeight, w, getHeight(), paint);
        paint.setColor(0xFF1E6FD9);
        canvas.drawRect(offset, pictureHeight, offset + pieceSize, getHeight(), paint);
        paint.setColor(0xFF888888);
        paint.setTextSize(14 * density);
        String text = message != null ? message : "向右拖动滑块填充拼图";
        canvas.drawText(text, pieceSize + 8 * density, pictureHeight + barHeight() / 2f + 5 * density, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // a drag starts on the slider bar
                if (picture == null || event.getY() < pictureHeight) {
                    return false;
                }
                downX = event.getX();
                downTime = SystemClock.uptimeMillis();
                message = null;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (downX >= 0) {
                    offset = Math.max(0, Math.min(getWidth() - pieceSize, (int) (event.getX() - downX)));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (downX >= 0) {
                    offset = Math.max(0, Math.min(getWidth() - pieceSize, (int) (event.getX() - downX)));
                    downX = -1;
                    if (offset > 0) {
                        release();
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                downX = -1;
                offset = 0;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    private void release() {
        String text = null;
        if (Math.abs(offset - gapX) <= 4 * density) {
            if (listener != null) {
                text = listener.onAccess(SystemClock.uptimeMillis() - downTime);
            }
        } else {
            failedCount++;
            if (listener != null) {
                text = failedCount >= MAX_FAILED ? listener.onMaxFailed() : listener.onFailed(failedCount);
            }
        }
        message = text;
    }

    public interface CaptchaListener {
        String onAccess(long time);

        String onFailed(int failCount);

        String onMaxFailed();
    }
}
