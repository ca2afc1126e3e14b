/*
 * Validation result holding a pass flag, a summary message and messages per property.
 */
package com.product.model;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.util.StringUtils;

/**
 * 校验实体
 */
public class ValidateEntity {
    Boolean code;

    String totalmsg;

    List<PropertyValidateEntity> propmsg;

    public Boolean getCode() {
        return code;
    }

    public void setCode(Boolean code) {
        this.code = code;
    }

    public String getTotalmsg() {
        // StringUtils.isEmpty on a list is true only for null. A non-empty list overrides
        // totalmsg: property 'name' with msg ' is required' joins as 'name is required', with
        // entries separated by commas.
        if(!StringUtils.isEmpty(propmsg) && propmsg.size()>0){
            return propmsg.stream().map(e -> e.getProperty() + e.getMsg()).collect(Collectors.joining(","));
        }
        return totalmsg;
    }

    public List<PropertyValidateEntity> getPropmsg() {
        return propmsg;
    }

    public void setPropmsg(List<PropertyValidateEntity> propmsg) {
        this.propmsg = propmsg;
    }
}
