/*
 * Provides the update library's HTTP hooks on top of OkHttp, and only asyncGet sends a request
 * here. It builds the query string from the params map and hands the raw response body, or the
 * IOException, to the caller's callback on OkHttp's worker thread.
 */
package com.valtavex.user.services;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import update.IUpdateHttpService;

public class OKHttpUpdateHttpService implements IUpdateHttpService {

  /**
   * Set by the constructor, and the no-argument constructor sets it to false.
   */
  private boolean mIsPostJson;

  public OKHttpUpdateHttpService() {
    this(false);
  }

  public OKHttpUpdateHttpService(boolean isPostJson) {
    this.mIsPostJson = isPostJson;
  }

  @Override
  public void asyncGet(String url, Map<String,Object> params, final IUpdateHttpService.Callback callBack) {
    HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
    for (Map.Entry<String,Object> param : params.entrySet()) {
      // Each value is converted with String.valueOf, so a null value is sent as the text null.
      urlBuilder.addQueryParameter(param.getKey(), String.valueOf(param.getValue()));
    }
    // A new OkHttpClient is created for every call, and enqueue runs the request off the calling
    // thread.
    new OkHttpClient().newCall(new Request.Builder().url(urlBuilder.build()).build()).enqueue(new okhttp3.Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        callBack.onError(e);
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        callBack.onSuccess(response.body().string());
      }
    });
  }

  @Override
  public void asyncPost(String url, Map<String,Object> params, final IUpdateHttpService.Callback callBack) {

  }

  @Override
  public void download(String url, final String path, final String fileName, final IUpdateHttpService.DownloadCallback callback) {


  }

  @Override
  public void cancelDownload(String url) {

  }

}
