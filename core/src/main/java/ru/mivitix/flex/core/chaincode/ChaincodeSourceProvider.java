/*
 * Contract for locating chaincode packages. One call lists each version with its install requests,
 * and the other opens the tar.gz archive for a given version and chaincode name.
 */
package ru.mivitix.flex.core.chaincode;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;

import ru.mivitix.fabric.connector.requests.InstallChaincodeRequest;

public interface ChaincodeSourceProvider {

    /**
     * @return - map {chaincode_version: enumeration of chaincodes_archives}
     */
    LinkedHashMap<String, List<InstallChaincodeRequest>> getChaincodeVersions() throws IOException;

    /**
     * @return - input stream of chaincode archive (tar.gz)
     */
    InputStream getChaincodeInputStream(String chaincodeVersion, String chaincodeName) throws IOException;
}
