/*
 * Resolves the computed GraphQL fields of a Tariff: its extra data, the transport company name
 * from OrganizationService, and a status. getStatus ranks the tariff against the one
 * TariffRepository.findActual returns. Only when the tariff is neither that one nor older does
 * getApprovedStatus decide, from the confirmation flags as seen by the current organization.
 */
package ru.mivitix.flex.core.entities.partners.tariff;

import com.coxautodev.graphql.tools.GraphQLResolver;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.entities.partners.organization.OrganizationService;
import ru.mivitix.flex.core.enums.ConditionStatus;
import ru.mivitix.flex.core.enums.OrganizationType;

@Component
public class TariffResolver implements GraphQLResolver<Tariff> {
  private static final Log log = LogFactory.getLog(TariffResolver.class);

  private final ObjectMapper objectMapper;
  private final OrganizationService organizationService;
  private final TariffRepository tariffRepository;

  public TariffResolver(OrganizationService organizationService, TariffRepository tariffRepository) {
    this.organizationService = organizationService;
    this.tariffRepository = tariffRepository;
    objectMapper = new ObjectMapper();
  }

  public Object getExtraData(Tariff tariff) {
    return tariff.getExtraData();
  }

  public String getTransportCompanyName(Tariff tariff) {
    return organizationService.getOrganization(tariff.getTransportMsp()).getName();
  }

  /**
   * Costs one findActual query per resolved tariff. Ordering is by start date, then creation time,
   * so a tariff starting the same day as the actual one but created earlier is outdated. Any later
   * tariff, and every tariff when none is actual, falls through to the approval status.
   */
  public String getStatus(Tariff tariff) {
    Optional<Tariff> actualOpt = tariffRepository.findActual(tariff.getInsuranceType().toString(), tariff.getTransportMsp());
    if (actualOpt.isPresent()) {
      Tariff actual = actualOpt.get();

      //Действующий
      if (tariff.equals(actual)) {
        return ConditionStatus.actual.toString();
      }

      //Предыдущий действующий
      if (tariff.getActualStartDate().isBefore(actual.getActualStartDate())
          || (tariff.getActualStartDate().isEqual(actual.getActualStartDate())
          && tariff.getCreatedDateTime().isBefore(actual.getCreatedDateTime())))
        return ConditionStatus.outdated.toString();
    }

    return getApprovedStatus(tariff).toString();
  }

  /**
   * Each branch applies only when the current organization is of that type and has itself
   * confirmed. The result is confirmed once the other two confirmations are also present, and
   * approved otherwise. An organization of another type, or one that has not confirmed, gets
   * review. On the insurance side, one confirmed InsuranceConfirmation is enough.
   */
  private ConditionStatus getApprovedStatus(Tariff tariff) {
    //Текущая организация - перевозчик и он согласовал
    if (organizationService.getOrganization().getType().equals(OrganizationType.TRANSPORT)
        && tariff.isConfirmedTransport()) {

      //Согласовано с ценцелярией бля
      if (tariff.isConfirmedZunami()
          && tariff.getInsuranceConfirmations().stream().anyMatch(InsuranceConfirmation::isConfirmed)) {
        return ConditionStatus.confirmed;
      } else {
        return ConditionStatus.approved;
      }
    }
    //Текущая организация - брокер и он согласовал
    else if (organizationService.getOrganization().getType().equals(OrganizationType.BROKER)
        && tariff.isConfirmedZunami()) {

      //Согласовано с перевозчиком
      if (tariff.isConfirmedTransport()
          && tariff.getInsuranceConfirmations().stream().anyMatch(InsuranceConfirmation::isConfirmed)) {
        return ConditionStatus.confirmed;
      } else {
        return ConditionStatus.approved;
      }
    }
    //Текущая организация - страхователь и согласовал
    else if (organizationService.getOrganization().getType().equals(OrganizationType.INSURANCE)
        && tariff.getInsuranceConfirmations().stream().anyMatch(InsuranceConfirmation::isConfirmed)) {

      if (tariff.isConfirmedTransport() && tariff.isConfirmedZunami()) return ConditionStatus.confirmed;
      else return ConditionStatus.approved;
    }

    //Во всех остальных случаях Не рассмотрен
    return ConditionStatus.review;
  }
}
