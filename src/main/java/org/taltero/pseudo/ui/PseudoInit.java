package org.taltero.pseudo.ui;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.taltero.pseudo.common.log.LogbackLoggingService;
import org.taltero.pseudo.common.pki.Certificate;
import org.taltero.pseudo.common.pki.CertificateKeys;
import org.taltero.pseudo.common.util.Util;
import org.taltero.pseudo.ui.client.PseudoServiceClient;
import org.taltero.pseudo.ui.client.PseudoServiceClientException;
import org.taltero.pseudo.ui.client.message.CertInfoResponse;
import org.taltero.pseudo.ui.client.message.CertResponse;
import org.taltero.pseudo.ui.util.PasswordReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base client to generate Certificates for the pseudonymity service.
 * 
 *
 */
public class PseudoInit {
    
    /**
     * Used when --keysize is not given. Any size below MINIMUM_KEYSIZE is rejected in
     * parseCommandLineOptions.
     */
    private static final int DEFAULT_KEYSIZE  = 2048;
    private static final int MINIMUM_KEYSIZE  = 2048;

    /**
     * Appended directly to the prefix with no separator, so the default prefix yields
     * pseudocert.pem and pseudokey.pem.
     */
    private static final String PSEUDO_CERTIFICATE_FILE_POSTFIX = "cert.pem";
    private static final String PSEUDO_PRIVATE_KEY_FILE_POSTFIX = "key.pem";
    private static final String DEFAULT_FILE_PREFIX = "pseudo";
    private static final String DEFAULT_STORE_DIRECTORY = ".globus";
    
    
    private static final Logger log = LoggerFactory.getLogger(PseudoInit.class);
   
    /**
     * Set in main only after login succeeds. Its private key is the last thing written, to
     * m_keyfile.
     */
    private CertificateKeys m_certificateKeys = null;
    
    private URL m_serviceUrl = null;
    
    // Defaults
    private int     m_keySize = -1;
    
    // Required
    private char[]  m_keyPassword   = null;
    /**
     * main fills in the default before parsing, so --proxyfile overrides it and the help text can
     * show it.
     */
    private String  m_proxyFile     = null;
    
    /**
     * checkStoreDirectory creates both files empty during parsing, before any service call.
     */
    private File    m_keyfile       = null;
    private File    m_certfile      = null;
    
    private boolean m_verbose       = false;
    private String  m_truststore    = null;
    private String  m_truststorePwd = null;
    /**
     * Used only when no truststore is given; --cadir replaces it.
     */
    private String  m_caDirectory   = "/etc/grid-security/certificates";
    private boolean m_checkCrl      = true;
    
    /**
     * Protected constructor to force clients to use the static main method.
     */
    protected PseudoInit() { }
    
