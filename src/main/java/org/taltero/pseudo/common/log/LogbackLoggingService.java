package org.taltero.pseudo.common.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.joran.spi.JoranException;

/**
 * Configures Logback from a configuration file.
 */
public class LogbackLoggingService {

    private static final Logger log = LoggerFactory.getLogger(LogbackLoggingService.class);

    /**
     * Configures Logback from the given file. When the file is missing or broken, Logback keeps
     * its default configuration.
     * 
     * @param file the Logback configuration file
     */
    public LogbackLoggingService(String file) {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        context.reset();
        try {
            configurator.doConfigure(file);
        } catch (JoranException e) {
            context.reset();
            try {
                new ContextInitializer(context).autoConfig();
            } catch (JoranException ignored) {
                // the default configuration is broken too: nothing left to fall back on
            }
            log.warn("Could not configure logging from {}: {}", file, e.getMessage());
        }
    }
}
