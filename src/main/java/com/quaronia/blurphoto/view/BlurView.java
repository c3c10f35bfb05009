/*
 * Shows a photo with a movable, pinch-scalable mask shape over it, where the area inside the mask
 * shows one version of the image (sharp or box-blurred) and the rest shows the other. setSrcPath
 * decodes and rotates the file, picks the default mask, centers it, builds the blurred copy and
 * composes the mask layer, and onLayout then fits the image into the view as displayRect. All mask
 * work happens in source-pixel coordinates in maskRect. Every touch event recomposes
 * composedBitmap, which onDraw scales into displayRect over the background image.
 */
package com.quaronia.blurphoto.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.quaronia.blurphoto.R;
import com.quaronia.blurphoto.utils.BitmapUtils;
import com.quaronia.blurphoto.utils.IconIds;
import com.quaronia.blurphoto.utils.RectUtils;

import java.io.File;

/**
 * 自定义模糊图片显示
 */
public class BlurView extends View {

    // the original image
    private Bitmap sourceBitmap;
    /**
     * Same size as the source; built from it by createBlurBitmap and rebuilt only when that
     * is called.
     */
    private Bitmap blurredBitmap;
    /**
     * Source-sized ARGB_8888 layer holding the mask shape multiplied by the sharp or blurred
     * image; each refreshBitmap call replaces it.
     */
    private Bitmap composedBitmap;

    private int sourceWidth, sourceHeight;
    /**
     * Where the source is drawn inside the view, in view pixels; onLayout sets it to a centered
     * aspect-fit rectangle, and drags use it to convert finger movement into source pixels.
     */
    private Rect displayRect = new Rect();
    //蒙版
    private Bitmap maskBitmap;
    /**
     * Alpha-only copy of the mask, drawn blurred in black beneath it as a shadow when drawShade is
     * set.
     */
    private Bitmap maskShadowBitmap;
    private int maskWidth, maskHeight;
    /**
     * Mask position and size in source-bitmap coordinates; only setSrcPath creates it, drags move
     * it and pinches scale it.
     */
    private Rect maskRect;
    private int fitLeft, fitTop, fitRight, fitBottom;

    /**
     * When false the blurred image is the background and the sharp source shows through the mask;
     * when true the roles swap.
     */
    private boolean showBlurred = false;
    /**
     * Box-blur half-width in pixels; each pass averages 2*radius+1 pixels, 135 at the default of
     * 67.
     */
    private int blurRadius = 67;
    private int shadowRadius = 10;
    private boolean drawShade = false;

    private Paint paint = new Paint();
    /**
     * With the mask already on the canvas, MULTIPLY keeps image pixels only where the mask has
     * alpha, scaled by the mask's alpha and color.
     */
    private PorterDuffXfermode xferMode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
    /**
     * Reused for every composition and pointed at the new composedBitmap on each refresh.
     */
    private Canvas canvas = new Canvas();

    private int rotation;

    /**
     * Reference point for drags, reset after each move so offsets are incremental.
     */
    private float touchDownX, touchDownY;

    /**
     * Finger distance at the last pinch step that was applied.
     */
    private float lastFingerSpacing;
    private PointF midPoint;
    private boolean isZooming = false;
    /**
     * Mask width as a whole multiple of the mask bitmap's width, recomputed on each pinch step.
     */
    private int zoomLevel = 0;

