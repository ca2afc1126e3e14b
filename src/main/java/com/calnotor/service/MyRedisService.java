/*
 * Declares an empty service contract with no methods to implement.
 */
package com.calnotor.service;

public interface MyRedisService {
}
