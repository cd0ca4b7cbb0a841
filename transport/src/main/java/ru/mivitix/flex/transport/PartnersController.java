/*
 * Serves JSON over /api/partners describing agreements with partner organizations. One endpoint
 * crosses every InsuranceType value with every organization from OrganizationService. For each
 * pair it reports whether actual and candidate terms and tariffs exist, shaped by the nested
 * AgreementsJson types. The other endpoint returns the actual and candidate terms for one
 * insurance type and organization, plus the ids from getAllTermsIds for that type.
 */
package ru.mivitix.flex.transport;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.mivitix.flex.core.entities.partners.organization.OrganizationService;
import ru.mivitix.flex.core.entities.partners.terms.Terms;
import ru.mivitix.flex.core.enums.InsuranceType;
import ru.mivitix.flex.transport.tariff.TransportTariffManager;
import ru.mivitix.flex.transport.terms.TransportTermsManager;

@RestController
@RequestMapping("/api/partners")
public class PartnersController {

	private static final Log log = LogFactory.getLog(PartnersController.class);

	private final TransportTermsManager transportTermsManager;
	private final TransportTariffManager transportTariffManager;
	private final OrganizationService organizationService;

	public PartnersController(TransportTermsManager transportTermsManager, TransportTariffManager transportTariffManager,
			OrganizationService organizationService) {
		this.transportTermsManager = transportTermsManager;
		this.transportTariffManager = transportTariffManager;
		this.organizationService = organizationService;
	}

	/**
	 * Builds one AgreementsJson per InsuranceType value in enum order, each holding a PartnerJson
	 * for every organization. With 2 types and 3 organizations the body is a list of 2 entries of
	 * 3 partners each, costing 6 calls to each of the four terms and tariff lookups.
	 */
	@GetMapping(produces = "application/json")
	public ResponseEntity getPartnersGroupedByInsuranceType() {
		log.debug("getPartnersGroupedByInsuranceType");

		List<AgreementsJson> partners = Arrays.stream(InsuranceType.values())
				.map(insuranceType -> {
					AgreementsJson agreementsJson = new AgreementsJson();
					agreementsJson.setInsuranceType(new AgreementsJson.InsuranceTypeJson(insuranceType));

					// getAllOrganizations runs once per insurance type, not once per request. The
					// tariff Status depends only on the insurance type, so every partner within
					// one type shows the same tariff flags.
					List<AgreementsJson.PartnerJson> partnerJsons = organizationService.getAllOrganizations().stream()
							.map(organization ->
									new AgreementsJson.PartnerJson(
											new AgreementsJson.PartnerJson.OrganizationJson(organization.getMsp(), organization.getName()),
											new AgreementsJson.PartnerJson.Status(
													transportTermsManager.getActualTerms(insuranceType, organization) != null,
													transportTermsManager.getCandidateTerms(insuranceType, organization) != null
											),
											new AgreementsJson.PartnerJson.Status(
													transportTariffManager.getActualTariff(insuranceType) != null,
													transportTariffManager.getCandidateTariff(insuranceType) != null
											)
									)
							).collect(Collectors.toList());
					agreementsJson.setPartners(partnerJsons);
					return agreementsJson;
				}).collect(Collectors.toList());

		return ResponseEntity.ok().body(partners);
	}

	/**
	 * The third path segment picks the document kind. Only the literal terms is handled; anything
	 * else, e.g. /api/partners/cargo/Org1MSP/tariff, gets 400 with an empty body. Spring converts
	 * the first segment to InsuranceType, so a value naming no constant fails before this method
	 * runs.
	 */
	@GetMapping(value = "{insuranceType}/{msp}/{terms}", produces = "application/json")
	public ResponseEntity getTerms(@PathVariable InsuranceType insuranceType, @PathVariable String msp, @PathVariable String terms) {
		log.debug("getAllPartners");
		switch (terms) {
			case "terms": {
				// The organization is looked up twice, once for each terms call, while history
				// covers the whole insurance type rather than just this organization.
				TermsJson termsJson = new TermsJson(
						transportTermsManager.getActualTerms(insuranceType, organizationService.getOrganization(msp)),
						transportTermsManager.getCandidateTerms(insuranceType, organizationService.getOrganization(msp)),
						transportTermsManager.getAllTermsIds(insuranceType)
				);
				return ResponseEntity.ok().body(termsJson);
			}
			default: {
				return ResponseEntity.badRequest().body(null);
			}
		}
	}

