/*
 * Plain holder for a GOST name, a signature time kept as text and a list of SignedData entries.
 */
package ru.mivitix.flex.core.signature;

import java.util.ArrayList;
import java.util.List;

public class SignInfo {
    private String gost;
    private String signatureTime;
    /**
     * Starts as an empty mutable list so that an instance from the no-argument constructor can
     * take addSignedData.
     */
    private List<SignedData> signedData = new ArrayList<>();

    public SignInfo(){};

    public SignInfo(String gost, String signatureTime, List<SignedData> signedData) {
        this.gost = gost;
        this.signatureTime = signatureTime;
        this.signedData = signedData;
    }

    public String getGost() {
        return gost;
    }

    public void setGost(String gost) {
        this.gost = gost;
    }

    public String getSignatureTime() {
        return signatureTime;
    }

    public void setSignatureTime(String signatureTime) {
        this.signatureTime = signatureTime;
    }

    public List<SignedData> getSignedData() {
        return signedData;
    }

    public void setSignedData(List<SignedData> signedData) {
        this.signedData = signedData;
    }

    /**
     * Appends to whatever list is held: a list passed to the constructor or setter is modified in
     * place, and a null list throws NullPointerException.
     */
    public void addSignedData(SignedData signedData) {
        this.signedData.add(signedData);
    }
}
