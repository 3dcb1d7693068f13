/*
 * Builds the user's own bargains screen: a vertical list of their bargains with live countdowns,
 * plus a grid of suggested goods. onCreateView inflates the layout once and posts a
 * usrbargGoodsList request. handler parses the reply, binding guessULike to a SimpleAdapter grid
 * and inflating one row per mineBargList entry into llMyBargain. Each in-progress bargain with an
 * end_time gets its own background thread, which posts a text update once a second through
 * timeHandler. onDestroy sets destroyed and clears timeHandler's queue, which ends those threads
 * and drops their pending updates.
 */
package com.valtavex.user.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.BargainListActivity;
import com.valtavex.user.BargainShareActivity;
import com.valtavex.user.Global;
import com.valtavex.user.LoginActivity;
import com.valtavex.user.R;
import com.valtavex.user.goods.TuanGoodDetailActivity;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.view.MyGridView;
import com.valtavex.user.view.RecyclerImageView;
import com.squareup.picasso.Picasso;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.List;
import java.util.Map;

public class BargainMyFragment extends BaseFragment {
    private View root;

    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the fragment; the countdown threads use it to touch views.
     */
    private Handler timeHandler = new Handler();

    /**
     * Read by every countdown thread on each pass of its loop; volatile makes the write in
     * onDestroy visible to them without locking.
     */
    private volatile boolean destroyed = false;

