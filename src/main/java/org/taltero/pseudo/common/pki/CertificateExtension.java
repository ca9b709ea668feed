package org.taltero.pseudo.common.pki;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * A certificate extension for a certificate request: its OID, criticality and value.
 */
public class CertificateExtension {

    private final ASN1ObjectIdentifier oid;

    private final boolean critical;

    private final ASN1Encodable value;

    /**
     * Constructor
     * 
     * @param oid the extension OID
     * @param critical whether the extension is critical
     * @param value the extension value
     */
    public CertificateExtension(ASN1ObjectIdentifier oid, boolean critical, ASN1Encodable value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }

    public ASN1ObjectIdentifier getOID() {
        return oid;
    }

    public boolean isCritical() {
        return critical;
    }

    public ASN1Encodable getValue() {
        return value;
    }

    @Override
    public String toString() {
        return oid + (critical ? " (critical)" : "");
    }
}
