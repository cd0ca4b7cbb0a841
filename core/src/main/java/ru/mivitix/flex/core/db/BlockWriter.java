/*
 * Contract for beans that persist one chaincode's ledger entities through a Spring Data
 * repository, with a default save and a channel-aware delete.
 */
package ru.mivitix.flex.core.db;

import java.util.Optional;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.data.repository.CrudRepository;

/**
 * @param <ID> id type, that is used as a primary key in the entity table
 */
public interface BlockWriter<T extends BlockchainEntity, ID> {

    String getChaincodeName();

    CrudRepository<T, ID> getRepository();

    default void save(T entity) {
        getRepository().save(entity);
    }

    /**
     * Deletes only when the stored row belongs to the given channel, so a row with the same id
     * from another channel survives. An EmptyResultDataAccessException is swallowed, so a missing
     * row is a no-op.
     */
    default void delete(ID id, String channelName) {
        try {
            Optional<T> entity = getRepository().findById(id);
            if (entity.isPresent() && entity.get().getChannelName().equals(channelName)) {
                getRepository().deleteById(id);
            }
        } catch (EmptyResultDataAccessException e) {

        }
    }

}
