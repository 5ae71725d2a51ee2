package it.briveto.pisa.proxy.logger;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * InitLog
 * Sets up the java.util.logging output of the proxy: its loggers (package it.briveto.pisa) write to the console.
 */
public class InitLog {
    private static final Logger proxyLog = Logger.getLogger("it.briveto.pisa");

    public static synchronized void set() {
	for (Handler handler : proxyLog.getHandlers()) {
	    proxyLog.removeHandler(handler);
	}
	Handler console = new ConsoleHandler();
	console.setFormatter(new SimpleFormatter());
	proxyLog.addHandler(console);
	proxyLog.setUseParentHandlers(false);
    }
}
