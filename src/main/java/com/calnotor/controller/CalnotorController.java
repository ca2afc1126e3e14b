/*
 * Exposes the service's two JSON entry points and hands each request to the ProductController
 * dispatch methods, calling StaticVariable.clear() before every dispatch. When both are sent, the
 * query parameter param or params takes precedence over the request body.
 */
package com.calnotor.controller;

import com.product.controller.ProductController;
import com.product.util.StaticVariable;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The service's two routes: /rest calls a bean's method(ServiceSession, JSONObject), /action its
 * method(JSONObject). The JSON parameters come as param/params, or as the request body.
 */
@RestController
public class CalnotorController extends ProductController {

    /**
     * Takes snake-case identity parameters (ent_id, user_id, user_name). encrypt and debugMode
     * default to "0" when absent, and every other parameter may be null.
     */
    @RequestMapping(value = "/rest", produces = "application/json;charset=UTF-8")
    public String rest(@RequestParam(required = false) String method, @RequestParam(required = false) String session,
            @RequestParam(required = false) String versionCode, @RequestParam(required = false) String ent_id,
            @RequestParam(required = false) String user_id, @RequestParam(required = false) String user_name,
            @RequestParam(required = false) String locale, @RequestParam(defaultValue = "0") String encrypt,
            @RequestParam(required = false) String param, @RequestParam(defaultValue = "0") String debugMode,
            @RequestBody(required = false) String body) {
        StaticVariable.clear();
        return onRestService(method, session, versionCode, ent_id, user_id, user_name, locale, encrypt, param != null ? param : body, debugMode);
    }

    /**
     * Same dispatch shape as rest, but with camel-case identity names (entId, userId, userName),
     * no debugMode, and params in place of param.
     */
    @RequestMapping(value = "/action", produces = "application/json;charset=UTF-8")
    public String action(@RequestParam(required = false) String method, @RequestParam(required = false) String session,
            @RequestParam(required = false) String entId, @RequestParam(required = false) String userId,
            @RequestParam(required = false) String userName, @RequestParam(required = false) String versionCode,
            @RequestParam(defaultValue = "0") String encrypt, @RequestParam(required = false) String locale,
            @RequestParam(required = false) String params, @RequestBody(required = false) String body) {
        StaticVariable.clear();
        // A non-null params value wins even when a body was also posted; for example, params={}
        // with a JSON body dispatches {}.
        return onAction(method, session, entId, userId, userName, versionCode, encrypt, locale, params != null ? params : body);
    }
}
