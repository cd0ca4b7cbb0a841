package ru.mivitix.flex.core.db;

/**
 * Writer for one object type within a chaincode, chosen by the second element of a NUL-split
 * composite key.
 */
public interface CompositeKeyBlockWriter<T extends BlockchainEntity, ID> extends BlockWriter<T, ID> {

    String getObjectName();

    /**
     * @param keyParts object's composite key parts
     * @return id built from the key, null in case of bad key
     */
    ID getIdFromCompositeKey(String[] keyParts);

}
