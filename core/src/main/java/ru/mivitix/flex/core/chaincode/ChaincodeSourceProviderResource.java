/*
 * Reads the chaincode catalog and archives from the application classpath under chaincodes/, using
 * the same layout as the HTTP provider. The catalog is chaincodes/chaincode-versions.json, and
 * each archive is chaincodes/<version>/<name>.tar.gz.
 */
package ru.mivitix.flex.core.chaincode;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.ClassUtils;
import org.springframework.util.ResourceUtils;

import ru.mivitix.fabric.connector.requests.InstallChaincodeRequest;

public class ChaincodeSourceProviderResource implements ChaincodeSourceProvider {

    private static final Log log = LogFactory.getLog(ChaincodeSourceProviderResource.class);

    @Override
    public LinkedHashMap<String, List<InstallChaincodeRequest>> getChaincodeVersions() throws IOException {
        // Jackson opens and reads the URL itself; a missing catalog surfaces as a
        // FileNotFoundException from ResourceUtils.
        return new ObjectMapper().readValue(
            ResourceUtils.getURL("classpath:chaincodes/chaincode-versions.json"),
            new TypeReference<LinkedHashMap<String, List<InstallChaincodeRequest>>> () {}
        );
    }

    @Override
    public InputStream getChaincodeInputStream(String chaincodeVersion, String chaincodeName) throws FileNotFoundException {
        String path = "chaincodes/" + chaincodeVersion + "/" + chaincodeName + ".tar.gz";
        // getResourceAsStream returns null rather than throwing when the path is absent. The check
        // below turns that null into a FileNotFoundException, which is an IOException as the
        // interface declares.
        InputStream inputStream = ClassUtils.getDefaultClassLoader().getResourceAsStream(path);
        if (inputStream == null) {
            throw new FileNotFoundException("class path resource [" + path + "] cannot be opened because it does not exist");
        }
        return inputStream;
    }
}