    @Override
    public void onDestroy() {
        // Setting the flag first lets running threads exit at their next check, about one sleep
        // later at most, while removing callbacks drops the updates they have already queued.
        destroyed = true;
        timeHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup and the request run only when root is first inflated; a recreated view reuses the
        // cached tree and its existing bargain rows.
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_bargain_mine, container, false);
            initView();
            LoadData();
        } else {
            // Detaching from the old parent is required because a View may belong to only one
            // parent when the fragment reattaches it.
            ViewGroup parent = (ViewGroup) root.getParent();
            if (parent != null) {
                parent.removeView(root);
            }
        }
        return root;
    }

    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getActivity() == null)
                return;

            // A reply body of "40001" is handled before msg.what is checked: the token is cleared
            // and LoginActivity replaces this screen.
            if (msg.obj.toString().equals("40001")) {
                Global.token = "";
                Intent intent = new Intent();
                intent.setClass(getActivity(), LoginActivity.class);
                startActivity(intent);
                getActivity().finish();
                return;
            }
            switch (msg.what) {
                case 1:
                    Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());

                    if (map.containsKey("guessULike")) {
                        final List<Map<String, Object>> listJson = JsonUtil.GetMapList(map.get("guessULike").toString());
                        if (listJson.size() > 0) {
                            // SimpleAdapter binds goods_name to the name view and shop_price to
                            // the group price view; getView then fills the fields the key mapping
                            // cannot.
                            SimpleAdapter adapter = new SimpleAdapter(getActivity(), listJson, R.layout.layout_home_hot_goods_item1,
                                    new String[]{"goods_name", "shop_price"},
                                    new int[]{R.id.homeHotGoodsItem_tvName, R.id.homeHotGoodsItem_tvGroupPrice}) {

                                public View getView(final int positon, View convertView, ViewGroup parent) {
                                    // super.getView reuses convertView when one is given, so each
                                    // optional field below has to be set per position.
                                    View view = super.getView(positon, convertView, parent);

                                    TextView tv_shop_price = (TextView) view.findViewById(R.id.homeHotGoodsItem_tvShopPrice);
                                    TextView tv_group_price = (TextView) view.findViewById(R.id.homeHotGoodsItem_tvGroupPrice);
                                    RecyclerImageView imgRecGood = (RecyclerImageView) view.findViewById(R.id.homeHotGoodsItem_imgGood);

                                    // The thumbnail URL goes through ImageUtil.initUrl. The image
                                    // is fitted and centre-cropped, decoded as RGB_565 (2 bytes
                                    // per pixel instead of 4 for ARGB_8888), and shows default_150
                                    // while loading.
                                    if (listJson.get(positon).containsKey("goods_thumb")) {
                                        Picasso.get().load(ImageUtil.initUrl(listJson.get(positon).get("goods_thumb").toString()))
                                                .fit().config(Bitmap.Config.RGB_565).centerCrop().placeholder(R.drawable.default_150).into(imgRecGood);
                                    }
                                    // market_price is shown as the struck-through original price.
                                    if (listJson.get(positon).containsKey("market_price")) {
                                        tv_shop_price.setText("原价:¥" + listJson.get(positon).get("market_price").toString());
                                        // setFlags adds strike-through to the paint's existing
                                        // flags.
                                        tv_shop_price.getPaint().setFlags(tv_shop_price.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                    }
                                    // The listener captures positon, so a tap opens
                                    // TuanGoodDetailActivity with that row's goods_id.
                                    if (listJson.get(positon).containsKey("goods_id")) {
                                        view.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                Intent intent = new Intent();
                                                intent.putExtra("goods_id", listJson.get(positon).get("goods_id").toString());
                                                intent.setClass(getActivity(), TuanGoodDetailActivity.class);
                                                startActivity(intent);
                                            }
                                        });
                                    } else {
                                        // Clearing the listener stops a recycled row from keeping
                                        // the previous item's click target.
                                        view.setOnClickListener(null);
                                    }
                                    // When group_buying is present, it replaces the shop_price
                                    // text that SimpleAdapter put in the same view; without it,
                                    // the view keeps shop_price.
                                    if (listJson.get(positon).containsKey("group_buying")) {
                                        tv_group_price.setText("拼团价¥" + listJson.get(positon).get("group_buying").toString());
                                    }

                                    return view;
                                }

                            };
                            gvGoods.setAdapter(adapter);
                        } else {
                            gvGoods.removeAllViews();
                        }
                    }

                    // Rows are only appended to llMyBargain. It is emptied once in initView, and
                    // the request runs once per cached root.
                    if (map.containsKey("mineBargList")) {
                        final List<Map<String, Object>> listBargJson = JsonUtil.GetMapList(map.get("mineBargList").toString());
                        for (int i = 0; i < listBargJson.size(); i++) {
                            // Each bargain gets a freshly inflated row with its own final view
                            // references, which the click listener and the countdown thread below
                            // keep.
                            View view = View.inflate(getActivity(), R.layout.layout_bargain_mine_item, null);

                            ImageView ivGoodsImg = (ImageView) view.findViewById(R.id.bargainMine_imgGoods);
                            TextView tvGoodsName = (TextView) view.findViewById(R.id.bargainMine_tvGoodsName);
                            final TextView tvBargainInfo = (TextView) view.findViewById(R.id.bargainMine_tvBargainInfo);
                            final TextView tvEndTime = (TextView) view.findViewById(R.id.bargainMine_tvEndTime);
                            final TextView tvHandle = (TextView) view.findViewById(R.id.bargainMine_tvHandle);
                            final TextView tvStateHide = (TextView) view.findViewById(R.id.bargainMine_tvStateHide);

                            if (listBargJson.get(i).containsKey("goods_name")) {
                                tvGoodsName.setText(listBargJson.get(i).get("goods_name").toString());
                            }
                            // barg_condition is a nested JSON object string, and its is_success
                            // value picks one of three states.
                            if (listBargJson.get(i).containsKey("barg_condition")) {
                                final Map<String, Object> mapCondition = JsonUtil.Json2Map(listBargJson.get(i).get("barg_condition").toString());
                                // A missing is_success stays empty and matches none of the
                                // branches, so the row's state views keep their inflated content.
                                String is_success = "";
                                if (mapCondition.containsKey("is_success")) {
                                    is_success = mapCondition.get("is_success").toString();
                                }

                                // State 0 is in progress: the state label is hidden, and the
                                // amount bargained and the balance left are shown in orange HTML.
                                if (is_success.equals("0")) {
                                    tvStateHide.setVisibility(View.GONE);
                                    if (mapCondition.containsKey("balance") && mapCondition.containsKey("hadBargainMoney")) {
                                        String strHadInfo = "已砍<font color='#F18200'>" + mapCondition.get("hadBargainMoney").toString() + "</font>元，还剩<font color='#F18200'>" + mapCondition.get("balance").toString() + "</font>元";
                                        tvBargainInfo.setText(Html.fromHtml(strHadInfo));
                                    }

                                    // Without end_time no countdown starts, and the end-time text
                                    // keeps its inflated value.
                                    if (mapCondition.containsKey("end_time")) {
                                        // 每秒刷新剩余时间，到期后显示过期状态
                                        new Thread(new Runnable() {
                                            public void run() {
                                                // end_time must parse as a long count of seconds,
                                                // since it is compared with the current time in
                                                // milliseconds divided by 1000.
                                                final String end_time = mapCondition.get("end_time").toString();
                                                boolean isStart = true;

                                                // The loop ends either when the bargain runs out of
                                                // time or when onDestroy sets destroyed.
                                                while (isStart && !destroyed) {
                                                    Long levalTime = (Long.parseLong(end_time) - System.currentTimeMillis() / 1000);
                                                    // Positive remaining seconds post a text update and
                                                    // sleep; zero or less posts the expired look once
                                                    // and ends the loop.
                                                    if (levalTime > 0) {
                                                        timeHandler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // The remaining time is recomputed on the handler's
                                                                // thread, so the text reflects the moment of display
                                                                // rather than the moment the update was queued.
                                                                Long levalTime = (Long.parseLong(end_time) - System.currentTimeMillis() / 1000);
                                                                StringBuilder sb = new StringBuilder();
                                                                // Hours, minutes and seconds come from integer
                                                                // division: 3725 s gives 1, 2 and 5, shown as
                                                                // 01:02:05. Hours are not capped, so 360000 s shows
                                                                // an hour field of 100.
                                                                String hour = String.valueOf((int) (levalTime / 3600));
                                                                String min = String.valueOf((int) (levalTime % 3600 / 60));
                                                                String sec = String.valueOf((int) (levalTime % 60));

                                                                // Values below 10 get a leading zero, so each field
                                                                // has at least two digits.
                                                                if ((int) (levalTime / 3600) < 10) {
                                                                    hour = "0" + hour;
                                                                }
                                                                if ((int) (levalTime % 3600 / 60) < 10) {
                                                                    min = "0" + min;
                                                                }
                                                                if ((int) (levalTime % 60) < 10) {
                                                                    sec = "0" + sec;
                                                                }
                                                                sb.append(hour + ":" + min + ":" + sec + "后结束");
                                                                tvEndTime.setText(sb.toString());
                                                            }
                                                        });

                                                        try {
                                                            // A one-second sleep paces both the loop and the
                                                            // updates it posts.
                                                            Thread.currentThread().sleep(1000);
                                                        } catch (InterruptedException e) {
                                                            // An interrupt is reported through CrashReport and
                                                            // the loop keeps running; only destroyed or expiry
                                                            // stops it.
                                                            CrashReport.postCatchedException(e);
                                                        }
                                                    } else {
                                                        timeHandler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // On expiry the row clears the timer, relabels the
                                                                // button for a retry, shows the state label and sets
                                                                // the expired message.
                                                                tvEndTime.setText("");
                                                                tvHandle.setText("重砍一次");
                                                                tvStateHide.setVisibility(View.VISIBLE);
                                                                tvBargainInfo.setText(Html.fromHtml("<font color='#F18200'>未在24小时内完成，砍价已过期</font>"));
                                                            }
                                                        });
                                                        // Clearing isStart ends the loop after this single
                                                        // expired update.
                                                        isStart = false;
                                                    }
                                                }
                                            }
                                        }).start();
                                    }
                                } else if (is_success.equals("1")) {
                                    // State 1 is success: the button now leads to details and the
                                    // state label reads success.
                                    tvHandle.setText("查看详情");
                                    tvEndTime.setText("");
                                    tvStateHide.setText("砍价成功");
                                    tvBargainInfo.setText(Html.fromHtml("<font color='#F18200'>恭喜你砍价成功，点击查看</font>"));
                                } else if (is_success.equals("2")) {
                                    // State 2 is expired: the button offers a retry and the
                                    // message matches what the countdown thread shows when time
                                    // runs out.
                                    tvHandle.setText("重砍一次");
                                    tvEndTime.setText("");
                                    tvStateHide.setText("砍价已过期");
                                    tvBargainInfo.setText(Html.fromHtml("<font color='#F18200'>未在24小时内完成，砍价已过期</font>"));
                                }
                            }
                            if (listBargJson.get(i).containsKey("goods_img")) {
                                // Same image settings as the grid, loaded into the row's image
                                // view.
                                Picasso.get().load(ImageUtil.initUrl(listBargJson.get(i).get("goods_img").toString()))
                                        .fit().centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_150).into(ivGoodsImg);
                            }
                            if (listBargJson.get(i).containsKey("bargain_id")) {
                                // The bargain id is stored in the button's tag, so the listener
                                // reads it from the clicked view.
                                tvHandle.setTag(listBargJson.get(i).get("bargain_id").toString());
                                tvHandle.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        TextView tvstate = (TextView) v;

                                        // The action is chosen by the button's current text, which
                                        // the state branches and the countdown thread set. The
                                        // retry text calls upNav(0) on BargainListActivity; the
                                        // continue or details text opens BargainShareActivity with
                                        // the bargain id.
                                        if (tvstate.getText().toString().equals("重砍一次")) {
                                            ((BargainListActivity) getActivity()).upNav(0);
                                        } else if (tvstate.getText().toString().equals("继续砍价") || tvstate.getText().toString().equals("查看详情")) {
                                            Intent intent = new Intent();
                                            intent.setClass(getActivity(), BargainShareActivity.class);
                                            intent.putExtra("bargain_id", v.getTag().toString());
                                            startActivity(intent);
                                        }
                                    }
                                });
                            }

                            // The row is added only after its texts and listeners are set; the
                            // image and the countdown text fill in afterwards.
                            llMyBargain.addView(view);
                        }
                    }
                    break;

                case 2:
                    Toast.makeText(getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private MyGridView gvGoods;
    private LinearLayout llMyBargain;

    private void initView() {
        // These lookups must happen before LoadData, because handler writes into gvGoods and
        // llMyBargain.
        gvGoods = (MyGridView) root.findViewById(R.id.bargainMine_gvGoods);
        llMyBargain = (LinearLayout) root.findViewById(R.id.bargainMine_llMyBargain);
        llMyBargain.removeAllViews();
    }

    private void LoadData() {
        // The request names type usrbargGoodsList and carries the current global token; the reply
        // is delivered to handler.
        String params = "type=usrbargGoodsList&clientType=NH5&token=" + Global.token + "&userID=";
        post(params, handler);
    }
}
