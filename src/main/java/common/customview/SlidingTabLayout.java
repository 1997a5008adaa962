/*
 * Horizontally scrolling tab bar that builds one tab per page of a ViewPager and keeps its tab
 * strip and scroll position in step with the pager. setViewPager clears the strip, installs this
 * class's page listener on the pager and builds the tabs. From then on, page scrolls move the
 * strip's indicator and scroll this view, and tab clicks switch the pager's page. Outside
 * listeners set through setOnPageChangeListener and setOnTabClickListener receive the same events
 * after this class has handled them. setCustomTabView and setCustomTabViewBuilder must be called
 * before setViewPager, because tabs are built only there.
 */
package common.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.theme.ThemeHelper;

/**
 * 水平滚动条，用于容纳一系列的Tab.
 */
public class SlidingTabLayout extends HorizontalScrollView {
	public static int tabTintColor = 0;
	public static int INVALID_POSITION = -1;

	private View.OnClickListener tabClickListener = null;
	private ViewPager viewPager;

	private TabViewBuilder tabViewBuilder = null;

	private ViewPager.OnPageChangeListener pageChangeListener;

	private final SlidingTabStrip tabStrip;

	/**
	 * Zero means no custom layout, so the default text tab is used.
	 */
	private int customTabLayoutId;

	/**
	 * Read at each tab click, so it can be changed at any time.
	 */
	private boolean smoothScrollEnabled = false;

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// 禁止水平滚动条的显示
		setHorizontalScrollBarEnabled(false);

		// 当tab中的内容少于HorizontalScrollView的边界时，让tab沾满HorizontalScrollView
		setFillViewport(true);
		
		// The single child of this scroll view that holds the tab views. setFillViewport lets it
		// stretch to the viewport when the tabs are narrower.
		tabStrip = new SlidingTabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	protected TextView createDefaultTabView(Context context) {
		TextView textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		// Converts 12 dp to pixels: at density 2.0 this gives 24 pixels on every side.
		int padding =  (int)(12 * getResources().getDisplayMetrics().density);
		textView.setPadding(padding,padding,padding,padding);
		return textView;
	}

	/**
	 * 获取滚动条
	 */
	public SlidingTabStrip getTabStrip(){
		return tabStrip;
	}

	public View getTabAt(int position) {
		// ViewGroup.getChildAt returns null for an index outside the strip's children.
		return this.tabStrip.getChildAt(position);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (this.viewPager != null) {
			// Aligns the scroll with the pager's current page when the view is attached.
			scrollToTab(this.viewPager.getCurrentItem(), 0);
		}
	}

	/**
	 * Sets the colorizer that supplies the colors for the tabs.
	 * @param tabColorizer : the colorizer passed on to the tab strip
	 */
	public void setCustomTabColorizer(TabColorizer tabColorizer) {
		this.tabStrip.setCustomTabColorizer(tabColorizer);
	}

	/**
	 * Sets the layout resource used for each tab view.
	 */
	public void setCustomTabView(int layoutResId) {
		this.customTabLayoutId = layoutResId;
	}

    public void setCustomTabViewBuilder(TabViewBuilder tabViewBuilder) {
        this.tabViewBuilder = tabViewBuilder;
    }

	/**
	 * Sets the colors of the dividers between the tabs.
	 * @param colors : the color(s) passed on to the tab strip
	 */
	public void setDividerColors(int... colors) {
		this.tabStrip.setDividerColors(colors);
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.pageChangeListener = listener;
	}

	public void setOnTabClickListener(View.OnClickListener listener){
		this.tabClickListener = listener;
	}

	/**
	 * Sets the colors to be used for identification of the current tab.
	 * @param colors : the color(s) for the tab(s) displayed in the view
	 */
	public void setSelectedIndicatorColors(int... colors) {
		this.tabStrip.setSelectedIndicatorColors(colors);
	}

	/**
	 * Sets the view pager associated with this tab.
	 * @param viewPager : the view pager implementation for this sliding tab layout
	 */
	public void setViewPager(ViewPager viewPager) {
		this.tabStrip.removeAllViews();
		this.viewPager = viewPager;
		
		if (viewPager != null) {
			// The pager's single-listener setter replaces any listener set the same way, so
			// outside listeners are registered through this class's setOnPageChangeListener
			// instead.
			viewPager.setOnPageChangeListener(new PageChangeListener());
			populateTabs();
		}
	}

	public void setViewPagerSmoothScroll(boolean smoothScrollEnabled) {
		this.smoothScrollEnabled = smoothScrollEnabled;
	}

