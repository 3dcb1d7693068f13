package com.valtavex.user.services;

import g5.e_2;

import java.util.Map;

public class OKHttpUpdateHttpService implements e_2 {

  private boolean mIsPostJson;

  /**
   * Defaults to the non-JSON post mode.
   */
  public OKHttpUpdateHttpService() {
    this(false);
  }

  /**
   * Stores the flag for post requests.
   */
  public OKHttpUpdateHttpService(boolean isPostJson) {
    this.mIsPostJson = isPostJson;
  }

  @Override
  public void asyncGet(String url, Map<String,Object> params, final e_2.a_2 callBack) {

  }

  @Override
  public void asyncPost(String url, Map<String,Object> params, final e_2.a_2 callBack) {

  }

  @Override
  public void download(String url, final String path, final String fileName, final e_2.b_2 callback) {


  }

  @Override
  public void cancelDownload(String url) {

  }

}
