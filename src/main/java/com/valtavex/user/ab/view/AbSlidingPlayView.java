/*
 * A LinearLayout holding one ViewPager built in code, which an inner adapter fills from listViews.
 * Autoplay is a Runnable on a main-thread Handler that moves one page and reposts itself;
 * startPlay arms it, while removeAllViews and detaching from the window cancel it. Page selections
 * and page taps are forwarded by index to the optional listeners.
 */
package com.valtavex.user.ab.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * 自动轮播的图片容器：内部一个 ViewPager，页面由 addViews 加入，startPlay 后每隔 sleepTime 毫秒翻一页
 */
public class AbSlidingPlayView extends LinearLayout {

    private final ViewPager viewPager;
    private final ArrayList<View> listViews = new ArrayList<>();
    private AbOnChangeListener onChangeListener;
    private AbOnItemClickListener onItemClickListener;
    /**
     * Bound to the main looper because the runnable changes the ViewPager, which must happen on
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** 播放方式：0 顺序循环播放，其他值 来回播放 */
    private int playType = 0;
    private int sleepTime = 5000;
    /** 来回播放时的方向 */
    private boolean forward = true;

    private final PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return listViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = listViews.get(position);
            // The listener captures this page's position, so a tap reports the index the page was
            // created at.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onClick(position);
                    }
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // 页面被清空或重新加入后全部重建
            return POSITION_NONE;
        }
    };

    private final Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            int count = listViews.size();
            // With zero or one page there is nothing to move, but the runnable still reposts
            // itself below.
            if (count > 1) {
                int cur = viewPager.getCurrentItem();
                if (playType == 0) {
                    // Cyclic mode wraps around; for example, with 3 pages the order is 0, 1, 2, 0.
                    viewPager.setCurrentItem((cur + 1) % count, true);
                } else {
                    // Back-and-forth mode reverses at either end; for example, with 3 pages the
                    // order is 0, 1, 2, 1, 0, 1.
                    if (cur == count - 1) {
                        forward = false;
                    } else if (cur == 0) {
                        forward = true;
                    }
                    viewPager.setCurrentItem(forward ? cur + 1 : cur - 1, true);
                }
            }
            handler.postDelayed(this, sleepTime);
        }
    };

    public AbSlidingPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (onChangeListener != null) {
                    onChangeListener.onChange(position);
                }
            }
        });
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPlayType(int playType) {
        this.playType = playType;
    }

    public void setSleepTime(int sleepTime) {
        this.sleepTime = sleepTime;
    }

    public void setOnPageChangeListener(AbOnChangeListener listener) {
        onChangeListener = listener;
    }

    public void setOnItemClickListener(AbOnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /** 加入轮播页（复制列表，调用方之后清空自己的列表不影响这里） */
    public void addViews(ArrayList<View> views) {
        listViews.addAll(views);
        // ViewPager throws if the adapter's count changes without this notification.
        adapter.notifyDataSetChanged();
    }

    public void startPlay() {
        // Cancelling first stops repeated calls from stacking extra runnables that would flip
        // pages faster.
        handler.removeCallbacks(playRunnable);
        handler.postDelayed(playRunnable, sleepTime);
    }

    /** 清空轮播页并停止播放 */
    @Override
    public void removeAllViews() {
        // super is not called, so the inner ViewPager stays attached and only the pages are
        // dropped.
        handler.removeCallbacks(playRunnable);
        listViews.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the self-reposting runnable so it does not keep running for a view that is no
        // longer on screen.
        handler.removeCallbacks(playRunnable);
    }
}