    /**
     * The client main method.
     * 
     * @param args array of the command line arguments
     */
    public static void main(String[] args) {
      // Initialize the logging system with the default logging configuration file
      new LogbackLoggingService("/opt/taltero/pseudoclient/logging.xml");
                
      // Print the greeting
      System.out.println("pseudo-cert-request: " +
                         PseudoInit.class.getName() + " - " +
                         PseudoClientVersion.COPYRIGHT);
      System.out.println();
      
      // Dump the arguments to the log
      String cmdLine = "";
      // Each argument is followed by a space, so the logged line ends with one. The values of the
      // password options -k and -b are logged as ****.
      String passwordOption = "-[hvVn]*[kb]|--(keyp|truststoreP)\\w*";
      for (int i = 0; i < args.length; i++) {
          cmdLine += (i > 0 && args[i - 1].matches(passwordOption) ? "****"
                  : args[i].replaceFirst("^(-[hvVn]*[kb]|--(keyp|truststoreP)\\w*=).+", "$1****")) + " ";
      }
      log.info("Program started with the following arguments: " + cmdLine);
      
      // Create a new client object
      PseudoInit client = new PseudoInit();
      
      // Get the environment variables
      String userHome = System.getProperty("user.home");
      String separator = System.getProperty("file.separator");
      // This is a JVM system property, not an environment variable. Without it the default proxy
      // name has no uid and is relative to the working directory.
      String userUid = System.getProperty("userid");
      
      // Generate the defaults
      String defaultDir = userHome + separator + DEFAULT_STORE_DIRECTORY;
      if (userUid != null) {
          // For example, userid 500 with "/" as separator gives /tmp/x509up_u500.
          client.m_proxyFile = separator + "tmp" + separator + "x509up_u" + userUid;
                  
      } else {
          client.m_proxyFile = "x509up_u";
      }

      // Get the command line options
      Options options = createCommandLineOptions(defaultDir, client.m_proxyFile);
      
      // Parse the command line
      client.parseCommandLineOptions(options, args, defaultDir);
      
      // Try to login
      if (client.m_verbose) {
          // No newline here. The matching " ok" finishes the line once the step succeeds.
          System.out.print("Connecting to the pseudonymity service ...");
      }
      
      // Create the service client
      CertInfoResponse certInfo = null;
      PseudoServiceClient serviceClient = null;
      
      // A truststore is only ever set together with its password, because parsing exits when -a
      // comes without -b.
      if (client.m_truststore == null) {
          serviceClient = new PseudoServiceClient(client.m_proxyFile, client.m_caDirectory, client.m_checkCrl);
      } else {
          serviceClient = new PseudoServiceClient(client.m_proxyFile, client.m_truststore, client.m_truststorePwd, client.m_checkCrl);
      }
      
      // Login on the service      
      try {
          // errorExit never returns, so certInfo is non-null after this block.
          certInfo = serviceClient.login(client.m_serviceUrl);
      } catch (Exception e) {
          errorExit("Error while connecting pseudonymity service!", e, client.m_verbose);
      }
      
      if (client.m_verbose) {
          System.out.println(" ok");
      }
      
      // Generate a new key pair
      if (client.m_verbose) {
          System.out.print("Generating a public/private keypair (" + client.m_keySize + " bit) ...");
      }
  
      try {
          // Keys are generated only after a successful login, so an unreachable service costs no
          // key generation.
          client.m_certificateKeys = new CertificateKeys(client.m_keySize, client.m_keyPassword);
      } catch (GeneralSecurityException e) {
          errorExit("unable to generate a certificate request!", e, client.m_verbose);
      }
      
      if (client.m_verbose) {
          System.out.println(" ok");
      }      
      
      if (client.m_verbose) {
          System.out.print("Submitting the certificate request ...");
      }
      
      // Generate a CSR from the certInfo and the generated certificateKeys
      // and get a response to the csr
      CertResponse certResponse = null;
      try {
          // The request goes to the endpoint named in the login response, not to the --url
          // address.
          URL endpoint = new URL(certInfo.getServiceEndpoint());
                    
          certResponse = serviceClient.sendCertRequest(certInfo.generateCSR(client.m_certificateKeys), 
                  endpoint, certInfo.getAuthorizationToken());
          
      } catch (Exception e) {
          errorExit("could not request a certificate from the service!", e, client.m_verbose);
      } 
        
      if (client.m_verbose) {
          System.out.println(" ok");
      }

      // Read back the certificate
      Certificate certificate = null;
      // The certificate is written before the private key. If this step fails, the key file stays
      // empty, and empty files are accepted on the next run.
      try {
          // Get the stored X509 certificate
          certificate = certResponse.getCertificate();
          
          // Try to store the certificate
          certificate.storePEM(client.m_certfile);
          
      } catch (PseudoServiceClientException e) {
          errorExit("Could not read the certificate from the response!", e, client.m_verbose);
      } catch (IOException e) {
          errorExit("Unable to save the certificate!", e, client.m_verbose);
      }
      
      try {
          client.m_certificateKeys.storePEMPrivate(client.m_keyfile);
      } catch (IOException e) {
          errorExit("Unable to save the private key!", e, client.m_verbose);
      }
      
      // If we go that far, everything is fine
      System.out.println();
      System.out.println("Pseudo certificate (" + 
              client.m_certfile.getAbsolutePath() + ") expires on '" +
              certificate.getCertificate().getNotAfter() + "'.");
      // Explicit exit status 0 on success; every failure path exits with 1.
      System.exit(0);
    }
        
