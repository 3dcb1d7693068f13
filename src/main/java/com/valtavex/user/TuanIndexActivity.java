/*
 * Builds an index screen from one server reply. loadIndex posts a request tagged type=tuanindex
 * with messageHandler as the callback, and handleMessage fills the screen from the JSON text it
 * receives. A reply with what 1 is parsed into a map whose optional keys cate, adv, nav, slider
 * and goods each drive one section: category text links, an advert image, a paged category grid,
 * an auto-playing image slider and a list of goods rows. A reply with what 2 shows its text as a
 * toast. Pull-to-refresh repeats the same request, and every reply first empties the category and
 * goods containers, so those rows are rebuilt rather than appended.
 */
package com.valtavex.user;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.valtavex.user.adapter.Cate2GridViewAdpter;
import com.valtavex.user.adapter.MyViewPagerAdapter;
import com.valtavex.user.ab.view.AbOnItemClickListener;
import com.valtavex.user.ab.view.AbSlidingPlayView;
import com.valtavex.user.goods.TuanGoodDetailActivity;
import com.valtavex.user.util.JsonUtil;
import com.squareup.picasso.Picasso;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TuanIndexActivity extends BaseActivity {
    private AbSlidingPlayView slidingPlayView;
    /**
     * Slide views built by the latest showSliders call; a new list replaces it on every reload.
     */
    private ArrayList<View> sliderViews;
    private PtrClassicFrameLayout refreshLayout;
    private ImageView pointImg1, pointImg2;
    private LinearLayout contentLayout,goodsLayout,cateLayout,pointsLayout;
    ViewPager catePager;
    /**
     * One GridView per category page, rebuilt by showCategories and handed to the ViewPager
     * adapter.
     */
    List<View> catePages;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_tuan_index);
        super.onCreate(savedInstanceState);
        contentLayout=(LinearLayout)findViewById(R.id.tuanIndex_lvContent);
        goodsLayout=(LinearLayout)findViewById(R.id.tuanIndex_llGoods);
        cateLayout=(LinearLayout)findViewById(R.id.tuanIndex_llCate);
        pointsLayout=(LinearLayout)findViewById(R.id.tuanIndex_llPoints);
        refreshLayout=(PtrClassicFrameLayout)findViewById(R.id.tuanIndex_pcfContent);
        catePager=(ViewPager)findViewById(R.id.tuanIndex_viewpagerCate);
        pointImg1=(ImageView)findViewById(R.id.tuanIndex_imgPoint1);
        pointImg2=(ImageView)findViewById(R.id.tuanIndex_imgPoint2);
        // Starts both containers empty; handleMessage repeats this on every reply.
        clearContainers();
        // The first request goes out before slidingPlayView is looked up below; showSliders and
        // showCategories use that field, so they need the reply to be handled after onCreate has
        // assigned it.
        loadIndex();
        setupRefresh();
        slidingPlayView=(AbSlidingPlayView)findViewById(R.id.tuanIndex_slidder);
        slidingPlayView.setPlayType(0);
        slidingPlayView.setSleepTime(3000);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Parses strSlider with JsonUtil.getList into image URLs and builds one pic_item view per URL,
     * with each image loaded by Picasso in the background. An empty list leaves the player with no
     * views. A fresh list is created each call, so the views passed to addViews belong to this
     * reply only.
     */
    private void showSliders(String strSlider){
        if(sliderViews!=null) {

            sliderViews.clear();
            sliderViews=null;
        }
        sliderViews=new ArrayList<View>();
        List<String> sliders=JsonUtil.getList(strSlider);
        if(slidingPlayView!=null) slidingPlayView.removeAllViews();//清掉列表，不然会出现数据俩遍
        for(int i=0;i<sliders.size();i++){
            View view= LayoutInflater.from(TuanIndexActivity.this).inflate(R.layout.pic_item, null);  //引入的布局界面
            ImageView img=(ImageView)view.findViewById(R.id.pic_item);
            loadImage(sliders.get(i).toString(), img);

            sliderViews.add(view);
        }


        slidingPlayView.addViews(sliderViews);
        slidingPlayView.startPlay();
        slidingPlayView.setOnItemClickListener(new AbOnItemClickListener() {
            @Override
            public void onClick(int position) {

            }
        });

    }
    /**
     * Picasso shows default_150 until the download finishes; the request is bound to imgView, so a
     * later load into the same view takes its place.
     */
    private void loadImage(String url,ImageView imgView){
        Picasso.get()
                .load(url)
                .placeholder(R.drawable.default_150)
                .into(imgView);
    }
    /**
     * 初始化分类信息
     * 用viewpager+gridview分页显示
     */
    private void showCategories(List<Map<String,Object>> list){
        int gridViewCountOfPage=10;//gridview 每页显示数目；
        //求出分页数目，先由总数目/每页数目，再向上取整得到分页数
        int pageQty=(int)Math.ceil((list.size()*1.0)/(gridViewCountOfPage*1.000));
        catePages=new ArrayList<>();
        for(int i=0;i<pageQty;i++){
            // Each page is a fresh GridView; its adapter gets the full list plus the page index i
            // and the page size, so the slice shown on each page is chosen inside
            // Cate2GridViewAdpter.
            GridView view=(GridView)slidingPlayView.inflate(TuanIndexActivity.this, R.layout.layout_tuan_index_gridview_item,null);
            Cate2GridViewAdpter gridPa =
                    new Cate2GridViewAdpter(TuanIndexActivity.this,list,i,gridViewCountOfPage);
            view.setAdapter(gridPa);
            catePages.add(view);
        }
        MyViewPagerAdapter vpAdapt = new MyViewPagerAdapter(catePages);
        catePager.setAdapter(vpAdapt);
        // Page 0 is shown first, so the first indicator starts highlighted.
        pointImg1.setImageResource(R.drawable.tuan_index_pointer);
        // With one page or none, the whole indicator row is hidden.
        if(pageQty<=1){
            pointsLayout.setVisibility(View.GONE);
        }

        catePager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Only two indicator images exist: page 0 lights the first and clears the second,
                // and any later page lights the second; setImageResource(0) removes the image.
                if (position == 0) {

                    pointImg1.setImageResource(R.drawable.tuan_index_pointer);

                    pointImg2.setImageResource(0);
                } else {

                    pointImg2.setImageResource(R.drawable.tuan_index_pointer);

                    pointImg1.setImageResource(0);
                }
            }
        });


    }
    /**
     * 显示商品详情
     */
    private void openGoodsDetail(String goodsId){
        // Both the advert and the goods rows route here, with the id read from the clicked view's
        // tag and passed under the key goods_id.
        Intent intent=new Intent();
        intent.putExtra("goods_id",goodsId);
        intent.setClass(TuanIndexActivity.this, TuanGoodDetailActivity.class);
        startActivity(intent);
    }
    private void loadIndex(){
        // The only parameter is type=tuanindex; the reply arrives in messageHandler, which
        // rebuilds the sections, so calling this again refills the screen.
        String parms="type=tuanindex";
        super.post(parms, messageHandler);
    }
    private void setupRefresh(){
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                //ptr自带的默认实现方法,判断内容能否下拉
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                //延时释放刷新动作,延时1秒
                refreshLayout.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        refreshLayout.refreshComplete();//释放，即停止刷新
                        //手动刷新，重新加载一次
                        loadIndex();
                    }
                }, 1000);
            }

        });
    }
    //清楚容器中的所有内容
    private void clearContainers(){
        // Only the category links and goods rows are removed here; the slider and the category
        // pager are reset inside their own show methods.
        goodsLayout.removeAllViews();
        cateLayout.removeAllViews();

    }
