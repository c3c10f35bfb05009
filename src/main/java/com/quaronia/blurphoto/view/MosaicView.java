/*
 * Shows a photo scaled into a view rectangle and lets the user hide parts of it under a blurred or
 * pixel-grid cover layer. The user either drags rectangles (GRID mode) or paints freehand strokes
 * (PATH mode). Touches arrive in onTouchEvent, which handles pinch zoom and pan of imageBounds and
 * drives an optional popup magnifier, then passes each event to the handler for the current mode.
 * Regions are kept in view coordinates and strokes in bitmap coordinates. Either way they become
 * an alpha mask at bitmap size; the cover is composited through that mask with DST_IN into
 * mosaicBitmap, which onDraw lays over the source in the same imageBounds. The view must be hosted
 * in MainActivity, since init, the magnifier and the screen capture all cast the context to it.
 */
package com.quaronia.blurphoto.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.quaronia.blurphoto.R;
import com.quaronia.blurphoto.activity.MainActivity;
import com.quaronia.blurphoto.utils.BitmapUtils;
import com.quaronia.blurphoto.utils.RectUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 打马赛克视图
 */
public class MosaicView extends View {

	/**
	 * GRID draws normalized drag rectangles into the mask, and PATH draws finger strokes into it.
	 */
	public enum DrawMode {
		GRID, PATH
	};

	/**
	 * Chooses how coverBitmap is built: GRID fills cells with a sampled source colour, and BLUR
	 * blurs the whole source with blurRadius.
	 */
	public enum EffectType {
		GRID, BLUR
	}

	/**
	 * Tags stored in MosaicRegion.type and PathStroke.mode: mosaicType adds to the mask and
	 * eraserType clears from it.
	 */
	public final int mosaicType = 1;
	public final int eraserType = 2;

	/**
	 * No stroke width is set on circlePaint, so the touch circle is drawn as a hairline.
	 */
	Paint circlePaint;
	Paint pathPaint;

	private Context context;

	/**
	 * 马赛克效果的类型
	 */
	private EffectType effect;

	/**
	 * 模糊半径，仅效果为{@link EffectType#BLUR} 时有用
	 */
	private int blurRadius = 12;
	/**
	 * 绘图模式，GRID表示框选矩形绘图，PATH表示手绘路径绘图。
	 */
	public DrawMode drawMode;

	/**
	 * 基础图，也就是用户要模糊或打马赛克的图片。
	 */
	private Bitmap sourceBitmap;
	/**
	 * 基础图所在的文件路径
	 */
	private String srcPath;
	/**
	 * 基础图图片的宽度
	 */
	private int bitmapWidth;
	/**
	 * 基础图图片的高度
	 */
	private int bitmapHeight;

	/**
	 * 被遮罩的图。
	 */
	private Bitmap coverBitmap;

	/**
	 * 马赛克图。
	 */
	private Bitmap mosaicBitmap;
	/**
	 * 触摸矩形框的线宽
	 */
	private int strokeWidth;

	/**
	 * 触点所在的矩形范围
	 */
	private Rect touchRect;
	/**
	 * 触摸矩形框的颜色
	 */
	private Paint touchPaint;
	/**
	 * 前景马赛克的颜色，仅对GRID模式有用
	 */
	private int mosaicColor;
	/**
	 * 框选模式下已完成的马赛克区域，缩放或拖动图片时随图片一起偏移。
	 */
	private List<MosaicRegion> regions;
	/** 标记当前手势为移动还是绘制 */
	private boolean moving = false;
	/**
	 * True between a second finger going down and any finger lifting; while set, ACTION_MOVE zooms
	 * and pans instead of drawing.
	 */
	private boolean pinching = false;
	/** 标记手指是否处于按下状态 */
	public boolean touching = false;
	/** 用于标记是否可以进行添加马赛克区域(排除move和pinch操作) */
	private boolean canAddRegion = true;
	/**
	 * 当前显示宽度与控件宽度的倍数，用于限制放大。
	 */
	private int zoomSteps = 0;
	/**
	 * 用于记录pinch操作时的前一个双点触摸间距以计算缩放量
	 */
	private float lastPinchDistance;
	/**
	 * 用于记录当前pinch操作的中心点以计算拖移量
	 */
	private PointF lastMidpoint;
	/**
	 * 撤销步骤数
	 */
	private int undoCount = 0;
	/**
	 * 已撤销操作区域
	 */
	private List<MosaicRegion> undoneRegions;
	/**
	 * 触摸点处圆圈的半径
	 */
	private int circleRadius;
	/**
	 * 当前在屏幕上看到的照片矩形范围。
	 */
	private Rect imageBounds;
	/** 用于标记控件尺寸是否大于图片 */
	private boolean scaledDown;
	/** 用于标记当前显示的图片的适合缩放比例 */
	public float fitScale;

	/** 标记是否开启放大镜 */
	public boolean magnifierEnabled = false;
	/**
	 * The magnifierSize square cut from magnifierSource and shown in magnifierImage; it is
	 * recycled before each new crop.
	 */
	private Bitmap magnifierBitmap;
	/**
	 * Screen capture of this view that the magnifier crops from; it is replaced on every down and
	 * move while the magnifier is enabled.
	 */
	private Bitmap magnifierSource;
	/**
	 * The inflated magnifier layout; it is the content of magnifierPopup, which is created lazily
	 * on the first show.
	 */
	private View magnifierView;
	private ImageView magnifierImage;
	private PopupWindow magnifierPopup;
	/**
	 * Side of the square crop, a quarter of the screen height, the same size as the popup.
	 */
	private int magnifierSize;
	// 左右放大镜状态
	private boolean magnifierOnLeft = true;
	/**
	 * These two flags let moveMagnifier dismiss the popup only once each time the touch enters a
	 * top corner; dismissMagnifier sets both back to true.
	 */
	private boolean magnifierOnRight = true;

	/**
	 * 触摸轨迹的画笔粗细
	 */
	private float linePaintWidth = 50;

	/**
	 * 当前正编辑路径。
	 */
	private PathStroke strokePath;
	/**
	 * 当前正编辑路径。
	 */
	private ActivePath activeStroke;
	/**
	 * 已撤销的笔画 用于实现笔画恢复
	 */
	private List<PathStroke> undoneStrokes = null;
	/**
	 * 撤销笔画步骤数
	 */
	private int strokeUndoCount = 0;
	/**
	 * 绘图笔刷尺寸
	 */
	private float brushSize = 50;

	/**
	 * 所有笔画组成的遮罩图。
	 */
	private Bitmap strokeBitmap;
	/**
	 * 为true时对应 {@link #mosaicType}，为false时对应 {@link #eraserType}。
	 */
	public boolean eraseMode = true;

