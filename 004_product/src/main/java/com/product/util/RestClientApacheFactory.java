package com.product.util;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.client.apache.ApacheHttpClient;
import com.sun.jersey.client.apache.config.DefaultApacheHttpClientConfig;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * Pool factory for Jersey clients on the Apache HTTP transport; every client it creates carries
 * the same username and password.
 */
public class RestClientApacheFactory extends BasePooledObjectFactory<Client> {
    String username;
    String password;
    public RestClientApacheFactory(String username,String password)
    {
        this.username=username;
        this.password=password;
    }


    @Override
    public Client create() throws Exception {
        DefaultApacheHttpClientConfig config = new DefaultApacheHttpClientConfig();
        // Connect timeout in milliseconds: 10000 is 10 s.
        config.getProperties().put("com.sun.jersey.client.property.connectTimeout", 10000);
        // Null realm and host with port -1 match any server, so these credentials are offered to
        // every host the client calls.
        config.getState().setCredentials(null, null, -1, username, password);
        Client client = ApacheHttpClient.create(config);
        return client;
    }

    @Override
    public PooledObject<Client> wrap(Client client) {
        return new DefaultPooledObject<Client>(client);
    }

    @Override
    public void destroyObject(PooledObject<Client> pooledObject) throws Exception {
        // A failing destroy is only printed, so the pool still finishes removing the object.
        try {
            ((Client) pooledObject.getObject()).destroy();
        } catch (Exception e) {
            System.out.println(String.format("on destroy RestClientApacheFactory error:%1$s",e.getMessage() + ""));
        }
        super.destroyObject(pooledObject);
    }
}
