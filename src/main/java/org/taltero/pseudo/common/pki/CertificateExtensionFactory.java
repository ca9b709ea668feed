package org.taltero.pseudo.common.pki;

import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;

/**
 * Builds the certificate extensions named in a certificate policy: KeyUsage, ExtendedKeyUsage
 * and CertificatePolicies, each from a comma-separated list of values.
 */
public final class CertificateExtensionFactory {

    private static final Map<String, Integer> KEY_USAGES = Map.of(
            "DigitalSignature", KeyUsage.digitalSignature,
            "NonRepudiation", KeyUsage.nonRepudiation,
            "KeyEncipherment", KeyUsage.keyEncipherment,
            "DataEncipherment", KeyUsage.dataEncipherment,
            "KeyAgreement", KeyUsage.keyAgreement,
            "KeyCertSign", KeyUsage.keyCertSign,
            "CRLSign", KeyUsage.cRLSign);

    private static final Map<String, KeyPurposeId> KEY_PURPOSES = Map.of(
            "ServerAuth", KeyPurposeId.id_kp_serverAuth,
            "ClientAuth", KeyPurposeId.id_kp_clientAuth,
            "CodeSigning", KeyPurposeId.id_kp_codeSigning,
            "EmailProtection", KeyPurposeId.id_kp_emailProtection);

    private CertificateExtensionFactory() { }

    /**
     * Creates the extension of the given name.
     * 
     * @param name KeyUsage, ExtendedKeyUsage or CertificatePolicies
     * @param value the comma-separated values
     * @param critical whether the extension is critical
     * @return the extension
     * @throws IllegalArgumentException for an unknown name or value
     */
    public static CertificateExtension createCertificateExtension(String name, String value,
            boolean critical) {
        String[] words = value.split(",");
        if ("KeyUsage".equals(name)) {
            int usage = 0;
            for (String word : words) {
                usage |= lookup(KEY_USAGES, word);
            }
            return new CertificateExtension(Extension.keyUsage, critical, new KeyUsage(usage));
        }
        if ("ExtendedKeyUsage".equals(name)) {
            KeyPurposeId[] purposes = new KeyPurposeId[words.length];
            for (int i = 0; i < words.length; i++) {
                purposes[i] = lookup(KEY_PURPOSES, words[i]);
            }
            return new CertificateExtension(Extension.extendedKeyUsage, critical,
                    new ExtendedKeyUsage(purposes));
        }
        if ("CertificatePolicies".equals(name)) {
            PolicyInformation[] policies = new PolicyInformation[words.length];
            for (int i = 0; i < words.length; i++) {
                policies[i] = new PolicyInformation(new ASN1ObjectIdentifier(words[i].trim()));
            }
            return new CertificateExtension(Extension.certificatePolicies, critical,
                    new CertificatePolicies(policies));
        }
        throw new IllegalArgumentException("Unknown certificate extension: " + name);
    }

    /**
     * Looks up one value of a list.
     */
    private static <T> T lookup(Map<String, T> values, String word) {
        T found = values.get(word.trim());
        if (found == null) {
            throw new IllegalArgumentException("Unknown certificate extension value: " + word);
        }
        return found;
    }
}
