/*
 * Answers GraphQL queries over stored policies: a filtered, paged listing and a lookup by id.
 * findInsurancePolicy builds one predicate function from the optional filters. It uses that
 * function for the repository query and also hands it, with the entity class and the fetched page,
 * to the GraphQL Page result.
 */
package ru.mivitix.flex.core.entities.policy;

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
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.enums.InsuranceType;
import ru.mivitix.flex.core.graphql.Page;

@Component
public class InsurancePolicyQueryResolver implements GraphQLQueryResolver {
    private static final Log log = LogFactory.getLog(InsurancePolicyQueryResolver.class);
    private final InsurancePolicyRepository insurancePolicyRepository;

    public InsurancePolicyQueryResolver(InsurancePolicyRepository insurancePolicyRepository) {
        this.insurancePolicyRepository = insurancePolicyRepository;
    }
    
    /**
     * Every filter is optional. A null filter is skipped, and the rest are ANDed onto an
     * always-true conjunction, so with no filters every policy matches. For example, minDate plus
     * contractNumber gives date >= minDate AND contractNumber = value. Both date bounds are
     * inclusive.
     */
    public Page findInsurancePolicy(int page, LocalDate minDate, LocalDate maxDate, String insuranceType, String contractNumber) {
        BiFunction<Root<?>, CriteriaBuilder, Predicate> getWherePredicate =
                (root, criteriaBuilder) -> {
                    javax.persistence.criteria.Predicate predicate = criteriaBuilder.conjunction();
                    if (minDate != null){
                        predicate = criteriaBuilder.and(predicate,
                                criteriaBuilder.greaterThanOrEqualTo(root.get("date"), minDate)
                        );
                    }
                    if (maxDate != null){
                        predicate = criteriaBuilder.and(predicate,
                                criteriaBuilder.lessThanOrEqualTo(root.get("date"), maxDate)
                        );
                    }
                    // insuranceType must match an InsuranceType constant name exactly; any other
                    // string makes valueOf throw IllegalArgumentException when the predicate is
                    // built.
                    if(insuranceType != null){
                        predicate = criteriaBuilder.and(predicate,
                                criteriaBuilder.equal(root.get("insuranceType"), InsuranceType.valueOf(insuranceType))
                        );
                    }
                    if (contractNumber != null){
                        predicate = criteriaBuilder.and(predicate,
                                criteriaBuilder.equal(root.get("contractNumber"), contractNumber)
                        );
                    }
                    return predicate;
                };
        // Spring page indexes start at zero and each page holds 25 rows, so page 2 covers rows 50
        // to 74. Rows are ordered by startDate, then insuranceType, then createdDateTime, all
        // descending.
        return new Page(
                InsurancePolicy.class,
                getWherePredicate,
                this.insurancePolicyRepository.findAll(
                        new Specification<InsurancePolicy>() {
                            @Override
                            public Predicate toPredicate(Root<InsurancePolicy> root, CriteriaQuery<?> criteriaQuery, CriteriaBuilder criteriaBuilder) {
                                return getWherePredicate.apply(root, criteriaBuilder);
                            }
                        },
                        PageRequest.of(
                                page,
                                25,
                                Sort.by(Sort.Direction.DESC, "startDate", "insuranceType", "createdDateTime")
                        )
                )
        );
    }

    /**
     * Returns null rather than throwing when no policy has this id.
     */
    public InsurancePolicy getInsurancePolicy(UUID uid) {
        return this.insurancePolicyRepository.findById(uid).orElse(null);
    }
}
