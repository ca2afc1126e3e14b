package com.calnotor.service;

/**
 * 业务组件接口服务
 */
public interface TestService
{
    
}