    /**
     * Parses the command line and sets the members
     * 
     * @param options the options to parse
     * @param args the command line arguments
     */
    private void parseCommandLineOptions(Options options, String []args, String 
            defaultDir) {
        // Create the parser
        CommandLineParser parser = new PosixParser();
        
        // Parse the command line arguments
        CommandLine cmd = null;
        try {
            // On a parse error the process exits, so cmd is non-null below.
            cmd = parser.parse(options, args);
        } catch (ParseException e) {
            System.err.println("ERROR: " + e.getMessage());
            printHelp(options);
            System.exit(1);
            
        }
        
        // Option processing
        
        // Version only
        if (cmd.hasOption('V')) {
            // Checked before --url and the store directory, so -V works without other options and
            // creates no files.
            System.out.println("Version: " + PseudoClientVersion.getVersion());
            System.exit(0);
        }

        // Help
        if (cmd.hasOption('h')) {
            printHelp(options);
            // Help exits with status 1, the same as errors.
            System.exit(1);
        }
        
        // Verbose
        if (cmd.hasOption('v')) {
            m_verbose = true;
        }
        
        // Truststore
        if (cmd.hasOption('a')) {
            // --truststore also requires -b. Without it, usage is printed and the process exits.
            m_truststore = cmd.getOptionValue('a');
            // Check if the pwd was set too
            if (cmd.hasOption('b')) {
                m_truststorePwd = cmd.getOptionValue('b');
            } else {
                System.err.println("ERROR: --truststorepwd must also be defined with --truststore option!");
                printHelp(options);
                System.exit(1);
            }
        }
        
        // NO CRL check
        if (cmd.hasOption('n')) {
            // Only disables CRL checking of the service certificate. The flag is passed to either
            // client constructor.
            m_checkCrl = false;
        }
        
        // Look for a cadir
        if (cmd.hasOption('c')) {
            m_caDirectory = cmd.getOptionValue('c');
        }
        
        //
        // Host url
        //
        String serviceUrlStr = null;
        
        if (cmd.hasOption('u')) {
            serviceUrlStr = cmd.getOptionValue('u');
            if (serviceUrlStr == null) {
                errorExit("--url: empty pseudonymity service url");
            } else {
                try {
                    m_serviceUrl = new URL(serviceUrlStr);
                } catch (MalformedURLException e) {
                    errorExit("--url: " + e);
                }
                
                // Check for https in the url
                if (!m_serviceUrl.getProtocol().equals("https")) {
                    errorExit("pseudonymity service protocol (" + m_serviceUrl.getProtocol() +
                            ") must be https!");
                }
            }
        } else {
            // --url is mandatory. Without it the process exits before any file is created.
            errorExit (" mandatory option --url <service-url> is missing");
        }
        
        // Debug
        log.debug("ServiceUrl: " + m_serviceUrl);
        // Verbose
        if (m_verbose) {
            System.out.println("ServiceUrl: " + m_serviceUrl);
        }
        
        //
        // Prefix
        //
        String userPrefix = null;
        
        // The prefix is not separated from the postfix, so "my" gives mycert.pem and mykey.pem.
        if (cmd.hasOption('P')) {
            userPrefix = cmd.getOptionValue('P');
            if (userPrefix == null) {
                errorExit("--prefix: empty prefix");
            }
            // Verbose
            if (m_verbose) {
                System.out.println("Prefix: " + userPrefix);
            }
        } else {
            // Use default
            userPrefix = DEFAULT_FILE_PREFIX;
        }
        
        //
        // Store directory
        //
        String storeDirectory = null;
        
        if (cmd.hasOption('D')) {
            storeDirectory = cmd.getOptionValue('D');
            if (storeDirectory == null) {
                errorExit("--storedir: empty store dirname");
            }
            // Verbose
            if (m_verbose) {
                System.out.println("Store Directory: " + storeDirectory);
            }
            
        } else {
            // Use default
            storeDirectory = defaultDir;
        }
        
        // Check here if the certfile and keyfile already exist!
        checkStoreDirectory(storeDirectory, userPrefix);
        
        //
        // Keysize
        //
        if (cmd.hasOption('s')) {
            // Keysize and password are handled after the store check, so the empty output files
            // already exist at this point.
            try {
                m_keySize = Integer.parseInt(cmd.getOptionValue('s'));
            } catch (NumberFormatException e) {
                errorExit("--keysize <size>, invalid keysize (" + e.getMessage() + ")");
            }
        } else {
            m_keySize = DEFAULT_KEYSIZE;
        }

        // Only a lower bound is enforced; there is no upper limit.
        if (m_keySize < MINIMUM_KEYSIZE) {
            errorExit("--keysize <size>, invalid keysize (minimum " 
                      + MINIMUM_KEYSIZE + ")");
        }
        
        
        //
        // Key Password
        //
        if (cmd.hasOption('k')) {
            // Taken as given, with no retype check.
            m_keyPassword = cmd.getOptionValue('k').toCharArray();
            if (m_verbose) {
                System.out.println("Private key password given in the arguments");
            }
            
        } else {
            
            // Read the password
            boolean match = false;
            // Repeats until both entries match. An IOException is logged and the prompt starts
            // again.
            while (!match) {
                try {
                    
                    // Get the key password
                    m_keyPassword = PasswordReader.getPassword(System.in, "New Key Password: ");

                    // Get the same password
                    char[] retype = PasswordReader.getPassword(System.in, "Retype: ");

                    // Match them
                    if (Util.matchCharArrays(m_keyPassword, retype)) {
                        match = true;
                    } else {
                        System.out.println("Passwords didn't match!");
                    }
                    
                } catch (IOException e) {
                    log.error("IOException caught!", e);
                }
            }
        }
        // If we don't get the key password, print the help
        if (m_keyPassword == null) {
            // Without a password no key file can be written, so usage is printed and the process
            // exits with 1.
            printHelp(options);
            System.exit(1);
        }
        
        //
        // Proxy file
        //
        if (cmd.hasOption('p')) {
            // Overrides the default computed in main.
            m_proxyFile = cmd.getOptionValue('p');
            if (m_proxyFile == null) {
                errorExit("--proxyfile: empty proxy filename");
            }
        }
        // verbose
        if (m_verbose) {
            System.out.println("Proxy Filename: " + m_proxyFile);
        }
    }

