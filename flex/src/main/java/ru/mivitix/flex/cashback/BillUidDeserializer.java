/*
 * Turns a Bill that Jackson has already read from JSON into just its id, for
 * CashbackScore.billUid.
 */
package ru.mivitix.flex.cashback;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.UUID;

import ru.mivitix.flex.core.entities.payment.Bill;

public class BillUidDeserializer extends StdConverter<Bill, UUID> {
    @Override
    public UUID convert(Bill value) {
        return value.getId();
    }
}