	/**
	 * Response body for getTerms: actual or candidate is null when the manager returned none, and
	 * history carries the ids from getAllTermsIds.
	 */
	private static class TermsJson {
		private Terms actual;
		private Terms candidate;
		private List<Long> history;

		public TermsJson() {
		}

		public TermsJson(Terms actual, Terms candidate, List<Long> history) {
			this.actual = actual;
			this.candidate = candidate;
			this.history = history;
		}

		public Terms getActual() {
			return actual;
		}

		public void setActual(Terms actual) {
			this.actual = actual;
		}

		public Terms getCandidate() {
			return candidate;
		}

		public void setCandidate(Terms candidate) {
			this.candidate = candidate;
		}

		public List<Long> getHistory() {
			return history;
		}

		public void setHistory(List<Long> history) {
			this.history = history;
		}
	}

	/**
	 * Response entry for one insurance type, listing the agreement status of each partner under
	 * it.
	 */
	private static class AgreementsJson {


		/**
		 * Display labels per insurance type, built once as an anonymous HashMap subclass; a type
		 * missing here gets a null name in InsuranceTypeJson.
		 */
		private static final Map<InsuranceType, String> insTypeMap = new HashMap<>() {{
			put(InsuranceType.cargo, "Страхование грузов");
			put(InsuranceType.delay, "Страхование сроков");
		}};

		private InsuranceTypeJson insuranceType;
		private List<PartnerJson> partners;


		public InsuranceTypeJson getInsuranceType() {
			return insuranceType;
		}

		public void setInsuranceType(InsuranceTypeJson isuranceType) {
			this.insuranceType = isuranceType;
		}

		public List<PartnerJson> getPartners() {
			return partners;
		}

		public void setPartners(List<PartnerJson> partnerJsons) {
			this.partners = partnerJsons;
		}


		/**
		 * Pairs the constant's toString value as key with its label from insTypeMap.
		 */
		public static class InsuranceTypeJson {
			private String key;
			private String name;

			public InsuranceTypeJson(InsuranceType insuranceType) {
				this.key = insuranceType.toString();
				this.name = insTypeMap.get(insuranceType);
			}

			public String getKey() {
				return key;
			}

			public void setKey(String key) {
				this.key = key;
			}

			public String getName() {
				return name;
			}

			public void setName(String name) {
				this.name = name;
			}
		}


		/**
		 * One organization's row: its identity plus separate Status flags for terms and for
		 * tariff.
		 */
		public static class PartnerJson {
			private OrganizationJson organization;
			private Status terms;
			private Status tariff;

			public PartnerJson(OrganizationJson organization,
							   Status terms,
							   Status tariff) {
				this.organization = organization;
				this.terms = terms;
				this.tariff = tariff;
			}

			public OrganizationJson getOrganization() {
				return organization;
			}

			public void setOrganization(OrganizationJson organization) {
				this.organization = organization;
			}

			public Status getTerms() {
				return terms;
			}

			public void setTerms(Status status) {
				this.terms = status;
			}

			public Status getTariff() {
				return tariff;
			}

			public void setTariff(Status status) {
				this.tariff = status;
			}


			public static class OrganizationJson {
				private String msp;
				private String name;

				public OrganizationJson(String msp, String name) {
					this.msp = msp;
					this.name = name;
				}

				public String getMsp() {
					return msp;
				}

				public void setMsp(String msp) {
					this.msp = msp;
				}

				public String getName() {
					return name;
				}

				public void setName(String name) {
					this.name = name;
				}
			}


			/**
			 * actual is true when the manager's actual lookup returned non-null and candidate when
			 * its candidate lookup did; the two are set independently, so both can be true at
			 * once.
			 */
			public static class Status {
				private boolean actual;
				private boolean candidate;

				public Status(boolean actual, boolean candidate) {
					this.actual = actual;
					this.candidate = candidate;
				}

				public boolean isActual() {
					return actual;
				}

				public void setActual(boolean actual) {
					this.actual = actual;
				}

				public boolean isCandidate() {
					return candidate;
				}

				public void setCandidate(boolean candidate) {
					this.candidate = candidate;
				}
			}

		}

	}
}
