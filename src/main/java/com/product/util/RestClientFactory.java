/*
 * Supplies Jersey Client objects to a commons-pool2 pool: create builds each Client from a fresh
 * DefaultClientConfig, and wrap puts it in a DefaultPooledObject, which the pool uses to track
 * that instance's borrow and idle state.
 */
package com.product.util;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * Client池化工具
 */
public class RestClientFactory extends BasePooledObjectFactory<Client> {

    @Override
    public Client create() throws Exception {
        ClientConfig config = new DefaultClientConfig();
        Client client = Client.create(config);
        return client;
    }

    @Override
    public PooledObject<Client> wrap(Client client) {
        return new DefaultPooledObject<Client>(client);
    }
}
