/*
 * Supplies Jersey clients backed by the Apache HTTP client to an Apache Commons Pool: the pool
 * calls create for each new client, wrap to hold it, and destroyObject when it discards one. Every
 * client made by one factory gets the same username and password and a connect timeout of 10000
 * milliseconds.
 */
package com.product.util;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.client.apache.ApacheHttpClient;
import com.sun.jersey.client.apache.config.DefaultApacheHttpClientConfig;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

public class RestClientApacheFactory extends BasePooledObjectFactory<Client> {

	String username;
    String password;
    
    public RestClientApacheFactory(String username, String password) {    	
        this.username = username;
        this.password = password;
    }

    @Override
    public Client create() throws Exception {
        DefaultApacheHttpClientConfig config = new DefaultApacheHttpClientConfig();
        config.getProperties().put("com.sun.jersey.client.property.connectTimeout", 10000);
        // The factory's username and password are set on each client it creates.
        config.getState().setCredentials(null, null,-1, username, password);
        Client client=ApacheHttpClient.create(config);
        return client;
    }

    @Override
    public PooledObject<Client> wrap(Client client) {
        return new DefaultPooledObject<Client>(client);
    }

    @Override
    public void destroyObject(PooledObject<Client> pooledObject) throws Exception {
    	// A failure while destroying the client is printed rather than rethrown, so
    	// super.destroyObject still runs.
    	try {
    		 Client client = pooledObject.getObject();
        	 client.destroy();
    	} catch(Exception e) {
    		System.out.println(String.format("on destroy RestClientApacheFactory error:%1$s",	"" + e.getMessage()));
    	} 
    	super.destroyObject(pooledObject);
    }
    
    
}
