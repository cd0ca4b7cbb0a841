/*
 * Answers GraphQL queries for distinct policies: a paged search with optional filters and a single
 * lookup by its composite key. The search builds its filters as a function from a criteria root
 * and builder to a predicate. That one function is passed both to the Page object and, through an
 * anonymous Specification, to the repository query, so both use the same filters.
 */
package ru.mivitix.flex.core.entities.policy.distinct;

import com.coxautodev.graphql.tools.GraphQLQueryResolver;

import java.util.UUID;
import java.util.function.BiFunction;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.enums.InsuranceType;
import ru.mivitix.flex.core.graphql.LimitOffsetPagination;
import ru.mivitix.flex.core.graphql.Page;

@Component
public class DistinctPolicyQueryResolver implements GraphQLQueryResolver {

    private static final Log log = LogFactory.getLog(DistinctPolicyQueryResolver.class);
    private final DistinctPolicyRepository distinctPolicyRepository;

    public DistinctPolicyQueryResolver(DistinctPolicyRepository distinctPolicyRepository) {
        this.distinctPolicyRepository = distinctPolicyRepository;
    }

    /**
     * first is the page size and offset is the number of rows skipped; note that
     * LimitOffsetPagination takes them in the opposite order. A null filter argument adds no
     * condition.
     */
    public Page findDistinctPolicy(int first, int offset, final String invoiceNumber, final String insuranceType, final Boolean transportSignature, final Boolean insuranceSignature) {
        BiFunction<Root<?>, CriteriaBuilder, Predicate> getWherePredicate = (root, criteriaBuilder) -> {
            // Starting from an always-true conjunction lets each filter be ANDed on, and with no
            // filters set every row matches.
            Predicate predicate = criteriaBuilder.conjunction();
            if (invoiceNumber != null) {
                predicate = criteriaBuilder.and(predicate, criteriaBuilder.equal(root.get("invoiceNumber"), invoiceNumber));
            }

            if (insuranceType != null) {
                try {
                    predicate = criteriaBuilder.and(predicate, criteriaBuilder.equal(root.get("insuranceType"), InsuranceType.valueOf(insuranceType)));
                } catch (Exception e) {
                    // unknown insurance type: no filter by type
                }
            }

            // Each signature flag has three states: true matches signed rows, false matches rows
            // whose policy was created but not yet signed by that side, and null leaves that side
            // unfiltered. For example, transportSignature=false skips rows whose
            // policyCreatedDateTime is still null.
            if (transportSignature != null) {
                if (transportSignature) {
                    predicate = criteriaBuilder.and(predicate, criteriaBuilder.isNotNull(root.get("transportSignature")));
                } else {
                    predicate = criteriaBuilder.and(predicate, criteriaBuilder.isNotNull(root.get("policyCreatedDateTime")));
                    predicate = criteriaBuilder.and(predicate, criteriaBuilder.isNull(root.get("transportSignature")));
                }
            }

            if (insuranceSignature != null) {
                if (insuranceSignature) {
                    predicate = criteriaBuilder.and(predicate, criteriaBuilder.isNotNull(root.get("insuranceSignature")));
                } else {
                    predicate = criteriaBuilder.and(predicate, criteriaBuilder.isNotNull(root.get("policyCreatedDateTime")));
                    predicate = criteriaBuilder.and(predicate, criteriaBuilder.isNull(root.get("insuranceSignature")));
                }
            }

            return predicate;
        };

        return new Page(DistinctPolicy.class, getWherePredicate,
                distinctPolicyRepository.findAll(new Specification<DistinctPolicy>() {
                    @Override
                    public Predicate toPredicate(Root<DistinctPolicy> root, CriteriaQuery<?> query, CriteriaBuilder criteriaBuilder) {
                        return getWherePredicate.apply(root, criteriaBuilder);
                    }
                }, new LimitOffsetPagination(offset, first))
        );
    }

    /**
     * An unknown insuranceType throws here, unlike in the search filter, and a missing policy
     * returns null. The debug line makes its own findById call, so each call reads the repository
     * twice.
     */
    public DistinctPolicy getDistinctPolicy(UUID invoiceUID, String insuranceType) {
        log.debug(String.format("getDistinctPolicy(invoiceUID: %s, insuranceType: %s)", invoiceUID, insuranceType));
        log.debug("DistinctPolicy: " + distinctPolicyRepository.findById(new DistinctPolicy.DistinctPolicyPK(invoiceUID, InsuranceType.valueOf(insuranceType))).orElse(null));
        return distinctPolicyRepository.findById(new DistinctPolicy.DistinctPolicyPK(invoiceUID, InsuranceType.valueOf(insuranceType))).orElse(null);
    }
}
