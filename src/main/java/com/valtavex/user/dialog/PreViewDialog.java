/*
 * Full-screen image viewer. The constructor finds where the given path sits in the list, then
 * inflates a ViewPager layout sized to the display, with one zoomable view per path loaded by
 * Picasso. A counter label shows the current position and is refreshed from the shared index field
 * on each page change. Tapping any image closes the dialog. The context must be an Activity, since
 * the constructor casts it to reach the window manager.
 */
package com.valtavex.user.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.PagerAdapter;

import com.bm.library.PhotoView;
import com.valtavex.user.R;
import com.valtavex.user.util.ImageUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PreViewDialog extends Dialog {
    private ViewPager viewpager;
    private TextView tvTips;

    private Context mContext;
    private List<String> paths;
    private String path;
    /**
     * Zero-based position shared by the constructor search, the page listener and the counter; it
     * stays 0 when the path is not found in the list.
     */
    private int index = 0;

    public PreViewDialog(Context context, String path, List<String> paths) {
        super(context, R.style.PinDialog);
        mContext = context;
        this.path = path;
        this.paths = paths;
        // Each list entry has "//images" collapsed to "/images" before the comparison, while path
        // is compared as given. For example, "a//images/b.jpg" matches a path of "a/images/b.jpg".
        // The first match wins.
        for (int i=0; i<paths.size(); i++){
            if (paths.get(i).replace("//images","/images").equals(path)) {
                index = i;
                break;
            }
        }


        View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_show_pic_viewpager, null);

        initView(root);
        // initData must follow initView, because it writes to tvTips, which initView looks up.
        initData();

        Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();

        int screenWidth = display.getWidth();
        int screenhight = display.getHeight();
        // The content view gets the full display width and height in pixels instead of the
        // layout's own size.
        super.setContentView(root,new ViewGroup.LayoutParams(screenWidth,screenhight));
    }

    private void initView(final View root) {
        tvTips = root.findViewById(R.id.preview_tvTips);

        viewpager  = (ViewPager) root.findViewById(R.id.preview_viewpager);
        // Converts 15 density-independent pixels to pixels; at a density of 2.0 the gap between
        // pages is 30 px.
        viewpager.setPageMargin((int) (15 * mContext.getResources().getDisplayMetrics().density));
        viewpager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                PhotoView photoView = new PhotoView(mContext);
                photoView.enable();
                // RGB_565 stores 2 bytes per pixel with no alpha, half of ARGB_8888. fit() with
                // centerInside() scales each image to the page bounds, which keeps memory low for
                // large photos.
                Picasso.get().load(ImageUtil.initUrl(paths.get(position))).fit().centerInside().config(Bitmap.Config.RGB_565).into(photoView);
                container.addView(photoView);
                photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
                return photoView;
            }
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
            @Override
            public int getCount() {
                return paths.size();
            }
            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Works because instantiateItem returns the added PhotoView itself as the page
                // key.
                return view == object;
            }
        });
        // Set after the adapter so the pager has pages to move to. The listener is added
        // afterwards, so this first move does not trigger onPageSelected, and the constructor's
        // initData call sets the initial label.
        viewpager.setCurrentItem(index);
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }
            @Override
            public void onPageSelected(int i) {
                index = i;
                initData();
            }
            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    private void initData(){
        // index + 1 is added as a number before the string joins, so index 2 with five paths shows
        // "3/5".
        tvTips.setText(index+1 + "/" + paths.size());
    }
}