	/**
	 * Field canvas is reassigned to a new Canvas by renderCurrentPath and updateGridMosaic;
	 * updatePathMosaic uses a local one instead.
	 */
	private Canvas canvas; // 先将笔画绘制在这个Canvas上
	/**
	 * Raw display size in pixels; only screenHeight is read here, for the magnifier size and the
	 * corner tests.
	 */
	public int screenWidth;
	private int screenHeight;

	/**
	 * Size of this view from the last onLayout with a loaded bitmap; used as the zoom baseline and
	 * to clamp magnifier crops.
	 */
	private int viewWidth, viewHeight;
	/**
	 * Layout coordinates from onLayout, used as x offsets when placing the magnifier popup.
	 */
	private int viewLeft, viewRight;

	/**
	 * Rotation read from the file's EXIF data and applied to each decoded bitmap, so bitmapWidth
	 * and bitmapHeight describe the upright image.
	 */
	private int exifRotation;

	/**
	 * Finger trail in view coordinates, drawn only as visual feedback in PATH mode; ACTION_UP
	 * resets it.
	 */
	Path touchPath;

	private boolean showCircle = true;

	/**
	 * Counts layouts with a loaded bitmap; only the first sets imageBounds, so later layouts keep
	 * the user's zoom and pan.
	 */
	public int layoutCount = 0;

	/**
	 * expandToBitmap前保存的图片显示范围
	 */
	public Rect savedRect;

	/**
	 * 用于表示显示的图片的宽/高
	 */
	public int displayedSize;

