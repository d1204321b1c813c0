package com.norsalor.bridgegate.web4.servlet;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.MapMaker;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.web4.security.auth.svc.IAuthService;
import com.norsalor.bridgegate.web4.servlet.gui.BGProxyCommandExecutor;
import com.norsalor.bridgegate.web4.servlet.gui.FileDownloadCommandExecutor;
import com.norsalor.bridgegate.web4.servlet.gui.GUICommandExecutor;
import com.norsalor.bridgegate.web4.servlet.gui.PrivateKeyAliasExecutor;
import com.norsalor.oam.TemplateArchiveManager;
import com.norsalor.util.log.Log;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class GUIServlet extends MultiActionController {

  private IAuthService authService;

	BridgeGateController bc = BridgeGateController.getInstance();
  /**
   * SimpleDateFormat is not thread-safe, and this field is shared by every request handled by this
   * controller instance.
   */
  SimpleDateFormat updateFormat = new SimpleDateFormat("yyMMdd");

  String fldDelim;
  String recDelim;
  String grpDelim;
  /**
   * The failure code ends in the letter O, not the digit zero.
   */
  public static final String RESP_FAILURE = "_XO";
  public static final String RESP_SUCCESS = "_X1";
  public static final String RESP_SUCCESS_BUILD = "_X2";
  
  private static final String UNSECURED_PERM_ID = "8";
  private static final String SSL_PERM_ID = "9";
  private static final String SSH_PERM_ID = "12";
  private static final String TRADING_PARTNER_RIGHTS = "14";
  private static final String TRADING_PARTNER_RIGHTS_VIEW_ONLY = "22";
  private static final String MANAGE_WORKFLOW_RIGHTS = "23";
  private static final String MANAGE_WORKFLOW_RIGHTS_VIEW_ONLY = "24";
  private static final String TRADING_PARTNER_RIGHTS_MODIFY_VALUE_ONLY = "25";
  private static final String ACCOUNT_DATA_RIGHTS = "15";
  private static final String DATA_CONNECTIONS_RIGHTS = "16";
  private static final String TEMPLATE_TRANSFER_RIGHTS = "21";
  
  /**
   * Keys are request command codes; values are filled once in init, so a command added elsewhere
   * must also be registered there or it has no executor.
   */
  private Map<String, GUICommandExecutor> commandMap = new MapMaker().concurrencyLevel(2).makeMap();
  TemplateArchiveManager templateArchiveManager = null;

  private Map<String, GUICommandExecutor> bgProxyReqMap = new MapMaker().concurrencyLevel(2).makeMap();
  List<String> bgProxyAllowed = ImmutableList.of("_Fbin", "_Abin", "_PING");
  
  /**
   * Static, so the value is shared across all instances of this class and starts at class load
   * time, not at init.
   */
  private static LocalDateTime lastPing = LocalDateTime.now();

  public void init() {
		templateArchiveManager = TemplateArchiveManager.getInstance();
		Log.info(this.getClass(), "GUI Servlet is ready.");
		
    // Initialize GUI Servlet delegated command execution map
		
	 	commandMap.put("_KRB_CONF", new FileDownloadCommandExecutor(BridgeGateController.getKerberosConfFile()));
    commandMap.put("_LOGIN_CONF", new FileDownloadCommandExecutor(BridgeGateController.getKerberosLoginFile()));
		// The keystore stream and password are passed as suppliers, so each alias request opens
		// the keystore and reads the password at call time rather than at init; a changed keystore
		// path or password takes effect without re-running init.
		commandMap.put("_PK_ALIAS", new PrivateKeyAliasExecutor(
		    () -> new FileInputStream(BridgeGateController.getInstance().getKeystore()),
        () -> BridgeGateController.getInstance().getKeystorePassword()));
		
		// Each proxy command gets its own BGProxyCommandExecutor instance, so no executor state is
		// shared between these codes.
		bgProxyReqMap.put("_PRXY_ECHO", new BGProxyCommandExecutor());
		bgProxyReqMap.put("_PRXY_DEL", new BGProxyCommandExecutor());
    bgProxyReqMap.put("_PRXY_GET", new BGProxyCommandExecutor());
    bgProxyReqMap.put("_PRXY_AS2INBX", new BGProxyCommandExecutor());
    bgProxyReqMap.put("_PRXY_PUT", new BGProxyCommandExecutor());
    bgProxyReqMap.put("_PRXY_TEST", new BGProxyCommandExecutor());
    bgProxyReqMap.put("_PRXY_DELPEND", new BGProxyCommandExecutor());
	
  }
  
}
