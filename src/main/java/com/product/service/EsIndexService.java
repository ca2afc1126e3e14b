package com.product.service;

public interface EsIndexService {
	/**
	 * 创建索引
	 * @param clazz
	 * Class<T>
	 * @return
	 * boolean
	 */
	<T> boolean createIndex(Class<T> clazz);

	/**
	 * 删除索引
	 * @param clazz
	 * Class<T>
	 * @return
	 * boolean
	 */
	<T> boolean deleteIndex(Class<T> clazz);

	/**
	 * 重新创建索引
	 * @param clazz
	 * Class<T>
	 * @return
	 * boolean
	 */
	<T> boolean reCreate(Class<T> clazz);

	/**
	 * 判断索引是否存在true--可以使用该索引,可以进行sql查询;false--创建索引,不可以sql查询
	 * @param clazz
	 * clazz
	 * @return boolean
	 */
	<T> boolean indexExists(Class<T> clazz);
}
