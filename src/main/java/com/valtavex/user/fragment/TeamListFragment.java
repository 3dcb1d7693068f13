/*
 * Lists members of the user's team, fetched page by page through postV2 with a reqTp value taken
 * from the fragment arguments. Page 1 also fills the three count labels from statisticsInfo, and
 * every page appends one row per memberList entry. More pages are requested when the scroll view
 * nears its bottom. That is gated by isAbleLoadingMore, which loadData clears and the reply
 * handler sets again from the page size. Pull-down refresh resets page to 1, clears the rows and
 * reloads, and initLoadTips updates the footer text after every reply.
 */
package com.valtavex.user.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.Global;
import com.valtavex.user.MyTeamSubActivity;
import com.valtavex.user.R;
import com.valtavex.user.util.ImageCircleTransformUtil;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.view.ObservableScrollView;
import com.squareup.picasso.Picasso;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.util.List;
import java.util.Map;

public class TeamListFragment extends BaseFragment {
    private View root;
    /**
     * Sent as reqTp with every request, and stays empty when no arguments are given. Only the
     * value direct lets member rows open a sub-team page.
     */
    private String reqTp = "";
    private ObservableScrollView svMain;
    private RelativeLayout rlLoadTips;
    private TextView tvLoadTips;
    private TextView tvMarketerCount;
    private TextView tvUserCount;
    private LinearLayout llContent;
    private TextView tvAllCount;
    /**
     * Display height in pixels, used by the scroll listener to decide how close to the bottom
     * counts as the end.
     */
    private int screenHeight;
    /**
     * Gate for the next page. It is false while a request is pending, or once a short page has
     * shown there is no more data.
     */
    private boolean isAbleLoadingMore = true;
    private PtrClassicFrameLayout pcfContent;

    private void initView() {
        svMain = root.findViewById(R.id.teamList_svMain);
        rlLoadTips = root.findViewById(R.id.teamList_rlLoadTips);
        tvLoadTips = root.findViewById(R.id.teamList_tvLoadTips);
        tvMarketerCount = root.findViewById(R.id.teamList_tvMarketerCount);
        tvUserCount = root.findViewById(R.id.teamList_tvUserCount);
        llContent = root.findViewById(R.id.teamList_llContent);
        tvAllCount = root.findViewById(R.id.teamList_tvAllCount);
        pcfContent = root.findViewById(R.id.teamList_pcfContent);

        llContent.removeAllViews();
    }

    private void loadData() {
        // Clearing the gate here stops the scroll listener from firing a second request before
        // this one's reply arrives.
        isAbleLoadingMore = false;
        loadGeneration++;
        postV2("type=mineTeam&token=" + Global.token + "&reqTp=" + reqTp + "&page=" + page, "v2/Index/controller/PioneerGift", ofThisLoad(handler));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_team_list, container, false);
            screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();

