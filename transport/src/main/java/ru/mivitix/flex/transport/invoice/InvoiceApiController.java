/*
 * REST endpoints under /api/v1/invoices that put, read and delete invoices through the insurance
 * service, always on a named channel. Each call first resolves that channel, either from the local
 * invoice repository, which records the channel of each stored invoice, or from the channel
 * repository by insurer MSP. Putting also checks the requested delay and cargo services against
 * the current tariffs and the cooling cutoff. An invoice dated before the cutoff is not stored; a
 * distinct policy may be requested for it instead. Every handler turns an exception into a 500
 * response carrying the exception message.
 */
package ru.mivitix.flex.transport.invoice;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.mivitix.flex.core.DateTimeUtils;
import ru.mivitix.flex.core.api.v1.InvoiceV1;
import ru.mivitix.flex.core.chaincode.data.InsuranceService;
import ru.mivitix.flex.core.entities.cooling.CoolingPeriodManager;
import ru.mivitix.flex.core.entities.invoice.Invoice;
import ru.mivitix.flex.core.entities.invoice.InvoiceRepository;
import ru.mivitix.flex.core.entities.invoice.Service;
import ru.mivitix.flex.core.entities.partners.channel.Channel;
import ru.mivitix.flex.core.entities.partners.tariff.Tariff;
import ru.mivitix.flex.core.enums.InsuranceType;
import ru.mivitix.flex.transport.channel.TransportChannelRepository;
import ru.mivitix.flex.transport.invoice.distribution.DistributionManager;
import ru.mivitix.flex.transport.tariff.TransportTariffManager;

@RestController
@RequestMapping("/api/v1/invoices")
public class InvoiceApiController {

    /**
     * Keys of the delay and cargo entries in the incoming services map; a request must carry at
     * least one of them.
     */
    private static final UUID INSURANCE_TYPE_CARGO_UID= UUID.fromString("29bd525c-c6a1-44ad-a993-06894df2154d");
    private static final UUID INSURANCE_TYPE_DELAY_UID = UUID.fromString("4723ebf6-a6ac-4fc6-8148-a94e7819c108");
    private static final Log log = LogFactory.getLog(InvoiceApiController.class);

    private final TransportTariffManager transportTariffManager;
    private final InsuranceService insuranceService;
    private final CoolingPeriodManager coolingPeriodManager;
    private final DistributionManager distributionManager;
    private final InvoiceRepository invoiceRepository;
    private final TransportChannelRepository channelRepository;

    public InvoiceApiController(TransportTariffManager transportTariffManager, InsuranceService insuranceService,
                                CoolingPeriodManager coolingPeriodManager, DistributionManager distributionManager,
                                InvoiceRepository invoiceRepository, TransportChannelRepository channelRepository) {
        this.transportTariffManager = transportTariffManager;
        this.insuranceService = insuranceService;
        this.coolingPeriodManager = coolingPeriodManager;
        this.distributionManager = distributionManager;
        this.invoiceRepository = invoiceRepository;
        this.channelRepository = channelRepository;
    }

