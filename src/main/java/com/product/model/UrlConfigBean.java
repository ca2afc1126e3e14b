package com.product.model;

import lombok.Data;

/**
 * The service that resolves a "${service}" name of a REST utility's URL to the service's address
 * (bean "omni.serviceEnvQuery"): it answers a GET with the parameter service by a ServiceResponse
 * whose data is the address.
 */
@Data
public class UrlConfigBean {
    private String remoteURL;
}
