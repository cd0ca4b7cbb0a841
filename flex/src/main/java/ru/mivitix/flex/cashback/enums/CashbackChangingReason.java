/*
 * Fixed set of four constants used as cashback change reasons.
 */
package ru.mivitix.flex.cashback.enums;

public enum CashbackChangingReason {
    paid_insurance_price,
    paid_cashback,
    fact_loss,
    prev_period_balance;
}
