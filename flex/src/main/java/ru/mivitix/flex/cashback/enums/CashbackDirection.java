/*
 * Fixed pair of constants, add and remove, marking cashback direction.
 */
package ru.mivitix.flex.cashback.enums;

public enum CashbackDirection {
    add,
    remove;
}
