package update;

import java.util.Map;

/**
 * Stand-in for XUpdate's IUpdateHttpService (not served): the HTTP access the update check goes
 * through, implemented by the app's services/OKHttpUpdateHttpService.
 */
public interface IUpdateHttpService {

    void asyncGet(String url, Map<String, Object> params, Callback callBack);

    void asyncPost(String url, Map<String, Object> params, Callback callBack);

    void download(String url, String path, String fileName, DownloadCallback callback);

    void cancelDownload(String url);

    interface Callback {

        void onSuccess(String result);

        void onError(Throwable error);
    }

    /** Progress of a download; the update here downloads through the app's DownloadAppUtils. */
    interface DownloadCallback {
    }
}
