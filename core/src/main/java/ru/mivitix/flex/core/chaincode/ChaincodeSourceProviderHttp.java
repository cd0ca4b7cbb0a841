/*
 * Fetches the chaincode catalog and archives over plain HTTP from the host named by
 * CHAINCODE_INSTALL_SOURCE. The catalog is a JSON object at /chaincode-versions.json, and each
 * archive sits at /<version>/<name>.tar.gz on the same host.
 */
package ru.mivitix.flex.core.chaincode;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import ru.mivitix.fabric.connector.requests.InstallChaincodeRequest;

public class ChaincodeSourceProviderHttp implements ChaincodeSourceProvider {

    private static final Log log = LogFactory.getLog(ChaincodeSourceProviderHttp.class);

    @Override
    public LinkedHashMap<String, List<InstallChaincodeRequest>> getChaincodeVersions() throws IOException {
        // The variable is read on every call; the configuration builds this provider only when it
        // is set.
        InputStream inputStream = new URL("http://" + System.getenv("CHAINCODE_INSTALL_SOURCE") + "/chaincode-versions.json").openStream();
        // LinkedHashMap keeps the versions in the order they appear in the JSON document.
        LinkedHashMap<String, List<InstallChaincodeRequest>> versions =
            new ObjectMapper().readValue(
                inputStream,
                new TypeReference<LinkedHashMap<String, List<InstallChaincodeRequest>>> () {}
            );
        return versions;
    }

    @Override
    public InputStream getChaincodeInputStream(String chaincodeVersion, String chaincodeName) throws IOException {
        return new URL("http://" + System.getenv("CHAINCODE_INSTALL_SOURCE") + "/" + chaincodeVersion + "/" + chaincodeName + ".tar.gz").openStream();
    }
}
