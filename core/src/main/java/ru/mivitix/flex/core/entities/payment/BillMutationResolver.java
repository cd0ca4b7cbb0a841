/*
 * Exposes two GraphQL mutations over bills. The first signs a bill: it normalises the client's
 * certificate fingerprint, hex signature values and time string, then hands them to BillManager.
 * The second changes which policies a bill covers and is delegated to BillService. Both report the
 * outcome as a string rather than an error: empty on success, the exception message on failure.
 */
package ru.mivitix.flex.core.entities.payment;

import com.coxautodev.graphql.tools.GraphQLMutationResolver;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.signature.SignatureValue;

@Component
public class BillMutationResolver implements GraphQLMutationResolver {
    private static final Log log = LogFactory.getLog(BillMutationResolver.class);
    private final BillManager billManager;
    private final BillService billService;

    public BillMutationResolver(BillManager billManager, BillService billService) {
        this.billManager = billManager;
        this.billService = billService;
    }

    /**
     * Each signature value is hex, optionally colon-separated, and is re-encoded as Base64:
     * "AB:CD" becomes bytes 0xAB 0xCD and then "q80=". The fingerprint loses its colons and is
     * lowercased, so "AB:CD" becomes "abcd". The time string must match the pattern with
     * milliseconds and a numeric zone offset, or parsing throws.
     */
    public String signBill(UUID uid,
                                String fingerprint,
                                String signatureTime,
                                List<SignatureValue> signatureValue
    ) {
        try {
            billManager.signBill(uid,
                    fingerprint.replace(":", "").toLowerCase(),
                    signatureValue.stream()
                            .map(value -> new SignatureValue(value.getType(),
                                    Base64.getEncoder().encodeToString(
                                            DatatypeConverter.parseHexBinary(value.getValue().replaceAll(":", "")))))
                            .collect(Collectors.toList()),
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(signatureTime));
        } catch (Exception e) {
            log.error("Unable to sign bill", e);
            // Any failure ends here, including a null argument, odd-length hex or an unparsable
            // time. Callers must therefore treat a non-empty result as the error.
            return e.getMessage();
        }
        return "";
    }

    public String updateBillPolicyList(UUID uid, List<UUID> policiesToAdd, List<UUID> policiesToRemove) {
        try {
            billService.updateBillWithPolicies(uid, policiesToAdd, policiesToRemove);
        } catch (Exception e) {
            log.error("Unable to update bill policy list", e);
            return e.getMessage();
        }
        return "";
    }

}
