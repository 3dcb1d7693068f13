/*
 * Asks whether the user really wants to leave the bargain share screen. It shows the goods image,
 * how many people already got the item free, and a prompt to share instead. Leaving finishes the
 * host activity; sharing only closes the dialog.
 */
package com.valtavex.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtavex.user.BargainShareActivity;
import com.valtavex.user.R;
import com.valtavex.user.util.ImageCircleTransformUtil;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.UnitUtil;
import com.squareup.picasso.Picasso;

public class BargainLeaveDialog extends Dialog implements View.OnClickListener {

    private ImageView imgGoods;
    private TextView tvGot, tvWord, tvLeave, tvShare;

    private Context mContent;
    private String imgUrl, goodsname, num;

    public BargainLeaveDialog(Context context, String imgUrl, String goodsname, String num) {
        super(context, R.style.PinDialog);
        mContent = context;
        this.imgUrl = imgUrl;
        this.goodsname = goodsname;
        this.num = num;

        View mView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_bargain_share_leave, null);
        initView(mView);
        initListener();
        super.setContentView(mView);
    }

    private void initView(View mView) {
        imgGoods = (ImageView) mView.findViewById(R.id.shareLeave_imgGoods);
        tvGot = (TextView) mView.findViewById(R.id.shareLeave_tvGot);
        tvWord = (TextView) mView.findViewById(R.id.shareLeave_tvWord);
        tvLeave = (TextView) mView.findViewById(R.id.shareLeave_tvLeave);
        tvShare = (TextView) mView.findViewById(R.id.shareLeave_tvShare);

        // The image URL goes through ImageUtil.initUrl, with a transform built from 7 dp in
        // pixels, and default_150_c is shown while it loads.
        Picasso.get().load(ImageUtil.initUrl(imgUrl)).fit().centerCrop().transform(new ImageCircleTransformUtil(UnitUtil.dp2px(mContent, 7))).placeholder(R.drawable.default_150_c).into(imgGoods);
        // For example, num "12" reads 已有12人免费拿.
        tvGot.setText("已有" + num + "人免费拿");
        tvWord.setText("不分享给好友吗？免费的" + goodsname + "还在等你来拿哦~");
    }

    private void initListener() {
        tvLeave.setOnClickListener(this);
        tvShare.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Leaving finishes the host, so the dialog must be opened from a BargainShareActivity
            // or this cast throws ClassCastException.
            case R.id.shareLeave_tvLeave:
                ((BargainShareActivity) mContent).finish();
                break;
            case R.id.shareLeave_tvShare:
                dismiss();
                break;
        }
    }
}
