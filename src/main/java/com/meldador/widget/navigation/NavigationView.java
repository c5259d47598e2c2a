/*
 * A LinearLayout inflates R.layout.navigation and shows a strip of Classification items in a
 * GridView inside a HorizontalScrollView. After addNavigationCell(list) installs the inner
 * adapter, it draws position 0 as selected and tracks the selected item in tempTextView and
 * tempPosition. A tap swaps the old and new item icons, nudges the scroll strip when the tapped
 * item is clipped, and reports the position to NavigationListener. A HandlerThread started in the
 * constructor and quit on detach runs the scroll-polling task posted by updateLeftAndRightButton.
 */
package com.meldador.widget.navigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldador.R;
import com.meldador.mode.Classification;

import java.util.ArrayList;

public class NavigationView extends LinearLayout{

	private Context context = null;
	private GridView gridView = null;
	private View layout = null;
	private NavigationAdapter adapter = null;
	private ArrayList<Classification> mClassificationList = null;
	
	private HorizontalScrollView scrollView = null;

	private HandlerThread handlerThread = null; 
	private Handler listenHandler = null;//监听HorizontalScrollView的协议者
	private Handler mHandler = null;
	private int numCoum = 0;//指定显示多少个项目不需要滚动

	private NavigationListener navigationListener =null;

