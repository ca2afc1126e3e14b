package com.product.component;

import com.alibaba.druid.pool.DruidDataSource;

/**********************************
 * 数据源
 **********************************/
public class EasyDataSource extends DruidDataSource {
	/**
	 * Adds nothing to DruidDataSource beyond a fixed serialization id.
	 */
	private static final long serialVersionUID = -2017432066379443814L;
	
}
