package com.shiji.core.enums;

/**
 * The SQL aggregate functions of the data components.
 */
public enum AggregateFunc {
    MAX, MIN, SUM, AVG
}
