/*
 * Redirects an outgoing request whose host has a setting service.deploy.<host>: the setting
 * replaces scheme, host and port, and the raw path and query are kept. A request whose host has no
 * such setting passes on unchanged.
 */
package com.product.rest.interceptor;

import java.io.IOException;
import java.net.URI;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.support.HttpRequestWrapper;

/**
 * Without a service registry (service.deploy.mode=tomcat), a request to http://{service}/... goes
 * to the address that the setting service.deploy.{service} gives, as http://127.0.0.1:8080.
 */
public class CustomClientHttpRequestInterceptor implements ClientHttpRequestInterceptor {
    private final ConfigurableEnvironment environment;

    public CustomClientHttpRequestInterceptor(ConfigurableEnvironment environment) {
        this.environment = environment;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        URI uri = request.getURI();
        // The host of the URI is taken as the service name; the value is joined directly before
        // the path, so it should end without a slash.
        String address = environment.getProperty("service.deploy." + uri.getHost());
        if (address == null) {
            return execution.execute(request, body);
        }
        // Raw path and query are reused so their percent-encoding survives; URI.create throws
        // IllegalArgumentException when the joined text is no valid URI.
        URI target = URI.create(address + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        // The wrapper changes only getURI, so method and headers of the original request are kept.
        return execution.execute(new HttpRequestWrapper(request) {
            @Override
            public URI getURI() {
                return target;
            }
        }, body);
    }
}
