/*
 * Adds no members of its own; it only extends BaseCompomentHandler for DbConfigServiceImpl.
 */
package com.product.config.dynamicds;

import com.shiji.core.service.BaseCompomentHandler;

public interface DbConfigService extends BaseCompomentHandler{
	

}
