package com.product.util;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

/**
 * The request factory of the REST utilities, HTTP and HTTPS; a timeout below 0 leaves the JVM's.
 */
public class SslClientHttpRequestFactory extends SimpleClientHttpRequestFactory {
}
