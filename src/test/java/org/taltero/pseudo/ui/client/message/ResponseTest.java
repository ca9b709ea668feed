/*
 * Builds in-memory Apache HTTP replies with given bodies and passes them to CertInfoResponse and
 * CertResponse. The tests check the fields parsed from a login reply, the exception for a body
 * that is not XML, and the exception from getCertificate on an error reply.
 */
package org.taltero.pseudo.ui.client.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.Test;
import org.taltero.pseudo.ui.client.PseudoServiceClientException;

/**
 * Parsing of the service replies.
 */
public class ResponseTest {

    /**
     * Every reply is status 200, so only the body decides what the parsers do.
     */
    private static HttpResponse response(String body) throws Exception {
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.setEntity(new StringEntity(body));
        return response;
    }

    @Test
    public void certInfoResponseFields() throws Exception {
        CertInfoResponse info = new CertInfoResponse(response(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PseudoLoginResponse>\n"
                + "<Status>Success</Status>\n<AuthorizationToken>t0k3n</AuthorizationToken>\n"
                + "<SubjectDN>CN=abc,O=Pseudonyms</SubjectDN>\n"
                + "<ServiceEndpoint>https://localhost:8443/pseudo/certificate</ServiceEndpoint>\n"
                + "<CertificatePolicy>\n"
                + "<CertificateExtension name=\"KeyUsage\" oid=\"2.5.29.15\" critical=\"true\">"
                + "DigitalSignature</CertificateExtension>\n"
                + "<CertificateExtension name=\"ExtendedKeyUsage\" oid=\"2.5.29.15\" critical=\"false\">"
                + "ClientAuth</CertificateExtension>\n"
                + "</CertificatePolicy>\n</PseudoLoginResponse>\n"));
        assertEquals("Success", info.getStatus());
        assertEquals("t0k3n", info.getAuthorizationToken());
        assertEquals("https://localhost:8443/pseudo/certificate", info.getServiceEndpoint());
        assertEquals(1, info.getCertificateExtensions().size());
        assertEquals("2.5.29.15", info.getCertificateExtensions().get(0).getOID().toString());

        // A reply that is not XML is refused, and its stream is still closed
        boolean[] closed = { false };
        // The entity is swapped for a stream whose close sets closed[0]. This shows whether the
        // constructor closes the body even when it throws.
        HttpResponse notXml = response("");
        notXml.setEntity(new InputStreamEntity(new ByteArrayInputStream("Status: Success".getBytes()) {
            @Override
            public void close() {
                closed[0] = true;
            }
        }));
        assertThrows(PseudoServiceClientException.class, () -> new CertInfoResponse(notXml));
        assertTrue(closed[0]);
    }

    @Test
    public void certResponseWithoutCertificate() throws Exception {
        // An Error reply with no Certificate element still parses. Only asking for the certificate
        // throws.
        CertResponse response = new CertResponse(response("<?xml version=\"1.0\"?>\n"
                + "<PseudoCertificateResponse>\n<Status>Error</Status>\n</PseudoCertificateResponse>\n"));
        assertThrows(PseudoServiceClientException.class, response::getCertificate);
    }
}
