/** Replacement for the Puzzle library's PuzzleView, written from its callers in this app. */
package com.xiaopo.flying.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * Draws one picture per area of a PuzzleLayout, centre-cropped to fill it. Lines are gaps of
 * lineSize that show the background; a tap selects the piece under the finger.
 */
public class PuzzleView extends View {
    /** A picture in one area, with its own rotation and flips. */
    public static class Piece {
        final Bitmap bitmap;
        final Matrix transform = new Matrix();

        Piece(Bitmap bitmap) {
            // Glide may give HARDWARE bitmaps, which the software Canvas used for saving cannot draw.
            this.bitmap = Build.VERSION.SDK_INT >= 26 && bitmap.getConfig() == Bitmap.Config.HARDWARE
                    ? bitmap.copy(Bitmap.Config.ARGB_8888, false) : bitmap;
        }
    }

    private static final int MARK_COLOR = 0xFFFF9800;
    private PuzzleLayout layout;
    private Piece[] pieces = new Piece[0];
    private int handling = -1;
    private int lineSize = 4;
    private float pieceRadian;
    private boolean needDrawLine = true, needDrawOuterLine = true;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();

    public PuzzleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPuzzleLayout(PuzzleLayout layout) {
        this.layout = layout;
        pieces = new Piece[layout.getAreaCount()];
        handling = -1;
        invalidate();
    }

    /** Puts the pictures into the empty areas, in order. */
    public void addPieces(List<Bitmap> bitmaps) {
        int i = 0;
        for (Bitmap bitmap : bitmaps) {
            while (i < pieces.length && pieces[i] != null) i++;
            if (i == pieces.length) break;
            pieces[i] = new Piece(bitmap);
        }
        invalidate();
    }

    public Piece getHandlingPiece() {
        return handling < 0 ? null : pieces[handling];
    }

    public void clearHandling() {
        handling = -1;
        invalidate();
    }

    /**
     * The path argument is ignored here, while the Puzzle library keeps it as the new piece's
     * path.
     */
    public void replace(Bitmap bitmap, String path) {
        pieces[handling] = new Piece(bitmap);
        invalidate();
    }

    public void rotate(float degrees) {
        transform(degrees, 1, 1);
    }

    public void flipHorizontally() {
        transform(0, -1, 1);
    }

    public void flipVertically() {
        transform(0, 1, -1);
    }

    private void transform(float degrees, float sx, float sy) {
        Piece piece = pieces[handling];
        piece.transform.postRotate(degrees);
        piece.transform.postScale(sx, sy);
        invalidate();
    }

    public int getLineSize() {
        return lineSize;
    }

    public void setLineSize(int lineSize) {
        this.lineSize = lineSize;
        invalidate();
    }

    public float getPieceRadian() {
        return pieceRadian;
    }

    public void setPieceRadian(float pieceRadian) {
        this.pieceRadian = pieceRadian;
        invalidate();
    }

    public void setNeedDrawLine(boolean needDrawLine) {
        this.needDrawLine = needDrawLine;
        invalidate();
    }

    public void setNeedDrawOuterLine(boolean needDrawOuterLine) {
        this.needDrawOuterLine = needDrawOuterLine;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setPathEffect(pieceRadian > 0 ? new CornerPathEffect(pieceRadian) : null);
        for (int i = 0; i < pieces.length; i++) {
            Path path = areaPath(i);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.LTGRAY);
            paint.setShader(pieces[i] == null ? null : shader(pieces[i], path));
            canvas.drawPath(path, paint);
            if (i == handling) {
                paint.setShader(null);
                paint.setColor(MARK_COLOR);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(6);
                canvas.drawPath(path, paint);
            }
        }
    }

    /** The piece's picture, transformed, scaled to cover the area and centred on it. */
    private Shader shader(Piece piece, Path path) {
        RectF area = new RectF();
        path.computeBounds(area, true);
        Bitmap bitmap = piece.bitmap;
        RectF size = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.setTranslate(-size.centerX(), -size.centerY());
        matrix.postConcat(piece.transform);
        matrix.mapRect(size);
        float scale = Math.max(area.width() / size.width(), area.height() / size.height());
        matrix.postScale(scale, scale);
        matrix.postTranslate(area.centerX(), area.centerY());
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        return shader;
    }

    /** Area index in pixels, shrunk by the lines: half a line at inner edges, a whole one at the border. */
    private Path areaPath(int index) {
        float[] a = layout.getArea(index);
        int n = a.length / 2;
        float w = getWidth(), h = getHeight(), sum = 0;
        float[] px = new float[n], py = new float[n], dx = new float[n], dy = new float[n];
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            sum += a[2 * i] * a[2 * j + 1] - a[2 * j] * a[2 * i + 1];
        }
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            dx[i] = (a[2 * j] - a[2 * i]) * w;
            dy[i] = (a[2 * j + 1] - a[2 * i + 1]) * h;
            float len = (float) Math.hypot(dx[i], dy[i]);
            boolean border = onBorder(a[2 * i], a[2 * j]) || onBorder(a[2 * i + 1], a[2 * j + 1]);
            float d = border ? (needDrawOuterLine ? lineSize : 0) : (needDrawLine ? lineSize / 2f : 0);
            // inwards is to the left of an edge when the area runs counter-clockwise (sum > 0)
            d = (sum > 0 ? d : -d) / len;
            px[i] = a[2 * i] * w - dy[i] * d;
            py[i] = a[2 * i + 1] * h + dx[i] * d;
        }
        Path path = new Path();
        for (int i = 0; i < n; i++) {
            int k = (i + n - 1) % n;
            // corner i is where the moved edges k and i meet
            float cross = dx[k] * dy[i] - dy[k] * dx[i];
            float t = cross == 0 ? 1 : ((px[i] - px[k]) * dy[i] - (py[i] - py[k]) * dx[i]) / cross;
            float x = px[k] + dx[k] * t, y = py[k] + dy[k] * t;
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        path.close();
        return path;
    }

    private static boolean onBorder(float a, float b) {
        return Math.abs(a - b) < 1e-4 && (Math.abs(a) < 1e-4 || Math.abs(a - 1) < 1e-4);
    }

    /**
     * In this stub a touch only selects the piece under the lifted finger. The Puzzle library's
     * PuzzleView also lets the user drag, zoom and swap pieces and move the lines.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean empty = true;
        for (Piece piece : pieces) if (piece != null) empty = false;
        // Without pictures (the template list's previews) touches go to the parent.
        if (empty) return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            handling = -1;
            float x = event.getX() / getWidth(), y = event.getY() / getHeight();
            for (int i = 0; i < pieces.length; i++) {
                if (pieces[i] != null && contains(layout.getArea(i), x, y)) handling = i;
            }
            invalidate();
        }
        return true;
    }

    private static boolean contains(float[] a, float x, float y) {
        boolean in = false;
        for (int i = 0, j = a.length / 2 - 1; i < a.length / 2; j = i++) {
            float xi = a[2 * i], yi = a[2 * i + 1], xj = a[2 * j], yj = a[2 * j + 1];
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) in = !in;
        }
        return in;
    }
}
