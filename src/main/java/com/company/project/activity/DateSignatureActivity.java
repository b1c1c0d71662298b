/*
 * Captures a handwritten signature and writes it out as a PNG file. SignaturePad collects every
 * finger stroke into one Path and redraws it on each change. The clear button resets that path.
 * Save refuses an empty pad, draws the path onto a white bitmap the size of the view, and writes
 * the bitmap into a "signature" folder. It then returns the file's absolute path under
 * "DateSignatureBitmap" with RESULT_OK. Without a "shipId" extra the file name falls back to the
 * current time in milliseconds.
 */
package com.company.project.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.utils.FileUtils;
import com.company.project.view.NToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 船主签名：手指在白板上书写，"清除"重写，"保存"存为以船号（extra "shipId"）命名的 PNG，
 * 并把文件路径放在 "DateSignatureBitmap" 中返回。
 */
public class DateSignatureActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds the only copy of the strokes; onCreate builds a new pad every time, so strokes are not
     * carried over when the activity is recreated.
     */
    private SignaturePad pad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_signature);
        setTitle("船主签名");

        pad = new SignaturePad(this);
        ((FrameLayout) findViewById(R.id.date_signature_pad)).addView(pad);
        findViewById(R.id.date_signature_clear).setOnClickListener(this);
        findViewById(R.id.date_signature_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.date_signature_clear:
                pad.clear();
                break;
            case R.id.date_signature_save:
                save();
                break;
        }
    }

    private void save() {
        // An untouched or freshly cleared pad is rejected before any file is created.
        if (pad.isEmpty()) {
            NToast.shortToast(this, "请先签名");
            return;
        }
        String shipId = getIntent().getStringExtra("shipId");
        // With shipId "A123" the file is A123.png, and FileOutputStream replaces an earlier file
        // of the same name.
        String name = TextUtils.isEmpty(shipId) ? String.valueOf(System.currentTimeMillis()) : shipId;
        // The folder path is FileUtils.initPath(this) plus "/signature/", passed through initPath
        // again before the file is opened.
        File file = new File(FileUtils.initPath(FileUtils.initPath(this) + "/signature/"), name + ".png");
        // try-with-resources closes the stream even when compress or the write fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            pad.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            NToast.shortToast(this, "保存签名失败，请重试");
            return;
        }
        Intent data = new Intent();
        data.putExtra("DateSignatureBitmap", file.getAbsolutePath());
        // The caller gets the file path, not the bitmap itself.
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * 手写板：按下开始一笔，移动时连线
     */
    static class SignaturePad extends View {
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SignaturePad(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // The 4 dp stroke is converted to pixels, e.g. a density of 2.0 gives 8 px.
            paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning true for ACTION_DOWN is what lets this view receive the MOVE events of the
            // same gesture.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Each touch-down starts a new sub-path, so separate strokes are not joined by
                    // a line.
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    path.lineTo(event.getX(), event.getY());
                    break;
                // Up, cancel and other actions are consumed without adding to the path or
                // redrawing.
                default:
                    return true;
            }
            invalidate();
            return true;
        }

        boolean isEmpty() {
            return path.isEmpty();
        }

        void clear() {
            path.reset();
            invalidate();
        }

        Bitmap getBitmap() {
            // Needs a laid-out view; a zero width or height makes createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // An ARGB_8888 bitmap starts transparent, and PNG keeps alpha, so the white fill gives
            // the image a solid background behind the strokes.
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
            return bitmap;
        }
    }
}
