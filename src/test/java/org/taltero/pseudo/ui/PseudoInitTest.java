/*
 * Runs PseudoInit's main in a new JVM for each case, writes the given text to its standard input
 * and returns its exit status with its merged console output. PseudoRequestTest also calls run.
 * The tests here never reach a working service. They check the version and help output, which
 * option errors are rejected, that passwords are masked in the log file, what happens when the
 * typed key passwords differ, and a failed connection to a closed port.
 */
package org.taltero.pseudo.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command line of pseudo-cert-request, run in a child JVM since main exits.
 */
public class PseudoInitTest {

    /** Exit status and console output of one run */
    record Result(int exit, String output) { }

    /**
     * Runs main with the given standard input and arguments.
     */
    static Result run(String input, String... args) throws Exception {
        // The child uses the test JVM's own java binary and class path, so it finds PseudoInit and
        // its libraries. The property points logback at logging.xml.
        List<String> command = new ArrayList<String>(List.of(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dlogback.configurationFile=logging.xml", PseudoInit.class.getName()));
        command.addAll(List.of(args));
        // Merging stderr into stdout leaves one stream to read to its end, so error messages show
        // up in output too.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing stdin after the write gives the child end of input, so a prompt that reads past
        // the given lines sees end of input instead of waiting.
        try (OutputStream in = process.getOutputStream()) {
            in.write(input.getBytes());
        }
        // The output is read to its end before waitFor, so the child never blocks on a full pipe
        // while the test waits for it.
        String output = new String(process.getInputStream().readAllBytes());
        return new Result(process.waitFor(), output);
    }

    @Test
    public void versionAndHelp() throws Exception {
        Result version = run("", "-V");
        assertEquals(0, version.exit());
        assertTrue(version.output().contains("Version: 1.1.1.0"));
        Result help = run("", "-h");
        // Help exits with status 1, like the errors, and is expected to list 13 option lines
        // starting with " -".
        assertEquals(1, help.exit());
        assertEquals(13, help.output().lines().filter(line -> line.startsWith(" -")).count());
    }

    @Test
    public void optionErrors(@TempDir File dir) throws Exception {
        // Port 1 on localhost is only a placeholder address: every case below expects an option
        // error, not a connection error.
        String url = "https://localhost:1/pseudo/login";
        String store = dir.getPath();
        File used = new File(dir, "used");
        used.mkdir();
        // A pseudocert.pem already in "used" sets up the "already exists" case for -D.
        Files.writeString(new File(used, "pseudocert.pem").toPath(), "x");
        // Each row is the text expected after "ERROR: ", then the arguments. For example, the
        // second row gives an http URL and expects "must be https", and the sixth gives -a without
        // its password.
        String[][] cases = {
            { "mandatory option --url", "-D", store, "-k", "pw" },
            { "must be https", "-u", "http://localhost/", "-D", store, "-k", "pw" },
            { "does not exist", "-u", url, "-D", store + "/missing", "-k", "pw" },
            { "already exists", "-u", url, "-D", used.getPath(), "-k", "pw" },
            { "invalid keysize", "-u", url, "-D", store, "-k", "pw", "-s", "1024" },
            { "--truststorepwd must", "-u", url, "-D", store, "-k", "pw", "-a", "ts.p12" },
            { "Unrecognized option", "-u", url, "-D", store, "-k", "pw", "--bogus" } };
        for (String[] errorCase : cases) {
            // Copying from index 1 drops the expected text, so only the arguments reach main.
            Result result = run("", Arrays.copyOfRange(errorCase, 1, errorCase.length));
            assertEquals(1, result.exit(), errorCase[0]);
            assertTrue(result.output().contains("ERROR: ") && result.output().contains(errorCase[0]),
                    result.output());
        }
    }

    @Test
    public void passwordsNotLogged(@TempDir File dir) throws Exception {
        // The nanoTime suffix makes both passwords unique to this run, so they can only appear in
        // the shared log file if this run wrote them.
        String keyPassword = "key" + System.nanoTime();
        String storePassword = "store" + System.nanoTime();
        // -vk joins -v and -k, and the store password uses the --name=value form. The expected log
        // line shows that both forms are masked with ****, even though the missing directory makes
        // the run fail.
        run("", "-u", "https://localhost:1/pseudo/login", "-D", dir.getPath() + "/missing",
                "-vk", keyPassword, "-a", "ts.p12", "--truststorePwd=" + storePassword);
        String log = Files.readString(new File(System.getProperty("java.io.tmpdir"),
                "pseudo-cert-request.log").toPath());
        assertTrue(log.contains("-vk **** -a ts.p12 --truststorePwd=****"), log);
        assertTrue(!log.contains(keyPassword) && !log.contains(storePassword));
    }

    @Test
    public void passwordAskedUntilEndOfInput(@TempDir File dir) throws Exception {
        // Without -k the tool asks for the key password. "one" and "two" differ, so the retype
        // fails. The next read hits end of input, and the run ends with usage and status 1.
        Result result = run("one\ntwo\n", "-u", "https://localhost:1/pseudo/login", "-D", dir.getPath());
        assertEquals(1, result.exit());
        assertTrue(result.output().contains("New Key Password: Retype: Passwords didn't match!"));
        assertTrue(result.output().contains("usage: pseudo-cert-request"));
    }

    @Test
    public void nothingListening(@TempDir File dir) throws Exception {
        int port;
        // Port 0 binds a free port. Closing the socket leaves that port with no listener for the
        // run.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // An existing -c directory lets the option checks pass, so the failure comes from the
        // connection.
        Result result = run("", "-u", "https://localhost:" + port + "/pseudo/login", "-D", dir.getPath(),
                "-k", "pw", "-c", dir.getPath());
        assertEquals(1, result.exit());
        assertTrue(result.output().contains("ERROR: Error while connecting pseudonymity service!"));
    }
}
