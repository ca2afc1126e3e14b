package com.product.component;

/**
 * A service over a master table and its slave tables (MasterSlaveComponentServiceImpl).
 */
public interface MasterSlaveComponentService {
}
