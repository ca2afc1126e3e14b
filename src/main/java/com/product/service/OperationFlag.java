package com.product.service;

/**
 * The operation that a write plugin or an annotation rule runs for.
 */
public enum OperationFlag {
    All, None, Insert, Update, Delete, afterQuery
}
