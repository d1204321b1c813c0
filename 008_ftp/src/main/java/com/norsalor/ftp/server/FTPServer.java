/*
 * Starts an FTP listener on a configured port and address, retrying until it binds or die_now is
 * set. When binding fails it reads the greeting of whatever already answers on that port to
 * explain the failure, and it shows the result in the public status string. After binding it
 * reports the socket to the status frame and may advertise the service through Rendezvous. It then
 * accepts connections in a loop and hands each socket to its own QuickConnect thread. The
 * busyMessage, socket_created and status fields carry state between retry attempts.
 */
package com.norsalor.ftp.server;

import com.norsalor.bridgegate.cluster.events.RealTimeProcessEvent;
import com.strangeberry.rendezvous.Rendezvous;
import com.strangeberry.rendezvous.ServiceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.swing.JOptionPane;

class FTPServer implements Runnable{

	/**
	 * Static, so every FTPServer instance shares this one queue, which holds at most 1000 events.
	 */
	public static final BlockingQueue<RealTimeProcessEvent> eventQueue = new ArrayBlockingQueue<RealTimeProcessEvent>(1000);

	public ServerSocket server_sock = null;
	public int listen_port=21;
	ServerStatus server_status_frame=null;
	public boolean socket_created = false;
	Socket sock=null;
	public boolean die_now=false;
	/**
	 * "lookup" and "manual" both bind to all local addresses; any other value is resolved as a
	 * host name or IP.
	 */
	public String listen_ip = "lookup";
	public String status = "STARTING UP";
	public String the_ip = "";
	Properties server_item = null;
	/**
	 * An empty value means no known cause of the last bind failure, and only then is the port
	 * probed.
	 */
	String busyMessage="";
	Rendezvous r = null;
	String redevousName = "Unregistered BGFTP Server";
	Properties linked_server = null;
	boolean port_denied = false;

	/**
	 * the_ip starts as the configured ip; for "lookup" and "manual" it is replaced with the
	 * frame's server_ip setting once the server runs.
	 */
	public FTPServer(ServerStatus server_status,int port, String ip, Properties svr_rec,Properties linked_server, String name_obj){
		server_status_frame = server_status;
		listen_port = port;
		listen_ip = ip;
		server_item = svr_rec;
		redevousName = name_obj;
		this.linked_server = linked_server;
		the_ip = ip;
	}

