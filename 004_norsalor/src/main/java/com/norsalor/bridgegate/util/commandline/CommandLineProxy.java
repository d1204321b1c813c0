/*
 * Runs commands in a separate JVM and links that JVM to the one that launches it. In the parent,
 * startProxyServer starts this class's main in a child process with the parent's classpath. A
 * ProxyMonitor thread reads the child's merged output: the first line is the port, which it stores
 * in the controller, and later lines are logged. It then opens a socket and sends a
 * ProxyMonitorMessage, which it holds open as a liveness link. In the child, listen accepts
 * loopback connections and hands each one to a CommandLineMaster, which deserialises a
 * specification, runs it and writes back the status. The static monitor, running flag and shutdown
 * hook are shared by startProxyServer, shutdownProxyServer and the monitor thread.
 */
package com.norsalor.bridgegate.util.commandline;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CommandLineProxy {

    /**
     * The latest monitor created by startProxyServer; it is replaced on each restart and is null
     * before the first start.
     */
    private static ProxyMonitor monitor = null;
    /**
     * Set by the monitor thread: true once the child has printed a numeric port, false once the
     * child's output has ended.
     */
    private static boolean running = false;

    public static boolean isRunning() {
        return running;
    }

    public static void setRunning(boolean isRunning) {
        running = isRunning;
    }

    private static final int DEFAULT_THREAD_COUNT = 100;

    /**
     * Stays -1 only until a constructor sets it; listen uses it as the pool's maximum size.
     */
    private int threadCount = -1;
    /**
     * Checked only between accepts, so clearing it takes effect after the next connection arrives,
     * because accept blocks.
     */
    boolean keepAlive = true;

    private ThreadPoolExecutor workers = null;

    private ServerSocket listener = null;

    /**
     * Shutdown hook registered by startProxyServer that sends the shutdown message when this JVM
     * exits.
     */
    private static Thread closeChildThread;

    /**
     * Marker with no state; as the first object on a connection it marks that connection as the
     * monitor link rather than a command.
     */
    private static class ProxyMonitorMessage implements Serializable {
		private static final long serialVersionUID = 1L;
	}
    
    /**
     * Marker sent as the second object on the monitor link to make the child exit with code 0.
     */
    private static class ProxyShutdownMessage implements Serializable {
		private static final long serialVersionUID = 1L;
	}
    
    
    /**
     * Creates the Command Line Proxy server with default
     * thread count.
     */
    public CommandLineProxy() {
        this(DEFAULT_THREAD_COUNT);
    }

    /**
     * Creates a Command Line Proxy server with the specified
     * thread count.
     * @param threadCount the maximum number of worker threads
     */
    public CommandLineProxy(int threadCount) {
        setThreadCount(threadCount);
    }

    
    /**
     * This method will keep listening on a port chosen by the OS
     * until an error is thrown, keepAlive is cleared, or a shutdown
     * message is sent.
     * 
     * @return an exit code
     */
    public int listen() {
        int errorCode = 0;

        // Core size 4 and maximum threadCount, so threadCount below 4 makes this constructor
        // throw. Because the queue is unbounded, the executor adds threads beyond the core only
        // when the queue refuses a task, so waiting connections queue for the core threads. The
        // monitor link holds one worker for the whole life of the child.
        workers = new ThreadPoolExecutor(4, this.threadCount, 10l, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        try {
            // Create a server socket - any port will do, and the OS will
            // give us one
            listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

            int port = listener.getLocalPort();
            // The parent reads the first line of this process's output as the port, so nothing may
            // be printed to standard out before this.
            System.out.println(port);

            while (isKeepAlive()) {
            	// accept a connection
                Socket connection = listener.accept();

                // Each connection gets its own task, so the loop returns to accept at once.
                workers.execute(new CommandLineMaster(connection));
            }
        } catch (IOException e) {
            // A failed bind or accept ends the loop; main passes code 1 to System.exit, and the
            // parent's monitor restarts the child on a nonzero exit.
            errorCode = 1;
        } finally {
            if (listener != null) {
                try {
                    listener.close();
                } catch (IOException e) {
                }
            }
        }

        return errorCode;
    }

    /**
     * Handles a single instance of a connected Socket.  
     * Runs the CommandLineRunnable and sends a response.
     * @see com.norsalor.bridgegate.util.commandline.CommandLineRunnable
     */
    public static class CommandLineMaster implements Runnable {

    	/**
    	 * Owned by this task and closed in the finally block.
    	 */
    	Socket conn;

        public CommandLineMaster(Socket connection) {
            conn = connection;
        }

        public void run() {
            
            ObjectInputStream inStream = null;
            ObjectOutputStream outStream = null;

            try {
            	// Constructing the input stream blocks until the peer has written its stream
            	// header; the peer's ObjectOutputStream writes that header when it is created.
            	inStream = new ObjectInputStream(conn.getInputStream());
                // Only what CommandLineRunner and the proxy monitor send (a specification, its strings and
                // argument map, the monitor messages) may be deserialised; anything else is rejected.
                inStream.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                        "com.norsalor.bridgegate.util.commandline.*;java.lang.String;java.util.*;!*"));
                outStream = new ObjectOutputStream(conn.getOutputStream());
                
                // Read a command line specification and run it with a new command line runnable
                Object obj = inStream.readObject();

                if (obj instanceof CommandLineSpecification) {
                    CommandLineSpecification spec = (CommandLineSpecification)obj;
                    CommandLineRunnable proc = new CommandLineRunnable(spec);
                    // The command runs synchronously on this worker, so the status is written only
                    // after it finishes.
                    CommandLineStatus status = proc.call();
                    
                    outStream.writeObject(status);                
                } else if (obj instanceof ProxyMonitorMessage) {
                    try {
                        // This read blocks for the life of the link. When the parent process ends,
                        // its socket closes and the read fails, which is how the child notices the
                        // parent has gone.
                        obj = inStream.readObject();
                        
                        // Any other object on the link just falls through and the connection
                        // closes, while the child keeps running.
                        if (obj instanceof ProxyShutdownMessage) {
                            System.out.println("CommandLineProxy received shutdown message");
                            // Shutdown
                            System.exit(0);
                        }
                    } catch (IOException e) {
                        // Connection closed.  Exit.
                        
                        System.err.println("CommandLineProxy dying on parent shutdown");
                        // A nonzero exit makes a surviving parent's monitor start a new child.
                        System.exit(1);
                    }
                    
                }
                
            } catch (IOException e) {
    			// Stack traces go to standard error, which the parent merges into the stream its
    			// monitor logs.
    			e.printStackTrace();
    		} catch (ClassNotFoundException e) {
    			e.printStackTrace();
    		} finally {
    			try {
                    if (outStream != null) {
                        outStream.close();
                    }
                    
    				if (inStream != null) {
    					inStream.close();
                    }
                    
    				conn.close();
    			} catch (IOException e) {
                    // Ignore close error
                }
    		}
        }

    }

   
   private static class ProxyMonitor extends Thread {
       
       private Process proxyProcess;
       private final Reader proxyStdOut;
       
       private Socket monitorSocket;
       
       private ObjectOutputStream monitorStream = null;
              
       public ProxyMonitor(Process proxy) {
           super(ProxyMonitor.class.getCanonicalName());
           
           this.proxyProcess = proxy;
           this.proxyStdOut = new InputStreamReader(proxyProcess.getInputStream());
       }
       
       /**
        * Reads the port from the child, opens the monitor link, then logs the child's output until
        * the child exits.
        */
       public void run() {
           BufferedReader reader = new BufferedReader(proxyStdOut);
           
           try {
               String port = reader.readLine();
               
               Log.info(getClass(), "CommandLineProxy started on port : "+port);

               // If the first line is not numeric, for example a JVM start-up error, the thread
               // ends without opening the link or restarting the child.
               if (TextUtil.isNumeric(port)) {
                   CommandLineProxy.setRunning(true);
                   
                   BridgeGateController.getInstance().setCommandLineProxyPort(Integer.valueOf(port));

                   monitorSocket = new Socket(InetAddress.getLoopbackAddress(), BridgeGateController.getInstance().getCommandLineProxyPort());
                   monitorStream = new ObjectOutputStream(monitorSocket.getOutputStream());
                   // The socket and stream stay open for as long as the monitor runs, keeping the
                   // child's worker blocked on its second read.
                   monitorStream.writeObject(new ProxyMonitorMessage());

                   String line;
                   // Ends when the child's output closes, normally when the process exits.
                   while ((line = reader.readLine()) != null ) {
                       Log.info(CommandLineProxy.class, line);
                   }
                   
                   CommandLineProxy.setRunning(false);
                   
                   int exitValue = proxyProcess.waitFor();
                   Log.info(getClass(), "Done reading from process.  Exit returned "+exitValue);                      
                   // Exit code 0 is what the shutdown message produces, so only other codes lead
                   // to a restart.
                   if (exitValue != 0) {
                       reset();
                   }

               }
           } catch (IOException e) {
               System.err.println("Lost connection to CommandLineProxy: "+e.getMessage());
               Log.warn(CommandLineProxy.class, "Lost connection to CommandLineProxy: "+e.getMessage());
               
               // Connecting, writing or reading can fail here; each case starts a new child.
               reset();
               
           } catch (InterruptedException e) {
            }

       }
       /**
        * Retries once a second until a process starts. startProxyServer then installs a new
        * monitor, and this thread ends.
        */
       private void reset() {
           while (!startProxyServer()) {
               GeneralUtil.sleep(1000);
           }
       }	
       /**
        * Does nothing if the link was never opened. Otherwise the child exits with code 0, so this
        * monitor does not restart it.
        */
       public void shutdownProxy() {
            if (monitorStream != null) {
                try {
                    monitorStream.writeObject(new ProxyShutdownMessage());
                } catch (IOException e) {
                    Log.debug(this.getClass(), "Could not shut down command line proxy server" + e.getMessage());
                }
            }
       }
    }
   
   public static void shutdownProxyServer() {
       if (monitor != null) {
           monitor.shutdownProxy();
           // Removes the hook so that the shutdown message is not sent a second time when this JVM
           // exits.
           Runtime.getRuntime().removeShutdownHook(closeChildThread);
           closeChildThread = null;
       }
   }
   
    private static URL[] getClasspath(URLClassLoader classLoader) {
        URL[] classpathList = new URL[] {};

        if (URLClassLoader.class.isAssignableFrom(classLoader.getClass())) {
            classpathList = classLoader.getURLs();
        }

        return classpathList;
    }
    
    /**
     * Uses java.class.path unless the controller's class loader is a URLClassLoader, in which case
     * the file parts of its URLs are joined. For example, file:/a.jar and file:/b.jar give
     * "/a.jar:/b.jar" on a system whose path separator is a colon.
     */
    public static String getClasspath() {
    	BridgeGateController bc = BridgeGateController.getInstance();
    	
        String classpath = System.getProperty("java.class.path");
        ClassLoader classLoader =  bc.getClass().getClassLoader();
        
        Log.debug(CommandLineProxy.class, "Classloader: " + classLoader.toString() + "/" + classLoader.getClass().getCanonicalName());
        
        if (URLClassLoader.class.isAssignableFrom(classLoader.getClass())) {
            List<String> classpathList = new ArrayList<String>(); 
            
            URL[] urls = getClasspath((URLClassLoader)classLoader);
            
            Log.debug(CommandLineProxy.class, "Found "+urls.length+" items on the classpath");
            for (URL url : urls) {
                Log.debug(CommandLineProxy.class, "Found new url: "+url.getFile());
                classpathList.add(url.getFile());
            }

            classpath = TextUtil.join(classpathList, File.pathSeparator);
        }

        Log.debug(CommandLineProxy.class, "Using classpath: " + classpath);
        
        return classpath;
    }

    /**
     * Returns true once the child process has started, not once it has printed its port.
     */
    public static boolean startProxyServer() {
    	boolean success = false;
    	BridgeGateController bc = BridgeGateController.getInstance(); 

        List<String> proxyCmd = new ArrayList<String>();
        proxyCmd.add("java");
        proxyCmd.add("-classpath");
        proxyCmd.add(getClasspath().replaceAll(" ", "\\ "));
        
        // Needs both the debug flag and a port. With port 5005 and suspend on, the result is
        // "-Xrunjdwp:transport=dt_socket,address=5005,server=y,suspend=y", and the child then
        // waits for a debugger before printing its port.
        if (bc.isCommandLineProxyDebug() && bc.getCommandLineProxyDebugPort() != null) {
            proxyCmd.add("-Xdebug");
            
            StringBuilder debugCommand = new StringBuilder("-Xrunjdwp:transport=dt_socket,address=");
            debugCommand.append(bc.getCommandLineProxyDebugPort());
            debugCommand.append(",server=y,suspend=").append(bc.isCommandLineProxyDebugSuspend()?"y":"n");
            proxyCmd.add(debugCommand.toString());
        }

        // The child runs this class's main method.
        proxyCmd.add(CommandLineProxy.class.getCanonicalName());

        final ProcessBuilder proxyProcessBuilder = new ProcessBuilder(proxyCmd);
        // Merging the streams lets the monitor log the child's errors too; an error printed before
        // the port becomes the first line.
        proxyProcessBuilder.redirectErrorStream(true);
        try {
            final Process proxyProcess = proxyProcessBuilder.start();
            monitor = new ProxyMonitor(proxyProcess);
            monitor.start();
            success = true;

            closeChildThread = new Thread() {
                public void run() {
                    // Reads the static monitor when the hook runs, so after a restart it reaches
                    // the newest monitor.
                    monitor.shutdownProxy();
                }
            };

            Runtime.getRuntime().addShutdownHook(closeChildThread);

        } catch (IOException e) {
            Log.warn(CommandLineProxy.class, "Could not start Command Line Proxy process: "+e.getMessage());
        }
        
        return success;
    }

	/**
     * Program control entry point
     * @param args ignored
     */
    public static void main(String[] args) {
        // Entry point of the child process, using the default pool size.
        CommandLineProxy proxy = new CommandLineProxy();
        
        System.exit(proxy.listen());
    }

    protected int getThreadCount() {
        return threadCount;
    }

    protected void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    protected boolean isKeepAlive() {
        return keepAlive;
    }

    /**
     * Takes effect only after the blocked accept in listen next returns.
     */
    protected void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

   
}
