/*
 * Mutable holder for a chaincode call. It holds the peers to send to, the function name and its
 * string arguments. As in the install request, peers have their ports stripped when set.
 */
package ru.mivitix.fabric.connector.requests;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

public class InvokeChaincodeRequest {
    private Collection<String> peers;
    private String fcn;
    private String[] args;

    public Collection<String> getPeers() {
        return peers;
    }

    /**
     * Throws NullPointerException for a null collection or a null entry. An entry such as ":7051"
     * yields an empty string, since only the text before the first colon is kept.
     */
    public void setPeers(Collection<String> peers) {
        // keep only the host part of each peer, dropping any ":port" suffix
        this.peers = peers.stream().
                map(peer-> {
                    if (peer.contains(":"))
                        return peer.split(":")[0];
                    else
                        return peer;
                }).collect(Collectors.toList());
    }

    public String getFcn() {
        return fcn;
    }

    public void setFcn(String fcn) {
        this.fcn = fcn;
    }

    public String[] getArgs() {
        return args;
    }

    /**
     * Stores the array reference as given, so later edits by the caller to the array change this
     * request too.
     */
    public void setArgs(String[] args) {
        this.args = args;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the argument values instead of the array's identity hash.
        return "InvokeChaincodeRequest{" +
                "peers=" + peers +
                ", fcn='" + fcn + '\'' +
                ", args=" + Arrays.toString(args) +
                '}';
    }
}
