/*
 * Builds one pooled Apache HttpClient when a request service is constructed and keeps the pool
 * tidy with a background monitor thread. createClient assigns the cm field as a side effect, and
 * the constructor then passes that same manager to the monitor, so the client must be created
 * before the monitor. Subclasses supply the get, post, put and delete calls and request signing on
 * top of the shared httpClient and settings service. shutdown closes the client first and then
 * stops the monitor.
 */
package com.quatatia.confluence.kb.request;

import com.quatatia.confluence.kb.settings.ZSettingsService;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

public abstract class ZRequestService {
	    
	/**
	 * Seconds, kept as text and parsed by getTimeoutInMillis: "60" becomes 60000 ms.
	 */
	public static final String DEFAULT_REQUEST_TIMEOUT = "60";
	protected Logger logger = Logger.getLogger(this.getClass());
	
	protected CloseableHttpClient httpClient;
	protected ZSettingsService zdSettings = null;
	private PoolingHttpClientConnectionManager cm;
	private ZIdleConnectionMonitorThread staleMonitor;
	
	/**
	 * Creates the pooled HTTP client and starts the monitor that cleans up its stale connections.
	 */
	
public ZRequestService(ZSettingsService zdSettings) {
		
		try {
			this.httpClient = createClient();
			
			// cm is non-null here only because createClient has just assigned it.
			this.staleMonitor = new ZIdleConnectionMonitorThread(cm);
			this.staleMonitor.start();
			// Waits up to one second for the thread to end; because the monitor loops until
			// shutdown is called, this normally returns after the full second and the thread keeps
			// running.
			this.staleMonitor.join(1000);
			
			logger.info("Starting Acme Stale Monitor...");
		} catch (Exception e) {
			// Any failure during client or monitor setup is printed and swallowed, so construction
			// still completes and zdSettings is still assigned below.
			e.printStackTrace();
		}
		this.zdSettings = zdSettings;
		
	}
	
protected CloseableHttpClient createClient() throws NoSuchAlgorithmException {

    logger.info("Creating Acme Pooling Connection Manager and Client...");
    
    
	cm = new PoolingHttpClientConnectionManager ( getRegistry() );
    
    
    // Increase max total connection to 200
    cm.setMaxTotal(200);
    // Increase default max connection per route to 100
    cm.setDefaultMaxPerRoute(100);
   
    //setting connection inactivity
    cm.setValidateAfterInactivity(200);
    
    	// One value serves as both the connect timeout and the socket read timeout.
    	Integer timeout = getTimeoutInMillis();
    	RequestConfig config = RequestConfig.custom()
	    		.setConnectTimeout(timeout)
	            .setSocketTimeout(timeout)
	            .build();
   
    // Honours a server "Keep-Alive: timeout=15" header by keeping the connection for 15 × 1000 =
    // 15000 ms; with no such header, or a non-numeric value, it falls back to 5000 ms.
    ConnectionKeepAliveStrategy myStrategy = new ConnectionKeepAliveStrategy() {

        @Override
        public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
        	HeaderElementIterator it = new BasicHeaderElementIterator(
            response.headerIterator("Keep-Alive"));
        	while (it.hasNext()) {
                HeaderElement he = it.nextElement();
                String param = he.getName();
                String value = he.getValue();
                // Parameter names are matched case-insensitively, and elements without a value are
                // skipped.
                if (value != null && param.equalsIgnoreCase("timeout")) {
                    try {
                        return Long.parseLong(value) * 1000;
                    } catch(NumberFormatException ignore) {
                    }
                }
            }
        	return 5 * 1000;
        }

	};
	    	// The connection manager passed here carries the socket factory registry, so the http
	    	// and https handling comes from getRegistry.
	    	return	HttpClients
    	        .custom()
    	        .useSystemProperties()
    	        .setDefaultRequestConfig(config)
    	        .setKeepAliveStrategy ( myStrategy )
    	        .setConnectionManager ( cm )
    	        .build();
    	     
	}

	private Registry<ConnectionSocketFactory> getRegistry() throws NoSuchAlgorithmException {
		// Allows only the listed TLS protocols on the default SSL context; the null argument
		// leaves cipher suites at the context's defaults, and hostnames are checked with the
		// default verifier.
		SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(
		    SSLContext.getDefault(),
		    new String[]{"TLSv1.2", "TLSv1.1"},
		    null,
		    SSLConnectionSocketFactory.getDefaultHostnameVerifier());

		return RegistryBuilder.<ConnectionSocketFactory>create()
		    .register("http", PlainConnectionSocketFactory.getSocketFactory())
		    .register("https", socketFactory)
		    .build();
	}

	private Integer getTimeoutInMillis() {

		Integer timeout = null;
		try {
			 // Parses "60" to 60, converts it to 60000 as a long, then narrows it to an int.
			 timeout = ((Long) TimeUnit.SECONDS.toMillis(Integer.valueOf(DEFAULT_REQUEST_TIMEOUT))).intValue();
		} catch (Exception e) {
			logger.error("Failed to parse timeout = " + DEFAULT_REQUEST_TIMEOUT + " seconds.");
		}
		// Stays null when parsing fails.
		return timeout;
	}
	
public abstract HttpResponse get(HttpGet request, String url) throws Exception;
public abstract HttpResponse post(HttpPost request, String url, Object body) throws Exception;
public abstract HttpResponse put(HttpPut request, String url, Object body) throws Exception;
public abstract HttpResponse delete(HttpDelete request, String url) throws Exception;
/**
 * Implementations add whatever credentials or headers their service needs to a request before it
 * is sent.
 */
public abstract void signRequest(HttpRequest request);

public void shutdown() {
		
		logger.info("Shutting down Acme Pooling Connection Manager, Client and Stale Monitor...");
		
		try {
			httpClient.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Sets the monitor's flag and wakes it, so its loop ends after at most one more cleanup
		// pass.
		staleMonitor.shutdown();
	}
	


/**
 * Periodically closes expired and idle connections of the pooling connection manager until shut down.
 */
public class ZIdleConnectionMonitorThread extends Thread {
	  
    private final HttpClientConnectionManager connMgr;
    /**
     * volatile so that a flag set by shutdown on another thread is seen by the run loop.
     */
    private volatile boolean shutdown;
 
    public ZIdleConnectionMonitorThread(PoolingHttpClientConnectionManager connMgr) {
        super();
        this.connMgr = connMgr;
    }
    
    @Override
    public void run() {
        try {
            while (!shutdown) {
                synchronized (this) {
                    // Releases the lock while waiting and wakes after 30 s or when shutdown
                    // notifies. The cleanup below then runs once more before the flag is checked.
                    // Idle connections older than 5 s are closed, which matches the default
                    // keep-alive.
                    wait(30000);
                    // Close expired connections
                    connMgr.closeExpiredConnections();
                    // Optionally, close connections
                    // that have been idle longer than 5 sec
                    connMgr.closeIdleConnections(5, TimeUnit.SECONDS);
                }
            }
        } catch (InterruptedException ex) {
            // terminate
            shutdown();
        }
    }
 
    public void shutdown() {
        // The flag is set before notifying, so the woken loop sees it on its next check and exits.
        shutdown = true;
        synchronized (this) {
            notifyAll();
        }
    }
  
}

}