	public void run(){
		// The monitor thread is started before any bind attempt and is not stopped by this method.
		Thread clusterMonitor = new Thread(new ClusterMonitor(), "FTP Cluster Monitor");
		clusterMonitor.start();
		boolean warned =false;
		try{
			// Each failed attempt waits about 5 seconds before the next, so die_now is only
			// noticed between attempts.
			while (!socket_created && die_now==false){
				try{
					String data = "";
					if (busyMessage.equals("")){
						// Probe port 21 for the built-in OS X FTP server (lukemftpd) before binding
						try{
							if (listen_port==21){
								Socket tmpSock = new Socket("127.0.0.1",21);
								BufferedReader br = new BufferedReader(new InputStreamReader(tmpSock.getInputStream()));
								// readLine returns null at end of stream, and concatenating it
								// adds the text "null", so the loop also stops when the peer
								// closes without a "220 " greeting.
								while((data.indexOf("220 ")<0) && (data.indexOf("null")<0)){
									data = data + br.readLine();
								}
								OutputStream os = tmpSock.getOutputStream();
								String quit = "QUIT\r\n";
								os.write(quit.getBytes());
								br.close();
								tmpSock.close();
							}
						} catch(Exception ignore){}
						data = data.toUpperCase();
						if (data.indexOf("LUKEMFTPD")>=0){
							// Jumping into the catch block makes the greeting check there set
							// busyMessage.
							throw new Exception();
						}
					}
					if ( server_item.getProperty("implicit_ssl","false").toUpperCase().equals("TRUE") ) {
						// The message is set before the attempt so that, if getServerSocket
						// throws, the catch skips the probe and shows this text while retrying.
						busyMessage="SSL Cert Error";
						if (listen_ip.equals("lookup")){
							server_sock = server_status_frame.common_code.getServerSocket(listen_port, null, server_status_frame.SG("cert_path"), server_status_frame.SG("filter1"), server_status_frame.SG("filter2"));
						}else if (listen_ip.equals("manual")){
							server_sock = server_status_frame.common_code.getServerSocket(listen_port, null, server_status_frame.SG("cert_path"), server_status_frame.SG("filter1"), server_status_frame.SG("filter2"));
						}else{
							server_sock = server_status_frame.common_code.getServerSocket(listen_port, listen_ip, server_status_frame.SG("cert_path"), server_status_frame.SG("filter1"), server_status_frame.SG("filter2"));
						}
						busyMessage="";
					} else {
						if (listen_ip.equals("lookup")){
							server_sock = new ServerSocket(listen_port,100,null);
						}else if (listen_ip.equals("manual")){
							server_sock = new ServerSocket(listen_port,100,null);
						}else{
							server_sock = new java.net.ServerSocket(listen_port,listen_port,InetAddress.getByName(listen_ip));
						}
					}
					// Setting this ends the retry loop.
					socket_created=true;
					server_status_frame.server_started(server_sock,listen_port);
					if ( server_item.getProperty("implicit_ssl","false").toUpperCase().equals("TRUE") ) {
						status = "RUNNING (Implicit SSL)";
					} else {
						// For example, with require_encryption false, explicit_ssl true and the
						// rest false, the status is "RUNNING ( FTP SSL )".
						status = "RUNNING ("+((server_item.getProperty("require_encryption","false").toUpperCase().equals("TRUE"))?"":" FTP")
								+(( server_item.getProperty("explicit_ssl","false").toUpperCase().equals("TRUE"))?" SSL":"")
								+((server_item.getProperty("explicit_tls","false").toUpperCase().equals("TRUE"))?" TLS":"")
								+((server_item.getProperty("http","false").toUpperCase().equals("TRUE"))?"_HTTP":"")+" )";
					}
					// The file is removed from the working directory once a bind succeeds;
					// failures are ignored.
					try{new File("unlock_port_21.command").delete();}catch (Exception ignore){}
				}catch (Exception ee){
					System.out.println("Port "+listen_port+" has an exception!");
					if (ee.toString().indexOf("Address already in use: JVM_Bind")>0){
						System.out.println("Port "+listen_port+" is currently in use by another process.  Please check to see that another FTP Server is not already running on this machine." );
					}else{
						ee.printStackTrace();
					}
					// port_denied stays true once set, so later failures still show the
					// reserved-port message.
					if ((ee.toString().indexOf("java.net.BindException: Permission denied")>=0) && (warned==false)){
						port_denied = true;
					}
					String data = "";
					// busyMessage is only cleared after a successful SSL bind, so once set here
					// later attempts skip probing and keep the same message.
					if (busyMessage.equals("")){
						// Identify which server is already holding the port from its greeting
						try{
							Socket tmpSock = new Socket("127.0.0.1",listen_port);
							BufferedReader br = new BufferedReader(new InputStreamReader(tmpSock.getInputStream()));
							while((data.indexOf("220 ")<0) && (data.indexOf("null")<0)){
								data = data + br.readLine();
							}
							OutputStream os = tmpSock.getOutputStream();
							String quit = "QUIT\r\n";
							os.write(quit.getBytes());
							br.close();
							tmpSock.close();
						} catch(Exception ignore){}
						data = data.toUpperCase();
						if (data.indexOf("LUKEMFTPD")>=0){
							busyMessage="Turn off 'FTP Sharing' in System Prefs";
							if (server_status_frame.daemon_mode){
								System.out.println("Disable built in FTP server first...");
							}else{
								JOptionPane.showMessageDialog(null,"You must disable the built in OS X FTP Server first!","Alert",JOptionPane.ERROR_MESSAGE);
							}
							try {
								Runtime.getRuntime().exec("open /System/Library/PreferencePanes/SharingPref.prefPane");
							} catch (Exception ignore) {}
						} else if (data.indexOf("BGFTP")>=0){
							busyMessage="BGFTP service running";
						} else if (port_denied){
							busyMessage="Port "+listen_port+" is reserved.  See readme to fix.";
							warned=true;
							if (server_status_frame.daemon_mode==true){
								System.out.println("Server creation denied!\r\nYou must give BGFTP permission to open a reserved port ("+listen_port+").");
								System.out.println("Either launch it froom 'root', change the port to a non-reserved port, or give java 'u+s' privs.");
							}else{
								int buttonID = JOptionPane.showConfirmDialog(null,"Server creation denied!\r\nYou must give BGFTP permission to open a reserved port ("+listen_port+").\r\nWould you like to do this now?" +
										"\r\n(Read the included file 'Readme to Fix port 21 error.rtf' for more info.)","Unlock Port "+listen_port,JOptionPane.YES_NO_OPTION);
								// On confirmation the process exits after grantJavaSU, so this
								// loop does not retry.
								if (buttonID==JOptionPane.OK_OPTION){
									server_status_frame.common_code.grantJavaSU();
									System.exit(0);
								}
							}
						} else {
							busyMessage="Port in use by some other server.";
						}
						if (server_status_frame.daemon_mode){
							System.out.println(busyMessage);
						}
					}
					// Set on every failed attempt as well as after the loop.
					server_status_frame.ports_initialized = true;
					// An unexplained failure shows a per-second countdown; a known cause shows its
					// message for the same 5 seconds.
					if (busyMessage.equals("")){
						status = "Port "+listen_port+" in use! Retrying 5 secs...";
						Thread.sleep(1000);

						status = "Port "+listen_port+" in use! Retrying 4 secs...";
						Thread.sleep(1000);

						status = "Port "+listen_port+" in use! Retrying 3 secs...";
						Thread.sleep(1000);

						status = "Port "+listen_port+" in use! Retrying 2 secs...";
						Thread.sleep(1000);

						status = "Port "+listen_port+" in use! Retrying 1 sec...";
						Thread.sleep(1000);

						status = "STARTING UP";
					} else{
						status = busyMessage;
						Thread.sleep(5000);
					}
				}
			}
			server_status_frame.ports_initialized = true;

			if ((this.socket_created==true) && (die_now==false)){
				// Re-read so that the advertised and handed-out address follows the frame's
				// current server_ip setting.
				if (listen_ip.equals("lookup") || listen_ip.equals("manual")){
					the_ip= server_status_frame.SG("server_ip");
				}
				// Advertise the server via Rendezvous on OS X and Windows
				if ((server_status_frame.common_code.machine_is_x())||(server_status_frame.common_code.machine_is_windows())){
					try{
						new ServerSocket(0).getInetAddress();
						r = new Rendezvous(InetAddress.getLocalHost());
						if (redevousName.equals("BGFTP Server")){
							new ServerSocket(0).getInetAddress();
							redevousName=redevousName+"-"+InetAddress.getLocalHost().toString().replace('.', ',').replace('/', ' ');
						}
						// A missing or false "http" property registers an _ftp._tcp service;
						// otherwise the same port is advertised as _http._tcp.
						if (server_item.getProperty("http","FALSE").toUpperCase().equals("FALSE")){
							try(ServerSocket dummySock = new ServerSocket(0)){
								dummySock.getInetAddress();
								ServiceInfo ftps = new ServiceInfo("_ftp._tcp.local.",redevousName+"._ftp._tcp.local.",InetAddress.getLocalHost(),listen_port,0,0,"BGFTP Server");
								r.registerService(ftps);
							}
						}else{
							try(ServerSocket dummySock = new ServerSocket(0)){
								dummySock.getInetAddress();
								ServiceInfo web = new ServiceInfo("_http._tcp.local.",redevousName+" (Web)._http._tcp.local.",InetAddress.getLocalHost(),listen_port,0,0,"BGFTP Server (Web)");
								r.registerService(web);
							}
						}
					}catch (Exception ignore2){}
				}
			}
			while ((this.socket_created)&& (die_now==false)){
				// accept blocks, so die_now is only checked after a connection arrives; an accept
				// exception ends the loop through the outer catch.
				sock = server_sock.accept();
				if (listen_ip.equals("lookup") || listen_ip.equals("manual")){
					the_ip= server_status_frame.SG("server_ip");
				}
				// The last string argument combines address and port, for example "lookup_21".
				Thread quicky = new Thread(new QuickConnect(this, server_status_frame, this.listen_port,this.sock,the_ip,listen_ip+"_"+listen_port,server_item,linked_server));
				quicky.setName("quicky");
				quicky.setPriority(Thread.MIN_PRIORITY);
				quicky.start();
			}
		}  catch (Exception ignore){}
		// Runs on every exit path; if Rendezvous was never created, the null call throws and is
		// ignored.
		try{r.close();}catch(Exception ignore2){}
	}
}
