/*
 * Serves the GraphQL invoice queries: a paged, optionally filtered invoice search and a
 * single-invoice lookup by uid or number. When no filter is given, the page comes from a native
 * offset query, and the total comes from a cached row count. Otherwise, a Criteria predicate built
 * from the non-null filters drives a Spring Data page request sorted by date descending. The same
 * predicate-building function is also handed to Page. The cached count is read once at
 * construction and replaced every five minutes by a scheduled job, so unfiltered totals can trail
 * recent inserts and deletes.
 */
package ru.mivitix.flex.core.entities.invoice;

import com.coxautodev.graphql.tools.GraphQLQueryResolver;

import java.time.LocalDate;
import java.util.UUID;
import java.util.function.BiFunction;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.graphql.Page;

@Component
@SuppressWarnings(value = "rawtypes")
public class InvoiceQueryResolver implements GraphQLQueryResolver {

    private final static Log log = LogFactory.getLog(InvoiceQueryResolver.class);

    private final InvoiceRepository invoiceRepository;
    /**
     * Cached total of all invoice rows, read only by the unfiltered branch of findInvoice; set in
     * the constructor and by refreshCount.
     */
    private Long count;

    public InvoiceQueryResolver(InvoiceRepository invoiceRepository) {
        this.invoiceRepository = invoiceRepository;
        this.count = invoiceRepository.count();
    }

    public Page findInvoice(int page, LocalDate minDate, LocalDate maxDate, String number, String partner) {

        //  find invoices page
        if (minDate == null && maxDate == null && number == null && partner == null) {
            // A bare conjunction is an always-true predicate, so Page receives a filter that
            // matches every invoice.
            BiFunction<Root<?>, CriteriaBuilder, Predicate> getWherePredicate = (root, criteriaBuilder) -> criteriaBuilder.conjunction();
            // Integer division plus one: 49 rows give 2 pages, 50 rows give 3, and 0 rows give 1.
            int totalPages = (int) (count / 25 + 1);
            // Page index is zero-based and the size is fixed at 25, so page 2 reads findPage(25,
            // 50), rows 50 to 74 by descending date.
            return new Page(Invoice.class, getWherePredicate, page, 25, count.longValue(), totalPages, invoiceRepository.findPage(25, page * 25));
        }

        //  find all invoices that conform to the filter criteria
        BiFunction<Root<?>, CriteriaBuilder, Predicate> getWherePredicate = (root, criteriaBuilder) -> {
            // Starts from always-true so each non-null filter below can be ANDed on; at least one
            // of them is non-null on this path.
            Predicate predicate = criteriaBuilder.conjunction();
            if (minDate != null) {
                // Both date bounds are inclusive, so minDate equal to maxDate selects a single
                // day.
                predicate = criteriaBuilder.and(predicate, criteriaBuilder.greaterThanOrEqualTo(root.get("date"), minDate));
            }
            if (maxDate != null) {
                predicate = criteriaBuilder.and(predicate, criteriaBuilder.lessThanOrEqualTo(root.get("date"), maxDate));
            }
            if (number != null) {
                predicate = criteriaBuilder.and(predicate, criteriaBuilder.equal(root.get("number"), number));
            }
            if (partner != null) {
                // A partner matches if its digest equals any of the sender, receiver or payer
                // digests.
                predicate = criteriaBuilder.and(predicate, criteriaBuilder.or(
                        criteriaBuilder.equal(root.get("senderDigest"), partner),
                        criteriaBuilder.equal(root.get("receiverDigest"), partner),
                        criteriaBuilder.equal(root.get("payerDigest"), partner)));
            }
            return predicate;
        };

        // PageRequest.of uses the same zero-based page index and size 25, with the newest invoice
        // date first.
        return new Page(Invoice.class, getWherePredicate,
                invoiceRepository.findAll(new Specification<Invoice>() {
                                              @Override
                                              public Predicate toPredicate(Root<Invoice> root, CriteriaQuery<?> criteriaQuery, CriteriaBuilder criteriaBuilder) {
                                                  return getWherePredicate.apply(root, criteriaBuilder);
                                              }
                                          },
                        PageRequest.of(page, 25, Sort.by(Sort.Direction.DESC, "date"))));
    }

    /**
     * The uid takes precedence, and the number is consulted only when uid is null; a miss on
     * either path returns null rather than throwing.
     */
    public Invoice getInvoice(UUID uid, String number) {
        if (uid != null) {
            return invoiceRepository.findById(uid).orElse(null);
        } else {
            return invoiceRepository.findInvoiceByNumber(number).orElse(null);
        }
    }

    /**
     * Cron fields are second, minute, hour, day, month and weekday, so this runs at second zero of
     * every fifth minute.
     */
    @Scheduled(cron = "0 */5 * * * ?")
    public void refreshCount(){
        this.count = invoiceRepository.count();
    }
}
