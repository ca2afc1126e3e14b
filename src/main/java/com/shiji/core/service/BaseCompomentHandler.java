/*
 * Declares a flag setter and an identify getter; implementations give both their meaning.
 */
package com.shiji.core.service;

/**
 * A data component.
 */
public interface BaseCompomentHandler {
    void setQueryforceBean(boolean flag);

    String getBusinessIdentify();
}
