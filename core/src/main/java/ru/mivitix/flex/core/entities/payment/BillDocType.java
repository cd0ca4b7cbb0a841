/*
 * Kinds of bill documents; signature types are parsed into these by exact constant name.
 */
package ru.mivitix.flex.core.entities.payment;

public enum BillDocType {
    bill,
    act,
    reportact,
    salesinvoice
}