    public BlurView(Context context) {
        super(context);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //设置本地图片
    public void setSrcPath(String path) {
        // Full load: besides the image it resets the mask to the default drawable, re-centers it,
        // rebuilds the blurred copy and recomposes. A missing file only logs a warning and leaves
        // all state as it was.
        File srcFile = new File(path);
        if (srcFile != null && srcFile.exists()) {
            rotation = BitmapUtils.readExifRotation(path);
            sourceBitmap = BitmapUtils.decodeSampledFile(path);   // 显示图片
            sourceBitmap = BitmapUtils.rotateBitmap(rotation, sourceBitmap);

            // Read after rotation so they match the bitmap actually drawn.
            sourceWidth = sourceBitmap.getWidth();
            sourceHeight = sourceBitmap.getHeight();

            maskBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic);
            maskShadowBitmap = maskBitmap.extractAlpha();
            maskWidth = maskBitmap.getWidth();
            maskHeight = maskBitmap.getHeight();

            // maskRect must exist before computeMaskRect writes into it, and the blur must exist
            // before refreshBitmap, which composes nothing without it.
            maskRect = new Rect();
            computeMaskRect();
            createBlurBitmap();  //创建模糊bitmap
            refreshBitmap();

            // Emptied here and filled by onLayout after requestLayout; until then drawing targets
            // an empty rectangle.
            displayRect = new Rect();
            requestLayout();
            invalidate();
        } else {
            Log.w("TAG", "invalid file path " + path);
        }
    }

    //load sources, but dont set maskBitmap
    public void loadSrcPath(String path) {
        // Replaces only the image and its size. The mask, maskRect, blurredBitmap and
        // composedBitmap keep their previous content until createBlurBitmap and refreshBitmap are
        // called.
        File srcFile = new File(path);
        if (srcFile != null && srcFile.exists()) {
            rotation = BitmapUtils.readExifRotation(path);
            sourceBitmap = BitmapUtils.decodeScaledFile(path);   // 显示图片
            sourceBitmap = BitmapUtils.rotateBitmap(rotation, sourceBitmap);

            sourceWidth = sourceBitmap.getWidth();
            sourceHeight = sourceBitmap.getHeight();

            requestLayout();
            invalidate();
        } else {
            Log.w("TAG", "invalid file path " + path);
        }
    }

    //load sources, but dont set maskBitmap
    public void loadSrcPathUnblurred(String path) {
        // Same steps as loadSrcPath, but decodes with decodeSampledFile, the decoder setSrcPath
        // uses.
        File srcFile = new File(path);
        if (srcFile != null && srcFile.exists()) {
            rotation = BitmapUtils.readExifRotation(path);
            sourceBitmap = BitmapUtils.decodeSampledFile(path);   // 显示原图
            sourceBitmap = BitmapUtils.rotateBitmap(rotation, sourceBitmap);

            sourceWidth = sourceBitmap.getWidth();
            sourceHeight = sourceBitmap.getHeight();

            requestLayout();
            invalidate();
        } else {
            Log.w("TAG", "invalid file path " + path);
        }
    }

    /**
     * Swaps which image sits inside the mask and which is the background, then recomposes so the
     * mask layer matches.
     */
    public void toggleBlurred() {
        if (showBlurred == true) {
            showBlurred = false;
        } else {
            showBlurred = true;
        }
        refreshBitmap();
        invalidate();
    }

    /**
     * Loads the mask drawable at index in IconIds.iconSetOne after recycling the old one, and
     * re-centers it, dropping any drag or zoom. The shadow copy is re-extracted only when one
     * already exists, which it does after setSrcPath.
     */
    public void setMaskResource(int index) {
        if (maskBitmap != null) {
            maskBitmap.recycle();
        }

        maskBitmap = BitmapFactory.decodeResource(getResources(), IconIds.iconSetOne[index]);
        if (maskShadowBitmap != null) {
            maskShadowBitmap = maskBitmap.extractAlpha();
        }
        maskWidth = maskBitmap.getWidth();
        maskHeight = maskBitmap.getHeight();
        computeMaskRect();
        refreshBitmap();
        invalidate();
    }


    //模糊度
    public void setBlurRadius(int radius) {
        // Takes effect only at the next createBlurBitmap.
        this.blurRadius = radius;
    }

    //创建一个和源bitmap大小一样的模糊bitmap
    public void createBlurBitmap() {
        // Does nothing before an image is loaded. If blurBitmap runs out of memory, blurredBitmap
        // becomes null and refreshBitmap then composes nothing.
        if (sourceBitmap != null) {
            if (blurredBitmap != null) {
                blurredBitmap.recycle();
            }
            blurredBitmap = blurBitmap(sourceBitmap, blurRadius);
        }
    }

