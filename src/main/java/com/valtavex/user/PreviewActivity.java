/*
 * Shows a swipeable gallery of comment images from a JSON list passed in the "infostr" extra,
 * starting at the position in the "index" extra. Each list entry supplies an image url plus alias
 * and content text. The caption views are redrawn from the entry at infoindex whenever the
 * selected page changes.
 */
package com.valtavex.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bm.library.PhotoView;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PreviewActivity extends BaseActivity{
    private TextView tvTips;
    private TextView tvContent;
    private TextView tvAlias;
    private ViewPager vpImgs;
    /**
     * Parsed entries; each needs "url", "alias" and "content" keys, which are read with toString.
     */
    private List<Map<String,Object>> listinfo =new ArrayList<>();
    /**
     * Current page; it starts from the index extra, a decimal string parsed with Integer.parseInt,
     * and follows each page selection.
     */
    private int infoindex;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_comment);

        Intent intent=getIntent();
        if (!intent.hasExtra("infostr")||!intent.hasExtra("index"))
        {
            Toast.makeText(PreviewActivity.this,"参数不全",Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        listinfo=JsonUtil.GetMapList(intent.getStringExtra("infostr"));
        infoindex=Integer.parseInt(intent.getStringExtra("index"));

        initView();
        initData();
    }

    private void initData()
    {
        tvAlias.setText(listinfo.get(infoindex).get("alias").toString());
        tvContent.setText("评价："+listinfo.get(infoindex).get("content").toString());
        // The counter is 1-based: infoindex 2 in a list of 5 shows "3/5".
        tvTips.setText((infoindex+1)+"/"+listinfo.size());
    }

    private void initView()
    {
        tvTips=(TextView)findViewById(R.id.pre_tvTips);
        tvContent=(TextView)findViewById(R.id.pre_tvContent);
        tvAlias=(TextView)findViewById(R.id.pre_tvAlias);
        vpImgs=(ViewPager)findViewById(R.id.pre_vpImgs);
        // Converts 15 dp to pixels for the gap between pages, for example 30 px at density 2.0.
        int pageMargin = (int)(15 * getResources().getDisplayMetrics().density);
        vpImgs.setPageMargin(pageMargin);

        vpImgs.setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                // Pages are matched by identity because instantiateItem returns the very PhotoView
                // it added.
                return arg0 == arg1;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                PhotoView imageView = new PhotoView(PreviewActivity.this);
                imageView.enable();
                // fit with centerInside scales the whole image into the page without cropping.
                Picasso.get().load(ImageUtil.initUrl(listinfo.get(position).get("url").toString())).fit()
                        .centerInside().config(Bitmap.Config.RGB_565).into(imageView);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public int getCount() {
                return listinfo.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });

        // Set after the adapter so the pager can jump to the starting entry.
        vpImgs.setCurrentItem(infoindex);
        vpImgs.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
              // Keeps infoindex in step with the visible page so the caption and counter follow
              // swipes.
              infoindex=i;
              initData();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }
}
