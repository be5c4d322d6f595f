// Stand-in for the platform foundation library's HttpConfig, which can't be had here.
package com.syratec.foundation.httpclient;

/**
 * The URL of a call and its optional connect and read timeouts in milliseconds.
 */
public class HttpConfig {
  private final String url;
  private final Integer connectTimeout;
  private final Integer readTimeout;

  public HttpConfig(String url, Integer connectTimeout, Integer readTimeout) {
    this.url = url;
    this.connectTimeout = connectTimeout;
    this.readTimeout = readTimeout;
  }

  public String getUrl() {
    return url;
  }

  public Integer getConnectTimeout() {
    return connectTimeout;
  }

  public Integer getReadTimeout() {
    return readTimeout;
  }
}
