/*
 * Shows a fixed dialog of bargain-activity rules. The constructor inflates the layout, fills the
 * text view with a hard-coded rules string, and wires the close icon to cancel the dialog.
 */
package com.valtavex.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtavex.user.R;

public class BargainRuleDialog extends Dialog {

    private ImageView imgClose;
    private TextView tvContent;

    public BargainRuleDialog(Context mContext) {
        super(mContext, R.style.PinDialog);
        // Inflating with a null parent means the root element's layout_ attributes are not
        // applied; setContentView then attaches the view to the dialog.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_bargain_rule, null);
        // initView must run before initListener, because the listener is set on the image view
        // that initView looks up.
        initView(root);
        initListener();
        super.setContentView(root);
    }

    private void initView(View root) {
        tvContent = root.findViewById(R.id.bargainRule_tvContent);
        imgClose = root.findViewById(R.id.bargainRule_imgClose);

        // The rules text lives in code, not in the layout, so changing the wording means editing
        // this string; it holds five numbered paragraphs separated by blank lines.
        tvContent.setText("1.为感谢广大消费者对示例商城的支持和热爱，示例商城官方为消费者提供免费领取商品的福利，消费者可以通过参与砍价免费拿活动获得商品。活动内不涉及任何支付行为，请广大消费者放心参与。\n" +
                "\n" +
                "2.选择您心仪的商品，邀请好友一起砍价，只要在24小时内价格砍到0元就可以免费获得商品，所有商品成本及邮寄费用由示例商城官方承担。\n" +
                "\n" +
                "3.必须在砍价过期前提供收货地址，没有收货地址砍到0元也是砍价失败，将无法为您发货。\n" +
                "\n" +
                "4.每次砍价金额随机，参与好友越多越容易成功。\n" +
                "\n" +
                "5.您每天最多能帮助3个好友砍价，对于同一个砍价，只能帮助砍价1次。");
    }

    private void initListener(){
        imgClose.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }
}
