/*
 * Runs the whole request through PseudoInitTest.run against one PseudoServiceStub, built once in
 * the class's temp folder and shared by every test. request adds the service's login URL, proxy
 * file, a fresh store directory and key password "secret" to each test's trust options. It checks
 * the exit status and output, and on failure checks that nothing was stored. checkFiles parses the
 * stored certificate and key and returns the key size so tests can check -s.
 */
package org.taltero.pseudo.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.taltero.pseudo.common.pki.PkiTest;
import org.taltero.pseudo.stub.PseudoServiceStub;

/**
 * The whole certificate request against the service stand-in, in each trust mode.
 */
public class PseudoRequestTest {

    /**
     * A static folder is shared by all tests, so the service's CA directory, truststore and proxy
     * file stay in place for each run.
     */
    @TempDir
    static File folder;

    static PseudoServiceStub service;

    @BeforeAll
    static void startService() throws Exception {
        // Port 0 lets the service pick a free port. loginUrl carries the chosen port.
        service = new PseudoServiceStub(folder, 0);
    }

    /**
     * Runs a request into a new store directory with the given trust options.
     */
    private static File request(int exit, String... options) throws Exception {
        // A new directory per call keeps one request's files from causing "already exists" in the
        // next.
        File store = Files.createTempDirectory(folder.toPath(), "store").toFile();
        String[] args = { "-u", service.loginUrl, "-p", service.proxyFile.getPath(),
            "-D", store.getPath(), "-k", "secret" };
        String[] all = new String[args.length + options.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(options, 0, all, args.length, options.length);
        PseudoInitTest.Result result = PseudoInitTest.run("", all);
        assertEquals(exit, result.exit(), result.output());
        if (exit != 0) {
            assertTrue(result.output().contains("ERROR: Error while connecting pseudonymity service!"));
            // File.length gives 0 for a missing file, so a sum of 0 means neither file holds any
            // data after a failed run.
            assertEquals(0, new File(store, "pseudocert.pem").length() + new File(store, "pseudokey.pem").length());
        } else {
            assertTrue(result.output().contains("Pseudo certificate ("));
        }
        return store;
    }

    /**
     * Checks the stored certificate and its key, and gives the key's size.
     */
    private static int checkFiles(File store, String prefix) throws Exception {
        X509Certificate certificate;
        try (FileInputStream in = new FileInputStream(new File(store, prefix + "cert.pem"))) {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        // The subject must be the pseudonym, ending with O=Pseudonyms. getName uses RFC 2253
        // order, so the issuer lists CN first.
        assertTrue(certificate.getSubjectX500Principal().getName().endsWith(",O=Pseudonyms"));
        assertEquals("CN=Stand-in CA,O=Pseudo Stand-in", certificate.getIssuerX500Principal().getName());
        assertTrue(certificate.getCriticalExtensionOIDs().contains("2.5.29.15"));
        assertTrue(certificate.getNonCriticalExtensionOIDs().containsAll(
                Set.of("2.5.29.37", "2.5.29.32")));
        // The key is read with "secret", the password given by -k in request.
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) PkiTest.readKey(new File(store, prefix + "key.pem"), "secret");
        // Equal moduli show the certificate was issued for the stored key.
        assertEquals(key.getModulus(), ((RSAPublicKey) certificate.getPublicKey()).getModulus());
        return key.getModulus().bitLength();
    }

    @Test
    public void caDirectory() throws Exception {
        // Without -P or -s, files use the prefix "pseudo" and the key has 2048 bits.
        assertEquals(2048, checkFiles(request(0, "-c", service.caDirectory.getPath()), "pseudo"));
    }

    @Test
    public void truststore() throws Exception {
        File store = request(0, "-a", service.truststore.getPath(), "-b", PseudoServiceStub.TRUSTSTORE_PASSWORD,
                "-P", "my", "-s", "3072");
        assertEquals(3072, checkFiles(store, "my"));
        // A wrong truststore password must end in the connection error, with no files written.
        request(1, "-a", service.truststore.getPath(), "-b", "wrong");
    }

    @Test
    public void crlRule() throws Exception {
        File noCrl = new File(folder, "nocrl");
        noCrl.mkdir();
        // Only the CA certificate is copied, without the pseudoca.r0 CRL. The run fails unless -n
        // is given. An empty directory still fails with -n, since no CA is there.
        Files.copy(new File(service.caDirectory, "pseudoca.0").toPath(), new File(noCrl, "pseudoca.0").toPath());
        request(1, "-c", noCrl.getPath());
        request(0, "-c", noCrl.getPath(), "-n");
        File noCa = new File(folder, "noca");
        noCa.mkdir();
        request(1, "-c", noCa.getPath(), "-n");
    }
}
