package org.taltero.pseudo.ui.client.message;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.StreamedSource;

import org.apache.http.HttpResponse;
import org.taltero.pseudo.common.pki.Certificate;
import org.taltero.pseudo.ui.client.PseudoServiceClientException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The XML response to a certificate request: its Status and the issued Certificate in PEM.
 */
public class CertResponse {

    /** Logger object */
    private static final Logger log = LoggerFactory.getLogger(CertResponse.class);

    /** Status of the response */
    protected String status;

    /** The issued certificate in PEM */
    protected String certificate;

    /**
     * Constructor
     * 
     * @param httpResponse
     *            Response to parse
     * @throws PseudoServiceClientException
     *             if the response is empty or an error occurs while parsing it
     */
    public CertResponse(HttpResponse httpResponse) throws PseudoServiceClientException {
        if (httpResponse == null) {
            throw new PseudoServiceClientException(
                    "Error while parsing the response message: the response is empty!");
        }
        try (InputStream inputStream = httpResponse.getEntity().getContent()) {
            this.parseStream(inputStream);
        } catch (IOException e) {
            throw new PseudoServiceClientException(
                    "Error while parsing the response message!", e);
        }
        log.debug("Parsed the response: Status={}, Certificate={}", status, certificate);
    }

    /**
     * Reads the Status and Certificate elements of the stream.
     * 
     * @param inputStream
     *            Stream to parse
     * @throws IOException
     *             if the stream cannot be read or is not XML
     */
    protected void parseStream(InputStream inputStream) throws IOException {
        StreamedSource source = new StreamedSource(inputStream);
        // The PEM text must come as one segment
        source.setCoalescing(true);
        Iterator<Segment> iterator = source.iterator();
        if (!source.isXML()) {
            throw new IOException("The response is not a valid XML message!");
        }
        while (iterator.hasNext()) {
            String segmentStr = iterator.next().toString().trim();
            if (segmentStr.equals("<Status>")) {
                this.status = iterator.next().toString().trim();
            } else if (segmentStr.equals("<Certificate>")) {
                this.certificate = iterator.next().toString().trim();
            }
        }
    }

    /**
     * Gives the issued certificate.
     * 
     * @return the certificate of the response
     * @throws PseudoServiceClientException
     *             if the response holds no certificate or it does not parse
     */
    public Certificate getCertificate() throws PseudoServiceClientException {
        if (this.certificate == null) {
            throw new PseudoServiceClientException("The response holds no certificate!");
        }
        try {
            return new Certificate((X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(
                            this.certificate.getBytes(StandardCharsets.US_ASCII))));
        } catch (GeneralSecurityException e) {
            throw new PseudoServiceClientException("Could not parse the certificate!", e);
        }
    }
}