	public NavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Order matters: init inflates the layout that setupViews searches, and initViews sizes
		// the views setupViews found, so swapping any of these calls leads to a
		// NullPointerException.
		initHandler();
		init(context);
		setupViews();
		initViews(attrs);
	}
	
	/**
	 * @param navigationListener
	 */
	public void setNavigationListener(NavigationListener navigationListener) {
		this.navigationListener = navigationListener;
	}
	public void addNavigationCell(ArrayList<Classification> classificationList){		
		mClassificationList = classificationList;
		try {
			adapter = new NavigationAdapter(context,mClassificationList);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} 
		// setAdapter replaces any earlier adapter, so passing a new list resets the selection to
		// position 0, because a fresh adapter starts with tempPosition 0.
		gridView.setAdapter(adapter);
	}

	/** 添加左右两边按钮上的数据，参数为通过R.drawable.xxx获得drawable资源id **/
	public void addNavigationCell(int id,int requestCode) {
		// addNavigationCell(list) must have run first or adapter is null; NavigationException is
		// thrown once the list holds more than numCoum items.
		if(adapter.imgList.size() > numCoum){
			throw new NavigationException("the numCoum Maximum value is :" + numCoum + " please check the number you have added!");
		}
		int[] ids = new int[]{id,requestCode};
	}

	/** 创建监听HorizontalScrollView滚动变化的异步Handler **/
	private void initHandler(){
		// A Handler built with no looper binds to the looper of the thread running the
		// constructor.
		mHandler = new Handler();
		//使用一个新的工作线程
		handlerThread = new HandlerThread("listen scroll end");
		handlerThread.start();
		// Runnables posted to listenHandler run one at a time on the worker thread, not on the UI
		// thread.
		listenHandler = new Handler(handlerThread.getLooper());
	}
	/** The view leaves its window with its screen, so the listening thread ends with it. */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Quitting drops any queued runnables, and later posts to listenHandler are not run. The
		// thread is started only in the constructor, so a view that is attached again gets no new
		// one.
		handlerThread.quit();
	}

	/** 初始化 **/
	private void init(Context context){
		layout = LayoutInflater.from(context).inflate(R.layout.navigation, null);
		// FILL_PARENT in both directions makes the inflated layout cover this whole view.
		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		addView(layout, layoutParam);
	}
	
	/**
	 * 获取资源id 并初始化控件
	 */
	void setupViews() {
		//获取控件
		gridView = (GridView) layout.findViewById(R.id.gridview);
		scrollView = (HorizontalScrollView) layout.findViewById(R.id.scrollview);
	}

	void initViews(AttributeSet attrs) {
		/** 取得屏幕的宽度 **/
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		// Screen width in pixels, later given to the scroll view.
		int width = wm.getDefaultDisplay().getWidth(); 

		// The defaults are raw pixels used when an attribute is absent.
		TypedArray type = context.obtainStyledAttributes(attrs, R.styleable.NavigationView);
		//获取配置参数mScrollButtonWidth navigation_scroll_view_scrollbuttom_width
		float buttonWidth = type.getDimension(R.styleable.NavigationView_left_width, 20);//左右按钮的宽度
		//mScrollButtonHeight	navigation_scroll_view_scrollbuttom_height
		float buttonHeigth = type.getDimension(R.styleable.NavigationView_right_width, 20);//左右按钮的高度
		float cellWidth = type.getDimension(R.styleable.NavigationView_list_width, 100);//单元格的宽度
		//mGridCellHeight 网格项中标签页高度navigation_scroll_view_cell_height
		float cellHeigth = type.getDimension(R.styleable.NavigationView_list_scale, 300);//单元格的高度

		// With no list_width attribute the grid is 100 px wide; the scroll view spans the screen,
		// so a grid wider than the screen scrolls sideways.
		gridView.getLayoutParams().width = (int) cellWidth;
		scrollView.getLayoutParams().width = width;

	}

	/** 监听滚动是否停止的线程 **/
	void updateLeftAndRightButton() {//测试滚动状态
		System.out.println("update");
		// The task samples scrollX, sleeps 50 ms, and loops while the value moved. It stops when
		// two samples 50 ms apart match: for example, readings 0, 40, 40 end after the third
		// sample.
		listenHandler.post(new Runnable() {
			int lastScrollX;
			public void run() {
				System.out.println("lastScrollX" + lastScrollX);
				do {
					lastScrollX = scrollView.getScrollX();
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					System.out.println((scrollView.getScrollX() == lastScrollX));
				} while (scrollView.getScrollX() != lastScrollX);
			}
		});
	}

	private class NavigationAdapter extends BaseAdapter  {

		private Context mContext;
		private ArrayList<Classification> imgList = null;
		private TextView tempTextView= null;
		/**
		 * Starting at 0 makes the first item the one drawn as selected when the grid first lays
		 * out.
		 */
		private int tempPosition = 0;
		private boolean isFirst = false;
		/**
		 * i counts getView calls: after the twelfth call isFirst becomes true, and from then on
		 * every newly built view gets the unselected icon and gray text.
		 */
		private int i=0;
		public NavigationAdapter(Context c ,ArrayList<Classification> _imgList) throws IllegalArgumentException,IllegalAccessException {
			mContext = c;
			imgList = _imgList;
		}

		public int getCount() {
			return imgList.size(); 
		}

		public Object getItem(int position) {
			// This returns the position itself, not the Classification at that position.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			int count = parent.getChildCount();
			
			// A new TextView is built on every call instead of reusing convertView, so all its
			// styling is set below each time.
			final TextView textView = new TextView(mContext);
			//设置默认选中图标样式
			if(!isFirst){
				if(position == tempPosition){
					textView.setCompoundDrawablesWithIntrinsicBounds(0, imgList.get(position).getDownPic_id(), 0, 0);
					textView.setEnabled(false);
					textView.setTextColor(Color.BLACK);
					// tempTextView and tempPosition must refer to the same item: the selected
					// one, position 0 until another is tapped.
					tempTextView = textView;
				}else {
					textView.setCompoundDrawablesWithIntrinsicBounds(0, imgList.get(position).getUpPic_id(), 0, 0);
					textView.setTextColor(mContext.getResources().getColor(R.color.darkgray));
				}
			}else{
				textView.setCompoundDrawablesWithIntrinsicBounds(0, imgList.get(position).getUpPic_id(), 0, 0);
				textView.setTextColor(mContext.getResources().getColor(R.color.darkgray));
			}
			i++;
			if(i>11){
				isFirst= true;
			}
			textView.setText(imgList.get(position).getName());
			textView.setGravity(Gravity.CENTER);
			textView.setTextSize(9);
			textView.setFocusable(true);
			textView.setClickable(true);
			textView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int left_x = v.getLeft();
					int right_x = v.getRight();
					System.out.println("left_x"+left_x);
					System.out.println("right_x"+right_x);
					System.out.println(scrollView.getScrollX());
					// The item is clipped on the right when its right edge, relative to the scroll
					// offset, lies past the visible width: with scrollX 0, width 480 and right_x
					// 520, 520 > 480, so the strip moves right.
					if((right_x - scrollView.getScrollX())>scrollView.getWidth()){
						scrollView.arrowScroll(View.FOCUS_RIGHT);
					}
					// A left edge before scrollX means the item is clipped on the left, so the
					// strip moves left.
					if(left_x < scrollView.getScrollX()){
						scrollView.arrowScroll(View.FOCUS_LEFT);
					}
					// tempTextView stays null if the selected item's view was never built while
					// isFirst was false; otherwise the old selection gets its up icon, gray text
					// and enabled state back.
					if(tempTextView != null){
						tempTextView.setCompoundDrawablesWithIntrinsicBounds(0, imgList.get(tempPosition).getUpPic_id(), 0, 0);
						tempTextView.setEnabled(true);
						tempTextView.setTextColor(mContext.getResources().getColor(R.color.darkgray));
					}
					textView.setCompoundDrawablesWithIntrinsicBounds(0, imgList.get(position).getDownPic_id(), 0, 0);
					textView.setTextColor(Color.BLACK);
					// A disabled view does not perform clicks, so tapping the item that is already
					// selected does nothing until another item is chosen.
					textView.setEnabled(false);
					tempTextView = textView;
					tempPosition = position;
					// The listener is optional; with none set, the selection still changes on
					// screen.
					if(navigationListener != null){
						navigationListener.onClick(position);
					}
				}
			});
			return textView;
		}
	}


	public interface NavigationListener{
		public void onClick(int position);
	}
	/**
	 * Unchecked, so addNavigationCell callers are not forced to catch it.
	 */
	class NavigationException extends RuntimeException {

		public NavigationException(String name) {
			super(name);
		}
	}
}
