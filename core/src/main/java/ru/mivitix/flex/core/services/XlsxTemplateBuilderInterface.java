/*
 * Contract for the claim template builders. It supplies a constant dd.MM.yyyy formatter, since
 * interface fields are static final, and a helper that turns kopecks into ruble-and-kopeck text.
 */
package ru.mivitix.flex.core.services;

import java.time.format.DateTimeFormatter;

import org.apache.poi.ss.usermodel.Cell;

import ru.mivitix.flex.core.entities.claim.Claim;
import ru.mivitix.flex.core.entities.invoice.Invoice;

public interface XlsxTemplateBuilderInterface {
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    byte[] build(Claim claim, Invoice invoice) throws Exception;
    void replaceMatched(Claim claim, Invoice invoice, Cell cell) throws Exception;

    default String stringifySumInKops(Long requestedSum) {
        StringBuilder sb = new StringBuilder();
        // Division truncates toward zero, so 150005 gives "1500 руб. 5 коп." with no zero padding;
        // a null argument throws on unboxing.
        long requestedSumRub = requestedSum / 100;
        int requestedSumKop = (int) (requestedSum - (requestedSumRub * 100));

        sb.append(requestedSumRub)
                .append(" руб. ")
                .append(requestedSumKop)
                .append(" коп.");

        return sb.toString();
    }
}
