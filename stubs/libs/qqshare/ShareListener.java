package qqshare;

/**
 * Stand-in for the Tencent QQ open SDK's share callback (com.tencent.tauth.IUiListener, not served).
 */
public interface ShareListener {

    void onComplete(Object response);

    void onError(ShareError error);

    void onCancel();

    void onWarning(int code);
}