    /**
     * Checks if the store directory is writable.
     * 
     * @param storeDirectory the directory to test
     * @param prefix the prefix for the file names
     */
    private void checkStoreDirectory(String storeDirectory, String prefix) {
        // Check for the directory
        File directory = new File(storeDirectory);
        // The directory is never created here; it must already exist.
        if (!directory.isDirectory()) {
            errorExit("directory ( " + storeDirectory + ") does not exist!");
        }
        
        // Put the prefix to the beginning of the file names
        prefix = storeDirectory + System.getProperty("file.separator") + prefix;
        
        // Compose the postfixes and try creating the files
        String certFilename = prefix + PSEUDO_CERTIFICATE_FILE_POSTFIX;
        String keyFilename = prefix + PSEUDO_PRIVATE_KEY_FILE_POSTFIX;
        
        // Create the certificate file
        m_certfile = new File(certFilename);
        try {
            // createNewFile returns false for an existing file. An existing empty file, such as
            // one left by a failed run, is reused; only a non-empty file stops the run.
            if (!m_certfile.createNewFile() && m_certfile.length() > 0) {
                errorExit("certificate file (" + certFilename + ") already exists!");
            }
        } catch (IOException e) {
            // Passing false keeps the stack trace off the console even in verbose mode; the log
            // still gets it.
            errorExit("unable to create certfile (" + certFilename + "), check permissions.", e, false);
        }
        
        // Create the key file
        m_keyfile = new File(keyFilename);
        try {
            if (!m_keyfile.createNewFile() && m_keyfile.length() > 0) {
                errorExit("private key file (" + keyFilename + ") already exists!");
            }
        } catch (IOException e) {
            errorExit("unable to create keyfile (" + keyFilename + "), check permissions.", e, false);
        }
    }

