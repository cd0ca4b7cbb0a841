/*
 * Extends BlockWriter with queryData, which produces one entity of type T from a single string
 * value.
 */
package ru.mivitix.flex.core.db;

import java.util.concurrent.ExecutionException;

import ru.mivitix.flex.core.chaincode.ChaincodeOperationException;

public interface PrivateDataBlockWriter<T extends BlockchainEntity, ID> extends BlockWriter<T, ID> {
    T queryData(String value) throws InterruptedException, ChaincodeOperationException, ExecutionException, Exception;

}
