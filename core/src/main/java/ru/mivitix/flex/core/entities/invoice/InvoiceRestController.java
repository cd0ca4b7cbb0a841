/*
 * REST endpoints under /api/invoices. The GET endpoint returns a single invoice enriched with
 * company names and policy rows. The POST search returns either JSON or a semicolon-separated CSV
 * export. The CSV path forces one page of up to 10000 invoices, then loads all of their policy
 * rows in one query and the referenced policies in another. It joins them in memory through
 * UUID-keyed maps and writes one line per policy row, encoded as cp1251. Debug log lines record
 * elapsed milliseconds after each stage of the export.
 */
package ru.mivitix.flex.core.entities.invoice;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.data.domain.Page;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.mivitix.flex.core.db.FindJsonParams;
import ru.mivitix.flex.core.entities.partners.channel.ChannelRepository;
import ru.mivitix.flex.core.entities.partners.organization.OrganizationService;
import ru.mivitix.flex.core.entities.policy.InsurancePolicy;
import ru.mivitix.flex.core.entities.policy.InsurancePolicyRepository;
import ru.mivitix.flex.core.entities.policy.InsurancePolicyRow;
import ru.mivitix.flex.core.entities.policy.InsurancePolicyRowRepository;
import ru.mivitix.flex.core.enums.InsuranceSigner;

@RestController
@RequestMapping("/api/invoices")
public class InvoiceRestController {

    private final static Log log = LogFactory.getLog(InvoiceRestController.class);

    private final InvoiceManager invoiceManager;
    private final InsurancePolicyRepository insurancePolicyRepository;
    private final InsurancePolicyRowRepository insurancePolicyRowRepository;
    private final OrganizationService organizationService;
    private final ChannelRepository channelRepository;


    public InvoiceRestController(InvoiceManager invoiceManager,
                                 InsurancePolicyRepository insurancePolicyRepository,
                                 InsurancePolicyRowRepository insurancePolicyRowRepository,
                                 OrganizationService organizationService,
                                 ChannelRepository channelRepository) {
        this.invoiceManager = invoiceManager;
        this.insurancePolicyRepository = insurancePolicyRepository;
        this.insurancePolicyRowRepository = insurancePolicyRowRepository;
        this.organizationService = organizationService;
        this.channelRepository = channelRepository;
    }

    /**
     * Fills the transport and insurance company names and the policy rows onto the invoice before
     * returning it, using the same lookups as InvoiceResolver.
     */
    @GetMapping( value = "/{uid}", produces = "application/json")
    public ResponseEntity<Invoice> readInvoice(@PathVariable UUID uid) {
        Invoice invoice = invoiceManager.getInvoice(uid);
        invoice.setTransportCompany(organizationService.getOrganization(invoice.getTransportCompanyMSP()).getName());
        invoice.setInsuranceCompany(organizationService.getOrganization(
                channelRepository.getOne(invoice.getChannelName()).getInsuranceMsp()).getName());
        invoice.setPolicyRows(insurancePolicyRowRepository.findAllByInvoiceUID(uid));
        return ResponseEntity.ok().body(invoice);
    }

