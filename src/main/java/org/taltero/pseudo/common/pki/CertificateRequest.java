package org.taltero.pseudo.common.pki;

import java.io.IOException;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * A PKCS#10 certificate request, signed SHA256withRSA with a {@link CertificateKeys} key pair.
 */
public class CertificateRequest {

    private final String pem;

    /**
     * Builds and signs the request.
     * 
     * @param keys the key pair of the request
     * @param subjectDN the subject, in RFC 2253 form
     * @param extensions the extensions to request, may be null or empty
     * @throws GeneralSecurityException if the request cannot be built or signed
     */
    public CertificateRequest(CertificateKeys keys, String subjectDN,
            List<CertificateExtension> extensions) throws GeneralSecurityException {
        PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(
                new X500Principal(subjectDN), keys.getKeyPair().getPublic());
        StringWriter out = new StringWriter();
        try {
            if (extensions != null && !extensions.isEmpty()) {
                ExtensionsGenerator generator = new ExtensionsGenerator();
                for (CertificateExtension extension : extensions) {
                    generator.addExtension(extension.getOID(), extension.isCritical(),
                            extension.getValue());
                }
                builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                        generator.generate());
            }
            try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
                writer.writeObject(builder.build(new JcaContentSignerBuilder("SHA256withRSA")
                        .build(keys.getKeyPair().getPrivate())));
            }
        } catch (IOException | OperatorCreationException e) {
            throw new GeneralSecurityException("Could not build the certificate request", e);
        }
        this.pem = out.toString();
    }

    /**
     * @return the request in PEM form
     */
    public String getPEM() {
        return pem;
    }
}
