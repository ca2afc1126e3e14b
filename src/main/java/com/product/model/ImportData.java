/*
 * Result of an Excel import: parsed rows, error and success counts, a tip and errors per row.
 */
package com.product.model;

import java.util.List;

import lombok.Data;

/**
 * excel解析结果
 */
@Data
public class ImportData {
    List list;
    Integer errnums;
    Integer successnums;
    String tips;
    List<ImpRowErrMsg> errlist;
}