            Bundle bundle = getArguments();
            if (bundle != null) {
                reqTp = bundle.getString("reqTp");
            }
            initView();
            initListener();
            loadData();
            initRefresh();
        } else {
            ViewGroup parent = (ViewGroup) root.getParent();
            if (parent != null) {
                parent.removeView(root);
            }
        }

        return root;
    }

    private void initListener() {
        svMain.setOnScollChangedListener(new ObservableScrollView.OnScollChangedListener() {
            @Override
            public void onScrollChanged(ObservableScrollView which, int x, int y, int oldx, int oldy) {
                // Triggers once the scroll offset passes the content height minus the screen
                // height minus 100 px. With content 3000 and screen 1920 the limit is 980, so y
                // 981 loads the next page.
                if (isAbleLoadingMore && y > which.getChildAt(0).getHeight() - screenHeight - 100) {
                    isAbleLoadingMore = false;
                    page++;
                    loadData();
                }
            }
        });
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getActivity() == null) return;
            switch (msg.what) {
                case 1:
                    Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());
                    // The count labels come only with page 1, so later pages leave them as they
                    // were.
                    if (page == 1) {
                        if (map.containsKey("statisticsInfo")) {
                            Map<String, Object> infoMap = JsonUtil.Json2Map(map.get("statisticsInfo").toString());
                            if (infoMap.containsKey("pioneerCount")) {
                                tvMarketerCount.setText("创业导购：" + infoMap.get("pioneerCount").toString() + "位");
                            }
                            if (infoMap.containsKey("customerCount")) {
                                tvUserCount.setText("普通会员：" + infoMap.get("customerCount").toString() + "位");
                            }
                            if (infoMap.containsKey("memberCount")) {
                                tvAllCount.setText("合计：" + infoMap.get("memberCount").toString() + "位");
                            }
                        }
                    }
                    if (map.containsKey("memberList")) {
                        List<Map<String, Object>> list = JsonUtil.GetMapList(map.get("memberList").toString());
                        // A page holds up to 20 members. A shorter page ends loading and a full
                        // one allows another request: 20 rows keep scrolling live, while 13 rows
                        // stop it.
                        if (list.size() < 20) {
                            isAbleLoadingMore = false;
                        } else {
                            isAbleLoadingMore = true;
                        }
                        for (int i = 0; i < list.size(); i++) {
                            final Map<String, Object> item = list.get(i);
                            final View itemView = View.inflate(getContext(), R.layout.layout_team_list_item, null);
                            ImageView imgUser = itemView.findViewById(R.id.teamItem_imgUser);
                            final TextView tvUserName = itemView.findViewById(R.id.teamItem_tvUserName);
                            TextView tvPhone = itemView.findViewById(R.id.teamItem_tvPhone);
                            TextView tvTime = itemView.findViewById(R.id.teamItem_tvTime);
                            final TextView tvLevel = itemView.findViewById(R.id.teamItem_tvLevelTips);
                            LinearLayout llMore = itemView.findViewById(R.id.teamItem_llMore);
                            TextView tvTeamNum = itemView.findViewById(R.id.teamItem_tvTeamNum);
                            LinearLayout llLevelTips = itemView.findViewById(R.id.teamItem_llLevelTips);
                            if (item.containsKey("user_picture")) {
                                // The random query suffix makes every load URL different, so
                                // Picasso's cached copy is not reused and a changed avatar shows
                                // up.
                                Picasso.get().load(ImageUtil.initUrl(item.get("user_picture").toString()) + "?" + Math.random())
                                        .transform(new ImageCircleTransformUtil())
                                        .fit()
                                        .centerCrop()
                                        .placeholder(R.drawable.default_150_c)
                                        .into(imgUser);
                            }
                            if (item.containsKey("mobile_phone")) {
                                // The phone line is shown only when the value has more than two
                                // characters, which hides empty or near-empty values.
                                tvPhone.setVisibility(item.get("mobile_phone").toString().length() > 2 ? View.VISIBLE : View.GONE);
                                tvPhone.setText(item.get("mobile_phone").toString());
                            } else {
                                tvPhone.setVisibility(View.GONE);
                            }
                            if (item.containsKey("bind_time")) {
                                tvTime.setText(item.get("bind_time").toString());
                            }
                            if (item.containsKey("sonDirectCount")) {
                                tvTeamNum.setText("推荐" + item.get("sonDirectCount").toString() + "人");
                            }
                            if (item.containsKey("alias")) {
                                tvUserName.setText(item.get("alias").toString());
                            }
                            if (item.containsKey("level")) {
                                String level = item.get("level").toString();
                                tvLevel.setText(level);
                                // Levels whose text lacks the member marker get the highlighted
                                // background. Only these rows can open a sub-team page, and only
                                // when reqTp is direct and a user_id is present. All other rows
                                // hide the more indicator.
                                if (!level.contains("会员")) {
                                    llLevelTips.setBackgroundResource(R.drawable.shape_sf62d2d_r100);
                                    switch (reqTp) {
                                        case "direct":
                                            if (item.containsKey("user_id")) {
                                                itemView.setTag(item.get("user_id").toString());
                                                itemView.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Intent intent = new Intent();
                                                        // Passes the member's id from the row tag and the
                                                        // name shown in the row.
                                                        intent.setClass(getContext(), MyTeamSubActivity.class)
                                                                .putExtra("user_id", itemView.getTag().toString())
                                                                .putExtra("alias", tvUserName.getText().toString());
                                                        startActivity(intent);
                                                    }
                                                });
                                            }
                                            break;
                                        default:
                                            llMore.setVisibility(View.GONE);
                                            break;
                                    }
                                } else {
                                    llMore.setVisibility(View.GONE);
                                }
                            }
                            llContent.addView(itemView);
                        }
                    }
                    break;
                case 2:
                    // A failed first page disables further loading. A failed later page re-enables
                    // it and steps page back so the next scroll retries the same page: failing on
                    // page 3 sets page to 2, and the scroll then asks for 3 again.
                    if (page == 1) {
                        isAbleLoadingMore = false;
                    } else {
                        isAbleLoadingMore = true;
                    }
                    if (page > 1) {
                        page--;
                    }
                    Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
            // Runs after every reply, success or failure, so the footer matches the gate's new
            // state.
            initLoadTips();
        }
    };

    private void initLoadTips() {
        // The footer text follows isAbleLoadingMore: one message invites pulling for more, and the
        // other says nothing is left.
        tvLoadTips.setText(isAbleLoadingMore ? "上拉加载更多" : "没有更多内容了");
    }

    // 刷新
    private void initRefresh() {
        // Only pull-down is handled here; further pages come from the scroll listener instead.
        pcfContent.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        // Page is reset before loadData so the reply is treated as page 1 and
                        // refreshes the count labels. The rows are cleared first because replies
                        // only ever append.
                        page = 1;
                        llContent.removeAllViews();
                        loadData();
                        pcfContent.refreshComplete();
                    }
                }, 1000);
            }
        });
    }
}
