/*
 * Adds pull-to-refresh and load-more to a ListView by putting a zero-height header and a text
 * footer around the adapter's rows. onTouchEvent grows the header as the user drags down at the
 * top, and calls onRefresh on a release past the threshold; onScroll or a footer click calls
 * onLoadMore. Two flags allow only one request of each kind at a time. The owner must call
 * stopRefresh or stopLoadMore when its data comes, or no further request of that kind starts.
 */
package im.garth.sdeduoa.widget.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with a pull-to-refresh header and a load-more footer. The header is row 0, so list
 * positions start at 1.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/** Called when the header is pulled and released, and when more rows are asked for. */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	// A pull is damped by this ratio, and the header refreshes once it is this many dp high.
	private static final float OFFSET_RADIO = 1.8f;
	private static final int REFRESH_HEIGHT_DP = 60;

	private IXListViewListener mListener;
	private LinearLayout mHeader;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private TextView mFooter;
	/**
	 * -1 means no drag is being tracked; any action other than down or move resets it.
	 */
	private float mLastY = -1;
	private boolean mPullRefreshEnable = true;
	private boolean mPullLoadEnable = true;
	private boolean mAutoLoadEnable = true;
	private boolean mRefreshing = false;
	/**
	 * Set by startLoadMore and cleared only by stopLoadMore; while it is set, footer clicks and
	 * scrolling to the end do nothing.
	 */
	private boolean mLoading = false;

	public XListView(Context context) {
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeader = new LinearLayout(context);
		mHeader.setOrientation(LinearLayout.VERTICAL);
		mHeaderHint = new TextView(context);
		mHeaderHint.setText("下拉刷新");
		mHeaderTime = new TextView(context);
		mHeader.addView(mHeaderHint);
		mHeader.addView(mHeaderTime);
		LinearLayout headerBox = new LinearLayout(context);
		// The header sits inside a wrapper at height 0, so changing its layout height opens and
		// closes it while the list row itself stays.
		headerBox.addView(mHeader, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(headerBox, null, false);

		mFooter = new TextView(context);
		mFooter.setPadding(0, dp(15), 0, dp(15));
		mFooter.setGravity(android.view.Gravity.CENTER);
		mFooter.setText("加载更多");
		mFooter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(mFooter, null, false);
		setOnScrollListener(this);
	}

	private int dp(int dp) {
		// Rounds to the nearest pixel: 60 dp at density 1.5 is 90 + 0.5 = 90.5, which gives 90 px.
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	public void setPullRefreshEnable(boolean enable) {
		mPullRefreshEnable = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		mPullLoadEnable = enable;
		mFooter.setVisibility(enable ? VISIBLE : GONE);
	}

	public void setAutoLoadEnable(boolean enable) {
		mAutoLoadEnable = enable;
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	public void stopRefresh() {
		mRefreshing = false;
		mHeaderHint.setText("下拉刷新");
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		mLoading = false;
		mFooter.setText("加载更多");
	}

	private int getHeaderHeight() {
		return mHeader.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeader.getLayoutParams();
		// The height is clamped so that dragging up can't make it negative.
		lp.height = Math.max(0, height);
		mHeader.setLayoutParams(lp);
	}

	private void startLoadMore() {
		if (mPullLoadEnable && !mLoading && !mRefreshing && mListener != null) {
			mLoading = true;
			mFooter.setText("正在加载...");
			mListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A child may have taken the down event.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// A move opens or closes the header only at the top of the list, and only when the
			// header is already open or the finger moves down; otherwise the list scrolls as
			// usual.
			if (mPullRefreshEnable && !mRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				// The move is damped: a 54 px drag adds 30 px of header.
				setHeaderHeight(getHeaderHeight() + (int) (deltaY / OFFSET_RADIO));
				mHeaderHint.setText(getHeaderHeight() > dp(REFRESH_HEIGHT_DP) ? "松开刷新" : "下拉刷新");
				return true;
			}
			break;
		default:
			mLastY = -1;
			if (!mRefreshing && getHeaderHeight() > 0) {
				// Released past the threshold, the header stays at exactly the threshold height
				// while refreshing; released short of it, the header closes.
				if (mPullRefreshEnable && getHeaderHeight() > dp(REFRESH_HEIGHT_DP) && mListener != null) {
					mRefreshing = true;
					mHeaderHint.setText("正在刷新...");
					setHeaderHeight(dp(REFRESH_HEIGHT_DP));
					mListener.onRefresh();
				} else {
					setHeaderHeight(0);
				}
				// The release is consumed so the list doesn't also treat it as a tap.
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// With auto loading on, reaching the footer asks for more rows.
		if (mAutoLoadEnable && totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			startLoadMore();
		}
	}
}
