/*
 * Answers GraphQL queries over distinct policy special terms stored through
 * DistinctPolicySpecialTermsRepository. One method pages through rows filtered by optional MSP and
 * type values. Another assembles, for each MSP pair and insurance type, the actual terms and their
 * pending successors. Two more fetch a single row by id or the term names of the actual row.
 * Insurance types arrive as strings: they are converted with InsuranceType.valueOf where JPA needs
 * the enum, but passed raw to the native queries.
 */
package ru.mivitix.flex.core.entities.partners.terms.special;

import com.coxautodev.graphql.tools.GraphQLQueryResolver;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.javatuples.Pair;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.entities.partners.channel.ChannelRepository;
import ru.mivitix.flex.core.entities.partners.terms.TermsPK;
import ru.mivitix.flex.core.enums.InsuranceType;
import ru.mivitix.flex.core.graphql.Page;

@Component
public class DistinctPolicySpecialTermsQueryResolver implements GraphQLQueryResolver {

    private static final Log log = LogFactory.getLog(DistinctPolicySpecialTermsQueryResolver.class);

    private final DistinctPolicySpecialTermsRepository distinctPolicySpecialTermsRepository;

    private final ChannelRepository channelRepository;

    public DistinctPolicySpecialTermsQueryResolver(DistinctPolicySpecialTermsRepository distinctPolicySpecialTermsRepository, ChannelRepository channelRepository) {
        this.distinctPolicySpecialTermsRepository = distinctPolicySpecialTermsRepository;
        this.channelRepository = channelRepository;
    }

    /**
     * Each null argument is skipped, so with all three null the predicate stays the always-true
     * conjunction and every row matches; pages hold 25 rows, and page is zero-based.
     */
    public Page findDistinctPolicySpecialTerms(int page, String transportMsp, String insuranceMsp, String insuranceType) {
        // Kept as a function of root and builder so the same filter goes to Page as well as to the
        // Specification; an unknown insuranceType string throws IllegalArgumentException only when
        // the predicate is built.
        BiFunction<Root<?>, CriteriaBuilder, Predicate> getWherePredicate = (root, criteriaBuilder) -> {
            Predicate predicate = criteriaBuilder.conjunction();

            if (transportMsp != null)
                predicate = criteriaBuilder.and(predicate, criteriaBuilder.equal(root.get("transportMsp"), transportMsp));

            if (insuranceMsp != null)
                predicate = criteriaBuilder.and(predicate, criteriaBuilder.equal(root.get("insuranceMsp"), insuranceMsp));

            if (insuranceType != null)
                predicate = criteriaBuilder.and(predicate, criteriaBuilder.equal(root.get("insuranceType"), InsuranceType.valueOf(insuranceType)));

            return predicate;
        };

        return new Page(DistinctPolicySpecialTerms.class, getWherePredicate,
                distinctPolicySpecialTermsRepository.findAll(new Specification<DistinctPolicySpecialTerms>() {
                    @Override
                    public Predicate toPredicate(Root<DistinctPolicySpecialTerms> root, CriteriaQuery<?> criteriaQuery, CriteriaBuilder criteriaBuilder) {
                        return getWherePredicate.apply(root, criteriaBuilder);
                    }
                }, PageRequest.of(page, 25)));
    }

    /**
     * Loads every row once just to collect the distinct MSP pairs that match the optional filters.
     * Then, per pair and per InsuranceType constant, it runs findActual plus one more query, so
     * two pairs and an enum of three constants mean 12 queries after the initial load.
     */
    public Set<DistinctPolicySpecialTerms> findActualDistinctPolicySpecialTerms(String transportMsp, String insuranceMsp) {
        Set<Pair<String, String>> allTransportInsurancePairs = distinctPolicySpecialTermsRepository.findAll()
                .stream().map(terms -> Pair.with(terms.getTransportMsp(), terms.getInsuranceMsp()))
                .filter((pair) -> (transportMsp == null || pair.getValue0().equals(transportMsp)) && (insuranceMsp == null || pair.getValue1().equals(insuranceMsp)))
                .collect(Collectors.toSet());

        Set<DistinctPolicySpecialTerms> result = new HashSet<>();

        for (Pair<String, String> transportInsurancePair : allTransportInsurancePairs) {
            for(InsuranceType insuranceType: InsuranceType.values()) {
                Optional<DistinctPolicySpecialTerms> actual = distinctPolicySpecialTermsRepository.findActual(
                        insuranceType.toString(), transportInsurancePair.getValue0(), transportInsurancePair.getValue1()
                );

                // When a fully confirmed actual row exists, it is added together with the rows
                // lacking some confirmation that start on or after its start date.
                if (actual.isPresent()) {
                    result.add(actual.get());
                    result.addAll(distinctPolicySpecialTermsRepository.findCandidate(
                            insuranceType.toString(),
                            transportInsurancePair.getValue0(),
                            transportInsurancePair.getValue1(),
                            actual.get().getActualStartDate()));
                } else {
                    // Without an actual row, every stored row for this type and pair is added,
                    // confirmed or not, including confirmed rows whose start date has not yet
                    // come.
                    result.addAll(distinctPolicySpecialTermsRepository.findAnyCandidate(
                            insuranceType.toString(), transportInsurancePair.getValue0(), transportInsurancePair.getValue1()
                    ));
                }
            }
        }

        return result;
    }

    /**
     * insuranceType goes straight into the native query, so it must match the stored enum name;
     * the result is the term names of the actual row, or an empty set when there is none.
     */
    public Set<String> distinctPolicySpecialTermsList(String transportMsp, String insuranceMsp, String insuranceType) {
        Optional<DistinctPolicySpecialTerms> actual = distinctPolicySpecialTermsRepository.findActual(
                insuranceType, transportMsp, insuranceMsp
        );

        if (actual.isPresent()) {
            DistinctPolicySpecialTerms terms = actual.get();
            return actual.get().getDistinctPolicySpecialTerms().keySet();
        }

        return new HashSet<>();
    }

    /**
     * Looks up one row by its full id, with TermsPK taking key, transport MSP, insurance MSP and
     * type in that order; returns null when the row is absent and throws IllegalArgumentException
     * on an unknown type name.
     */
    public DistinctPolicySpecialTerms getDistinctPolicySpecialTerms(String key, String transportMsp, String insuranceMsp, String insuranceType) {
        return distinctPolicySpecialTermsRepository.findById(new TermsPK(key, transportMsp, insuranceMsp,
                InsuranceType.valueOf(insuranceType))).orElse(null);
    }

}
