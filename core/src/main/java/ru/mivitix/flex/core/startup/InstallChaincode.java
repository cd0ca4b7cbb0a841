/*
 * Startup step that installs Go chaincode on every configured peer unless SPO mode is on. install
 * first asks each peer which chaincodes it already has and caches the answer per peer name. It
 * then loads a map from version key to install requests, fills in missing versions and paths, and
 * installs each request on each peer that lacks that exact name and version. In dev mode both the
 * version list and the chaincode sources come from the local GOPATH tree; otherwise they come from
 * ChaincodeSourceProvider. A failure at any stage is logged and ends the JVM through
 * System.exit(-1).
 */
package ru.mivitix.flex.core.startup;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperledger.fabric.protos.peer.Query;
import org.hyperledger.fabric.sdk.ChaincodeID;
import org.hyperledger.fabric.sdk.ChaincodeResponse;
import org.hyperledger.fabric.sdk.HFClient;
import org.hyperledger.fabric.sdk.InstallProposalRequest;
import org.hyperledger.fabric.sdk.Peer;
import org.hyperledger.fabric.sdk.ProposalResponse;
import org.hyperledger.fabric.sdk.TransactionRequest;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import ru.mivitix.fabric.connector.HFClientManager;
import ru.mivitix.fabric.connector.NetworkConfig;
import ru.mivitix.fabric.connector.NetworkConfigManager;
import ru.mivitix.fabric.connector.StartupStep;
import ru.mivitix.fabric.connector.requests.InstallChaincodeRequest;
import ru.mivitix.flex.core.chaincode.ChaincodeSourceProvider;

@Component
public class InstallChaincode implements StartupStep {
    /**
     * Base Go import path. It locates chaincode-versions.json under GOPATH/src in dev mode and
     * prefixes default chaincode paths.
     */
    private static final String DEFAULT_GO_PACKAGE = "code.vendor.example/flex/chaincode-flex";
    private static final Log log = LogFactory.getLog(InstallChaincode.class);

    /**
     * Defaults to false when the property is absent. When true, this step does nothing.
     */
    @Value("${SPO_MODE:false}")
    private boolean spoMode;

    @Value("${ru.mivitix.flex.startup.cc_install_dev_mode}")
    private boolean chaincodeInstallDevMode;

    private final NetworkConfig networkConfig;
    private final HFClient hfClient;
    private final ChaincodeSourceProvider chaincodeSourceProvider;

    /**
     * Keyed by peer name and filled once at the start of install(). It is not refreshed after
     * installing, so it reflects what the peers held before this run.
     */
    private Map<String, List<Query.ChaincodeInfo>> installedChaincodes;


    public InstallChaincode(NetworkConfigManager networkConfigManager, HFClientManager hfClientManager, ChaincodeSourceProvider chaincodeSourceProvider) {
        this.networkConfig = networkConfigManager.getClientConfig();
        this.hfClient = hfClientManager.getClient();
        this.chaincodeSourceProvider = chaincodeSourceProvider;

        this.installedChaincodes = new HashMap<>();
    }

    /**
     * Weight 1, lower than the 4 used by JoinToDataChannels.
     */
    @Override
    public int getWeight() {
        return 1;
    }

    @Override
    public void run() {
        if (spoMode) {
            log.debug("SPO_MODE on. Skipping chaincodes installation phase...");
        } else {
            install();
        }
    }

