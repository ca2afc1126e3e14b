/*
 * Holds one row of the sample user table. The four annotated audit fields are filled by the base
 * component's initModel: creator and createdate on insert, editor and modifydate on insert and
 * update.
 */
package com.calnotor.model;

import com.shiji.core.annotation.CreateTime;
import com.shiji.core.annotation.Creator;
import com.shiji.core.annotation.Editor;
import com.shiji.core.annotation.ModifyTime;

import java.util.Date;

import lombok.Data;

/**
 * A user of the sample service (table mydata.myuser, key seqno).
 */
@Data
public class TestModel {
    private Long seqno;
    private Long entId;
    private String code;
    private String name;
    @Creator
    private String creator;
    @CreateTime
    private Date createdate;
    @Editor
    private String editor;
    @ModifyTime
    private Date modifydate;
}
