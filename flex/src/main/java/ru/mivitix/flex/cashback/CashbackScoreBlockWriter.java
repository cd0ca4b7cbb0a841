/*
 * Lets the shared private-data block-writer code handle cashback scores. It names chaincode
 * "payments" and object "cashbackScore" and exposes CashbackScoreRepository. It reloads a score
 * from the chaincode by taking uid, month and year out of a composite key.
 */
package ru.mivitix.flex.cashback;

import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.db.CompositeKeyBlockWriter;
import ru.mivitix.flex.core.db.PrivateDataBlockWriter;

@Component
public class CashbackScoreBlockWriter
        implements PrivateDataBlockWriter<CashbackScore, UUID>, CompositeKeyBlockWriter<CashbackScore, UUID> {
    private static final Log log = LogFactory.getLog(CashbackScoreBlockWriter.class);

    public String getChaincodeName() {
        return CHAINCODE_NAME;
    }

    public String getObjectName() {
        return OBJECT_NAME;
    }

    public CrudRepository<CashbackScore, UUID> getRepository() {
        return cashbackScoreRepository;
    }

    @Override
    public UUID getIdFromCompositeKey(String[] compositeKeyParts) {
        // The uid sits at index 5; queryData reads the year from index 3 and the month from index
        // 4.
        return UUID.fromString(compositeKeyParts[5]);
    }

    private static final String CHAINCODE_NAME = "payments";

    private static final String OBJECT_NAME = "cashbackScore";

    private final CashbackScoreRepository cashbackScoreRepository;

    private final CashbackService cashbackService;

    public CashbackScoreBlockWriter(
            CashbackScoreRepository cashbackScoreRepository,
            CashbackService cashbackService) {
        this.cashbackScoreRepository = cashbackScoreRepository;
        this.cashbackService = cashbackService;
    }

    @Override
    public CashbackScore queryData(String compositeKey) throws Exception {
        // Parts of the composite key are separated by the null character
        String[] compositeKeyParts = compositeKey.split("\0");
        // The uid is parsed first, so a key with fewer than six parts fails here with
        // ArrayIndexOutOfBoundsException before the numbers are read.
        UUID uid = getIdFromCompositeKey(compositeKeyParts);
        // A part that is not a plain integer throws NumberFormatException here or on the next
        // line.
        int month = Integer.parseInt(compositeKeyParts[4]);
        int year = Integer.parseInt(compositeKeyParts[3]);
        // Index 4 goes in as month and index 3 as year, matching the JSON that getCashbackScore
        // builds; an empty chaincode payload makes this return null.
        return cashbackService.getCashbackScore(uid, month, year);
    }
}
