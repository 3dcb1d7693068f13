/*
 * Shows a modal consent notice whose text contains two tappable titles, and reports the user's
 * choice through a Callback. The constructor builds everything: it inflates the layout, wires both
 * buttons to this dialog, styles the notice with spans and only then sets it as the content.
 * Tapping a title opens a screen and leaves the dialog open. Tapping a button calls the callback
 * first and then cancels the dialog.
 */
package com.valtavex.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valtavex.user.Global;
import com.valtavex.user.R;
import com.valtavex.user.RegistrationAgreementActivity;
import com.valtavex.user.WebviewActivity;
import com.valtavex.user.callbacks.Callback;

public class AgreementConfirmDialog extends Dialog implements View.OnClickListener {

    /**
     * Receives the button outcome; onClick calls it on every press of either button.
     */
    Callback callback;


    private TextView okBtn, cancelBtn, tvContent, tvTitle;


    public AgreementConfirmDialog(Context context, Callback callback) {
        super(context, R.style.CustomDialog);
        this.callback = callback;
        setCustomDialog();
    }

    private void setCustomDialog() {
        View mView = LayoutInflater.from(getContext()).inflate(
                R.layout.dialog_confirm_agreement, null);
        okBtn = (TextView) mView.findViewById(R.id.dialog_confirm_agreement_sure);
        cancelBtn = (TextView) mView.findViewById(R.id.dialog_confirm_agreement_cancle);
        tvContent = (TextView) mView.findViewById(R.id.dialog_confirm_agreement_tvContent);
        tvTitle = (TextView) mView.findViewById(R.id.dialog_confirm_agreement_tvTitle);
        okBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        SpannableString sStr = new SpannableString("本APP由示例演示网络应用工作团队开发、拥有、运营；" +
                "App在使用过程中产生的流量费由当地运营商收取；" +
                "保护用户隐私是我们的一项基本政策；" + "\n" +
                "您可以阅读《用户协议》和《隐私政策》以便了解我们收集、使用、共享、存储信息的情况，以及对信息的保护措施；" +
                "App使用过程中会获取如下系统权限：" + "\n" +
                "1.访问网络、判断网络状态，实现和服务器的数据请求、为接收推送存在一定频率自启动或关联启动行为" + "\n" +
                "2.申请电话权限并实现在App内直接拨打电话" + "\n" +
                "3.申请获取位置信息为您推荐附件商家和服务" + "\n" +
                "4.申请摄像头或相册(存储)权限以实现诸如头像设置、更换头像、评价发图、问题反馈、应用升级、图片下载的功能" + "\n" +
                "5.使用手机震动或提示音、读写存储卡，修改系统设置、获取手机状态以允许App进行信息推送" + "\n" +
                "6.收集采集设备标识符(IMEI/Mac/android ID/IDFA/OPENUDID/GUID、SIM 卡 IMSI 信息)，用于唯一标识设备，以便向目标设备推送消息。采集地理位置甄别推送通道，提高消息推送的区域覆盖率" + "\n" +
                "需要继续使用请点击同意");
        // Characters 73 to 78 are the bracketed user-agreement title, since end index 79 is
        // exclusive. The first three clauses plus the newline take 68 characters, and the
        // five-character lead-in before the bracket brings the start to 73.
        sStr.setSpan(new UnderlineSpan(), 73, 79, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Clicking this span opens RegistrationAgreementActivity from the dialog's context and
        // does not close the dialog.
        sStr.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent();
                intent.setClass(getContext(), RegistrationAgreementActivity.class);
                getContext().startActivity(intent);
            }
        }, 73, 79, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The privacy-policy title starts one joining character later and covers 80 to 85. The
        // underline and click spans share the same range, so the visible cue matches the tap
        // target.
        sStr.setSpan(new UnderlineSpan(), 80, 86, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sStr.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent();
                // The page address goes in the "url" extra and is built from Global.urlHost,
                // Global.articleUrl and a literal "2".
                intent.setClass(getContext(), WebviewActivity.class)
                        .putExtra("url",
                                Global.urlHost + Global.articleUrl + "2");
                getContext().startActivity(intent);
            }
        }, 80, 86, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvContent.setText(sStr);
        tvContent.setClickable(true);
        // A ClickableSpan only receives taps when the TextView uses LinkMovementMethod; without it
        // the titles would show underlined but do nothing.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());

        super.setContentView(mView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_confirm_agreement_cancle:
                // The callback runs before cancel(), so its handler executes while the dialog is
                // still showing.
                callback.callbackCancel();
                cancel();
                break;
            case R.id.dialog_confirm_agreement_sure:
                callback.callbackOk();
                cancel();
                break;
        }
    }
}
