/*
 * GraphQL queries over Terms: a filtered and paged listing, a per-pair view of the actual terms
 * plus the newer unconfirmed candidates, and a single lookup by composite key. All reads go
 * through TermsRepository, with a JPA Specification for the listing and the native queries for the
 * actual-and-candidate view.
 */
package ru.mivitix.flex.core.entities.partners.terms;

import com.coxautodev.graphql.tools.GraphQLQueryResolver;

import java.util.ArrayList;
import java.util.List;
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
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.entities.partners.channel.ChannelRepository;
import ru.mivitix.flex.core.enums.InsuranceType;
import ru.mivitix.flex.core.graphql.Page;

@Component
public class TermsQueryResolver implements GraphQLQueryResolver
{

    private static final Log log = LogFactory.getLog(TermsQueryResolver.class);

    private final TermsRepository termsRepository;
    private final ChannelRepository channelRepository;

    public TermsQueryResolver(
            TermsRepository termsRepository,
            ChannelRepository channelRepository
    )
    {
        this.termsRepository = termsRepository;
        this.channelRepository = channelRepository;
    }

    public Page findTerms(
            int page,
            String transportMsp,
            String insuranceMsp,
            String insuranceType
    )
    {
        // The filter is built as a function of root and builder so it can be handed to Page along
        // with Terms.class and also applied to the repository query. It starts from conjunction,
        // which is always true, so with every filter null all rows match; each non-null argument
        // ANDs in one equality.
        final BiFunction<Root<?>, CriteriaBuilder, Predicate>
                getWherePredicate = (root, criteriaBuilder) -> {
            Predicate predicate = criteriaBuilder.conjunction();
            if(transportMsp != null)
            {
                predicate = criteriaBuilder.and(
                        predicate,
                        criteriaBuilder.equal(root.get("transportMsp"), transportMsp)
                );
            }
            if(insuranceMsp != null)
            {
                predicate = criteriaBuilder.and(
                        predicate,
                        criteriaBuilder.equal(root.get("insuranceMsp"), insuranceMsp)
                );
            }
            if(insuranceType != null)
            {
                // An unknown insuranceType name makes valueOf throw when the predicate is built.
                predicate = criteriaBuilder.and(
                        predicate,
                        criteriaBuilder.equal(root.get("insuranceType"),
                                InsuranceType.valueOf(insuranceType)
                        )
                );
            }
            return predicate;
        };

        return new Page(Terms.class, getWherePredicate,
                termsRepository.findAll(new Specification<Terms>()
                                        {
                                            @Override
                                            public Predicate toPredicate(
                                                    Root<Terms> root,
                                                    CriteriaQuery<?> criteriaQuery,
                                                    CriteriaBuilder criteriaBuilder
                                            )
                                            {
                                                return getWherePredicate.apply(root, criteriaBuilder);
                                            }
                                        },
                        PageRequest.of(page, 25,
                                Sort.by(Sort.Direction.ASC, "actualStartDate", "createdDateTime")
                        )
                ));
    }

    public List<Terms> findActualTerms(
            String transportMsp,
            String insuranceMsp
    )
    {
        // Every Terms row is loaded and reduced to a set of distinct (transportMsp, insuranceMsp)
        // pairs. A null filter argument matches any value, so with both arguments null every pair
        // is kept.
        Set<Pair<String, String>>
                allTransportInsurancePairs = termsRepository.findAll()
                .stream()
                .map(terms -> Pair.with(terms.getTransportMsp(), terms.getInsuranceMsp()))
                .filter(pair -> (transportMsp == null || pair.getValue0().equals(transportMsp)) &&
                        (insuranceMsp == null || pair.getValue1().equals(insuranceMsp)))
                .collect(
                        Collectors.toSet()
                );

        List<Terms> result = new ArrayList<>();

        for(Pair<String, String> transportInsurancePair : allTransportInsurancePairs)
        {
            // For each pair, every InsuranceType is tried. If an actual row exists, the result
            // gets that row followed by the unconfirmed rows that start later, or start on the
            // same date but were created later; otherwise all rows for the pair and type are
            // added. For example, if the actual row starts on day 10, an unconfirmed row starting
            // on day 12 is added and one starting on day 8 is not.
            for(InsuranceType insuranceType : InsuranceType.values())
            {
                Optional<Terms>
                        actual = termsRepository.findActual(
                        insuranceType.toString(),
                        transportInsurancePair.getValue0(),
                        transportInsurancePair.getValue1()
                );

                if(actual.isPresent())
                {
                    result.add(actual.get());
                    result.addAll(
                            termsRepository.findCandidate(
                                    insuranceType.toString(),
                                    transportInsurancePair.getValue0(),
                                    transportInsurancePair.getValue1(),
                                    actual.get().getActualStartDate(),
                                    actual.get().getCreatedDateTime()
                            )
                    );
                }
                else
                {
                    result.addAll(
                            termsRepository.findAnyCandidate(
                                    insuranceType.toString(),
                                    transportInsurancePair.getValue0(),
                                    transportInsurancePair.getValue1()
                            )
                    );
                }
            }
        }
        // Rows are grouped by pair and then by insurance type order, but the order of the pairs
        // follows the set and is not fixed.
        return result;
    }

    public Terms getTerms(
            String key,
            String transportMsp,
            String insuranceMsp,
            String insuranceType
    )
    {
        // Returns null rather than failing when no row has this key.
        return termsRepository.findById(
                new TermsPK(key, transportMsp, insuranceMsp, InsuranceType.valueOf(insuranceType))
        ).orElse(null);
    }

}
