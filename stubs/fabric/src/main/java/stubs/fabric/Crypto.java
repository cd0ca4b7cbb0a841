/*
 * Stand-in for the Hyperledger Fabric network: the organization's certificate authority and the
 * identities (peer, orderer, admin, enrolled users) it issues.
 */
package stubs.fabric;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import com.google.protobuf.ByteString;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.hyperledger.fabric.protos.msp.Identities.SerializedIdentity;

/**
 * An ECDSA P-256 certificate authority. Its key and certificate are kept as PEM files in the
 * stand-in's folder, so that certificates issued before a restart stay valid.
 */
final class Crypto {

    /** A key pair with its certificate, serialized for an MSP. */
    static final class Identity {
        final PrivateKey key;
        final X509Certificate cert;
        final SerializedIdentity serialized;

        Identity(PrivateKey key, X509Certificate cert, String mspId) {
            this.key = key;
            this.cert = cert;
            this.serialized = SerializedIdentity.newBuilder().setMspid(mspId)
                    .setIdBytes(ByteString.copyFromUtf8(pem(cert))).build();
        }

        ByteString sign(byte[] data) {
            return ByteString.copyFrom(Crypto.sign(key, data));
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    final KeyPair caKeys;
    final X509Certificate caCert;

    Crypto(File dir, String org) throws Exception {
        File keyFile = new File(dir, "ca-key.pem");
        File certFile = new File(dir, "ca-cert.pem");
        if (keyFile.exists() && certFile.exists()) {
            try (PEMParser keyParser = new PEMParser(new FileReader(keyFile));
                 PEMParser certParser = new PEMParser(new FileReader(certFile))) {
                caCert = new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) certParser.readObject());
                caKeys = new KeyPair(caCert.getPublicKey(),
                        new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) keyParser.readObject()));
            }
        } else {
            caKeys = newKeys();
            X500Name name = new X500Name("CN=ca." + org + ",O=" + org);
            caCert = build(name, name, caKeys.getPublic(), caKeys.getPrivate(), true);
            Files.write(keyFile.toPath(), pem(caKeys.getPrivate()).getBytes(StandardCharsets.UTF_8));
            Files.write(certFile.toPath(), pem(caCert).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A new key pair and a certificate for it, signed by this CA. */
    Identity issue(String commonName, String mspId) throws Exception {
        KeyPair keys = newKeys();
        return new Identity(keys.getPrivate(), issue(commonName, keys.getPublic()), mspId);
    }

    X509Certificate issue(String commonName, PublicKey key) throws Exception {
        X500Name issuer = new JcaX509CertificateHolder(caCert).getSubject();
        // The subject holds only the common name, with no OU or attribute extension. Fabric CA
        // certificates also carry OUs for the identity type and affiliation, and by default an
        // attribute extension.
        return build(issuer, new X500Name("CN=" + commonName), key, caKeys.getPrivate(), false);
    }

    /** Signs a PKCS#10 request (PEM) for the enrolled id. */
    X509Certificate signCsr(String csrPem, String enrollmentId) throws Exception {
        try (PEMParser parser = new PEMParser(new StringReader(csrPem))) {
            PKCS10CertificationRequest csr = (PKCS10CertificationRequest) parser.readObject();
            // Only the request's public key is used. Its subject and its own signature are not
            // checked, whereas Fabric CA verifies the request's signature.
            return issue(enrollmentId, new JcaPEMKeyConverter().getPublicKey(csr.getSubjectPublicKeyInfo()));
        }
    }

    /** True when the certificate was signed by this CA. */
    boolean issued(X509Certificate cert) {
        try {
            cert.verify(caKeys.getPublic());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    static byte[] sign(PrivateKey key, byte[] data) {
        try {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(key);
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String pem(Object object) {
        try (StringWriter out = new StringWriter(); JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(object instanceof PrivateKey ? new JcaPKCS8Generator((PrivateKey) object, null) : object);
            writer.flush();
            return out.toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static KeyPair newKeys() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
        return generator.generateKeyPair();
    }

    private static X509Certificate build(X500Name issuer, X500Name subject, PublicKey key, PrivateKey signer,
                                         boolean ca) throws Exception {
        long now = System.currentTimeMillis();
        // Every certificate, CA or not, is valid from one day back for ten years. Fabric CA's
        // default profile gives enrollment certificates one year.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer,
                new BigInteger(64, RANDOM), new Date(now - 86_400_000L), new Date(now + 10 * 365 * 86_400_000L),
                subject, key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(ca
                ? KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature : KeyUsage.digitalSignature));
        return new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
    }
}
