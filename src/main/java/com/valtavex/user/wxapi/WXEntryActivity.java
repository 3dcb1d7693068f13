/*
 * Receives WeChat SDK results for login authorisation and sharing. Each incoming intent, whether
 * at creation or on reuse, goes to handleIntent, which calls onResp, and the activity then
 * finishes at once. onResp turns the result into broadcasts limited to this app's package, where
 * waiting screens receive them.
 */
package com.valtavex.user.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valtavex.user.Constants;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信登录授权、分享的回调：把结果以广播转给等待的页面后关闭
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, Constants.WX_APP_ID, false);
        api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this new delivery instead of the first one.
        setIntent(intent);
        api.handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Other response types send no broadcast, and a failed or cancelled login also sends
        // nothing.
        switch (resp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH: //登录授权，LoginActivity 用 code 登录
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    // The extra holds a ready "code=..." fragment built from the auth response.
                    send(new Intent("wx_empower_success").putExtra("posturl", "code=" + ((SendAuth.Resp) resp).code));
                }
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX: //分享
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    send(new Intent("share_success"));
                    send(new Intent("hide_share_dialog"));
                } else {
                    send(new Intent("share_cancel"));
                }
                break;
        }
    }

    private void send(Intent intent) {
        sendBroadcast(intent.setPackage(getPackageName()));
    }
}
