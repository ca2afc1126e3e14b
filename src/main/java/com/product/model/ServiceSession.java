package com.product.model;

import lombok.Data;

/**
 * The caller's context, carried as JSON in the session parameter (keys ent_id, user_id, ...).
 */
@Data
public class ServiceSession {
    private long ent_id;
    private long user_id;
    private String user_code;
    private String user_name;
    private String locale;
    private String menuCode;
    private String moduleCode;
    private String dataRangeId;
    private Boolean roleAdmin;
    private Long stationId;
}
