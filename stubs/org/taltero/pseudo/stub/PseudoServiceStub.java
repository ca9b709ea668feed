/*
 * Stand-in for the pseudonymity service, which can't be had here. It makes a small PKI in a
 * folder (CA, CA directory with CRL, truststore, user proxy file, localhost certificate) and
 * serves the login and certificate steps of ../shared/PROTOCOL.md over HTTPS on localhost.
 */
package org.taltero.pseudo.stub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the pseudonymity service: its PKI and its HTTPS server.
 */
public class PseudoServiceStub {

    public static final String TRUSTSTORE_PASSWORD = "changeit";

    private static final long DAY = 24L * 3600 * 1000;

    private static final String POLICY = "<CertificatePolicy>\n"
            + "<CertificateExtension name=\"KeyUsage\" oid=\"2.5.29.15\" critical=\"true\">"
            + "DigitalSignature,KeyEncipherment</CertificateExtension>\n"
            + "<CertificateExtension name=\"ExtendedKeyUsage\" oid=\"2.5.29.37\" critical=\"false\">"
            + "ClientAuth</CertificateExtension>\n"
            + "<CertificateExtension name=\"CertificatePolicies\" oid=\"2.5.29.32\" critical=\"false\">"
            + "1.3.6.1.4.1.99999.1</CertificateExtension>\n</CertificatePolicy>\n";

    public final File caDirectory;
    public final File truststore;
    public final File proxyFile;
    public final String loginUrl;

    private final SecureRandom random = new SecureRandom();
    private final X500Name caName = new X500Name("O=Pseudo Stand-in,CN=Stand-in CA");
    private final KeyPair caKeys;
    private final X509Certificate ca;
    private final String endpoint;
    /** One-time tokens and the pseudonym given with each */
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

    /**
     * Makes the PKI in the folder and starts serving on localhost.
     * 
     * @param folder the folder for the PKI files
     * @param port the port, 0 for a free one
     * @throws Exception if the PKI or the server cannot be made
     */
    public PseudoServiceStub(File folder, int port) throws Exception {
        caDirectory = new File(folder, "certificates");
        caDirectory.mkdirs();
        caKeys = newKeys();
        ca = issue(caName, caName, caKeys.getPublic(), caKeys.getPrivate(), 30,
                new Extension(Extension.basicConstraints, true, new BasicConstraints(true).getEncoded()),
                new Extension(Extension.keyUsage, true,
                        new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign).getEncoded()));
        writePEM(new File(caDirectory, "pseudoca.0"), ca);
        File crl = new File(caDirectory, "pseudoca.r0");
        X509v2CRLBuilder crlBuilder = new X509v2CRLBuilder(caName, new Date());
        crlBuilder.setNextUpdate(new Date(System.currentTimeMillis() + 30 * DAY));
        writePEM(crl, new JcaX509CRLConverter().getCRL(crlBuilder.build(signer(caKeys.getPrivate()))));

        truststore = new File(folder, "truststore.p12");
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("ca", ca);
        try (OutputStream out = new FileOutputStream(truststore)) {
            trusted.store(out, TRUSTSTORE_PASSWORD.toCharArray());
        }

        // The user's certificate, and an RFC 3820 proxy certificate issued by the user's key
        String user = "O=Pseudo Stand-in,CN=Test User";
        KeyPair userKeys = newKeys();
        X509Certificate userCert = issue(caName, new X500Name(user), userKeys.getPublic(),
                caKeys.getPrivate(), 30);
        KeyPair proxyKeys = newKeys();
        BigInteger proxySerial = new BigInteger(31, random);
        Extension proxyCertInfo = new Extension(new ASN1ObjectIdentifier("1.3.6.1.5.5.7.1.14"), true,
                new DERSequence(new DERSequence(new ASN1ObjectIdentifier("1.3.6.1.5.5.7.21.1"))).getEncoded());
        X509Certificate proxy = issue(new X500Name(user), new X500Name(user + ",CN=" + proxySerial),
                proxyKeys.getPublic(), userKeys.getPrivate(), 1, proxyCertInfo);
        proxyFile = new File(folder, "x509up");
        writePEM(proxyFile, proxy, proxyKeys.getPrivate(), userCert);

