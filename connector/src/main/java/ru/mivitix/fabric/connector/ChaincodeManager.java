/*
 * Chaincode lifecycle and call operations as used by the REST controller; every method returns a
 * future of ChaincodeOperationResult. Unlike ChaincodeConnector, callers pass no HFClient or peer
 * name, and arguments arrive as separate varargs strings.
 */
package ru.mivitix.fabric.connector;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;

public interface ChaincodeManager {

     /**
      * tarGz may be null; the controller passes null when no archive is uploaded.
      */
     CompletableFuture<ChaincodeOperationResult> installChaincode(String name, String chaincodePath, String version, InputStream tarGz);

     CompletableFuture<ChaincodeOperationResult> instantiateChaincode(String channelName, String chaincodeName, String version,
                                                                      File endorsementPolicy, File collectionFile, String function, String... args);

     CompletableFuture<ChaincodeOperationResult> upgradeChaincode(String channelName, String chaincodeName, String chaincodePath,
                                                  String version, File endorsementPolicy, File collectionFile, String function, String... args);

     CompletableFuture<ChaincodeOperationResult> invokeChaincode(String channelName,
                                                                                      String chaincodeName, String function,
                                                                                      String... args);

     CompletableFuture<ChaincodeOperationResult> queryChaincode(String channelName, String chaincodeName,
                                                                String function, String... args);

}
