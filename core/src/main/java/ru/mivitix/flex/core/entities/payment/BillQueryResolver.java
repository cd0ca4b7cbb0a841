/*
 * Serves the GraphQL bill queries: a filtered, paged search over stored bills and a lookup by id.
 * The search builds its filter as a reusable function of root and criteria builder. It applies
 * that function through a JPA Specification for the requested page, then passes the same function,
 * together with the page result, into Page.
 */
package ru.mivitix.flex.core.entities.payment;

import com.coxautodev.graphql.tools.GraphQLQueryResolver;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.enums.BillType;
import ru.mivitix.flex.core.graphql.Page;

@Component
public class BillQueryResolver implements GraphQLQueryResolver {
    private final static Log log = LogFactory.getLog(BillQueryResolver.class);
    private final BillRepository billRepository;

    public BillQueryResolver(BillRepository billRepository) {
        this.billRepository = billRepository;
    }


    public Page findBill(int page, List<String> billType, LocalDate minDate, LocalDate maxDate) {
        // Starts from an always-true conjunction and ANDs in each filter that was supplied, so
        // with no arguments every bill matches. Both date bounds are inclusive and test
        // periodStartDate.
        BiFunction<Root<?>, CriteriaBuilder, Predicate> getWherePredicate = (root, criteriaBuilder) -> {
            Predicate predicate = criteriaBuilder.conjunction();

            if (minDate != null)
                predicate = criteriaBuilder.and(predicate, criteriaBuilder.greaterThanOrEqualTo(root.get("periodStartDate"), minDate));
            if (maxDate != null)
                predicate = criteriaBuilder.and(predicate, criteriaBuilder.lessThanOrEqualTo(root.get("periodStartDate"), maxDate));
            // Type names are converted with BillType.valueOf, so a name matching no constant
            // throws IllegalArgumentException and the query fails.
            if (billType != null)
                predicate = criteriaBuilder.and(predicate,
                        root.get("billType").in(billType.stream().map(BillType::valueOf).collect(Collectors.toList())));

            return predicate;
        };
        return new Page(
                Bill.class,
                getWherePredicate,
                billRepository.findAll(new Specification<Bill>() {
                    @Override
                    public Predicate toPredicate(Root<Bill> root, CriteriaQuery<?> criteriaQuery, CriteriaBuilder criteriaBuilder) {
                        return getWherePredicate.apply(root, criteriaBuilder);
                    }
                }, PageRequest.of(page, 25))
        );
    }

    public Bill getBill(UUID uid) {
        // Returns null rather than throwing when no bill has this id.
        return billRepository.findById(uid).orElse(null);
    }


}
