// Stand-in for the platform foundation library's SccAppContextUtil, which can't be had here.
package com.syratec.foundation;

import com.syratec.foundation.httpclient.HttpService;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Gives static access to the beans of the Spring context that created it.
 */
@Component
public class SccAppContextUtil implements ApplicationContextAware {
  private static ApplicationContext context;

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    context = applicationContext;
  }

  public static <T> T getService(Class<T> type) {
    return context.getBean(type);
  }

  public static HttpService getHttpService() {
    return getService(HttpService.class);
  }
}
