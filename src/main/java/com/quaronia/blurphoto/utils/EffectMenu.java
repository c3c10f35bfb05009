/*
 * Builds a popup of checkboxes that switch the MainActivity's MosaicView between blur and grid
 * effects and between path and grid drawing modes. The constructor inflates the options layout and
 * wires each checkbox to optionClickListener. showAt creates the PopupWindow on its first call and
 * places it above a given view. Each click checks one box of its pair, unchecks the other and
 * passes the choice to the view, so the context given to the constructor must be a MainActivity. A
 * ListView with its own adapter and item listener is also set up; its adapter reports zero rows
 * while items is null.
 */
package com.quaronia.blurphoto.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quaronia.blurphoto.R;
import com.quaronia.blurphoto.activity.MainActivity;
import com.quaronia.blurphoto.view.MosaicView;

import java.util.List;

public class EffectMenu implements AdapterView.OnItemClickListener {

	/**
	 * Null until the first showAt call, which creates it; later calls reuse it.
	 */
	public PopupWindow popupWindow;
	private ListView listView;
	private View contentView;
	private CheckBox blurBox, gridBox, pathBox, gridModeBox;
	private List<ItemData> items;
	private ItemSelectListener listener;
	public int screenWidth;
	private int screenHeight;
	private Context context;

	public EffectMenu(Context context) {
		// The list must exist before initViews, which styles it and gives it its adapter.
		listView = new ListView(context);
		listView.setOnItemClickListener(this);
		this.context = context;
		initViews(context);
	}

	protected void initViews(Context context) {
		listView.setBackgroundResource(R.drawable.popup_bg);
		listView.setSelector(R.drawable.btn_back);
		listView.setDivider(listView.getResources().getDrawable(
				R.drawable.popup_divider));
		listView.setDividerHeight(1);
		// adapter is a field initializer, so it is already set when the constructor body calls
		// initViews.
		listView.setAdapter(adapter);

		contentView = LayoutInflater.from(context).inflate(R.layout.options,
				null);
		blurBox = (CheckBox) contentView.findViewById(R.id.blur_cb);
		blurBox.setOnClickListener(optionClickListener);
		gridBox = (CheckBox) contentView.findViewById(R.id.grid_cb);
		gridBox.setOnClickListener(optionClickListener);
		pathBox = (CheckBox) contentView.findViewById(R.id.path_cb);
		pathBox.setOnClickListener(optionClickListener);
		gridModeBox = (CheckBox) contentView.findViewById(R.id.grid_mode_cb);
		gridModeBox.setOnClickListener(optionClickListener);

		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(dm);

		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Popup size comes from this width: half wide and three quarters of it tall, e.g. 1080
		// gives 540 by 810 after integer division.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
	}

	public void showAt(View view) {
		// 窗口未显示时才显示
		if (popupWindow == null || !popupWindow.isShowing()) {

			// 获取需要在其上方显示的控件的位置信息
			int[] location = new int[2];
			// Window coordinates of the anchor's top-left corner, used to place the popup above
			// it.
			view.getLocationInWindow(location);
			// 显示窗口
			if (popupWindow == null) {
				popupWindow = new PopupWindow(contentView, screenWidth / 2,
						screenWidth / 4 * 3, true);
				// Measured once so getMeasuredHeight can offset the popup upward; later shows
				// reuse this measurement.
				contentView.measure(View.MeasureSpec.UNSPECIFIED,
						View.MeasureSpec.UNSPECIFIED);
				popupWindow.setTouchable(true);
				popupWindow.setFocusable(true);
				// Together with the background drawable set below, a touch outside the popup
				// closes it.
				popupWindow.setOutsideTouchable(true);
				// 设置背景图片
				Drawable drawable = context.getResources().getDrawable(
						R.drawable.effect_menu_bg);
				popupWindow.setBackgroundDrawable(drawable);
				// First show sits the content height plus the anchor height plus 20 above the
				// anchor top; later shows use half the anchor height. E.g. anchor top 1500, height
				// 100, content 600 gives y 780 first and 850 afterwards.
				popupWindow.showAtLocation(view, Gravity.NO_GRAVITY,
						location[0], location[1] - contentView.getMeasuredHeight() - (view.getHeight() + 20));
			} else {
				popupWindow.showAtLocation(view, Gravity.NO_GRAVITY,
						location[0],
						location[1] - contentView.getMeasuredHeight() - (view.getHeight()/2));
			}

		}
	}

	public View.OnClickListener optionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Blur/grid effect and path/grid mode form two pairs; clicking one box checks it and
			// unchecks only its partner, so each pair holds one choice.
			switch (v.getId()) {
			case R.id.blur_cb:
				blurBox.setChecked(true);
				gridBox.setChecked(false);
				((MainActivity)context).mosaicView.setEffect(MosaicView.EffectType.BLUR);
				break;
			case R.id.grid_cb:
				blurBox.setChecked(false);
				gridBox.setChecked(true);
				((MainActivity)context).mosaicView.setEffect(MosaicView.EffectType.GRID);
				break;
			case R.id.path_cb:
				pathBox.setChecked(true);
				gridModeBox.setChecked(false);
				((MainActivity)context).mosaicView.setMode(MosaicView.DrawMode.PATH);
				break;
			case R.id.grid_mode_cb:
				pathBox.setChecked(false);
				gridModeBox.setChecked(true);
				((MainActivity)context).mosaicView.setMode(MosaicView.DrawMode.GRID);
				break;
			}
		}
	};

	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			// A null items list counts as empty, so getView is never asked for a row.
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflate only when no recycled row is offered; a recycled row is refilled with the
			// new text.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.popup_item, parent, false);
			}

			String text = items.get(position).getText();
			TextView textView = (TextView) convertView
					.findViewById(R.id.popup_text);
			textView.setText(text);

			return convertView;
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Closes the popup before the listener hears the position, so a listener that reopens the
		// menu finds it dismissed.
		popupWindow.dismiss();
		if (listener != null) {
			listener.onItemSelected(position);
		}
	}

	public interface ItemSelectListener {
		void onItemSelected(int index);
	}

	public static class ItemData {
		private String text;

		public String getText() {
			return text;
		}
	}
}
