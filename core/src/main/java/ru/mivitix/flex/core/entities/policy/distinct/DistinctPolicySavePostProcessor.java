/*
 * Single-method callback contract that receives a DistinctPolicy and returns nothing.
 */
package ru.mivitix.flex.core.entities.policy.distinct;

public interface DistinctPolicySavePostProcessor {
    void saveIfSigned(DistinctPolicy policy);
}
