package org.taltero.pseudo.common.pki;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaMiscPEMGenerator;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;

/**
 * A new RSA key pair whose private key is stored encrypted with a password.
 */
public class CertificateKeys {

    private final KeyPair keyPair;

    private final char[] password;

    /**
     * Generates a new RSA key pair.
     * 
     * @param keySize the key size in bits
     * @param password the password that encrypts the stored private key
     * @throws GeneralSecurityException if the key pair cannot be generated
     */
    public CertificateKeys(int keySize, char[] password) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(keySize);
        this.keyPair = generator.generateKeyPair();
        this.password = password;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    /**
     * Writes the private key in OpenSSL's PEM form, encrypted with DES-EDE3-CBC.
     * 
     * @param file the file to write
     * @throws IOException if the file cannot be written
     */
    public void storePEMPrivate(File file) throws IOException {
        try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(file))) {
            writer.writeObject(new JcaMiscPEMGenerator(keyPair.getPrivate(),
                    new JcePEMEncryptorBuilder("DES-EDE3-CBC")
                            .setProvider(new BouncyCastleProvider()).build(password)));
        }
    }
}