    void install() {
        LinkedHashMap<String, List<InstallChaincodeRequest>> chaincodesInstallationConfig = null;

        try {
            // A query failure on any one peer ends the process before anything is installed.
            for (String peerName:networkConfig.getPeerNames()){
                Peer peer = hfClient.newPeer(peerName, networkConfig.getPeerLocation(peerName), networkConfig.getPeerProperties(peerName));
                this.installedChaincodes.put(peerName, hfClient.queryInstalledChaincodes(peer));
            }
        } catch (Exception e) {
            log.error("Cannot query installed chaincodes from peers", e);
            System.exit(-1);
        }

        try {
            log.info("\n=======================================\n\n          Installing Chaincodes...\n\n=======================================");

            // The path is built as GOPATH/src/<DEFAULT_GO_PACKAGE>/chaincode-versions.json. If
            // GOPATH is unset, String.format inserts "null", so the path begins with "null/src/"
            // and reading fails with an IOException.
            if (chaincodeInstallDevMode) {
                // For debug models, read from local
                chaincodesInstallationConfig = new ObjectMapper().readValue(
                        new FileInputStream(String.format("%s/src/%s/chaincode-versions.json", System.getenv("GOPATH"), DEFAULT_GO_PACKAGE)),
                        new TypeReference<LinkedHashMap<String, List<InstallChaincodeRequest>>>() {
                        });
            } else {
                // In other cases, chaincode versions come from the chaincode source provider
                chaincodesInstallationConfig = chaincodeSourceProvider.getChaincodeVersions();
            }
        } catch (IOException e) {
            log.error("Reading JSON chaincodes-versions failed invalid JSON:", e);
            System.exit(-1);
        }

        // A null config can come from the provider or from a JSON literal null. Either way the
        // process exits, since nothing can be installed.
        if (chaincodesInstallationConfig == null) {
            log.error("Reading JSON chaincodes-versions failed: null");
            System.exit(-1);
        }

        // Flattens every list into one request list, filling blank fields in place. For example,
        // {"1.2":[{name:"a"},{name:"b",version:"1.3"}]} gives a version 1.2 and path
        // DEFAULT_GO_PACKAGE/a, while b keeps 1.3 and gets DEFAULT_GO_PACKAGE/b. With the JSON
        // source, the LinkedHashMap keeps file order.
        List<InstallChaincodeRequest> chaincodesList = chaincodesInstallationConfig
                .entrySet()
                .stream()
                .map(entry -> {
                    List<InstallChaincodeRequest> list = entry.getValue();
                    for (int i = 0; i < list.size(); i++) {
                        InstallChaincodeRequest cc = list.get(i);

                        if (cc.getChaincodeVersion() == null || cc.getChaincodeVersion().isEmpty()) {
                            cc.setChaincodeVersion(entry.getKey());
                        }

                        if (cc.getChaincodePath() == null || cc.getChaincodePath().isEmpty()) {
                            cc.setChaincodePath(DEFAULT_GO_PACKAGE + "/" + cc.getChaincodeName());
                        }

                        list.set(i, cc);
                    }
                    return list;
                }).flatMap(Collection::stream).collect(Collectors.toList());

        try {
            // The first failing request stops the remaining installs and exits the process.
            for (InstallChaincodeRequest chaincode : chaincodesList) {
                installChaincodeOnPeers(chaincode);
            }
        } catch (Exception e) {
            log.error("Install chaincode failed: ", e);
            System.exit(-1);
        }
    }

    /**
     * Validates before any peer is contacted, so a request with a blank field installs nowhere.
     */
    private void installChaincodeOnPeers(InstallChaincodeRequest req) throws Exception {
        validateChaincode(req);

        log.info(String.format("\n======================================= %s.%s =======================================",
                req.getChaincodeName(), req.getChaincodeVersion()));

        for (String peerName : networkConfig.getPeerNames()) {
            Peer peer = hfClient.newPeer(peerName, networkConfig.getPeerLocation(peerName), networkConfig.getPeerProperties(peerName));
            // Name and version are compared ignoring case against the snapshot taken at startup. A
            // peer name absent from that snapshot would make get return null.
            boolean currentCCIsAlreadyInstalled =
                    installedChaincodes.get(peerName).stream()
                            .anyMatch(ccInfo -> ccInfo.getVersion().equalsIgnoreCase(req.getChaincodeVersion())
                                    && ccInfo.getName().equalsIgnoreCase(req.getChaincodeName()));
            if (!currentCCIsAlreadyInstalled) {
                installChaincode(req, peer);
            } else {
                log.info(String.format("Chaincode %s.%s already installed on %s, skipping", req.getChaincodeName(), req.getChaincodeVersion(), peer.getName()));
            }
        }
    }