    @PutMapping(consumes = "application/json")
    public ResponseEntity putInvoice(@RequestBody InvoiceV1 invoiceV1) {
        log.debug("putInvoice: " + invoiceV1);
        try {
            String channelName;
            String oldChannelName = null;
            // A stored invoice keeps its channel unless a non-empty insurer MSP different from its
            // channel's MSP is sent. In that case it is deleted from the old channel once it is
            // stored in the new channel.
            if (invoiceRepository.existsById(invoiceV1.getUid())) {
                Invoice foundInvoice = invoiceRepository.getOne(invoiceV1.getUid());
                if (invoiceV1.getInsuranceCompanyMSP() != null && !invoiceV1.getInsuranceCompanyMSP().isEmpty() &&
                        !invoiceV1.getInsuranceCompanyMSP().equals(channelRepository.getOne(foundInvoice.getChannelName()).getInsuranceMsp())) {
                    oldChannelName = foundInvoice.getChannelName();
                    channelName = channelRepository.findByInsurance(invoiceV1.getInsuranceCompanyMSP()).getName();
                } else {
                    channelName = invoiceRepository.getOne(invoiceV1.getUid()).getChannelName();
                }
            } else if (invoiceV1.getInsuranceCompanyMSP() != null && !invoiceV1.getInsuranceCompanyMSP().isEmpty()) {
                channelName = channelRepository.findByInsurance(invoiceV1.getInsuranceCompanyMSP()).getName();
            } else {
                // With no insurer given, the distribution manager picks one, and that insurer's
                // channel is used.
                channelName = channelRepository.findByInsurance(distributionManager.selectInsuranceCompany()).getName();
            }

            // Both dates start at today, so an absent service, or one without a tariff, does not
            // pull the cutoff below the other service's cooled date.
            LocalDate maxDelayCooledDate = LocalDate.now();
            LocalDate maxCargoCooledDate = LocalDate.now();

            Map<UUID, Map<String, Long>> oldServices = invoiceV1.getServices();
            if (oldServices.get(INSURANCE_TYPE_DELAY_UID) == null && oldServices.get(INSURANCE_TYPE_CARGO_UID) == null) {
                return ResponseEntity.status(400).body("No insurance service");
            }
            Tariff delayTariff = transportTariffManager.getCachedActualTariff(InsuranceType.delay);
            Tariff cargoTariff = transportTariffManager.getCachedActualTariff(InsuranceType.cargo);

            // A requested service without a current tariff is rejected unless the other service is
            // also requested and has one; for example, delay and cargo requested with only a cargo
            // tariff passes, and the delay service is still stored.
            if (delayTariff == null && oldServices.get(INSURANCE_TYPE_DELAY_UID) != null &&
                    (cargoTariff == null || oldServices.get(INSURANCE_TYPE_CARGO_UID) == null)) {
                return ResponseEntity.status(400).body("No actual tariffs");
            }
            if (cargoTariff == null && oldServices.get(INSURANCE_TYPE_CARGO_UID) != null &&
                    (delayTariff == null || oldServices.get(INSURANCE_TYPE_DELAY_UID) == null)) {
                return ResponseEntity.status(400).body("No actual tariffs");
            }
            if (delayTariff == null && cargoTariff == null) {
                return ResponseEntity.status(400).body("No actual tariffs");
            }

            // Each present service becomes a Service built from its "totalSumInKops" entry, but
            // its cooled date is looked up only when that service has a tariff.
            Set<Service> newServices = new HashSet<>();
            if (oldServices.get(INSURANCE_TYPE_DELAY_UID) != null) {
                newServices.add(new Service(INSURANCE_TYPE_DELAY_UID,
                        oldServices.get(INSURANCE_TYPE_DELAY_UID).get("totalSumInKops")));
                if (delayTariff != null) {
                    maxDelayCooledDate = coolingPeriodManager.getMaxCooledDate(channelName,
                            InsuranceType.delay);
                }
            }
            if (oldServices.get(INSURANCE_TYPE_CARGO_UID) != null) {
                newServices.add(new Service(INSURANCE_TYPE_CARGO_UID,
                        oldServices.get(INSURANCE_TYPE_CARGO_UID).get("totalSumInKops")));
                if (cargoTariff != null) {
                    maxCargoCooledDate = coolingPeriodManager.getMaxCooledDate(channelName,
                            InsuranceType.cargo);
                }

            }

            // The cutoff is the day after the earlier cooled date; if delay is cooled through day
            // D and cargo defaults to today, the cutoff is D+1, so an invoice dated D or earlier
            // is treated as already cooled.
            LocalDate lastDateToUpdate = (maxDelayCooledDate.isBefore(maxCargoCooledDate)
                    ? maxDelayCooledDate : maxCargoCooledDate).plusDays(1);


            // Setting this variable to "true" stops any distinct-policy request by clearing the
            // flag before the date check.
            if (Boolean.parseBoolean(System.getenv("SKIP_DISTINCT_POLICY_CHECK"))) {
                invoiceV1.setDistinctInsurancePolicy(false);
            }

            // A cooled invoice is never stored, and the date check can be switched off by the
            // environment. Either a distinct policy is requested on the resolved channel or only a
            // warning is logged. Both paths return the same 200 with Location as a stored invoice.
            if (!Boolean.parseBoolean(System.getenv("SKIP_INVOICE_DATE_CHECK")) &&
                    invoiceV1.getDate().isBefore(lastDateToUpdate)) {
                // если заказано отдельное страхование
                if (invoiceV1.getDistinctInsurancePolicy() != null && invoiceV1.getDistinctInsurancePolicy()) {
                    log.info(String.format("Creating distinct policy for invoice %s (%s)",
                            invoiceV1.getNumber(), invoiceV1.getUid()));
                    insuranceService.requestDistinctPolicy(channelName, invoiceV1.getUid(), null,
                            null, invoiceV1.getInsuranceBeneficiary());

                } else {
                    log.warn(String.format("Invoice already cooled %s (%s) (Last updatable date %s invoiceDate %s)",
                            invoiceV1.getNumber(), invoiceV1.getUid().toString(),
                            DateTimeUtils.serializeDate(lastDateToUpdate),
                            DateTimeUtils.serializeDate(invoiceV1.getDate())));

                }
                return ResponseEntity.ok().header("Location", "/api/v1/invoices/" + invoiceV1.getUid().toString())
                        .body(null);

            }

            // The invoice is written to the new channel before it is removed from the old one, so
            // if the put throws, the catch returns 500 and the old copy stays.
            Invoice invoice = invoiceV1.getNewInvoice();
            invoice.setServices(newServices);
            insuranceService.putInvoice(channelName, invoice);
            if (oldChannelName != null) {
                insuranceService.deleteInvoice(oldChannelName, invoiceV1.getUid());
            }

            return ResponseEntity.ok().header("Location", "/api/v1/invoices/" + invoiceV1.getUid().toString())
                    .body(null);
        }catch(Exception e){
            log.error("Error while putting invoice: " + invoiceV1, e);
            return ResponseEntity.status(500).body(e.getMessage());
        }
    }

