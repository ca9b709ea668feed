package org.taltero.pseudo.ui.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.taltero.pseudo.common.pki.CertificateRequest;
import org.taltero.pseudo.ui.client.message.CertInfoResponse;
import org.taltero.pseudo.ui.client.message.CertResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTPS client of the pseudonymity service. It authenticates with the user's proxy file and
 * trusts the service through a CA directory or a truststore.
 */
public class PseudoServiceClient {

    private static final Logger log = LoggerFactory.getLogger(PseudoServiceClient.class);

    private final String proxyFile;
    private final String caDirectory;
    private final String truststore;
    private final String truststorePwd;
    private final boolean checkCrl;

    /** Made at the first request, from the proxy file and the trusted CAs */
    private CloseableHttpClient httpClient = null;

    /**
     * Constructor for trust through a CA directory.
     * 
     * @param proxyFile the proxy file
     * @param caDirectory the directory of CA certificates (*.0) and CRLs (*.r0)
     * @param checkCrl whether the service certificate is checked against the CRLs
     */
    public PseudoServiceClient(String proxyFile, String caDirectory, boolean checkCrl) {
        this(proxyFile, caDirectory, null, null, checkCrl);
    }

    /**
     * Constructor for trust through a truststore.
     * 
     * @param proxyFile the proxy file
     * @param truststore the truststore file
     * @param truststorePwd the truststore password
     * @param checkCrl whether the service certificate is checked against the CRLs
     */
    public PseudoServiceClient(String proxyFile, String truststore, String truststorePwd,
            boolean checkCrl) {
        this(proxyFile, null, truststore, truststorePwd, checkCrl);
    }

    private PseudoServiceClient(String proxyFile, String caDirectory, String truststore,
            String truststorePwd, boolean checkCrl) {
        this.proxyFile = proxyFile;
        this.caDirectory = caDirectory;
        this.truststore = truststore;
        this.truststorePwd = truststorePwd;
        this.checkCrl = checkCrl;
    }

    /**
     * Logs in on the service.
     * 
     * @param url the login url
     * @return the subject, token, endpoint and policy of the reply
     * @throws IOException if the service cannot be reached or a file cannot be read
     * @throws GeneralSecurityException if the credentials or trusted CAs are unusable
     * @throws PseudoServiceClientException if the service refuses or the reply does not parse
     */
    public CertInfoResponse login(URL url)
            throws IOException, GeneralSecurityException, PseudoServiceClientException {
        return new CertInfoResponse(send(new HttpGet(url.toString())));
    }

    /**
     * Sends a certificate request to the service.
     * 
     * @param request the certificate request
     * @param endpoint the endpoint given at login
     * @param token the one-time token given at login
     * @return the reply holding the certificate
     * @throws IOException if the service cannot be reached or a file cannot be read
     * @throws GeneralSecurityException if the credentials or trusted CAs are unusable
     * @throws PseudoServiceClientException if the service refuses or the reply does not parse
     */
    public CertResponse sendCertRequest(CertificateRequest request, URL endpoint, String token)
            throws IOException, GeneralSecurityException, PseudoServiceClientException {
        HttpPost post = new HttpPost(endpoint.toString());
        List<NameValuePair> form = List.of(new BasicNameValuePair("AuthorizationToken", token),
                new BasicNameValuePair("CertificateSigningRequest", request.getPEM()));
        post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        return new CertResponse(send(post));
    }

    /**
     * Executes a request and gives its reply when its status is 200.
     */
    private HttpResponse send(HttpUriRequest request)
            throws IOException, GeneralSecurityException, PseudoServiceClientException {
        if (httpClient == null) {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(createKeyManagerFactory().getKeyManagers(),
                    createTrustManagerFactory().getTrustManagers(), null);
            httpClient = HttpClients.custom().setSSLContext(context).build();
        }
        log.debug("Sending {}", request.getRequestLine());
        HttpResponse response = httpClient.execute(request);
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new PseudoServiceClientException("The service refused the request: "
                    + response.getStatusLine());
        }
        return response;
    }

    /**
     * Reads the proxy file: its certificates, in their order, and its private key.
     */
    private KeyManagerFactory createKeyManagerFactory() throws IOException, GeneralSecurityException {
        List<X509Certificate> chain = new ArrayList<X509Certificate>();
        PrivateKey key = null;
        JcaPEMKeyConverter keyConverter = new JcaPEMKeyConverter();
        try (PEMParser parser = new PEMParser(new FileReader(proxyFile))) {
            for (Object object; (object = parser.readObject()) != null;) {
                if (object instanceof X509CertificateHolder) {
                    chain.add(new JcaX509CertificateConverter()
                            .getCertificate((X509CertificateHolder) object));
                } else if (object instanceof PEMKeyPair) {
                    key = keyConverter.getPrivateKey(((PEMKeyPair) object).getPrivateKeyInfo());
                } else if (object instanceof PrivateKeyInfo) {
                    key = keyConverter.getPrivateKey((PrivateKeyInfo) object);
                }
            }
        }
        if (key == null || chain.isEmpty()) {
            throw new GeneralSecurityException("No certificate or private key in " + proxyFile);
        }
        char[] password = new char[0];
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        keyStore.setKeyEntry("proxy", key, password, chain.toArray(new X509Certificate[0]));
        KeyManagerFactory factory = KeyManagerFactory
                .getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore, password);
        return factory;
    }

    /**
     * Trusts the CAs of the truststore, or those of the CA directory with its CRLs.
     */
    private TrustManagerFactory createTrustManagerFactory()
            throws IOException, GeneralSecurityException {
        PKIXBuilderParameters parameters;
        if (truststore != null) {
            KeyStore keyStore = KeyStore.getInstance(new File(truststore),
                    truststorePwd.toCharArray());
            parameters = new PKIXBuilderParameters(keyStore, new X509CertSelector());
            // CRLs come from the distribution points of the certificates
            System.setProperty("com.sun.security.enableCRLDP", "true");
        } else {
            File[] files = new File(caDirectory).listFiles();
            if (files == null) {
                throw new IOException("Cannot read the CA directory " + caDirectory);
            }
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
            List<CRL> crls = new ArrayList<CRL>();
            for (File file : files) {
                try (InputStream in = new FileInputStream(file)) {
                    if (file.getName().matches(".*\\.\\d+")) {
                        anchors.add(new TrustAnchor(
                                (X509Certificate) factory.generateCertificate(in), null));
                    } else if (file.getName().matches(".*\\.r\\d+")) {
                        crls.add(factory.generateCRL(in));
                    }
                }
            }
            parameters = new PKIXBuilderParameters(anchors, new X509CertSelector());
            parameters.addCertStore(CertStore.getInstance("Collection",
                    new CollectionCertStoreParameters(crls)));
        }
        parameters.setRevocationEnabled(checkCrl);
        TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX");
        factory.init(new CertPathTrustManagerParameters(parameters));
        return factory;
    }
}
