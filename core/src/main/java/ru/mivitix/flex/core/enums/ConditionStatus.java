/*
 * Five lowercase condition states: confirmed, actual, approved, review, outdated.
 */
package ru.mivitix.flex.core.enums;

public enum ConditionStatus {
    confirmed,
    actual,
    approved,
    review,
    outdated
}