	/**
	 * This constructor skips the software layer that the two-argument constructor sets up.
	 */
	public MosaicView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public MosaicView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		// A software layer is needed because BlurMaskFilter, used by every brush and region paint
		// here, is not drawn on hardware-accelerated canvases.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		init();
	}

	/**
	 * Shared setup for both constructors: lists, paints, defaults (PATH mode with BLUR effect) and
	 * the magnifier views; the screen size must be read here because magnifierSize depends on it.
	 */
	private void init() {
		regions = new ArrayList<MosaicRegion>();
		strokes = new ArrayList<PathStroke>();
		strokeWidth = 6;
		mosaicColor = 0xFF2A5CAA;

		// Grid cell edge in pixels, for example 5 dp at density 3 gives 15 px cells in
		// getGridMosaic.
		cellSize = dpToPx(5);

		touchPaint = new Paint();
		touchPaint.setAntiAlias(true);
		touchPaint.setStyle(Paint.Style.STROKE);
		touchPaint.setStrokeWidth(strokeWidth);
		touchPaint.setColor(mosaicColor);

		circleRadius = 25;

		circlePaint = new Paint();
		circlePaint.setColor(Color.WHITE);
		circlePaint.setStyle(Paint.Style.STROKE);

		pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		pathPaint.setStyle(Paint.Style.STROKE);
		pathPaint.setStrokeJoin(Join.ROUND);
		pathPaint.setStrokeCap(Paint.Cap.ROUND);
		pathPaint.setPathEffect(new CornerPathEffect(10));

		pathPaint.setStrokeWidth(brushSize);
		pathPaint.setAntiAlias(true);

		imageBounds = new Rect();

		// A View does not draw itself unless this is cleared, and onDraw holds all the rendering.
		setWillNotDraw(false);

		drawMode = DrawMode.PATH;
		effect = EffectType.BLUR;

		// 放大镜设置

		// 状态栏高度
		Rect frame = new Rect();
		((MainActivity) context).getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(frame);
		// 屏幕高度
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager vm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		vm.getDefaultDisplay().getMetrics(dm);

		final WindowManager m = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		final Display display = m.getDefaultDisplay();

		// Display.getWidth and getHeight give the current display size in pixels; magnifierSize is
		// a quarter of the height, for example 400 px on a 1600 px screen.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		magnifierSize = screenHeight / 4;

		// 放大镜
		magnifierView = LayoutInflater.from(context).inflate(
				R.layout.layout_magnifier, null);
		magnifierImage = (ImageView) magnifierView
				.findViewById(R.id.magnifier_iv);
	}

	/**
	 * Shows the magnifier popup, placed offsetX from the left and at the mosaic container's height
	 * from the top. The popup is built on the first call and reused after that.
	 */
	private void showMagnifier(int offsetX) {
		if (magnifierPopup == null) {
			// The last argument false makes the popup non-focusable, so touches keep reaching this
			// view while it shows.
			magnifierPopup = new PopupWindow(magnifierView, screenHeight / 4,
					screenHeight / 4, false);

			// 计算preview的宽高
			magnifierView.measure(View.MeasureSpec.UNSPECIFIED,
					View.MeasureSpec.UNSPECIFIED);

			Drawable drawable = context.getResources().getDrawable(
					R.drawable.pic_magnifier_bg);
			magnifierPopup.setBackgroundDrawable(drawable);
		}

		if (magnifierBitmap != null)
			magnifierImage.setImageBitmap(magnifierBitmap);

		// If the popup is already showing, showAtLocation does not move it; that is why
		// moveMagnifier dismisses it first whenever it must change sides.
		magnifierPopup.showAtLocation(((MainActivity) context).mosaicContainer,
				Gravity.NO_GRAVITY, offsetX, ((MainActivity) context).mosaicContainer.getHeight());
	}

	/**
	 * Cuts a region from the given bitmap into magnifierBitmap; the region must lie inside the
	 * bitmap, and both magnifier methods clamp it so it does.
	 */
	private Bitmap cropBitmap(Bitmap bitmap, int x, int y, int width, int height) {
		if (magnifierBitmap != null)
			magnifierBitmap.recycle();
		magnifierBitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
		return magnifierBitmap;
	}

	/**
	 * 设置用来打马赛克的图片，并生成遮罩图。
	 * 
	 * @param filepath
	 *            用来打马赛克的图片路径。
	 */
	public void setSrcPath(String filepath) {
		// A path to a missing file is logged and ignored, and the current image and state are
		// kept.
		File f = new File(filepath);
		if (f == null || f.exists() == false) {
			Log.w("MosaicView", "invalid file path " + filepath);
			return;
		}

		// Drops every old bitmap, stroke and region before decoding, because they are all sized or
		// placed for the previous image.
		releaseBitmaps();
		srcPath = filepath;
		exifRotation = BitmapUtils.readExifRotation(filepath);

		// The sampled decode is rotated upright before its size is read, so all the bitmap-size
		// arithmetic uses upright dimensions.
		sourceBitmap = BitmapUtils.decodeSampledFile(filepath);
		sourceBitmap = BitmapUtils.rotateBitmap(exifRotation, sourceBitmap);
		bitmapHeight = sourceBitmap.getHeight();
		bitmapWidth = sourceBitmap.getWidth();

		coverBitmap = getCoverLayer();
		// The mosaic layer is rebuilt by the next stroke, region or mode change; until then onDraw
		// shows only the source.
		mosaicBitmap = null;

		requestLayout();

		invalidate();
	}

	/**
	 * 加载图片并重新布局，不重绘。
	 * 
	 * @param filepath
	 */
	public void loadPath(String filepath) {
		// Unlike setSrcPath, this keeps the existing cover, mask and strokes and only swaps in a
		// scaled decode of the source.
		File f = new File(filepath);
		if (f == null || f.exists() == false) {
			Log.w("TAG", "invalid file path " + filepath);
			return;
		}
		exifRotation = BitmapUtils.readExifRotation(filepath);

		sourceBitmap = BitmapUtils.decodeScaledFile(filepath);
		sourceBitmap = BitmapUtils.rotateBitmap(exifRotation, sourceBitmap);
		bitmapWidth = sourceBitmap.getWidth();
		bitmapHeight = sourceBitmap.getHeight();

		requestLayout();
	}

	/**
	 * 加载图片，重新布局并重绘。
	 * 
	 * @param filepath
	 */
	public void loadPathWithCover(String filepath) {
		// Replaces the source and rebuilds the cover from it, but leaves the strokes, regions and
		// mosaicBitmap in place.
		File f = new File(filepath);
		if (f == null || f.exists() == false) {
			Log.w("TAG", "invalid file path " + filepath);
			return;
		}
		exifRotation = BitmapUtils.readExifRotation(filepath);

		sourceBitmap = BitmapUtils.decodeSampledFile(filepath);
		sourceBitmap = BitmapUtils.rotateBitmap(exifRotation, sourceBitmap);
		bitmapWidth = sourceBitmap.getWidth();
		bitmapHeight = sourceBitmap.getHeight();

		if (coverBitmap != null)
			coverBitmap.recycle();
		coverBitmap = getCoverLayer();

		requestLayout();

		invalidate();
	}

	public void setEffect(EffectType effect) {
		// A repeated BLUR is not treated as a duplicate, so calling setEffect(BLUR) after
		// setBlurRadius rebuilds the blur with the new radius.
		if (this.effect == effect && this.effect != EffectType.BLUR) {
			Log.d("MosaicView", "duplicated effect " + effect);
			return;
		}
		this.effect = effect;

		if (coverBitmap != null)
			coverBitmap.recycle();

		coverBitmap = getCoverLayer();
		// The cover has changed, so the mosaic is recomposited for the current mode: grid regions
		// are redrawn in full, while for paths the existing stroke mask is reused.
		if (drawMode == DrawMode.GRID) {
			updateGridMosaic();
		} else if (drawMode == DrawMode.PATH) {
			renderCurrentPath();
		}
		invalidate();
	}

	public void setMode(DrawMode mode) {
		if (this.drawMode == mode) {
			Log.d("MosaicView", "duplicated mode " + mode);
			return;
		}

		// Dropped so the new mode starts from a fresh composite. PATH reuses the persistent
		// strokeBitmap mask, and GRID redraws its regions.
		if (mosaicBitmap != null) {
			mosaicBitmap.recycle();
			mosaicBitmap = null;
		}
		this.drawMode = mode;
		if (this.drawMode == DrawMode.PATH) {
			renderCurrentPath();
		} else {
			updateGridMosaic();
		}
		invalidate();
	}

	/**
	 * Returns null when the effect is neither GRID nor BLUR, or when no image is loaded.
	 */
	private Bitmap getCoverLayer() {
		Bitmap coverBitmap = null;
		if (effect == EffectType.GRID) {
			coverBitmap = getGridMosaic();
		} else if (effect == EffectType.BLUR) {
			coverBitmap = getBlurMosaic();
		}
		return coverBitmap;
	}

	/**
	 * Takes effect only when the cover is next built, for example through setEffect(BLUR) or a new
	 * image.
	 */
	public void setBlurRadius(int radius) {
		this.blurRadius = radius;
	}

	private Bitmap getBlurMosaic() {
		Bitmap result = null;
		// With no loaded source this returns null, and the composite steps then have no cover to
		// draw.
		if (bitmapWidth > 0 && bitmapHeight > 0 && sourceBitmap != null) {

			result = BitmapUtils.blurBitmap(sourceBitmap, blurRadius);
		}
		return result;
	}

	private int cellSize;

	/**
	 * Builds a bitmap-size image of cellSize squares, each filled with the source colour at its
	 * top-left pixel. Example: width 1003 with cellSize 10 gives ceil(100.3) = 101 columns, and
	 * the last column spans x 1000 to 1003 after clipping. Sampling at left and top keeps every
	 * getPixel inside the bitmap.
	 */
	private Bitmap getGridMosaic() {
		Bitmap mosaicBitmap = null;
		if (bitmapWidth > 0 && bitmapHeight > 0) {
			mosaicBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
					Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(mosaicBitmap);

			int numCols = (int) Math.ceil((float) bitmapWidth / cellSize);
			int numRows = (int) Math.ceil((float) bitmapHeight / cellSize);

			Paint p = new Paint();
			p.setAntiAlias(true);
			for (int i = 0; i < numCols; i++) {

				for (int j = 0; j < numRows; j++) {
					int left = cellSize * i;
					int top = cellSize * j;
					int right = left + cellSize;
					if (right > bitmapWidth) {
						right = bitmapWidth;
					}
					int bottom = top + cellSize;
					if (bottom > bitmapHeight) {
						bottom = bitmapHeight;
					}
					int color = sourceBitmap.getPixel(left, top);

					Rect rect = new Rect(left, top, right, bottom);
					p.setColor(color);
					c.drawRect(rect, p);
				}
			}
			c.save();
		}
		return mosaicBitmap;
	}

	/**
	 * The value maps directly to the type of new work: true records mosaicType and false records
	 * eraserType.
	 */
	public void setErase(boolean isErase) {
		this.eraseMode = isErase;
	}

	/**
	 * Clears regions, strokes, the mask, the mosaic and the source, but keeps coverBitmap and the
	 * undo lists.
	 */
	public void clearMosaic() {
		strokes.clear();
		regions.clear();

		if (mosaicBitmap != null) {
			mosaicBitmap.recycle();
			mosaicBitmap = null;
		}

		if (sourceBitmap != null) {
			sourceBitmap.recycle();
			sourceBitmap = null;
		}

		if (strokeBitmap != null) {
			strokeBitmap.recycle();
			strokeBitmap = null;
		}

		invalidate();
	}

	/**
	 * Frees every bitmap the view owns, including the cover, and empties strokes and regions; it
	 * always returns true.
	 */
	public boolean releaseBitmaps() {
		if (coverBitmap != null) {
			coverBitmap.recycle();
			coverBitmap = null;
		}
		if (sourceBitmap != null) {
			sourceBitmap.recycle();
			sourceBitmap = null;
		}
		if (mosaicBitmap != null) {
			mosaicBitmap.recycle();
			mosaicBitmap = null;
		}
		if (strokeBitmap != null) {
			strokeBitmap.recycle();
			strokeBitmap = null;
		}
		strokes.clear();
		regions.clear();

		return true;
	}

	public void setRadius(int r) {
		circleRadius = r;
	}

	/**
	 * While moving is true, new strokes and regions are not recorded and the touch feedback is not
	 * drawn; ACTION_UP sets it back to false.
	 */
	public void setIsMove(boolean isMoving) {
		moving = isMoving;
	}

	// 手动隐藏放大镜
	private void dismissMagnifier() {
		// Both side flags are reset so the next corner entry in moveMagnifier dismisses the popup
		// and places it again.
		if (magnifierPopup != null && magnifierPopup.isShowing()) {
			magnifierOnLeft = true;
			magnifierOnRight = true;
			magnifierPopup.dismiss();
		}
	}

	/**
	 * Handles zoom, pan, the magnifier and touch feedback first, then passes the raw action and
	 * position to the handler for the current mode. It always consumes the event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		super.onTouchEvent(e);
		// Masking removes the pointer-index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
		// match here for any finger.
		switch (e.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:

			touching = true;

			touchX = e.getX();
			touchY = e.getY();

			if (!moving) {
				updateMagnifier((int) e.getX(), (int) e.getY());

				// TouchFeedback
				touchPath = new Path();
				if (touchPath != null) {
					touchPath.moveTo(e.getX(), e.getY());
				}
			}

			// A new touch starts a new history branch, so every redo entry and both undo counters
			// are cleared.
			if (undoneStrokes != null)
				undoneStrokes.clear();
			if (strokeUndoCount != 0)
				strokeUndoCount = 0;
			if (undoneRegions != null)
				undoneRegions.clear();
			if (undoCount != 0)
				undoCount = 0;

			break;
		case MotionEvent.ACTION_UP:
			moving = false;
			touching = false;
			if (touchPath != null) {
				touchPath.reset();
			}
			dismissMagnifier();
			break;
		case MotionEvent.ACTION_MOVE:
			touchX = e.getX();
			touchY = e.getY();
			// The pan offset is measured from the midpoint saved when the last pan was applied, so
			// moves of 2 px or less in both axes add up until one axis passes the threshold.
			if (pinching) {
				// 处理正在进行的缩放-多点触控操作
				applyPinchZoom(e);

				if (lastMidpoint != null) {
					if (Math.abs(midpoint(e).x - lastMidpoint.x) > 2
							|| Math.abs(midpoint(e).y - lastMidpoint.y) > 2) {
						imageBounds.offset(
								(int) (midpoint(e).x - lastMidpoint.x),
								(int) (midpoint(e).y - lastMidpoint.y));

						// Grid regions are kept in view coordinates, so they must move with
						// imageBounds; otherwise updateGridMosaic would map them onto different
						// bitmap pixels. Strokes are in bitmap coordinates and need no change.
						if (regions != null && regions.size() != 0
								&& drawMode == DrawMode.GRID) {
							// 当偏移屏幕范围的时候，对于已经执行完的马赛克操作也要进行相应的偏移。
							for (MosaicRegion rg : regions) {
								rg.rect.offset((int) (midpoint(e).x - lastMidpoint.x),
										(int) (midpoint(e).y - lastMidpoint.y));
							}
						}
						lastMidpoint = midpoint(e);

					}
				}

			} else {
				if (touchPath != null) {
					touchPath.lineTo(e.getX(), e.getY());
				}
				moveMagnifier((int) e.getX(), (int) e.getY());
			}
			invalidate();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger turns the gesture into zoom and pan, so no region is added when it
			// ends and no new stroke is recorded.
			canAddRegion = false;
			moving = true;
			pinching = true;
			lastPinchDistance = pointerDistance(e);

			lastMidpoint = midpoint(e);

			dismissMagnifier();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			pinching = false;
			break;
		}

		// This is the unmasked action. Pointer events that carry index bits match none of the
		// DOWN, MOVE or UP branches in the handlers.
		int action = e.getAction();
		int x = (int) e.getX();
		int y = (int) e.getY();
		Log.d("MosaicView", "action " + action + " x " + x + " y " + y);

		if (this.drawMode == DrawMode.GRID) {
			handleGridTouch(action, x, y);
		} else if (this.drawMode == DrawMode.PATH) {
			handlePathTouch(action, x, y);
		}
		return true;
	}

	/**
	 * 应用图片的缩放操作
	 * 
	 * @param e
	 */
	private void applyPinchZoom(MotionEvent e) {
		// Scales imageBounds, and the grid regions with it, by the ratio of the new finger
		// distance to the last one, for example 330/300 = 1.1.
		if (imageBounds != null && e.getPointerCount() >= 2) {
			float dist = pointerDistance(e);
			// Changes of 10 px or less are not applied. The baseline below moves only when a
			// change is applied, so a slow pinch adds up until it passes the threshold.
			if (Math.abs(dist - lastPinchDistance) > 10) {
				int bitmapWidth = imageBounds.right - imageBounds.left;
				// Integer multiple of the view width, for example 3300/1080 gives 3. Zooming in
				// stops once this passes 2, while zooming out is still allowed, because a
				// shrinking pinch resets it to 0.
				zoomSteps = bitmapWidth / viewWidth;

				float pin_value = dist / lastPinchDistance;
				if (pin_value < 1.0f) {
					if (zoomSteps > 2) {
						zoomSteps = 0;
					}
				}
				if (zoomSteps <= 2) {
					RectUtils.scaleRect(imageBounds, pin_value);

					if (regions != null && regions.size() != 0
							&& drawMode == DrawMode.GRID) {
						for (MosaicRegion rg : regions) {
							RectUtils.scaleRect(rg.rect, pin_value);
						}
					}
				}
				lastPinchDistance = dist;
			}
		}
	}

	/**
	 * 计算一个MotionEvent中两个触摸点的距离
	 * 
	 * @param e
	 */
	private float pointerDistance(MotionEvent e) {
		// Uses only pointers 0 and 1, so the event must hold at least two pointers.
		float x = e.getX(0) - e.getX(1);
		float y = e.getY(0) - e.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * 计算一个MotionEvent中两个触摸点的中点
	 * 
	 * @param e
	 */
	public PointF midpoint(MotionEvent e) {
		PointF midpoint = null;
		// Returns null unless exactly two pointers are down.
		if (e.getPointerCount() == 2) {
			float sumX = e.getX(1) + e.getX(0);
			float sumY = e.getY(1) + e.getY(0);
			midpoint = new PointF(sumX / 2, sumY / 2);
		}
		return midpoint;
	}

	/**
	 * Anchor of the current drag rectangle in view coordinates; null between gestures.
	 */
	private Point gridStart;

	// 根据触摸点更新框选矩形，抬起时记录马赛克区域
	private void handleGridTouch(int action, int x, int y) {
		// 判断是否接触到图片
		if (x >= imageBounds.left && x <= imageBounds.right
				&& y >= imageBounds.top && y <= imageBounds.bottom) {
			// The first event that lands inside the image sets the anchor, and events outside the
			// image leave the rectangle as it was.
			if (this.gridStart == null) {
				this.gridStart = new Point();
				this.gridStart.set(x, y);
				this.touchRect = new Rect();
				this.touchRect.set(x, y, x, y);
			} else {
				// The rectangle is normalized so it is valid in any drag direction, for example
				// anchor (300,400) with the finger at (100,500) gives (100,400,300,500).
				int left = (this.gridStart.x < x) ? this.gridStart.x : x;
				int top = (this.gridStart.y < y) ? this.gridStart.y : y;
				int right = (x > this.gridStart.x) ? x : this.gridStart.x;
				int bottom = (y > this.gridStart.y) ? y : this.gridStart.y;
				this.touchRect.set(left, top, right, bottom);
			}
		}

		// On lift, a finished rectangle becomes a region unless the gesture zoomed or panned. The
		// region takes ownership of the touchRect object, which is why the field is then set to
		// null instead of reused.
		if (action == MotionEvent.ACTION_UP) {
			if (eraseMode) {
				if (!moving) {
					if (canAddRegion && this.touchRect != null) {
						this.regions.add(new MosaicRegion(this.touchRect,
								mosaicType));
					}
				}
			} else {
				if (!moving) {
					if (canAddRegion && this.touchRect != null) {
						this.regions.add(new MosaicRegion(this.touchRect,
								eraserType));
					}
				}
			}
			canAddRegion = true;

			this.touchRect = null;
			this.gridStart = null;

			this.updateGridMosaic();
		}
		invalidate();
	}

	/**
	 * 撤销操作
	 */
	public void undo() {
		// Moves the newest region onto the redo stack. At most 10 undos are allowed in a row, and
		// the count is reset on each new touch down.
		if (regions.size() > 0) {
			if (undoneRegions == null)
				undoneRegions = new ArrayList<MosaicRegion>();

			if (undoCount < 10) {
				undoCount++;
				undoneRegions.add(regions.get(regions.size() - 1));
				regions.remove(regions.get(regions.size() - 1));
				updateGridMosaic();
				invalidate();
			}
		}
	}

	/**
	 * 恢复操作
	 */
	public void redo() {
		if (undoneRegions != null && undoneRegions.size() > 0) {
			// Each redo gives back one undo step, so undo and redo can alternate within the limit
			// of 10.
			undoCount--;
			regions.add(undoneRegions.get(undoneRegions.size() - 1));
			undoneRegions.remove(undoneRegions.size() - 1);
			updateGridMosaic();
			invalidate();
		}
	}

	public int setBrushSize(int size) {
		brushSize = size;
		return size;
	}

	/**
	 * Replaces the last capture with a new one of this view through MainActivity, recycling the
	 * old bitmap first.
	 */
	private Bitmap captureMagnifierSource() {
		if (magnifierSource != null)
			magnifierSource.recycle();
		magnifierSource = ((MainActivity) context).captureView(this);
		return magnifierSource;
	}

	public void setStartMagnifier(boolean startMagnifier) {
		this.magnifierEnabled = startMagnifier;
	}

	/**
	 * 设置笔触粗细
	 * 
	 * @param width
	 */
	public void setLinePaintWidth(int width) {
		linePaintWidth = width;
	}

	private float touchX, touchY;

	/**
	 * On touch down, crops a magnifierSize square centred on the touch and clamped inside the
	 * view. Example: size 400, viewWidth 1080 and x 1000 gives 800, which is clamped to 680; x 100
	 * gives -100, which is clamped to 0.
	 */
	private void updateMagnifier(int touch_x, int touch_y) {
		if (magnifierEnabled) {
			captureMagnifierSource();

			int crop_x, crop_y;

			// 以触摸点为中心
			crop_x = touch_x - magnifierSize / 2;

			if (crop_x <= 0)
				crop_x = 0;
			else if (viewWidth - crop_x <= magnifierSize) {
				crop_x = viewWidth - magnifierSize;
			}

			crop_y = touch_y - magnifierSize / 2;
			if (crop_y <= 0)
				crop_y = 0;
			else if (viewHeight - crop_y <= magnifierSize) {
				crop_y = viewHeight - magnifierSize;
			}

			cropBitmap(magnifierSource, crop_x, crop_y, magnifierSize,
					magnifierSize);

			// 如果触摸点在放大镜显示的区域内，则将放大镜显示在另一侧
			if (touch_x < screenHeight / 4 && touch_y < screenHeight / 4) {
				// A touch in the top-left square, where the popup would sit, moves the popup to
				// viewRight.
				showMagnifier(viewRight);
			} else {
				showMagnifier(viewLeft);
			}
		}
	}

	/**
	 * The same crop as updateMagnifier, repeated on every move. The popup is only moved when the
	 * touch enters a top corner.
	 */
	private void moveMagnifier(int touch_x, int touch_y) {
		if (magnifierEnabled) {
			captureMagnifierSource();

			int crop_x, crop_y;

			// 以触摸点为中心
			crop_x = touch_x - magnifierSize / 2;

			if (crop_x <= 0)
				crop_x = 0;
			else if (viewWidth - crop_x <= magnifierSize) {
				crop_x = viewWidth - magnifierSize;
			}

			crop_y = touch_y - magnifierSize / 2;
			if (crop_y <= 0)
				crop_y = 0;
			else if (viewHeight - crop_y <= magnifierSize) {
				crop_y = viewHeight - magnifierSize;
			}

			cropBitmap(magnifierSource, crop_x, crop_y, magnifierSize,
					magnifierSize);

			// 如果触摸点在放大镜显示的区域内
			if (touch_x < screenHeight / 4 && touch_y < screenHeight / 4) {
				// 每左移一次就需要重新show一次
				if (magnifierOnLeft) {
					// The flags swap so that only the first move into this corner dismisses the
					// popup; after that, showAtLocation has no effect on the popup while it shows.
					magnifierOnLeft = false;
					magnifierOnRight = true;
					// 需要将已经显示的Popup隐藏
					magnifierPopup.dismiss();
				}
				showMagnifier(viewWidth - screenHeight / 4);
			}
			// The mirror case: a touch in the top-right corner moves the popup to the left edge.
			if (touch_x > viewWidth - screenHeight / 4
					&& touch_y < screenHeight / 4) {
				if (magnifierOnRight) {
					magnifierOnRight = false;
					magnifierOnLeft = true;
					// 需要将已经显示的Popup隐藏
					magnifierPopup.dismiss();
				}
				showMagnifier(0);
			}

			// 显示放大镜
			magnifierImage.setImageBitmap(magnifierBitmap);
		}
	}

	/**
	 * Maps the touch to bitmap coordinates and records strokes. Example: imageBounds
	 * (0,200,1080,1400) on a 2160x2400 bitmap gives a scale of 0.5 on both axes, so touch
	 * (540,800) becomes (1080,1200).
	 */
	private void handlePathTouch(int action, int x, int y) {
		if (bitmapWidth > 0 && bitmapHeight > 0) {
			float scaleOfWidth = (float) (imageBounds.right - imageBounds.left)
					/ bitmapWidth;
			float scaleOfHeight = (float) (imageBounds.bottom - imageBounds.top)
					/ bitmapHeight;
			x = (int) ((x - imageBounds.left) / scaleOfWidth);
			y = (int) ((y - imageBounds.top) / scaleOfHeight);

			// A new Paint starts with an opaque black colour, so the mask it paints is fully
			// opaque where it covers.
			Paint baseBrushPaint = new Paint();
			// The same baseBrushPaint object is held by both the stored PathStroke and
			// activeStroke, so the width set below is also the width the stroke is replayed with
			// after undo or redo, and a width needs dividing only once.
			if (action == MotionEvent.ACTION_DOWN) {
				// 一次笔画来说， 相同的模式，相同的画笔
				strokePath = new PathStroke(new Path(), baseBrushPaint,
						eraseMode ? mosaicType : eraserType);
				strokePath.path.moveTo(x, y);

				// ActivePath has its own Path, which renderCurrentPath resets after each use;
				// strokePath keeps the whole stroke so updatePathMosaic can replay it.
				activeStroke = new ActivePath(baseBrushPaint);
				activeStroke.moveTo(x, y);

				// 根据适合缩放比例调整画笔笔触
				if (scaledDown) {
					// The width is converted from screen pixels to bitmap pixels. Example:
					// fitScale 0.5 gives 50/0.5 = 100 bitmap px, which shows as 50 px at that
					// scale. When scaledDown is false, fitScale is at most 1.
					if (fitScale > 1.0) {
						baseBrushPaint.setStrokeWidth(brushSize
								/ fitScale);
						activeStroke.paint.setStrokeWidth(brushSize
								/ fitScale);
					} else if (fitScale <= 1.0) {
						baseBrushPaint.setStrokeWidth(brushSize
								/ fitScale);
						activeStroke.paint.setStrokeWidth(brushSize
								/ fitScale);
					}
				} else {
					if (fitScale > 1.0) {
						baseBrushPaint.setStrokeWidth(brushSize
								* fitScale);
						activeStroke.paint.setStrokeWidth(brushSize
								* fitScale);
					} else if (fitScale <= 1.0) {
						baseBrushPaint.setStrokeWidth(brushSize
								/ fitScale);
						activeStroke.paint.setStrokeWidth(brushSize
								/ fitScale);
					}
				}

				// Integer division, so this gives whole steps only: a 2700 px wide image in a 1080
				// px view gives 2 and halves the width, while 1600/1080 gives 1 and leaves it as
				// is.
				float currScale = (imageBounds.right - imageBounds.left)
						/ viewWidth;
				if (currScale > 1) {
					/* 当图片被放大时，用户触摸所对应的原图坐标会随着放大呈倍率增加，画笔需要同程度的缩小 */
					baseBrushPaint.setStrokeWidth(baseBrushPaint
							.getStrokeWidth() / currScale);
				}

				// During a zoom or pan, the stroke is not stored and the paint is not styled.
				if (eraseMode) {
					if (!moving) {
						strokes.add(strokePath);
						setMosaicPaint(activeStroke.paint);
					}
				} else {
					if (!moving) {
						strokes.add(strokePath);
						setEraserPaint(activeStroke.paint);
					}
				}

			} else if (action == MotionEvent.ACTION_MOVE) {
				// Points are added only for a single-finger gesture, to both the stored path and
				// the live path.
				if (!moving) {
					if (strokePath != null) {
						strokePath.path.lineTo(x, y);
					}
					if (activeStroke != null) {
						activeStroke.lineTo(x, y);
					}
				}
				invalidate();
			} else if (action == MotionEvent.ACTION_UP) {
				// Finished strokes are burned into the persistent mask at once, so an undo has to
				// rebuild the mask in full.
				renderCurrentPath();
				invalidate();
			}
		}
	}

	/**
	 * 笔画的撤销操作
	 */
	public void undoStroke() {
		// Same rule as undo(), but for strokes: at most 10 in a row, with the counter reset on
		// touch down.
		if (strokes.size() > 0) {
			if (undoneStrokes == null) {
				undoneStrokes = new ArrayList<PathStroke>();
			}
			if(strokeUndoCount < 10){
				strokeUndoCount++;
				undoneStrokes.add(strokes.get(strokes.size() - 1));
				strokes.remove(strokes.get(strokes.size() - 1));
				updatePathMosaic();
				invalidate();
			}
		}
	}

	/**
	 * 笔画的恢复操作
	 */
	public void redoStroke() {
		if (undoneStrokes != null && undoneStrokes.size() > 0) {
			strokeUndoCount--;
			strokes.add(undoneStrokes.get(undoneStrokes.size() - 1));
			undoneStrokes.remove(undoneStrokes.size() - 1);
			updatePathMosaic();
			invalidate();
		}
	}

	/**
	 * 根据所有笔画重新生成马赛克图片
	 */
	private void updatePathMosaic() {
		// Rebuilds the mask and the mosaic from scratch by replaying every stored stroke in order,
		// so an eraser stroke only clears strokes drawn before it.
		if (bitmapWidth > 0 && bitmapHeight > 0) {
			long start = System.currentTimeMillis();
			if (mosaicBitmap != null)
				mosaicBitmap.recycle();
			if (strokeBitmap != null)
				strokeBitmap.recycle();

			try {
				mosaicBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
						Bitmap.Config.ARGB_8888);

				strokeBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
						Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				// After an OutOfMemoryError the allocation is tried once more after a GC hint; a
				// second failure is not caught here.
				System.gc();

				mosaicBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
						Bitmap.Config.ARGB_8888);

				strokeBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
						Bitmap.Config.ARGB_8888);
			}

			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			paint.setAntiAlias(true);
			paint.setStrokeJoin(Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setPathEffect(new CornerPathEffect(100));

			paint.setStrokeWidth(brushSize);

			// 重绘画笔已记录的stroke
			Canvas canvas = new Canvas(strokeBitmap);
			if (strokes != null && strokes.size() != 0) {
				for (PathStroke stroke : strokes) {
					// The style methods change the stroke's stored Paint, the same object that was
					// used when it was first drawn, so the replay matches the original look.
					if (stroke.mode == mosaicType) {
						stroke.applyStrokeStyle(stroke.paint);
						canvas.drawPath(stroke.path, stroke.paint);
					} else if (stroke.mode == eraserType) {
						stroke.applyEraserStyle(stroke.paint);
						canvas.drawPath(stroke.path, stroke.paint);
					}
				}
			}

			canvas.setBitmap(mosaicBitmap);

			// Clears to transparent so that only the cover drawn next, limited by the mask,
			// remains in the mosaic.
			canvas.drawARGB(0, 0, 0, 0);

			canvas.drawBitmap(coverBitmap, 0, 0, null);

			paint.reset();
			paint.setAntiAlias(true);
			// DST_IN keeps each cover pixel only in proportion to the mask's alpha at that point,
			// so only the painted areas show the effect.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			canvas.drawBitmap(strokeBitmap, 0, 0, paint);
			paint.setXfermode(null);

			canvas.save();

			Log.d("MosaicView", "updatePathMosaic "
					+ (System.currentTimeMillis() - start));
		}
	}

	/**
	 * 将当前笔画叠加到遮罩图上并更新马赛克图片
	 */
	private void renderCurrentPath() {
		// Draws only the newest stroke onto the existing mask, then recomposes. This avoids
		// replaying every stroke on each finger lift.
		if (bitmapWidth > 0 && bitmapHeight > 0) {
			// The bitmaps are created lazily and keep earlier strokes; setSrcPath and
			// releaseBitmaps drop them.
			if (mosaicBitmap == null)
				mosaicBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
						Bitmap.Config.ARGB_8888);
			if (strokeBitmap == null)
				strokeBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
						Bitmap.Config.ARGB_8888);
			Path p;

			canvas = new Canvas(strokeBitmap);

			if (activeStroke != null) {
				p = activeStroke.path;
				canvas.drawPath(p, activeStroke.paint);
			}

			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

			canvas.setBitmap(mosaicBitmap);

			canvas.drawARGB(0, 0, 0, 0);

			if (coverBitmap != null) {
				canvas.drawBitmap(coverBitmap, 0, 0, null);
			}

			paint.setAntiAlias(true);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			canvas.drawBitmap(strokeBitmap, 0, 0, paint);
			paint.setXfermode(null);

			// Resetting prevents a later call, such as from setMode or setEffect, from drawing the
			// same stroke twice; it then only recomposes.
			if (activeStroke != null)
				activeStroke.path.reset();
		}
	}

	/**
	 * 根据框选的马赛克区域重新生成马赛克图片。
	 */
	private void updateGridMosaic() {
		// Redraws all regions into a temporary mask after converting each one from view
		// coordinates to bitmap coordinates with the current imageBounds.
		if (bitmapWidth > 0 && bitmapHeight > 0) {
			long start = System.currentTimeMillis();
			if (mosaicBitmap != null)
				mosaicBitmap.recycle();

			float scaleOfWidth = (float) (imageBounds.right - imageBounds.left)
					/ bitmapWidth;
			float scaleOfHeight = (float) (imageBounds.bottom - imageBounds.top)
					/ bitmapHeight;

			try {
				mosaicBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
						Bitmap.Config.ARGB_8888);

				Bitmap strokeBitmap = Bitmap.createBitmap(bitmapWidth,
						bitmapHeight, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(strokeBitmap);

				Paint p = new Paint();

				if (this.regions != null && this.regions.size() != 0) {
					for (MosaicRegion rg : this.regions) {
						if (rg.rect != null) {

							// 坐标转换(xy)
							int left = (int) ((rg.rect.left - imageBounds.left) / scaleOfWidth);
							// Example: imageBounds (0,200,1080,1400) on a 2160x2400 bitmap gives a
							// scale of 0.5, so region (100,300,300,500) becomes (200,200,600,600).
							int right = (int) ((rg.rect.right - imageBounds.left) / scaleOfWidth);
							int top = (int) ((rg.rect.top - imageBounds.top) / scaleOfHeight);
							int bottom = (int) ((rg.rect.bottom - imageBounds.top) / scaleOfHeight);

							// Only alpha matters in the mask; mosaicColor is opaque. The blur
							// softens the edges by 16 px.
							if (rg.type == mosaicType) {
								p.setStyle(Style.FILL);
								p.setColor(mosaicColor);
								p.setMaskFilter(new BlurMaskFilter(16,
										Blur.NORMAL));
							} else if (rg.type == eraserType) {
								// CLEAR removes mask pixels, so a later eraser region cuts holes
								// in earlier mosaic regions.
								p.setColor(Color.TRANSPARENT);
								p.setXfermode(new PorterDuffXfermode(
										PorterDuff.Mode.CLEAR));
								p.setMaskFilter(new BlurMaskFilter(16,
										Blur.NORMAL));
							}

							canvas.drawRect(left, top, right, bottom, p);

							// The reset keeps an eraser's CLEAR mode from carrying over to the
							// next region.
							p.reset();
						}
					}
				}

				canvas.setBitmap(mosaicBitmap);

				canvas.drawARGB(0, 0, 0, 0);
				if (coverBitmap != null) {
					canvas.drawBitmap(coverBitmap, 0, 0, null);
				}

				p.reset();
				p.setAntiAlias(true);
				p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
				canvas.drawBitmap(strokeBitmap, 0, 0, p);

				p.setXfermode(null);

				canvas.save();

				strokeBitmap.recycle();
			} catch (OutOfMemoryError error) {
				// If memory runs out, the mosaic is left empty, so onDraw shows only the source
				// until the next rebuild.
				mosaicBitmap = null;
				System.gc();
			}

			Log.d("MosaicView", "updateGridMosaic "
					+ (System.currentTimeMillis() - start));
		}
	}

	public void setNeedDrawCircle(boolean show) {
		showCircle = show;
	}

	/**
	 * 获取展示出的图片的实际显示高度
	 */
	public int getDisplayedHeight() {
		// Both getters write to the same displayedSize field, so it holds whichever value was
		// asked for last.
		displayedSize = Math.abs(imageBounds.bottom - imageBounds.top);
		return displayedSize;
	}

	/**
	 * 获取展示出的图片的实际显示宽度
	 */
	public int getDisplayedWidth() {
		displayedSize = Math.abs(imageBounds.right - imageBounds.left);
		return displayedSize;
	}

	/**
	 * 扩展显示rect到整个资源位图大小
	 */
	public void expandToBitmap() {
		// 保存先前的图片显示所在矩形
		savedRect = new Rect(imageBounds);

		// Maps the image 1:1 at the origin, so view and bitmap coordinates are the same until
		// restoreRect is called.
		imageBounds.set(new Rect(0, 0, bitmapWidth, bitmapHeight));
	}

	/**
	 * 恢复先前保存的图片显示范围
	 */
	public void restoreRect() {
		// Restores the saved bounds only once; savedRect is then set to null, so a second call
		// does nothing.
		if (savedRect != null) {
			imageBounds.set(savedRect);
			invalidate();
			savedRect = null;
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Log.d("MosaicView", "onDraw canvas " + canvas + " mTouchRect "
				+ touchRect);
		// The source and the mosaic are drawn into the same imageBounds, so their bitmap-size
		// pixels line up.
		if (sourceBitmap != null) {
			canvas.drawBitmap(sourceBitmap, null, imageBounds, null);
		}

		if (mosaicBitmap != null) {
			canvas.drawBitmap(mosaicBitmap, null, imageBounds, null);
		}

		if (!moving && touchPath != null && drawMode == DrawMode.PATH) {

			if (eraseMode) {
				pathPaint.setStrokeWidth(linePaintWidth);
				// The colour constant has a zero alpha byte, and setAlpha then makes it half
				// opaque.
				pathPaint.setColor(0x2298f2);
				pathPaint.setAlpha(0x7f);
				pathPaint
						.setMaskFilter(new BlurMaskFilter(15, Blur.NORMAL));
			} else {
				pathPaint.setStrokeWidth(linePaintWidth);
				pathPaint.setColor(Color.GREEN);
				pathPaint.setAlpha(0x7f);
				pathPaint
						.setMaskFilter(new BlurMaskFilter(15, Blur.NORMAL));
			}

			// The trail is drawn in view coordinates with linePaintWidth in screen pixels,
			// independent of the zoom.
			if (touching)
				canvas.drawPath(touchPath, pathPaint);
		}

		if (showCircle) {
			canvas.drawCircle(touchX, touchY, circleRadius, circlePaint);
		}
		if (touchRect != null&& !moving) {
			canvas.drawRect(this.touchRect, touchPaint);
		}
	}

	/**
	 * 对控件在布局发生变化被重新调整大小时作出反应。
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
			// Layouts that happen before an image is loaded are ignored.
			if (bitmapWidth > 0 && bitmapHeight > 0) {
				viewLeft = left;
				viewRight = right;

				viewWidth = right - left;
				viewHeight = bottom - top;

				// scaledDown is true when the view is larger than the bitmap in either direction.
				if (viewWidth <= bitmapWidth && viewHeight <= bitmapHeight) {
					scaledDown = false;
				} else {
					scaledDown = true;
				}

				// Fits the image inside the view and centres it. Example: a 1080x1600 view and a
				// 2160x2400 bitmap give a scale of min(0.5, 0.667) = 0.5, a size of 1080x1200 and
				// bounds (0,200,1080,1400).
				float perWidth = (float) viewWidth / bitmapWidth;
				float perHeight = (float) viewHeight / bitmapHeight;
				float lowScale = perWidth < perHeight ? perWidth : perHeight;

				fitScale = lowScale;

				int w = (int) (bitmapWidth * lowScale);
				int h = (int) (bitmapHeight * lowScale);
				int l = (viewWidth - w) / 2;
				int t = (viewHeight - h) / 2;

				int r = l + w;
				int b = t + h;

				layoutCount++;
				if (layoutCount == 1) {
					imageBounds.set(l, t, r, b);
				}
			}
	}

	/**
	 * A rectangle in view coordinates plus a type tag, either mosaicType or eraserType. The
	 * rectangle is offset and scaled during pan and zoom.
	 */
	class MosaicRegion {

		MosaicRegion(Rect rect, int type) {
			this.type = type;
			this.rect = rect;
		}

		public int type;
		public Rect rect;
	}

	/**
	 * Converts density-independent pixels to whole pixels, rounding to the nearest one.
	 */
	private int dpToPx(int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, getContext().getResources().getDisplayMetrics()));
	}
	
	/**
	 * 笔画
	 */
	private List<PathStroke> strokes;

	/**
	 * 笔画类
	 * 
	 */
	class PathStroke {
		/**
		 * A finished stroke: a path in bitmap coordinates, the Paint it was drawn with, and a
		 * mosaicType or eraserType mode.
		 */
		public PathStroke(Path path, Paint paint, int mode) {
			this.path = path;
			this.paint = paint;
			this.mode = mode;
		}

		public Path path;
		public Paint paint;

		public int mode;

		/**
		 * Sets the same brush style as setMosaicPaint on the given Paint; it is used to restyle
		 * stored strokes before replay.
		 */
		private void applyStrokeStyle(Paint baseBrushPaint) {
			baseBrushPaint.setStyle(Paint.Style.STROKE);
			baseBrushPaint.setAntiAlias(true);
			baseBrushPaint.setStrokeJoin(Join.ROUND);
			baseBrushPaint.setStrokeCap(Paint.Cap.ROUND);
			baseBrushPaint.setPathEffect(new CornerPathEffect(10));
			baseBrushPaint.setMaskFilter(new BlurMaskFilter(15, Blur.NORMAL));
		}

		/**
		 * The eraser version: the same shape settings, plus CLEAR so that drawing removes mask
		 * alpha.
		 */
		private void applyEraserStyle(Paint baseBrushPaint) {
			baseBrushPaint.setStyle(Paint.Style.STROKE);
			baseBrushPaint.setAntiAlias(true);
			baseBrushPaint.setStrokeJoin(Join.ROUND);
			baseBrushPaint.setStrokeCap(Paint.Cap.ROUND);
			baseBrushPaint.setPathEffect(new CornerPathEffect(10));
			baseBrushPaint.setMaskFilter(new BlurMaskFilter(15, Blur.NORMAL));
			baseBrushPaint.setColor(Color.TRANSPARENT);
			baseBrushPaint
					.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}
	}

	/**
	 * The stroke currently being drawn; its path collects points until renderCurrentPath draws it
	 * and resets it.
	 */
	class ActivePath {

		public ActivePath(Paint paint) {
			this.paint = paint;
			this.path = new Path();
		}

		public void lineTo(float x, float y) {
			path.lineTo(x, y);
		}

		public void moveTo(float x, float y) {
			path.moveTo(x, y);
		}

		public Path path;
		public Paint paint;
	}

	// 设置马赛克画笔风格
	private void setMosaicPaint(Paint baseBrushPaint) {
		// Rounded joins and caps, a corner effect and a blur of 15 give the mask strokes soft,
		// round edges.
		baseBrushPaint.setStyle(Paint.Style.STROKE);
		baseBrushPaint.setAntiAlias(true);
		baseBrushPaint.setStrokeJoin(Join.ROUND);
		baseBrushPaint.setStrokeCap(Paint.Cap.ROUND);
		baseBrushPaint.setPathEffect(new CornerPathEffect(10));
		baseBrushPaint.setMaskFilter(new BlurMaskFilter(15, Blur.NORMAL));
	}

	// 设置橡皮擦画笔风格
	private void setEraserPaint(Paint baseBrushPaint) {
		// The same as setMosaicPaint, but with a transparent colour and CLEAR, so the stroke
		// erases the mask where it passes.
		baseBrushPaint.setStyle(Paint.Style.STROKE);
		baseBrushPaint.setAntiAlias(true);
		baseBrushPaint.setStrokeJoin(Join.ROUND);
		baseBrushPaint.setStrokeCap(Paint.Cap.ROUND);
		baseBrushPaint.setPathEffect(new CornerPathEffect(10));
		baseBrushPaint.setMaskFilter(new BlurMaskFilter(15, Blur.NORMAL));
		baseBrushPaint.setColor(Color.TRANSPARENT);
		baseBrushPaint
				.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}
}