	/**
	 * 向tab中添加相应的视图.
	 */
	private void populateTabs() {
		final PagerAdapter pagerAdapter = this.viewPager.getAdapter();
		// One listener instance is shared by all tabs. This local variable is separate from the
		// tabClickListener field, which holds the outside listener.
		final TabClickListener tabClickListener = new TabClickListener();
        
		if (tabViewBuilder != null) { // 自定义路径
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                View tabView = null;
                // Inflating with the strip as parent, without attaching, gives the view layout
                // params from the strip, which the weight cast below relies on.
                tabView = LayoutInflater.from(getContext()).inflate(tabViewBuilder.getTabLayoutId(i), this.tabStrip,false);

                if (tabView == null) {
                    tabView = this.createDefaultTabView(getContext());
                }

                if (tabView != null && TextView.class.isInstance(tabView)) {
                    TextView textView = (TextView)tabView;
                    // The title is set before customizeTab, so the builder can replace it or
                    // restyle the view.
                    textView.setText(pagerAdapter.getPageTitle(i));
                }
                
                tabViewBuilder.customizeTab(tabView,i,pagerAdapter.getPageTitle(i));

                tabView.setOnClickListener(tabClickListener);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                // Weight 1 makes inflated tabs share the strip's spare width equally.
                layoutParams.weight = 1;

                this.tabStrip.addView(tabView);
            }
		} else { 
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				View tabView = null;
				TextView textView = null;
				
				if(this.customTabLayoutId != 0) {
					tabView = LayoutInflater.from(getContext()).inflate(this.customTabLayoutId, this.tabStrip,false);
					// Only a view inflated from the custom layout gets the default tint.
					ThemeHelper.applyDefaultTint(tabView);
				}
				
				if (tabView == null) {
					tabView = createDefaultTabView(getContext());
				}
				
				// Only a TextView root receives the page title, so a custom layout with any other
				// root shows no title from this code.
				if (textView == null && TextView.class.isInstance(tabView)) {
					textView = (TextView)tabView;
				}
				
				if (textView != null) {
					textView.setText(pagerAdapter.getPageTitle(i));
				}
				tabView.setOnClickListener(tabClickListener);
	
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabView.getLayoutParams();
				layoutParams.weight = 1;
	
				this.tabStrip.addView(tabView);
			}
		}
	}

	/**
	 * Scrolls so that the tab's left edge plus the offset sits at the viewport's left, and does
	 * nothing for an empty strip or an out-of-range index. For example, a tab at left 300 with
	 * offset 40 gives scrollTo(340), which HorizontalScrollView clamps to the content range.
	 */
	private void scrollToTab(int tabIndex, int positionOffset) {
		final int tabStripChildCount = this.tabStrip.getChildCount();
		if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
			return;
		}

		View selectedChild = this.tabStrip.getChildAt(tabIndex);	// 获取对应位置的子视图
		if (selectedChild != null) {
			int targetScrollX = selectedChild.getLeft() + positionOffset;	// 目标的滚动位置（相对原点的位置）
			
			scrollTo(targetScrollX, 0);
		}
	}

	/**
	 * Supplies the indicator color for each position and is handed to the tab strip.
	 */
	public interface TabColorizer {
		int getIndicatorColor(int position);
	}

	/**
	 * Lets callers choose a layout per position and adjust each tab after its default title has
	 * been set.
	 */
	public interface TabViewBuilder {
        int getTabLayoutId(int position);

        void customizeTab(View tabView, int position, CharSequence charSequence);
    }

	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Last state received in onPageScrollStateChanged and read by onPageSelected.
		 */
		private int scrollState;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			final int tabStripChildCount = SlidingTabLayout.this.tabStrip.getChildCount();
			if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
				return;
			}

			SlidingTabLayout.this.tabStrip.onPageScrolled(position, positionOffset);

			// Now update the scroll position to match the slide-offset
			View selectedTitle = SlidingTabLayout.this.tabStrip.getChildAt(position);
			// The offset follows the drag: a positionOffset of 0.25 on a 160-pixel-wide tab adds
			// 40 pixels, so the bar scrolls toward the next tab as the page slides.
			int extraOffset = (selectedTitle != null) ? (int)(positionOffset * selectedTitle.getWidth()) : 0;
			scrollToTab(position, extraOffset);

			if (SlidingTabLayout.this.pageChangeListener != null) {
				SlidingTabLayout.this.pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			this.scrollState = state;

			// Passes the pager's current item to the strip on every scroll state change.
			SlidingTabLayout.this.tabStrip.setPosition(SlidingTabLayout.this.viewPager.getCurrentItem());

			if (pageChangeListener != null) {
				pageChangeListener.onPageScrollStateChanged(state);
			}
		}
		
		@Override
		public void onPageSelected(int position) {
			// The indicator and scroll are moved here only while the pager is idle. During
			// dragging or settling, onPageScrolled moves them.
			if (this.scrollState == ViewPager.SCROLL_STATE_IDLE) {
				SlidingTabLayout.this.tabStrip.onPageScrolled(position, 0);
				scrollToTab(position, 0);
			}
			
			if (pageChangeListener != null) {
				pageChangeListener.onPageSelected(position);
			}
		}
	}

	//Tab点击事件处理，当Tab点击时，同时通知ViewPager和Tab点击的监听者
	private class TabClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Finds the clicked view's index by identity among the strip's children. A view
			// outside the strip changes no page, but the outside listener still runs.
			for (int i = 0; i < SlidingTabLayout.this.tabStrip.getChildCount(); i++) {
				if (v == SlidingTabLayout.this.tabStrip.getChildAt(i)) {
					SlidingTabLayout.this.viewPager.setCurrentItem(i, smoothScrollEnabled);
					break;
				}
			}
			
			if(tabClickListener != null){
				tabClickListener.onClick(v);
			}
		}
	}
}
