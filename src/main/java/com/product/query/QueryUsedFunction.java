package com.product.query;

/**
 * Makes the condition of a column from its value and the fuzzy flags.
 */
@FunctionalInterface
public interface QueryUsedFunction<A, B, C, D, R> {
    R apply(A a, B b, C c, D d);
}
