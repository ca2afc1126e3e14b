/*
 * Callback contract with two void hooks, each receiving a fastjson JSONObject.
 */
package com.product.component;

import com.alibaba.fastjson.JSONObject;

public interface BaseCallback {
    void onBeforeAction(JSONObject jsonobj);

    void onAfterAction(JSONObject jsonobj);
}
