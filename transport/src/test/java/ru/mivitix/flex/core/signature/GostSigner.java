/*
 * Builds a GOST key pair and a self-issued certificate with the BouncyCastle provider, then acts
 * as the signer's side in tests. It signs and checks bytes with the same algorithm the certificate
 * was signed with, and renders the signature chaincode's certificate-info JSON. The constructor
 * fixes every field, so sign, verify, certificateInfo and seed can be called in any order
 * afterwards. seed registers that JSON as a reply of the signature chaincode on control-channel,
 * and for TransportMSP it also registers the PEM.
 */
package ru.mivitix.flex.core.signature;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import javax.xml.bind.DatatypeConverter;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import stubs.fabric.FabricStandIn;

/**
 * A signer's own crypto tool in the tests: a GOST key and a self-issued certificate made with
 * BouncyCastle (GOST R 34.10-2012 256, or 2001), its signature over the signed info the program
 * hands out, and the signature chaincode's replies that describe the certificate.
 */
public final class GostSigner {
    static {
        // Runs once when the class loads, before any constructor asks for the "BC" provider by
        // name; without it every getInstance(..., "BC") call throws NoSuchProviderException.
        Security.addProvider(new BouncyCastleProvider());
    }

    public final String msp;
    public final X509Certificate certificate;
    public final String pem;
    /**
     * Lowercase hex of the SHA-1 digest of the DER-encoded certificate, so it is always 40
     * characters long.
     */
    public final String fingerprint;
    private final KeyPair keys;
    /**
     * Chosen together with the key type, so the certificate, sign and verify always use the method
     * that matches the GOST version: 2001 keys go with GOST3411WITHECGOST3410, and 2012 keys with
     * the 256-bit 2012 method.
     */
    private final String algorithm;

    /**
     * gost2001 selects the key algorithm, the named curve parameters and the signature algorithm
     * together.
     */
    public GostSigner(String msp, boolean gost2001) throws Exception {
        this.msp = msp;
        KeyPairGenerator generator = KeyPairGenerator.getInstance(gost2001 ? "ECGOST3410" : "ECGOST3410-2012", "BC");
        generator.initialize(new ECGenParameterSpec(gost2001 ? "GostR3410-2001-CryptoPro-A" : "Tc26-Gost-3410-12-256-paramSetA"));
        keys = generator.generateKeyPair();
        algorithm = gost2001 ? "GOST3411WITHECGOST3410" : "GOST3411-2012-256WITHECGOST3410-2012-256";
        // Subject and issuer are the same name, which makes the certificate self-issued; the
        // common name is built from the MSP.
        X500Name name = new X500Name("CN=" + msp + " signer,SURNAME=Ivanov,GIVENNAME=Ivan");
        // The serial comes from System.nanoTime(), so certificates made in one run differ.
        // Validity runs from one day (86400000 ms) before now to 365 days after, and the
        // certificate is signed with its own private key.
        certificate = new JcaX509CertificateConverter().setProvider("BC").getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 86400000L),
                new Date(System.currentTimeMillis() + 86400000L * 365), name, keys.getPublic())
                .build(new JcaContentSignerBuilder(algorithm).setProvider("BC").build(keys.getPrivate())));
        // The MIME encoder breaks the Base64 into 64-character lines joined by "\n" but adds none
        // after the last line, hence the explicit newline before the END marker.
        pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        fingerprint = DatatypeConverter.printHexBinary(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded())).toLowerCase();
    }

    /**
     * A fresh Signature per call keeps calls independent; the result is the raw signature bytes,
     * not Base64.
     */
    public byte[] sign(byte[] data) throws Exception {
        Signature signature = Signature.getInstance(algorithm, "BC");
        signature.initSign(keys.getPrivate());
        signature.update(data);
        return signature.sign();
    }

    /**
     * Checks with the public key, so it accepts only values made with this instance's private key
     * over identical bytes.
     */
    public boolean verify(byte[] data, byte[] value) throws Exception {
        Signature signature = Signature.getInstance(algorithm, "BC");
        signature.initVerify(keys.getPublic());
        signature.update(data);
        return signature.verify(value);
    }

    /** The certificate info of the signature chaincode, as CertificateInfo reads it. */
    public String certificateInfo() {
        // The PEM's newlines become the two characters backslash and n so the certificate fits in
        // one JSON string. A new UUID is drawn on every call, so repeated calls give different
        // signatureUID values.
        return String.format("{\"certificate\":\"%s\",\"MSP\":\"%s\",\"signatureUID\":\"%s\",\"signatureStampLine1\":\"%s\","
                        + "\"signatureStampLine2\":\"Director\",\"signatureStampEMFBackgroundImage\":\"%s\"}",
                pem.replace("\n", "\\n"), msp, UUID.randomUUID(), msp + " signer",
                Base64.getEncoder().encodeToString(emptyEmf()));
    }

    /** A blank EMF picture (header and end record), the stamp's background. */
    private static byte[] emptyEmf() {
        // The two chains of puts write 88 and 20 bytes, which exactly fills the 108-byte
        // little-endian buffer; array() then returns the whole backing array.
        java.nio.ByteBuffer emf = java.nio.ByteBuffer.allocate(108).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        emf.putInt(1).putInt(88).putInt(0).putInt(0).putInt(100).putInt(50).putInt(0).putInt(0).putInt(2646).putInt(1323)
                .putInt(0x464D4520).putInt(0x10000).putInt(108).putInt(2).putShort((short) 1).putShort((short) 0)
                .putInt(0).putInt(0).putInt(0).putInt(1024).putInt(768).putInt(320).putInt(240);
        emf.putInt(14).putInt(20).putInt(0).putInt(16).putInt(20);
        return emf.array();
    }

    /** Seeds getCertificateInfo for this signer's MSP and getCertificate (the local organization's). */
    public GostSigner seed(FabricStandIn fabric) {
        // The seed key appends this MSP's JSON fragment to the function name, so signers of
        // different MSPs get separate getCertificateInfo replies.
        fabric.seed("control-channel", "signature", "getCertificateInfo/\"MSP\":\"" + msp + "\"",
                new FabricStandIn.Reply().payload(certificateInfo()));
        if (msp.equals("TransportMSP")) {
            fabric.seed("control-channel", "signature", "getCertificate", new FabricStandIn.Reply().payload(pem));
        }
        // Returns the signer so construction and seeding chain in one expression.
        return this;
    }
}