    /**
     * Reads the channel recorded for the UID in the local repository, fetches the invoice from
     * that channel and converts it to the v1 form; any exception on the way becomes a 500.
     */
    @GetMapping(value = "/{uid}", produces = "application/json")
    public ResponseEntity getInvoices(@PathVariable("uid") UUID uid) {
        try {
            Invoice invoice = insuranceService.getInvoice(invoiceRepository.getOne(uid).getChannelName(), uid);
            return ResponseEntity.ok().body(new InvoiceV1(invoice));
        }catch(Exception e){
            log.error("Error while reading invoice with uid " + uid, e);
            return ResponseEntity.status(500).body(e.getMessage());
        }
    }

    /**
     * Without an insurer MSP the channel comes from the local repository, and an unknown UID
     * returns 200 with nothing deleted. With an MSP, that insurer's channel is used without
     * consulting the repository.
     */
    @DeleteMapping("/{uid}")
    public ResponseEntity deleteInvoices(@PathVariable("uid") UUID uid,
                                    @RequestParam(value = "insuranceCompanyMSP", required = false) String insuranceCompanyMSP) {
        try {
            String channelName;
            if (insuranceCompanyMSP == null) {
                Optional<Invoice> invoice = invoiceRepository.findById(uid);
                if (invoice.isPresent()) {
                    channelName = invoiceRepository.getOne(uid).getChannelName();
                } else {
                    return ResponseEntity.ok().body(null);
                }
            } else {
                channelName = channelRepository.findByInsurance(insuranceCompanyMSP).getName();
            }

            insuranceService.deleteInvoice(channelName, uid);
            return ResponseEntity.ok().body(null);
        }catch(Exception e){
            log.error("Error while deleting invoice with uid " + uid, e);
            return ResponseEntity.status(500).body(e.getMessage());
        }
    }
}