    private void validateChaincode(InstallChaincodeRequest req) throws IllegalArgumentException {
        if (req.getChaincodeName() == null || req.getChaincodeName().isEmpty()) {
            throw new IllegalArgumentException("chaincodeName must be provided");
        }
        if (req.getChaincodeVersion() == null || req.getChaincodeVersion().isEmpty()) {
            throw new IllegalArgumentException("chaincodeVersion must be provided");
        }
        if (req.getChaincodePath() == null || req.getChaincodePath().isEmpty()) {
            throw new IllegalArgumentException("chaincodePath must be provided");
        }
    }

    /**
     * Builds an install proposal for one request and sends it to one peer. It throws when that
     * peer does not answer with SUCCESS.
     */
    private void installChaincode(InstallChaincodeRequest request, Peer peer) throws Exception {
        Collection<ProposalResponse> successful = new LinkedList<>();
        Collection<ProposalResponse> failed = new LinkedList<>();
        ChaincodeID.Builder chaincodeIDBuilder = ChaincodeID.newBuilder()
                .setName(request.getChaincodeName())
                .setVersion(request.getChaincodeVersion());

        if (null != request.getChaincodePath()) {
            chaincodeIDBuilder.setPath(request.getChaincodePath());
        }
        ChaincodeID chaincodeID = chaincodeIDBuilder.build();

        //Сообщение-запрос на установку контракта
        InstallProposalRequest installProposalRequest = hfClient.newInstallProposalRequest();
        installProposalRequest.setChaincodeID(chaincodeID);
        //Только для контракта Го
        log.debug(request.getChaincodePath());

        // In dev mode the source location is the GOPATH root, and the Go path set on the chaincode
        // ID picks the package under it. Otherwise the archive stream is fetched by version and
        // name.
        if (chaincodeInstallDevMode) {
            // For debug, simply install from local.
            installProposalRequest.setChaincodeSourceLocation(new File(System.getenv("GOPATH")));
        } else {
            // In other cases, chaincode archive comes from the chaincode source provider
            installProposalRequest.setChaincodeInputStream(chaincodeSourceProvider
                    .getChaincodeInputStream(request.getChaincodeVersion(), request.getChaincodeName()));
        }

        installProposalRequest.setChaincodeVersion(request.getChaincodeVersion());
        installProposalRequest.setChaincodeLanguage(TransactionRequest.Type.GO_LANG);
        log.info(String.format("Sending install proposal to %s with %s", peer.getName(), request.toString()));

        // Exactly one proposal is sent per call, so the logged count is always 1.
        int numInstallProposal = 0;

        //Отправка запроса на установку конкретному пиру
        numInstallProposal = numInstallProposal + 1;

        // Sends to a single peer; the loop in installChaincodeOnPeers provides the per-peer
        // repetition.
        Collection<ProposalResponse> responses = hfClient.sendInstallProposal(installProposalRequest, Arrays.asList(peer));

        for (ProposalResponse response : responses) {
            if (response.getStatus() == ChaincodeResponse.Status.SUCCESS) {
                log.info(String.format("Successful install proposal response Txid: %s from peer %s", response.getTransactionID(), response.getPeer().getName()));
                successful.add(response);
            } else {
                failed.add(response);
            }
        }

        //Логирование успеха
        log.info(String.format("Received %d install proposal responses. Successful+verified: %d . Failed: %d", numInstallProposal, successful.size(), failed.size()));

        // A single non-success response fails the install, carrying the first failure's message.
        // The exception reaches install(), which exits.
        if (failed.size() > 0) {
            ProposalResponse first = failed.iterator().next();
            log.error("Not enough endorsers for install :" + successful.size() + ".  " + first.getMessage());
            throw new Exception(first.getMessage());
        }
    }
}
