/*
 * Starts an embedded JDK HTTP server for the GUI that sends one context path to one handler. The
 * constructor tries ports from the requested one upward by briefly opening a ServerSocket on all
 * interfaces. It binds the first free port and records the port actually bound. start() must be
 * called afterwards for the server to begin serving. An IOException during creation is only
 * printed, and the server object is then left unset.
 */
package com.norsalor.bridgegate.gui.httpserver;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class GUIHttpServer {

	private HttpServer httpServer;
	private int httpPort;
	
	public GUIHttpServer(int port, String context, HttpHandler handler) {
		try {
			this.httpPort = port;
			this.httpServer = HttpServer.create(getInetSocketAddress(port), 0);
			this.httpServer.createContext(context, handler);
			this.httpServer.setExecutor(null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			// Reads the bound address back so getHttpPort reports the port actually chosen, which
			// can differ from the one requested.
			if (this.httpServer != null && this.httpServer.getAddress() != null) {
				this.httpPort = this.httpServer.getAddress().getPort();
				System.out.println("Created GUIHttpServer using port:" + this.httpPort);
			}
		}
	}
	
	public void start() {
		this.httpServer.start();
	}

	public int getHttpPort() {
		return httpPort;
	}
	
	public InetSocketAddress getInetSocketAddress(int desiredPort) {
	    String host = "0.0.0.0";
	    // For desiredPort 8080 this tries 8080 through 8130 inclusive, 51 ports. If none is free,
	    // an ArithmeticException is thrown, and it leaves the constructor because only IOException
	    // is caught there.
	    List<Integer> portRange = closedRange(desiredPort, desiredPort + 50);
	    Optional<Integer> portMaybe = portRange.stream()
	      .filter(portNr -> (canBind(host, portNr)))
	      .findFirst();
	    return new InetSocketAddress(portMaybe.orElseThrow(ArithmeticException::new)); 
	}

	public static boolean canBind(String host, int portNr) {
	    boolean canBind = false;
	    try {
	        InetAddress address = InetAddress.getByName(host);
	        // The socket is closed again by try-with-resources, so this only tests whether the
	        // port is free and releases it before HttpServer binds it.
	        try (ServerSocket s = new ServerSocket(portNr, 0, address)) {
	            canBind = true;
	        } catch (IOException e) {
	            canBind = false;
	        }
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }

	    return canBind;
	}

	private static List<Integer> closedRange(int startInclusive, int endInclusive) {
	        return IntStream
	                .rangeClosed(startInclusive, endInclusive)
	                .boxed()
	                .collect(Collectors.toList());
	}
	
	
}