    public void setShadowRadius(int radius) {
        // Used at the next refreshBitmap, as is drawShade.
        shadowRadius = radius;
    }

    public void setDrawShade(boolean isDrawShade) {
        drawShade = isDrawShade;
    }

    public void refreshBitmap() {
        // Skips until an image is loaded.
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            return;
        }
        if (composedBitmap != null) {
            composedBitmap.recycle();
        }
        try {
            composedBitmap = Bitmap.createBitmap(sourceWidth, sourceHeight, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(composedBitmap);
        } catch (OutOfMemoryError e) {
            // If allocation fails, the recycled old bitmap is dropped and the canvas draws into
            // nothing until the next refresh.
            composedBitmap = null;
            canvas.setBitmap(null);
            System.gc();
        }
        paint.setDither(true);
        // Without both bitmaps the new layer stays transparent, so onDraw shows only the
        // background.
        if (maskBitmap != null && blurredBitmap != null) {
            // ARGB_8888 ， 32bit
            if (drawShade && maskShadowBitmap != null) {
                // The color tints the alpha-only shadow black. The mask filter is cleared right
                // after so it does not soften the mask itself.
                paint.setColor(Color.BLACK);
                paint.setMaskFilter(new BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.NORMAL));
                canvas.drawBitmap(maskShadowBitmap, null, maskRect, paint);
                paint.setMaskFilter(null);
            }
            canvas.drawBitmap(maskBitmap, null, maskRect, paint);// 将Mask绘制上去
            // From here on, drawing multiplies into the mask, so pixels outside it stay
            // transparent.
            paint.setXfermode(xferMode);// 设置图形混合模式

            if (showBlurred == false) {
                // Drawn at 0,0 without scaling, which lines up because the composed layer has the
                // source's size.
                canvas.drawBitmap(sourceBitmap, 0, 0, paint);
            } else {
                canvas.drawBitmap(blurredBitmap, 0, 0, paint);
            }

            // Cleared so the shared paint does not carry MULTIPLY into the next shadow or mask
            // draw.
            paint.setXfermode(null);// 清除图形混合模式
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event, including down and up, ends with a full recomposition, and the method
        // returns true so the view keeps receiving the gesture.
        super.onTouchEvent(event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Single-finger moves drag the mask. Once a second finger has gone down, moves
                // scale it until the last finger lifts.
                if (!isZooming) {
                    float distanceX = event.getX() - touchDownX;
                    float distanceY = event.getY() - touchDownY;
                    // Moves by the delta since the last event, turned from view into source pixels
                    // through displayRect, with the reference point reset each time. The int cast
                    // drops fractions of a pixel per event. maskRect must exist, which setSrcPath
                    // ensures.
                    maskRect.offset((int) (distanceX * sourceWidth / displayRect.width()),
                            (int) (distanceY * sourceHeight / displayRect.height()));
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                } else {
                    handlePinchZoom(event);
                }
                break;
            // Starts a pinch; spacing is measured between the first two pointers only.
            case MotionEvent.ACTION_POINTER_DOWN:
                isZooming = true;
                lastFingerSpacing = getFingerSpacing(event);
                midPoint = getMidPoint(event);
                break;
            case MotionEvent.ACTION_UP:
                isZooming = false;
                break;
        }
        refreshBitmap();
        invalidate();
        return true;
    }

    /******************************************************************************
     * 缩放
     */
    private void handlePinchZoom(MotionEvent event) {
        // maskRect exists only after setSrcPath.
        if (maskRect == null) {
            return;
        }
        int pointerCount = event.getPointerCount();
        if (pointerCount >= 2) {
            float newFingerSpacing = getFingerSpacing(event);
            // Changes of 10 px or less are ignored. lastFingerSpacing moves only when a change is
            // applied, so a slow pinch adds up until it passes the threshold.
            if (Math.abs(newFingerSpacing - lastFingerSpacing) > 10f) {
                // Integer division: with a 200 px mask bitmap, a 650 px-wide rect gives 3 and a
                // 599 px one gives 2. At 3 or more, a shrinking step resets it to 0 so scaleRect
                // still runs, while a growing step skips scaleRect.
                zoomLevel = (maskRect.right - maskRect.left) / maskBitmap.getWidth();
                // Ratio of new to previous spacing: fingers moving from 100 to 150 px apart give
                // 1.5.
                float scaleFactor = newFingerSpacing / lastFingerSpacing;
                if (scaleFactor <1 && zoomLevel > 2) {
                    zoomLevel = 0;
                }
                if (zoomLevel <= 2) {
                    // 最大可以放大到 原始的3倍
                    RectUtils.scaleRect(maskRect, scaleFactor);
                }
                lastFingerSpacing = newFingerSpacing;
            }
        }
    }

