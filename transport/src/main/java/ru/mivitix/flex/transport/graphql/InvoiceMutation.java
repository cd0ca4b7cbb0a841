/*
 * GraphQL mutation resolver that corrects an invoice unless a bill already exists for it. The bill
 * check in the common invoice service runs first, and the correction service is reached only when
 * that check finds no bill. Both outcomes come back as a response object holding an HTTP-style
 * code and message, while exceptions from the correction itself propagate to the caller.
 */
package ru.mivitix.flex.transport.graphql;

import com.coxautodev.graphql.tools.GraphQLMutationResolver;

import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperledger.fabric.sdk.exception.InvalidArgumentException;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.entities.invoice.correction.dto.UpdateInvoiceInput;
import ru.mivitix.flex.transport.dto.GraphQLResponse;
import ru.mivitix.flex.transport.service.InvoiceCommonService;
import ru.mivitix.flex.transport.service.InvoiceCorrectionService;

@Component
public class InvoiceMutation implements GraphQLMutationResolver {
    private static final Log log = LogFactory.getLog(InvoiceMutation.class);

    private final InvoiceCorrectionService correctionService;
    private final InvoiceCommonService commonService;

    public InvoiceMutation(InvoiceCorrectionService correctionService, InvoiceCommonService commonService) {
        this.correctionService = correctionService;
        this.commonService = commonService;
    }

    public GraphQLResponse updateInvoice(UpdateInvoiceInput invoice) throws
            InvalidArgumentException, ExecutionException, InterruptedException {
        log.info("JSON will be sent to blockchain: " + invoice.json());

        // A refusal uses code 500 and leaves the invoice untouched; success always reports 200
        // "OK".
        if (commonService.billExistsForInvoice(invoice.getUid())) {
            log.error("Bill exists for invoice. Invoice UID: " + invoice.getUid() + ". Correction is not allowed.");
            return new GraphQLResponse(500, "Bill exists for this invoice. Correction is not allowed.");
        }

        correctionService.makeCorrection(invoice);

        return new GraphQLResponse(200, "OK");
    }
}
