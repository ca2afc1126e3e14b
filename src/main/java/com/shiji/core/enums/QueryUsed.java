package com.shiji.core.enums;

/**
 * How a model field of a table query makes its condition.
 */
public enum QueryUsed {
    UseLike, UseIn, UseBetween, UseIsNull, UseNotNull, UseGreaterThan, UseGreaterThanEqual, UseLessThan, UseLessThanEqual
}
