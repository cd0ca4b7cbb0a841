/*
 * Resolves the certificate field of a FileSignature for GraphQL. It looks up the Certificate whose
 * composite key is the signature's fingerprint and MSP, and returns null instead of failing when
 * no stored certificate matches.
 */
package ru.mivitix.flex.core.signature;

import com.coxautodev.graphql.tools.GraphQLResolver;

import java.util.Optional;

import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.entities.certificate.Certificate;
import ru.mivitix.flex.core.entities.certificate.CertificateRepository;

@Component
public class FileSignatureResolver implements GraphQLResolver<FileSignature> {

    private final CertificateRepository certificateRepository;

    public FileSignatureResolver(CertificateRepository certificateRepository) {
        this.certificateRepository = certificateRepository;
    }

    public Certificate getCertificate(final FileSignature fileSignature) {
        Optional<Certificate> certificate = certificateRepository.findById(new Certificate.CertificatePK(fileSignature.getCertFingerprint(), fileSignature.getMsp()));

        return certificate.orElse(null);
    }

}