/**
 * Created with no Looper argument during activity construction, so it runs on the UI thread and
 * may touch views directly.
 */
Handler messageHandler=new Handler(){
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Clearing before the switch means an error reply (what 2) also empties the category and
        // goods lists, leaving only the toast.
        clearContainers();
        // The progress indicator is hidden for every reply, success or error.
        TuanIndexActivity.super.hideProgress();
        // Codes other than 1 and 2 still clear the containers and hide progress but show nothing.
        switch(msg.what){
            case 2:
                Toast.makeText(TuanIndexActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                break;
            case 1:
                // msg.obj holds the JSON text; each section below is built only when its key is
                // present, so a reply without, say, slider leaves the previous slider in place.
                Map<String,Object> datas= JsonUtil.Json2Map(msg.obj.toString());
                if(datas.containsKey("cate")){
                    List<Map<String,Object>> cates=JsonUtil.GetMapList(datas.get("cate").toString());
                    // The raw cate JSON string is captured once and sent to every category screen
                    // opened, together with that link's own id.
                    final String parentCate=datas.get("cate").toString();
                    for(Map<String,Object>item:cates){
                        View view=View.inflate(TuanIndexActivity.this,R.layout.tuan_index_cate_item,null);
                        TextView tvName=(TextView)view.findViewById(R.id.tuanIndexCateItem_tvName);
                        if(item.containsKey("name"))tvName.setText(item.get("name").toString());
                        // Links without an id get a name but no click handler.
                        if(item.containsKey("id")){
                            tvName.setTag(item.get("id").toString());
                            tvName.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                            Intent intent=new Intent();
                                            intent.putExtra("parent_id",v.getTag().toString());
                                            intent.putExtra("parentCate",parentCate);
                                            intent.setClass(TuanIndexActivity.this,ServiceCate2Activity.class);
                                            startActivity(intent);
                                }
                            });
                        }
                        cateLayout.addView(tvName);
                    }
                }
                if(datas.containsKey("adv")){
                    Map<String,Object> adv=JsonUtil.Json2Map(datas.get("adv").toString());
                    ImageView imgAdv=(ImageView)findViewById(R.id.tuanIndex_imgAdv);
                    // The advert is clickable only when both goods_id and type exist and type
                    // equals the string app; the image is loaded whenever img exists, so an advert
                    // can appear without a click action.
                    if(adv.containsKey("goods_id")&&adv.containsKey("type")){
                        if(adv.get("type").equals("app")){
                            imgAdv.setTag(adv.get("goods_id").toString());
                            imgAdv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openGoodsDetail(v.getTag().toString());
                                }
                            });
                        }
                    }
                    if(adv.containsKey("img")){
                        Picasso.get().load(adv.get("img").toString()).placeholder(R.drawable.default_150).into(imgAdv);
                    }
                }
                if(datas.containsKey("nav")){
                    //分类
                    List<Map<String,Object>> cateNav=JsonUtil.GetMapList(datas.get("nav").toString());
                    showCategories(cateNav);
                }
                if(datas.containsKey("slider")){
                    showSliders(datas.get("slider").toString());
                }
                if(datas.containsKey("goods")){
                    List<Map<String,Object>> goods=JsonUtil.GetMapList(datas.get("goods").toString());
                    // Each goods entry becomes one tuan_index_goods_item row; a missing key leaves
                    // that field as the layout defines it.
                    for(Map<String,Object> item:goods){
                        View view=View.inflate(TuanIndexActivity.this,R.layout.tuan_index_goods_item,null);
                        ImageView imgGood=(ImageView)view.findViewById(R.id.tuanIndexGoodsItem_imgGood);
                        TextView tvName=(TextView)view.findViewById(R.id.tuanIndexGoodsItem_tvGoodName);
                        TextView tvType=(TextView)view.findViewById(R.id.tuanIndexGoodsItem_tvGoodType);
                        TextView tvPrice=(TextView)view.findViewById(R.id.tuanIndexGoodsItem_tvPrice);
                        TextView tvPinedQty=(TextView)view.findViewById(R.id.tuanIndexGoodsItem_tvPinedQty);
                        // Rows without goods_id are shown but not clickable; the id travels in the
                        // row's tag to openGoodsDetail.
                        if(item.containsKey("goods_id")){
                            view.setTag(item.get("goods_id").toString());
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openGoodsDetail(v.getTag().toString());
                                }
                            });
                        }
                        // The name is prefixed with five tab characters.
                        if(item.containsKey("goods_name")) tvName.setText("\t\t\t\t\t"+item.get("goods_name").toString());
                        if(item.containsKey("shop_price"))tvPrice.setText("\uffe5"+item.get("shop_price").toString());
                        if(item.containsKey("goods_thumb")) loadImage(item.get("goods_thumb").toString(), imgGood);
                        // A saled value of 8 renders as 已拼8件.
                        if(item.containsKey("saled")) tvPinedQty.setText("已拼"+item.get("saled").toString()+"件");
                        if(item.containsKey("type")) {
                            // Types 1 and 4 get a label and a background drawable; any other type
                            // keeps the layout's label but still gets the padding below.
                            if (item.get("type").toString().equals("1")) {
                                tvType.setText("商品");
                                // setBackground exists from API 16; older devices use
                                // setBackgroundDrawable with the same drawable.
                                if(Build.VERSION.SDK_INT>=16)
                                tvType.setBackground(getResources().getDrawable(R.drawable.tuan_index_good_item_good));
                                else tvType.setBackgroundDrawable(getResources().getDrawable(R.drawable.tuan_index_good_item_good));
                            } else if (item.get("type").toString().equals("4")) {
                                tvType.setText("服务");
                                if(Build.VERSION.SDK_INT>=16)
                                tvType.setBackground(getResources().getDrawable(R.drawable.tuan_index_good_item_service));
                                else tvType.setBackgroundDrawable(getResources().getDrawable(R.drawable.tuan_index_good_item_service));
                            }
                            // Padding is set after the background because assigning a background
                            // can reset a view's padding to the drawable's.
                            tvType.setPadding(8, 1, 8, 1);
                        }
                        goodsLayout.addView(view);
                    }
                }

                break;
        }
    }
};
}
