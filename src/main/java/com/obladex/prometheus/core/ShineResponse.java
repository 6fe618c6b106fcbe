/*
 * Static wrappers over Volley's Response factories, with the error case narrowed so only
 * ShineRequestError can be passed.
 */
package com.obladex.prometheus.core;

import com.android.volley.Cache;
import com.android.volley.Response;

public class ShineResponse {

  public static <T> Response<T> success(T result, Cache.Entry cacheEntry) {
    return Response.success(result, cacheEntry);
  }

  public static <T> Response<T> error(ShineRequestError error) {
    return Response.error(error); 
  }
}