        // The service's certificate, naming the CRL file as its distribution point
        KeyPair serverKeys = newKeys();
        GeneralNames crlName = new GeneralNames(new GeneralName(
                GeneralName.uniformResourceIdentifier, crl.getAbsoluteFile().toURI().toString()));
        X509Certificate serverCert = issue(caName, new X500Name("CN=localhost"),
                serverKeys.getPublic(), caKeys.getPrivate(), 30,
                new Extension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                    new GeneralName(GeneralName.dNSName, "localhost"),
                    new GeneralName(GeneralName.iPAddress, "127.0.0.1") }).getEncoded()),
                new Extension(Extension.extendedKeyUsage, false,
                        new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth).getEncoded()),
                new Extension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                    new DistributionPoint(new DistributionPointName(crlName), null, null) }).getEncoded()));

        KeyStore serverStore = KeyStore.getInstance("PKCS12");
        serverStore.load(null, null);
        serverStore.setKeyEntry("server", serverKeys.getPrivate(), new char[0],
                new X509Certificate[] { serverCert, ca });
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(serverStore, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), new TrustManager[] { new ClientTrust() }, null);

        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters parameters) {
                SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                ssl.setNeedClientAuth(true);
                parameters.setSSLParameters(ssl);
            }
        });
        server.createContext("/pseudo/login", this::login);
        server.createContext("/pseudo/certificate", this::certificate);
        server.start();
        String base = "https://localhost:" + server.getAddress().getPort() + "/pseudo/";
        loginUrl = base + "login";
        endpoint = base + "certificate";
    }

    /**
     * Starts the stand-in: java ... PseudoServiceStub folder port
     * 
     * @param args the folder and the port
     * @throws Exception if it cannot start
     */
    public static void main(String[] args) throws Exception {
        PseudoServiceStub stub = new PseudoServiceStub(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Pseudonymity service stand-in: " + stub.loginUrl);
        System.out.println("CA directory: " + stub.caDirectory.getAbsolutePath());
        System.out.println("Truststore: " + stub.truststore.getAbsolutePath()
                + " (password " + TRUSTSTORE_PASSWORD + ")");
        System.out.println("Proxy file: " + stub.proxyFile.getAbsolutePath());
    }

    /**
     * Login: a pseudonym derived from the identity that the CA issued, and a one-time token.
     */
    private void login(HttpExchange exchange) throws IOException {
        String body;
        int status = 200;
        try {
            X509Certificate identity = identity((HttpsExchange) exchange);
            String pseudonym = "CN=" + HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(identity.getEncoded()), 0, 12)
                    + ",O=Pseudonyms";
            byte[] token = new byte[16];
            random.nextBytes(token);
            String tokenStr = HexFormat.of().formatHex(token);
            tokens.put(tokenStr, pseudonym);
            body = "<Status>Success</Status>\n<AuthorizationToken>" + tokenStr
                    + "</AuthorizationToken>\n<SubjectDN>" + pseudonym + "</SubjectDN>\n<ServiceEndpoint>"
                    + endpoint + "</ServiceEndpoint>\n" + POLICY;
        } catch (Exception e) {
            status = 403;
            body = "<Status>Error</Status>\n";
        }
        reply(exchange, status, "PseudoLoginResponse", body);
    }

    /**
     * The client's chain must lead by its signatures to the CA; the certificate that the CA
     * issued is the identity.
     */
    private X509Certificate identity(HttpsExchange exchange) throws Exception {
        Certificate[] chain = exchange.getSSLSession().getPeerCertificates();
        for (int i = 0;; i++) {
            X509Certificate certificate = (X509Certificate) chain[i];
            if (certificate.getIssuerX500Principal().equals(ca.getSubjectX500Principal())) {
                certificate.verify(ca.getPublicKey());
                return certificate;
            }
            certificate.verify(chain[i + 1].getPublicKey());
        }
    }

    /**
     * Certificate: issues the request of a known token, with its pseudonym as subject.
     */
    private void certificate(HttpExchange exchange) throws IOException {
        String body;
        int status = 200;
        try {
            Map<String, String> form = new HashMap<String, String>();
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : request.split("&")) {
                String[] field = pair.split("=", 2);
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
            String pseudonym = tokens.remove(form.get("AuthorizationToken"));
            PKCS10CertificationRequest csr = (PKCS10CertificationRequest) new PEMParser(
                    new StringReader(form.get("CertificateSigningRequest"))).readObject();
            if (pseudonym == null
                    || !csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))
                    || !new X500Principal(csr.getSubject().getEncoded()).equals(new X500Principal(pseudonym))) {
                throw new IllegalArgumentException("refused");
            }
            Extensions requested = csr.getRequestedExtensions();
            ASN1ObjectIdentifier[] oids = requested == null ? new ASN1ObjectIdentifier[0]
                    : requested.getExtensionOIDs();
            Extension[] extensions = new Extension[oids.length];
            for (int i = 0; i < oids.length; i++) {
                extensions[i] = requested.getExtension(oids[i]);
            }
            X509Certificate issued = issue(caName, csr.getSubject(),
                    new JcaPEMKeyConverter().getPublicKey(csr.getSubjectPublicKeyInfo()),
                    caKeys.getPrivate(), 7, extensions);
            StringWriter pem = new StringWriter();
            try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
                writer.writeObject(issued);
            }
            body = "<Status>Success</Status>\n<Certificate>\n" + pem + "</Certificate>\n";
        } catch (Exception e) {
            status = 403;
            body = "<Status>Error</Status>\n";
        }
        reply(exchange, status, "PseudoCertificateResponse", body);
    }

    private static void reply(HttpExchange exchange, int status, String element, String body)
            throws IOException {
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + element + ">\n" + body
                + "</" + element + ">\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private KeyPair newKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static ContentSigner signer(PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(key);
    }

    private X509Certificate issue(X500Name issuer, X500Name subject, PublicKey key, PrivateKey signer,
            int days, Extension... extensions) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer,
                new BigInteger(64, random), new Date(now - 3600 * 1000), new Date(now + days * DAY),
                subject, key);
        for (Extension extension : extensions) {
            builder.addExtension(extension);
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer(signer)));
    }

    private static void writePEM(File file, Object... objects) throws IOException {
        try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(file))) {
            for (Object object : objects) {
                writer.writeObject(object);
            }
        }
    }

    /**
     * Takes any client chain in the handshake; login checks it, since a proxy chain does not
     * pass PKIX.
     */
    private class ClientTrust implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) { }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) { }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[] { ca };
        }
    }
}
