package com.product.mybatisplus.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

/**
 * The mapper of a MybatisPlusServiceImpl entity.
 */
public interface CommonMapper<T> extends BaseMapper<T> {
}
