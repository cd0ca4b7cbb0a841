package ru.mivitix.flex.loyalty;

import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.db.CompositeKeyBlockWriter;
import ru.mivitix.flex.core.db.PrivateDataBlockWriter;

@Component
public class LoyaltyBlockWriter implements PrivateDataBlockWriter<Loyalty, UUID>, CompositeKeyBlockWriter<Loyalty, UUID> {

    private static final String CHAINCODE_NAME = "payments";
    private static final String OBJECT_NAME = "loyalty";

    private static final Log log = LogFactory.getLog(LoyaltyBlockWriter.class);

    private final LoyaltyRepository repository;
    private final LoyaltyService loyaltyService;

    public LoyaltyBlockWriter(LoyaltyRepository repository,
                              LoyaltyService loyaltyService) {
        this.repository = repository;
        this.loyaltyService = loyaltyService;
    }

    public String getChaincodeName() {
        return CHAINCODE_NAME;
    }

    public CrudRepository<Loyalty, UUID> getRepository() {
        return repository;
    }

    public String getObjectName() {
        return OBJECT_NAME;
    }

    @Override
    public UUID getIdFromCompositeKey(String[] compositeKey) {
        return UUID.fromString(compositeKey[compositeKey.length - 1]);
    }

    @Override
    public void save(Loyalty entity) {

        log.debug("!!! SAVING LOYALTY !!! \n" + entity.toString());

        repository.save(entity);
    }

    @Override
    public Loyalty queryData(String key) {

        String[] compositeKey = key.split("\u0000");

        try {

            return loyaltyService.queryLoyalty(
                    UUID.fromString(compositeKey[4]),
                    compositeKey[3]
            );

        } catch (Exception e) {
            log.error("Error querying loyalty", e);
        }

        return null;
    }
}
