package ru.mivitix.flex.core.chaincode;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.ResourceUtils;

import ru.mivitix.fabric.connector.requests.InstallChaincodeRequest;

public class ChaincodeSourceProviderResource implements ChaincodeSourceProvider {

    private static final Log log = LogFactory.getLog(ChaincodeSourceProviderResource.class);

    @Override
    public LinkedHashMap<String, List<InstallChaincodeRequest>> getChaincodeVersions() throws IOException {
        return new ObjectMapper().readValue(
            ResourceUtils.getFile("classpath:chaincodes/chaincode-versions.json"),
            new TypeReference<LinkedHashMap<String, List<InstallChaincodeRequest>>> () {}
        );
    }

    @Override
    public InputStream getChaincodeInputStream(String chaincodeVersion, String chaincodeName) throws FileNotFoundException {
        return new FileInputStream(ResourceUtils.getFile("classpath:chaincodes/" + chaincodeVersion + "/" + chaincodeName + ".tar.gz"));
    }
}
