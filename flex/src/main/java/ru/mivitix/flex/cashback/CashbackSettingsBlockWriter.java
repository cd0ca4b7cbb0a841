/*
 * Lets the shared private-data block-writer code handle loyalty settings. It names chaincode
 * "payments" and object "cashbackSettings" and exposes CashbackSettingsRepository. It reloads
 * settings from the chaincode by taking uid, company MSP id and insurance type out of a composite
 * key.
 */
package ru.mivitix.flex.cashback;

import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.db.CompositeKeyBlockWriter;
import ru.mivitix.flex.core.db.PrivateDataBlockWriter;
import ru.mivitix.flex.core.enums.InsuranceType;

@Component
public class CashbackSettingsBlockWriter
        implements PrivateDataBlockWriter<CashbackSettings, UUID>, CompositeKeyBlockWriter<CashbackSettings, UUID> {
    private static final Log log = LogFactory.getLog(CashbackSettingsBlockWriter.class);

    public String getChaincodeName() {
        return CHAINCODE_NAME;
    }

    public String getObjectName() {
        return OBJECT_NAME;
    }

    public CrudRepository<CashbackSettings, UUID> getRepository() {
        return cashbackSettingsRepository;
    }

    @Override
    public UUID getIdFromCompositeKey(String[] compositeKeyParts) {
        // Here the uid sits at index 4, one place earlier than in the score key; indexes 2 and 3
        // carry the MSP id and the insurance type.
        return UUID.fromString(compositeKeyParts[4]);
    }

    private static final String CHAINCODE_NAME = "payments";

    private static final String OBJECT_NAME = "cashbackSettings";

    private final CashbackSettingsRepository cashbackSettingsRepository;

    private final CashbackService cashbackService;

    public CashbackSettingsBlockWriter(
            CashbackSettingsRepository cashbackSettingsRepository,
            CashbackService cashbackService) {
        this.cashbackSettingsRepository = cashbackSettingsRepository;
        this.cashbackService = cashbackService;
    }

    @Override
    public CashbackSettings queryData(String compositeKey) throws Exception {
        // Parts of the composite key are separated by the null character
        String[] compositeKeyParts = compositeKey.split("\0");
        // The uid is parsed first, so a key with fewer than five parts fails here with
        // ArrayIndexOutOfBoundsException.
        UUID uid = getIdFromCompositeKey(compositeKeyParts);
        String transportCompanyMSP = compositeKeyParts[2];
        // valueOf needs the exact constant name, case included; any other text throws
        // IllegalArgumentException before the chaincode is asked.
        InsuranceType insuranceType = InsuranceType.valueOf(compositeKeyParts[3]);
        // Returns null when the chaincode answers with an empty payload; an error in the response
        // surfaces as ChaincodeOperationException.
        return cashbackService.getCashbackSettings(uid, transportCompanyMSP, insuranceType);
    }
}
