/*
 * Tests the pki classes together: extension building from names and comma-separated values,
 * request signing with a generated key pair, and the encrypted private-key file. Requests are
 * parsed back from their PEM text with PEMParser to check the subject, signature and requested
 * extensions. The stored key is read back through readKey to prove it opens only with its own
 * password.
 */
package org.taltero.pseudo.common.pki;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.security.PrivateKey;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The extensions, the certificate request and the stored private key.
 */
public class PkiTest {

    /**
     * Reads an encrypted private key file back with a password.
     */
    public static PrivateKey readKey(File file, String password) throws Exception {
        try (PEMParser parser = new PEMParser(new FileReader(file))) {
            // The cast holds because storePEMPrivate writes the key in encrypted OpenSSL form,
            // which PEMParser returns as an encrypted key pair.
            PEMEncryptedKeyPair encrypted = (PEMEncryptedKeyPair) parser.readObject();
            // A wrong password makes decryption or key parsing fail, so callers can only expect
            // some exception, not a particular one.
            return new JcaPEMKeyConverter().getPrivateKey(encrypted.decryptKeyPair(
                    new JcePEMDecryptorProviderBuilder().setProvider(new BouncyCastleProvider())
                            .build(password.toCharArray())).getPrivateKeyInfo());
        }
    }

    @Test
    public void extensionsByName() {
        // The space after the comma checks that each value is trimmed before lookup.
        CertificateExtension keyUsage = CertificateExtensionFactory.createCertificateExtension(
                "KeyUsage", "DigitalSignature, KeyEncipherment", true);
        assertEquals("2.5.29.15", keyUsage.getOID().toString());
        assertTrue(keyUsage.isCritical());
        // The expected value ORs the same flag bits that the factory ORs one by one, so equal
        // KeyUsage objects mean every listed usage was set.
        assertEquals(new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment),
                keyUsage.getValue());
        CertificateExtension extendedKeyUsage = CertificateExtensionFactory
                .createCertificateExtension("ExtendedKeyUsage", "ClientAuth,EmailProtection", false);
        assertEquals("2.5.29.37", extendedKeyUsage.getOID().toString());
        // The purposes are expected in the order they were listed.
        assertEquals(new ExtendedKeyUsage(new KeyPurposeId[] { KeyPurposeId.id_kp_clientAuth,
            KeyPurposeId.id_kp_emailProtection }), extendedKeyUsage.getValue());
        assertEquals("2.5.29.32", CertificateExtensionFactory.createCertificateExtension(
                "CertificatePolicies", "1.3.6.1.4.1.99999.1", false).getOID().toString());

        // A name outside the three known extensions is rejected.
        assertThrows(IllegalArgumentException.class, () -> CertificateExtensionFactory
                .createCertificateExtension("SubjectAltName", "ClientAuth", false));
        // A valid value of another extension still fails, since each name looks only in its own
        // table.
        assertThrows(IllegalArgumentException.class, () -> CertificateExtensionFactory
                .createCertificateExtension("KeyUsage", "ClientAuth", false));
    }

    @Test
    public void requestHoldsSubjectAndExtensions() throws Exception {
        CertificateKeys keys = new CertificateKeys(1024, "pw".toCharArray());
        CertificateRequest request = new CertificateRequest(keys, "CN=abc,O=Pseudonyms", List.of(
                CertificateExtensionFactory.createCertificateExtension("KeyUsage", "DigitalSignature", true),
                CertificateExtensionFactory.createCertificateExtension("ExtendedKeyUsage", "ClientAuth", false)));
        PKCS10CertificationRequest csr = (PKCS10CertificationRequest) new PEMParser(
                new StringReader(request.getPEM())).readObject();
        // Comparing principals rather than strings lets equivalent encodings of the subject match.
        assertEquals(new X500Principal("CN=abc,O=Pseudonyms"),
                new X500Principal(csr.getSubject().getEncoded()));
        // Checking with the request's own public key shows it was signed by the matching private
        // key.
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder()
                .build(csr.getSubjectPublicKeyInfo())));
        Extensions extensions = csr.getRequestedExtensions();
        assertTrue(extensions.getExtension(Extension.keyUsage).isCritical());
        // Both extensions arrive inside the single extension-request attribute.
        assertEquals(2, extensions.getExtensionOIDs().length);

        PKCS10CertificationRequest plain = (PKCS10CertificationRequest) new PEMParser(new StringReader(
                new CertificateRequest(keys, "CN=abc", null).getPEM())).readObject();
        // With null extensions no attribute is added at all.
        assertEquals(0, plain.getAttributes().length);
    }

    @Test
    public void privateKeyNeedsItsPassword(@TempDir File dir) throws Exception {
        CertificateKeys keys = new CertificateKeys(1024, "right".toCharArray());
        File file = new File(dir, "key.pem");
        keys.storePEMPrivate(file);
        // The decrypted key must encode exactly as the generated one.
        assertArrayEquals(keys.getKeyPair().getPrivate().getEncoded(),
                readKey(file, "right").getEncoded());
        assertThrows(Exception.class, () -> readKey(file, "wrong"));
    }
}
