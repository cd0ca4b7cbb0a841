/*
 * Resolves the computed fields of a GraphQL Invoice, each looked up on demand from related
 * repositories and services for the invoice being rendered. It covers whether the invoice has a
 * distinct policy, the first such policy, the transport and insurance company names, and the
 * invoice's policy rows. Insurance company names go through two steps: the channel named on the
 * invoice supplies an MSP, which OrganizationService turns into a name. Both distinct-policy
 * methods return null for a null invoice or when a NullPointerException arises inside them. The
 * name and row methods have no such guard.
 */
package ru.mivitix.flex.core.entities.invoice;

import com.coxautodev.graphql.tools.GraphQLResolver;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.entities.partners.channel.Channel;
import ru.mivitix.flex.core.entities.partners.channel.ChannelRepository;
import ru.mivitix.flex.core.entities.partners.organization.OrganizationService;
import ru.mivitix.flex.core.entities.policy.InsurancePolicyRow;
import ru.mivitix.flex.core.entities.policy.InsurancePolicyRowRepository;
import ru.mivitix.flex.core.entities.policy.distinct.DistinctPolicy;
import ru.mivitix.flex.core.entities.policy.distinct.DistinctPolicyRepository;

@Component
public class InvoiceResolver implements GraphQLResolver<Invoice> {

    private final static Log log = LogFactory.getLog(InvoiceResolver.class);

    private final InvoiceRepository invoiceRepository;
    private final InsurancePolicyRowRepository insurancePolicyRowRepository;
    private final OrganizationService organizationService;
    private final DistinctPolicyRepository distinctPolicyRepository;
    private final ChannelRepository channelRepository;

    public InvoiceResolver(InvoiceRepository invoiceRepository,
                           InsurancePolicyRowRepository insurancePolicyRowRepository,
                           OrganizationService organizationService,
                           DistinctPolicyRepository distinctPolicyRepository,
                           ChannelRepository channelRepository) {
        this.invoiceRepository = invoiceRepository;
        this.insurancePolicyRowRepository = insurancePolicyRowRepository;
        this.organizationService = organizationService;
        this.distinctPolicyRepository = distinctPolicyRepository;
        this.channelRepository = channelRepository;
    }

    /**
     * True when the invoice's own flag is set or the repository holds at least one distinct policy
     * for its uid. The debug messages are concatenated before log.debug is called, so their
     * repository lookups run at any log level. Any NullPointerException in the block, including
     * one from those debug lines, yields null rather than false.
     */
    public Boolean getDistinctInsurancePolicy(Invoice invoice ){
        if (invoice == null) return null;
        try{
            log.debug("invoice: " + invoice);
            log.debug("invoice.getDistinctInsurancePolicy(): " + invoice.getDistinctInsurancePolicy());
            log.debug("invoice.getUid(): " + invoice.getUid());
            log.debug("distinctPolicyRepository.findAllByInvoiceUID(invoice.getUid()): " + distinctPolicyRepository.findAllByInvoiceUID(invoice.getUid()));
            log.debug("distinctPolicyRepository.findAllByInvoiceUID(invoice.getUid()).size(): " + distinctPolicyRepository.findAllByInvoiceUID(invoice.getUid()).size());
            // Short-circuits: when the flag is true, the repository is not queried again for the
            // result.
            return invoice.getDistinctInsurancePolicy() ||
                (distinctPolicyRepository.findAllByInvoiceUID(invoice.getUid()) != null &&
                distinctPolicyRepository.findAllByInvoiceUID(invoice.getUid()).size() > 0);
        } catch (NullPointerException npe){
            return null;
        }
    }

    public DistinctPolicy getDistinctPolicy(Invoice invoice){
        if (invoice == null) return null;
        try {
            List<DistinctPolicy> result = distinctPolicyRepository.findAllByInvoiceUID(invoice.getUid());
            // An empty list gives null; otherwise the first element is returned, in whatever order
            // the repository yields.
            if (result.size() <= 0) {
                return null;
            } else {
                return result.get(0);
            }
        } catch (NullPointerException npe) {
            return null;
        }
    }

    public String getTransportCompanyName(Invoice invoice){
        // Maps the invoice's transport company MSP to an organization and returns its display
        // name.
        return organizationService.getOrganization(invoice.getTransportCompanyMSP()).getName();
    }

    public String getInsuranceCompanyName(Invoice invoice){
        // getOne returns a lazy reference keyed by the channel name. If the channel does not
        // exist, the failure surfaces when getInsuranceMsp reads it.
        Channel channel = channelRepository.getOne(invoice.getChannelName());
        return organizationService.getOrganization(channel.getInsuranceMsp()).getName();
    }

    /**
     * Returns all policy rows whose invoice uid is this invoice's uid.
     */
    public List<InsurancePolicyRow> getInsurancePolicyRow(Invoice invoice) {
        return insurancePolicyRowRepository.findAllByInvoiceUID(invoice.getUid());
    }


}
