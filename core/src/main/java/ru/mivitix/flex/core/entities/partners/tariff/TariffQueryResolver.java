/*
 * Serves the GraphQL queries for tariffs: a filtered, sorted page of tariffs, a per-MSP list built
 * from the actual tariff and the tariffs queued after it, and a single tariff looked up by its
 * three-part key. All reads go through TariffRepository. findActualTariff combines its native
 * queries, while findTariff builds a JPA criteria filter.
 */
package ru.mivitix.flex.core.entities.partners.tariff;

import com.coxautodev.graphql.tools.GraphQLQueryResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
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
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.entities.partners.channel.ChannelRepository;
import ru.mivitix.flex.core.enums.InsuranceType;
import ru.mivitix.flex.core.graphql.Page;

@Component
public class TariffQueryResolver implements GraphQLQueryResolver {
  private static final Log log = LogFactory.getLog(TariffQueryResolver.class);

  private final TariffRepository tariffRepository;
  private final ChannelRepository channelRepository;

  public TariffQueryResolver(TariffRepository tariffRepository, ChannelRepository channelRepository) {
    this.tariffRepository = tariffRepository;
    this.channelRepository = channelRepository;
  }

  /**
   * Each non-null argument adds an equality condition to an always-true conjunction, so with both
   * arguments null every tariff matches. The same predicate builder goes to Page and, wrapped as a
   * Specification, to the repository. The page holds 25 rows sorted by actualStartDate, then
   * createdDateTime, ascending, and page is zero-based as in PageRequest.
   */
  public Page findTariff(int page, String transportMsp, String insuranceType) {
    BiFunction<Root<?>, CriteriaBuilder, Predicate> getWherePredicate = (root, criteriaBuilder) -> {
      Predicate predicate = criteriaBuilder.conjunction();

      if (transportMsp != null) {
        predicate = criteriaBuilder.and(predicate, criteriaBuilder.equal(root.get("transportMsp"), transportMsp));
      }

      if (insuranceType != null) {
        // InsuranceType.valueOf throws IllegalArgumentException for a name that is not an exact
        // enum constant.
        predicate = criteriaBuilder.and(predicate, criteriaBuilder.equal(root.get("insuranceType"), InsuranceType.valueOf(insuranceType)));
      }

      return predicate;
    };

    return new Page(
        Tariff.class,
        getWherePredicate,
        tariffRepository.findAll((Specification<Tariff>) (root, query, criteriaBuilder) -> getWherePredicate.apply(root, criteriaBuilder),
            PageRequest.of(page, 25, Sort.by(Sort.Direction.ASC, "actualStartDate", "createdDateTime")))
    );
  }

  /**
   * For every distinct non-null transport MSP and every InsuranceType, it adds the actual tariff
   * followed by all later ones, or, when none is actual, only the earliest tariff. With 3 MSPs and
   * 2 types this runs one full scan plus 6 findActual calls and up to 6 follow-up queries. The
   * MSPs come from a HashSet, so the order of the groups is not fixed.
   */
  public List<Tariff> findActualTariff(String transportMsp, String insuranceMsp) {
    Set<String> allTransportMSP = tariffRepository.findAll().stream().map(Tariff::getTransportMsp).filter(Objects::nonNull).collect(Collectors.toSet());

    List<Tariff> result = new ArrayList<>();
    for(String msp : allTransportMSP) {
      for (InsuranceType insuranceType : InsuranceType.values()) {
        Optional<Tariff> actual = tariffRepository.findActual(insuranceType.toString(), msp);
        if (actual.isPresent()) {
          result.add(actual.get());
          List<Tariff> candidates = tariffRepository.findCandidate(insuranceType.toString(), msp, actual.get().getActualStartDate(), actual.get().getCreatedDateTime(), actual.get().getKey());
          result.addAll(candidates);
        }
        else {
          Optional<Tariff> anyCandidate = tariffRepository.findAnyCandidate(insuranceType.toString(), msp);
          anyCandidate.ifPresent(result::add);
        }
      }
    }

    return result;
  }

  public Tariff getTariff(String key, String transportMsp, String insuranceType) {
    return tariffRepository.findById(
          new Tariff.TariffPK(
              InsuranceType.valueOf(insuranceType),
              transportMsp,
              key))
      .orElse(null);
  }
}