    /**
     * 计算两指之间的距离
     */
    private float getFingerSpacing(MotionEvent event) {
        // Uses pointers 0 and 1; further fingers do not change the result.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * 计算两指间的中间点
     */
    public PointF getMidPoint(MotionEvent event) {
        float x = (event.getX(1) + event.getX(0)) / 2;
        float y = (event.getY(1) + event.getY(0)) / 2;
        return new PointF(x, y);
    }

    //控件的大小
    public int measuredSize;
    public int getDisplayHeight(){
        // Both getters write the shared measuredSize field, so it holds whichever value was
        // computed last.
        measuredSize = Math.abs(displayRect.bottom - displayRect.top);
        return measuredSize;
    }
    public int getDisplayWidth(){
        measuredSize = Math.abs(displayRect.right - displayRect.left);
        return measuredSize;
    }

    public Rect savedDisplayRect;

    /**
     * Makes displayRect the source's own size at the origin and keeps the old one for
     * restoreDisplayRect. No redraw is requested here.
     */
    public void expandToFullSize() {
        savedDisplayRect = new Rect(displayRect);
        displayRect.set(0, 0, sourceWidth, sourceHeight);
    }

    public void restoreDisplayRect() {
        // Does nothing unless expandToFullSize ran since the last restore.
        if (savedDisplayRect != null) {
            displayRect.set(savedDisplayRect);
            invalidate();
            savedDisplayRect = null;
        }
    }

    // 计算蒙版初始位置,居中
    private void computeMaskRect() {
        // Fits the mask inside the source and centers it. Source 1000x800 with a 200x200 mask
        // gives ratios 5 and 4; 4 wins, so the rect is 800x800 at left 100, top 0.
        float ratio = (float) sourceWidth / (float) maskWidth;
        float ratio2 = (float) sourceHeight / (float) maskHeight;
        ratio = ratio < ratio2 ? ratio : ratio2;
        int width = (int) (maskWidth * ratio);
        int height = (int) (maskHeight * ratio);
        fitLeft = (sourceWidth - width) / 2;
        fitTop = (sourceHeight - height) / 2;
        fitRight = fitLeft + width;
        fitBottom = fitTop + height;
        maskRect.set(fitLeft, fitTop, fitRight, fitBottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The background goes under the composed layer and shows wherever the mask is transparent;
        // both are scaled into displayRect so they stay aligned.
        if (showBlurred == false) {
            if (blurredBitmap != null) {
                canvas.drawBitmap(blurredBitmap, null, displayRect, null);
            }
        } else {
            if (sourceBitmap != null) {
                canvas.drawBitmap(sourceBitmap, null, displayRect, null);
            }
        }
        if (composedBitmap != null) {
            canvas.drawBitmap(composedBitmap, null, displayRect, null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            return;
        }
        // Aspect-fits the source and centers it. A 1080x1920 view with a 2000x1500 source gives
        // ratios 0.54 and 1.28; 0.54 wins, so the rect is 1080x810 with top 555.
        int vw = right - left;
        int vh = bottom - top;
        float ratio1 = (float) vw / (float) sourceWidth;
        float ratio2 = (float) vh / (float) sourceHeight;
        float ratio = (ratio1 < ratio2 ? ratio1 : ratio2);
        int width = (int) (sourceWidth * ratio);
        int height = (int) (sourceHeight * ratio);
        int hOffset = (vw - width) / 2;
        int vOffset = (vh - height) / 2;
        displayRect.set(hOffset, vOffset, hOffset + width, vOffset + height);
    }

    /**
     * Separable box blur: a horizontal pass writes its result transposed, so running the same pass
     * on that output blurs the columns and transposes back into inPixels. Returns null when the
     * pixel arrays or the target bitmap cannot be allocated.
     */
    public static Bitmap blurBitmap(Bitmap bitmap, int radius) {
        int measuredWidth = bitmap.getWidth();
        int measuredHeight = bitmap.getHeight();
        int dataSize = measuredWidth * measuredHeight;
        int iterations = 1;
        Bitmap targetBitmap = null;
        try {
            int[] inPixels = new int[dataSize];
            int[] outPixels = new int[measuredWidth * measuredHeight];
            targetBitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
            bitmap.getPixels(inPixels, 0, measuredWidth, 0, 0, measuredWidth, measuredHeight);
            for (int i = 0; i < iterations; i++) {
                boxBlurPass(inPixels, outPixels, measuredWidth, measuredHeight, radius);
                boxBlurPass(outPixels, inPixels, measuredHeight, measuredWidth, radius);
            }
            targetBitmap.setPixels(inPixels, 0, measuredWidth, 0, 0, measuredWidth, measuredHeight);
        } catch (OutOfMemoryError e) {
            Log.i("图片尺寸过大", "宽" + measuredWidth + "高" + measuredHeight);
            return null;
        }
        return targetBitmap;
    }

    /**
     * Clamps a value to [b,c]
     */
    private static int clamp(int a, int b, int c) {
        return a < b ? b : (a > c ? c : a);
    }

    /**
     * One horizontal box blur pass; the output is written transposed.
     */
    private static void boxBlurPass(int[] inPixels, int[] outPixels, int measuredWidth, int measuredHeight, int radius) {
        int measuredWidthMinus1 = measuredWidth - 1;
        // Window size. The table maps any channel sum, at most 255*r, to its average, so no
        // division is needed per pixel.
        int r = radius * 2 + 1;
        int[] measuredDiv = new int[r * 256];
        for (int i = 0; i < r * 256; i++) {
            measuredDiv[i] = i / r;
        }
        for (int y = 0; y < measuredHeight; y++) {
            // The output index moves by measuredHeight per x, so row y of the input becomes column
            // y of the output.
            int index = y;
            int a = 0, ri = 0, g = 0, b = 0;
            // Primes the window around x=0, repeating the edge pixel for positions left of the
            // image.
            for (int x = -radius; x <= radius; x++) {
                int pixel = inPixels[y * measuredWidth + clamp(x, 0, measuredWidth - 1)];
                a += (pixel >> 24) & 0xFF;
                ri += (pixel >> 16) & 0xFF;
                g += (pixel >> 8) & 0xFF;
                b += pixel & 0xFF;
            }
            for (int x = 0; x < measuredWidth; x++) {
                outPixels[index] = (measuredDiv[a] << 24) | (measuredDiv[ri] << 16) | (measuredDiv[g] << 8) | measuredDiv[b];
                // Slides the window one step: adds the pixel entering on the right and drops the
                // one leaving on the left, both clamped to the row, so edge pixels are counted
                // repeatedly.
                int i1 = x + radius + 1;
                if (i1 > measuredWidthMinus1) {
                    i1 = measuredWidthMinus1;
                }
                int i2 = x - radius;
                if (i2 < 0) {
                    i2 = 0;
                }
                int pixel1 = inPixels[i1 + y * measuredWidth];
                int pixel2 = inPixels[i2 + y * measuredWidth];
                a += ((pixel1 >> 24) & 0xFF) - ((pixel2 >> 24) & 0xFF);
                ri += ((pixel1 & 0xFF0000) - (pixel2 & 0xFF0000)) >> 16;
                g += ((pixel1 & 0xFF00) - (pixel2 & 0xFF00)) >> 8;
                b += (pixel1 & 0xFF) - (pixel2 & 0xFF);
                index += measuredHeight;
            }
        }
    }



}
