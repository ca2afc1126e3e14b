package com.product.config.dynamicds;

import java.util.Date;

import lombok.Data;

/**
 * A row of dbconfig: a database that DynamicDatasourceConfig opens a pool for, routed by its code.
 */
@Data
public class DbConfigModel {
    private Long sid;
    private String ip;
    private String port;
    private String username;
    private String password;
    private String creator;
    private Date createdate;
    private String modifier;
    private Date updatedate;
    private String code;
    private String name;
    private String db;
    private String dbType;
    // Worked out from dbType, ip, port and db; no columns.
    private transient String driverClassName;
    private transient String jdbcUrl;
}
