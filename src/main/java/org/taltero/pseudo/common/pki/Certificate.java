package org.taltero.pseudo.common.pki;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.cert.X509Certificate;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

/**
 * An X.509 certificate that can be stored as PEM.
 */
public class Certificate {

    private final X509Certificate certificate;

    /**
     * Constructor
     * 
     * @param certificate the certificate
     */
    public Certificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * Writes the certificate as PEM.
     * 
     * @param file the file to write
     * @throws IOException if the file cannot be written
     */
    public void storePEM(File file) throws IOException {
        try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(file))) {
            writer.writeObject(certificate);
        }
    }
}