    //  /api/invoices/find?format=csv with the search parameters in the POST body
    @PostMapping(value = "/find", consumes = "application/json")
    public byte[] find(@RequestParam(value = "format", required = false, defaultValue = "json") String format,
                       @RequestBody FindJsonParams<Invoice> findJsonParams) throws JsonProcessingException {
        // An absent format defaults to json, and any unrecognised value falls to the default
        // branch, which produces the same JSON.
        switch (format){
            case "json": {
                Page<Invoice> page = invoiceManager.find(findJsonParams);
                ObjectMapper mapper = new ObjectMapper();
                // Serializes the whole Spring Data Page, content and paging metadata alike,
                // straight to bytes.
                return mapper.writeValueAsBytes(page);
            }
            case "csv":{
                // The export always reads page 0 with 10000 rows, so only the first 10000 matching
                // invoices reach the file.
                findJsonParams.setForcedPageSize(10000);
                findJsonParams.setPageNumber(0);
                long startTime = new Date().getTime();
                log.debug("start time: " + new Date().getTime());
                Page<Invoice> invoices = invoiceManager.find(findJsonParams);
                log.debug("time1: " + (new Date().getTime() - startTime));
                // Collectors.toMap throws IllegalStateException if two invoices share a uid.
                Map<UUID, Invoice> invoicesByUID = invoices.stream().collect(Collectors.toMap(Invoice::getUid, invoice -> invoice));
                log.debug("time2: " + (new Date().getTime() - startTime));
                // Loads the policy rows of every invoice in the page in one query instead of one
                // query per invoice.
                List<InsurancePolicyRow> insurancePolicyRows = insurancePolicyRowRepository.findAllByInvoiceUIDIn(
                        (invoices.stream()
                                .map(Invoice::getUid)
                                .collect(Collectors.toList())));
                log.debug("time3: " + (new Date().getTime() - startTime));
                // Header row of nine column titles, matching the nine fields that each branch
                // below appends per line.
                StringBuilder stringBuilder = new StringBuilder("Номер договора;Дата договора;Страхователь;Страховщик;Номер накладной;Стоимость груза;Страховая премия;Город отправления;Город прибытия\n");
                log.debug("time4: " + (new Date().getTime() - startTime));
                // Removes duplicate and null policy uids before the batch lookup; rows without a
                // policy still produce a line through the else branch.
                Collection<UUID> policyUIDs = insurancePolicyRows.stream()
                        .map(InsurancePolicyRow::getInsurancePolicyUID)
                        .distinct()
                        .filter(uuid -> uuid != null)
                        .collect(Collectors.toList());
                log.debug("time5: " + (new Date().getTime() - startTime));
                // Policies are keyed by id so each row can find its policy without another query.
                Map<UUID, InsurancePolicy> policies = insurancePolicyRepository
                        .findAllById(policyUIDs)
                        .stream()
                        .collect(Collectors.toMap(InsurancePolicy::getId, insurancePolicy -> insurancePolicy));
                log.debug("time6: " + (new Date().getTime() - startTime));
                // One line is written per policy row, not per invoice: an invoice with three rows
                // yields three lines, and an invoice with no rows yields none.
                for ( InsurancePolicyRow row : insurancePolicyRows){
                    // The rows were fetched for exactly these invoice uids, so each row's invoice
                    // is in the map.
                    Invoice invoice = invoicesByUID.get(row.getInvoiceUID());
                    InsurancePolicy insurancePolicy = policies.get(row.getInsurancePolicyUID());
                    if (insurancePolicy != null) {
                        // The premium column is the sum of totalSumInKops over the invoice's
                        // services; services of 1500 and 2500 give 4000.
                        stringBuilder
                                .append(insurancePolicy.getContractNumber()).append(";")
                                .append(invoice.getDate()).append(";")
                                .append(insurancePolicy.getTransportCompanyName()).append(";")
                                .append(insurancePolicy.getInsuranceSigner() == InsuranceSigner.broker? "Northwind Broker" : insurancePolicy.getInsuranceCompanyName()).append(";")
                                .append(invoice.getNumber()).append(";")
                                .append(invoice.getDeclaredValueInKops()).append(";")
                                .append(invoice.getServices().stream().mapToLong(Service::getTotalSumInKops).sum()).append(";")
                                .append(invoice.getDepartureCityName()).append(";")
                                .append(invoice.getArrivalCityName()).append("\n");
                    } else {
                        // With no policy found, the contract, insured, insurer and premium columns
                        // are left empty, but all nine fields are kept so the columns stay
                        // aligned.
                        stringBuilder
                                .append(";")
                                .append(invoice.getDate()).append(";")
                                .append(";")
                                .append(";")
                                .append(invoice.getNumber()).append(";")
                                .append(invoice.getDeclaredValueInKops()).append(";")
                                .append(";")
                                .append(invoice.getDepartureCityName()).append(";")
                                .append(invoice.getArrivalCityName()).append("\n");
                    }
                }
                // Charset cp1251 holds the Cyrillic header; String.getBytes replaces characters
                // outside that charset with its replacement byte.
                return stringBuilder.toString().getBytes(Charset.forName("cp1251"));
            }
            default: {
                ObjectMapper mapper = new ObjectMapper();
                return mapper.writeValueAsBytes(invoiceManager.find(findJsonParams));
            }
        }
    }

}
