/*
 * Serves two JSON read endpoints under /api/organization: one describes the organization this node
 * runs as, the other looks up any organization by its MSP id. getMe combines data from
 * OrganizationService, TermsManager and TariffManager into an OrganizationExt. OrganizationExt
 * adds the caller's user, a cashback flag and the available insurance types to the organization
 * fields. Both endpoints always answer 200, with whatever the service returned as the body.
 */
package ru.mivitix.flex.core.entities.partners.organization;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.mivitix.flex.core.entities.partners.tariff.TariffManager;
import ru.mivitix.flex.core.entities.partners.terms.TermsManager;
import ru.mivitix.flex.core.enums.InsuranceType;
import ru.mivitix.flex.core.enums.OrganizationType;

@RestController
@RequestMapping(value = "/api/organization")
public class OrganizationRestController {
    private static final Log log = LogFactory.getLog(OrganizationRestController.class);

    private final OrganizationService organizationService;
    private final TermsManager termsManager;
    private final TariffManager tariffManager;

    public OrganizationRestController(OrganizationService organizationService, TermsManager termsManager, TariffManager tariffManager) {
        this.organizationService = organizationService;
        this.termsManager = termsManager;
        this.tariffManager = tariffManager;
    }

    /**
     * The X-User header is optional, and a missing header falls back to the fixed default name.
     * getOrganization() is called twice here, once for the copied fields and once for the type
     * check, so there are two repository lookups per request. Because of && short-circuiting, an
     * INSURANCE organization always gets cashback=false and TermsManager is never asked. Any other
     * type reports whatever isCashbackAvailable() returns.
     */
    @GetMapping(produces = "application/json")
    public ResponseEntity getMe(@RequestHeader(value = "X-User", defaultValue = "Сотрудник", required = false) String userName) {
        log.debug("getMe");
        return ResponseEntity
                .ok()
                .body(
                        new OrganizationExt(
                                organizationService.getOrganization(),
                                new User(userName),
                                organizationService.getOrganization().getType() != OrganizationType.INSURANCE && termsManager.isCashbackAvailable(),
                                tariffManager.getAvailableInsuranceTypes()
                        )
                );
    }

    /**
     * The MSP id comes straight from the path and is not checked here. The body is exactly what
     * OrganizationService.getOrganization(msp) returns for it.
     */
    @GetMapping(value = "{msp}", produces = "application/json")
    public ResponseEntity getPartners(@PathVariable String msp) {
        log.debug("getPartners");
        return ResponseEntity
                .ok()
                .body(organizationService.getOrganization(msp));
    }

    /**
     * Builds a fresh Organization from the source's msp, name, type and channelId rather than
     * wrapping it, so other state of the source object is not carried over. Unknown JSON
     * properties are ignored when it is read back.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class OrganizationExt extends Organization {
        @JsonProperty("currentUser")
        private User currentUser;
        @JsonProperty("cashback")
        private boolean cashback;
        @JsonProperty("insuranceTypes")
        private Set<InsuranceType> insuranceTypes;

        /**
         * With this constructor cashback stays false and insuranceTypes stays null, so the
         * serialized insuranceTypes is whatever Jackson writes for a null set.
         */
        public OrganizationExt(User currentUser) {
            super();
            this.currentUser = currentUser;
        }

        public OrganizationExt(Organization org, User currentUser, boolean cashback, Set<InsuranceType> insuranceTypes) {
            super(org.getMsp(), org.getName(), org.getType(), org.getChannelId());
            this.currentUser = currentUser;
            this.cashback = cashback;
            this.insuranceTypes = insuranceTypes;
        }
    }

}
