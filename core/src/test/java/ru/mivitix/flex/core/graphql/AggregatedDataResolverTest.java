/*
 * Saves three invoices, two numbered "A", and runs findInvoice with "A" as its fourth argument. It
 * then asks AggregatedDataResolver for the aggregations of the returned page. The field selection
 * comes from a mocked DataFetchingEnvironment whose only field is aggregations { sum {
 * freightInKops } }.
 */
package ru.mivitix.flex.core.graphql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import graphql.language.Field;
import graphql.language.SelectionSet;
import graphql.schema.DataFetchingEnvironment;

import java.util.Collections;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import ru.mivitix.flex.core.entities.invoice.Invoice;
import ru.mivitix.flex.core.entities.invoice.InvoiceJpaTest;
import ru.mivitix.flex.core.entities.invoice.InvoiceQueryResolver;
import ru.mivitix.flex.core.entities.invoice.InvoiceRepository;

/**
 * Page.aggregations of findInvoice sums over every invoice the search's filters select, and only
 * over those.
 */
@InvoiceJpaTest
class AggregatedDataResolverTest {

    @Autowired
    InvoiceRepository invoiceRepository;
    @Autowired
    EntityManager entityManager;

    @Test
    void aggregationsFollowTheSearchFilters() {
        save("A", 100);
        save("B", 200);
        save("A", 400);
        // The expected results below show that "A" selects the two invoices numbered A: 2
        // elements, and 100 + 400 = 500.
        Page page = new InvoiceQueryResolver(invoiceRepository).findInvoice(0, null, null, "A", null);

        DataFetchingEnvironment env = mock(DataFetchingEnvironment.class);
        // Only getFields is stubbed, so any other call the resolver makes on env gets Mockito's
        // default answer.
        when(env.getFields()).thenReturn(Collections.singletonList(new Field("aggregations", selection(
                new Field("sum", selection(new Field("freightInKops")))))));
        Invoice sum = (Invoice) new AggregatedDataResolver(entityManager).getAggregations(page, env).getSum();

        assertEquals(2, page.getTotalElements());
        // Had the filter been ignored, invoice B would raise the sum to 700.
        assertEquals(500, sum.getFreightInKops());
    }

    private void save(String number, long freightInKops) {
        Invoice invoice = new Invoice();
        invoice.setUid(UUID.randomUUID());
        invoice.setNumber(number);
        invoice.setFreightInKops(freightInKops);
        invoiceRepository.save(invoice);
    }

    /**
     * Wraps one field as the sub-selection of its parent, building the nested query tree one level
     * at a time.
     */
    private static SelectionSet selection(Field field) {
        return new SelectionSet(Collections.singletonList(field));
    }
}
