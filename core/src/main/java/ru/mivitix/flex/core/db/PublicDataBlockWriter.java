/*
 * Extends BlockWriter with transform, which builds an entity from a key and raw bytes.
 */
package ru.mivitix.flex.core.db;

import com.google.protobuf.ByteString;

public interface PublicDataBlockWriter<T extends BlockchainEntity, ID> extends BlockWriter<T, ID> {

    T transform(String key, ByteString value) throws Exception;

}
