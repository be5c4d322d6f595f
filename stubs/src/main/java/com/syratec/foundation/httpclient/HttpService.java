// Stand-in for the platform foundation library's HttpService, which can't be had here.
package com.syratec.foundation.httpclient;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

@Service
public class HttpService {
  private static final Logger LOGGER = LoggerFactory.getLogger(HttpService.class);

  /**
   * Posts the request to the config's URL, taken as already encoded when uriVariables is null. A
   * non-2xx answer is returned; a failure to connect gives null.
   */
  public <T> ResponseEntity<T> invokePost(HttpConfig config, Class<T> responseType, HttpEntity<?> request, Object... uriVariables) {
    SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
    if (config.getConnectTimeout() != null) {
      requestFactory.setConnectTimeout(config.getConnectTimeout());
    }
    if (config.getReadTimeout() != null) {
      requestFactory.setReadTimeout(config.getReadTimeout());
    }
    RestTemplate restTemplate = new RestTemplate(requestFactory);
    restTemplate.setErrorHandler(new DefaultResponseErrorHandler() {
      @Override
      public boolean hasError(ClientHttpResponse response) {
        return false;
      }
    });
    URI uri = uriVariables == null ? URI.create(config.getUrl()) : restTemplate.getUriTemplateHandler().expand(config.getUrl(), uriVariables);
    try {
      return restTemplate.exchange(uri, HttpMethod.POST, request, responseType);
    } catch (ResourceAccessException ex) {
      LOGGER.error("POST {} failed", uri, ex);
    }
    return null;
  }
}