    /**
     * Create the command line options
     * 
     * @param defaultDir the default directory
     * @param defaultProxy the default proxy filename
     * @return the Options defined in this class
     */
    private static Options createCommandLineOptions(String defaultDir, String defaultProxy) {
        // Standards
        Option help = new Option("h", "help", false, "this help");
        Option verbose = new Option("v", "verbose", false, "verbose");
        Option version = new Option("V", "version", false, "shows the version");
        
        // Keysize
        Option keysize = new Option("s", "keysize", true, "private key size (default: " + 
                DEFAULT_KEYSIZE + ")");
        keysize.setArgName("size");
        
        // Password
        Option keypassword = new Option("k", "keypass", true, "private key password");
        keypassword.setArgName("password");
        
        // File prefix
        Option prefix = new Option("P", "prefix", true, "optional pseudocert.pem and " +
                "pseudokey.pem filename prefix");
        prefix.setArgName("prefix");
        
        // Store directory
        Option storedir = new Option("D", "storedir", true, "absolute pathname to the store directory (default: " + 
                defaultDir + ")");
        storedir.setArgName("directory");
        
        // Proxy filename
        Option proxyFile = new Option("p", "proxyfile", true, "absolute pathname to the proxy file (default: " + 
                defaultProxy + ")");
        proxyFile.setArgName("filename");
        
        // Host
        Option host = new Option ("u", "url", true, "pseudonymity service url");
        host.setArgName("service-url");
        
        // Truststore file
        Option truststoreFile = new Option("a", "truststore", true, "absolute pathname to the truststore");
        truststoreFile.setArgName("filename");
        
        // Truststore pwd
        Option truststorePwd = new Option("b", "truststorePwd", true, "truststore password");
        truststorePwd.setArgName("password");
        
        // CA Directory
        Option caDirectory = new Option ("c", "cadir", true, "directory for the CA files (default: /etc/grid-security/certificates)");
        caDirectory.setArgName("directory");
        
        // No CRL check
        Option noCrl = new Option ("n", "nocrl", false, "ignore CRL check of the service certificate");
        
        // An option must be registered here for the parser to recognise it and for printHelp to
        // list it.
        Options options = new Options();
        options.addOption(help);
        options.addOption(verbose);
        options.addOption(version);
        options.addOption(keysize);
        options.addOption(keypassword);
        options.addOption(prefix);
        options.addOption(storedir);
        options.addOption(proxyFile);
        options.addOption(host);
        options.addOption(truststoreFile);
        options.addOption(caDirectory);
        options.addOption(noCrl);
        options.addOption(truststorePwd);
        
        return options;
    }

    /**
     * Just the help output function
     * 
     * @param options the options to print
     */
    private static void printHelp(Options options) {
        HelpFormatter help = new HelpFormatter();
        help.printHelp("pseudo-cert-request --url <service-url> [options]", options);
    }

    /**
     * Writes an error message and exits the client
     * 
     * @param message the message to print out
     */
    private static void errorExit(String message) {
        // There is no exception to report, so only the message is printed and logged.
        errorExit(message, null, false);
    }

    /**
     * Writes an error message and exits the client
     * 
     * @param message the message to print out
     */
    private static void errorExit(String message, Exception e, boolean verbose) {
        // Always ends the JVM with status 1. Callers rely on it never returning, for example when
        // m_serviceUrl is read after a failed URL parse.
        System.err.println("ERROR: " + message);
        
        if (e == null) {
            log.error(message);
        } else {
            log.error(message, e);
            if (verbose) {
                // The stack trace goes to the console only in verbose mode; the log always holds
                // the exception.
                e.printStackTrace();
            }
        }
        
        System.exit(1);
    }
}
