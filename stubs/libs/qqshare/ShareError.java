package qqshare;

/**
 * Stand-in for the Tencent QQ open SDK's share error (com.tencent.tauth.UiError, not served).
 */
public class ShareError {

    public final String errorMessage;
    public final String errorDetail;

    public ShareError(String errorMessage, String errorDetail) {
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
