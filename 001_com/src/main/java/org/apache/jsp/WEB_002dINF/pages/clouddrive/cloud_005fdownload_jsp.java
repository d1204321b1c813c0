/*
 * Renders one HTML page that offers a cloud-drive download link. _jspService writes the head (meta
 * tags, script and stylesheet includes, and a style block chosen by product type) and then a body
 * with hidden branding fields, a logo column and a centered image link whose query string carries
 * the escaped id attribute. The style choice goes through _jspx_meth_c_choose_0, which drives
 * _jspx_meth_c_when_0 and then _jspx_meth_c_otherwise_0 as child tags. Each tag handler is
 * borrowed from a per-instance pool that is created in _jspInit and released in _jspDestroy.
 * contextPath, brandLogo, the four colour settings, id and productType are read through EL from
 * the request's scoped attributes. A tag method that returns true means the rest of the page must
 * be skipped, and _jspService then returns at once.
 */
package org.apache.jsp.WEB_002dINF.pages.clouddrive;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet class for the page. The container calls _jspInit once, then _jspService for each
 * request, possibly on many threads at once, then _jspDestroy. Per-request data stays in locals
 * and in the PageContext. The only instance state is the three tag pools set in _jspInit and the
 * two lazily created helpers guarded by volatile fields and double-checked locking, so the normal
 * service path takes no lock of its own.
 */
public final class cloud_005fdownload_jsp
    extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent,
                 org.apache.jasper.runtime.JspSourceImports {

  /**
   * JspFactory shared by all instances. For each request it hands out a PageContext and takes it
   * back in the finally block of _jspService. It also supplies the JSP application context from
   * which _jsp_getExpressionFactory obtains the EL expression factory.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory =
          javax.servlet.jsp.JspFactory.getDefaultFactory();

  /**
   * Maps each resource path this page includes to a Long last-modified value recorded for it.
   * getDependants exposes the map so the runtime can compare each value with the resource's
   * current state and treat this page as out of date when one differs. Keys are context-relative
   * paths that start with a slash.
   */
  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  static {
    // Filled once during class initialisation and not changed after that, so concurrent reads
    // through getDependants need no locking. The four entries are a layout include, two stylesheet
    // resources and a tag-library declaration page.
    _jspx_dependants = new java.util.HashMap<java.lang.String,java.lang.Long>(4);
    _jspx_dependants.put("/WEB-INF/pages/templates/common_cloud_layout_inc.jsp", Long.valueOf(1613576177591L));
    _jspx_dependants.put("/styles/defaultcss.jsp", Long.valueOf(1613576177310L));
    _jspx_dependants.put("/styles/defaultBGHealthcss.jsp", Long.valueOf(1613576177310L));
    _jspx_dependants.put("/WEB-INF/pages/common/taglibs.jsp", Long.valueOf(1613576177466L));
  }

  /**
   * Package imports reported through getPackageImports, which the EL machinery consults when
   * resolving unqualified class names. The three entries cover the servlet, HTTP servlet and JSP
   * API packages.
   */
  private static final java.util.Set<java.lang.String> _jspx_imports_packages;

  private static final java.util.Set<java.lang.String> _jspx_imports_classes;

  static {
    _jspx_imports_packages = new java.util.HashSet<java.lang.String>();
    _jspx_imports_packages.add("javax.servlet");
    _jspx_imports_packages.add("javax.servlet.http");
    _jspx_imports_packages.add("javax.servlet.jsp");
    // No single-class imports are declared, so the set is left null instead of empty, and any
    // caller of getClassImports has to accept a null result.
    _jspx_imports_classes = null;
  }

  /**
   * One pool per tag handler type. Handlers are borrowed in the _jspx_meth methods and handed back
   * with reuse only after a normal doEndTag. The pools exist only between _jspInit and
   * _jspDestroy, and the tag methods read these fields with no null check, so a request must not
   * reach them outside that window.
   */
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_choose;
  /**
   * Pool for the when tag. Its handlers are configured only through setPageContext, setParent and
   * setTest before each use, so the previous request's test value is always overwritten before
   * doStartTag.
   */
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_when_test;
  /**
   * Pool for the otherwise tag, which takes no attributes. Only _jspx_meth_c_otherwise_0 borrows
   * from it.
   */
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_c_otherwise;

  /**
   * Created on first use in _jsp_getExpressionFactory. The field is volatile so that a thread
   * reading it outside the lock in the double-checked pattern sees a fully constructed factory and
   * not a reference published before construction finished.
   */
  private volatile javax.el.ExpressionFactory _el_expressionfactory;
  /**
   * Created on first use in _jsp_getInstanceManager, under the same volatile and double-check rule
   * as the expression factory. Every tag method passes it to releaseTag when it finishes with a
   * handler.
   */
  private volatile org.apache.tomcat.InstanceManager _jsp_instancemanager;

  /**
   * Returns the shared static map itself, so every instance and every call sees the same four
   * entries.
   */
  public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
    return _jspx_dependants;
  }

  /**
   * Returns the static package-import set, the same object on every call.
   */
  public java.util.Set<java.lang.String> getPackageImports() {
    return _jspx_imports_packages;
  }

  /**
   * Always returns null, because the static block sets no class imports.
   */
  public java.util.Set<java.lang.String> getClassImports() {
    return _jspx_imports_classes;
  }

  /**
   * Double-checked lazy initialisation. The unsynchronised null check keeps the common path free
   * of locking, and the second check inside synchronized(this) stops two threads that both saw
   * null from each asking the factory. The factory comes from the JSP application context bound to
   * this servlet's ServletContext, so this needs getServletConfig to return the servlet's
   * configuration, which holds only once the servlet has been initialised.
   */
  public javax.el.ExpressionFactory _jsp_getExpressionFactory() {
    if (_el_expressionfactory == null) {
      synchronized (this) {
        if (_el_expressionfactory == null) {
          // Goes from JspFactory to the application context and then to its ExpressionFactory. If
          // any step throws, the field is not assigned and stays null, so the next caller tries
          // again instead of seeing a half-built value.
          _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
        }
      }
    }
    return _el_expressionfactory;
  }

  /**
   * Same double-checked pattern as the expression factory, locking on the same object. Each tag
   * method's finally block calls this getter through releaseTag, so the first tag to finish on a
   * fresh instance is what creates the instance manager. The manager comes from the servlet
   * configuration and handles handlers that are discarded instead of pooled.
   */
  public org.apache.tomcat.InstanceManager _jsp_getInstanceManager() {
    if( _jsp_instancemanager == null ) {
      synchronized (this) {
        if( _jsp_instancemanager == null ) {
          _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
        }
      }
    }
    return _jsp_instancemanager;
  }

  /**
   * Builds the three tag pools from this servlet's configuration. This must run before the first
   * _jspService call, because _jspx_meth_c_choose_0 and its children call get on these fields
   * directly.
   */
  public void _jspInit() {
    _jspx_tagPool_c_choose = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_c_when_test = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_c_otherwise = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
  }

  /**
   * Releases the handlers still held in each of the three pools. After this the pools must not be
   * used again, so no request may still be running inside _jspService when the container calls
   * this.
   */
  public void _jspDestroy() {
    _jspx_tagPool_c_choose.release();
    _jspx_tagPool_c_when_test.release();
    _jspx_tagPool_c_otherwise.release();
  }

  /**
   * Handles one request. It rejects methods other than GET, POST and HEAD, obtains a PageContext,
   * writes the whole page into its buffered writer and hands the style block to
   * _jspx_meth_c_choose_0. Any Throwable other than SkipPageException is routed to the page
   * context's error handling. The page context goes back to the factory in the finally block on
   * every exit from the try.
   */
  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
      throws java.io.IOException, javax.servlet.ServletException {

    // The method check runs before any PageContext or session exists, so a rejected request
    // creates neither of them.
    final java.lang.String _jspx_method = request.getMethod();
    // A request that arrives through an ERROR dispatch passes whatever its method is, so this page
    // can still be rendered while the container handles an error. Example: a DELETE on a normal
    // REQUEST dispatch fails all four tests and gets 405, while the same DELETE on an ERROR
    // dispatch fails the last test and goes on to render the page.
    if (!"GET".equals(_jspx_method) && !"POST".equals(_jspx_method) && !"HEAD".equals(_jspx_method) && !javax.servlet.DispatcherType.ERROR.equals(request.getDispatcherType())) {
      // Sends status 405 with a fixed message and returns. Nothing from the page is written, and
      // the finally block below is never reached because the try has not started.
      response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "JSPs only permit GET POST or HEAD");
      return;
    }

    // pageContext, application and config are final and assigned once inside the try. _jspx_out
    // and _jspx_page_context start as null so that the catch and finally blocks can tell how far
    // setup got before a failure.
    final javax.servlet.jsp.PageContext pageContext;
    javax.servlet.http.HttpSession session = null;
    final javax.servlet.ServletContext application;
    final javax.servlet.ServletConfig config;
    javax.servlet.jsp.JspWriter out = null;
    final java.lang.Object page = this;
    javax.servlet.jsp.JspWriter _jspx_out = null;
    javax.servlet.jsp.PageContext _jspx_page_context = null;


    try {
      // The content type is set before the PageContext and its writer are created. The response
      // therefore already carries the UTF-8 charset when the page's writer first obtains the
      // underlying response writer.
      response.setContentType("text/html; charset=UTF-8");
      // Arguments: this servlet, the request and response, no error-page URL, a session required
      // (true), an 8192-character output buffer and autoflush on. With autoflush, output beyond
      // 8192 characters is flushed and the response committed. That is why the catch block checks
      // isCommitted before deciding whether the output so far can still be thrown away.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      // Because the page context was asked for a session, this returns the request's existing
      // HttpSession or one created for it.
      session = pageContext.getSession();
      // All writes below go through this buffered JspWriter. _jspx_out keeps the top-level writer
      // so that the catch block works on it even if a nested tag changed what getOut returns by
      // then.
      out = pageContext.getOut();
      _jspx_out = out;

      out.write('\n');
      out.write("<!-- tablibs -->\n\n\n\n\n\n\n\n\n");
      // Head output: meta tags that ask the browser not to cache the page, and an inline script
      // that wraps two legacy calls in try/catch so that a browser lacking them keeps going. One
      // call tries a background-image cache command. The other installs a String trim method only
      // when String.prototype has none.
      out.write("\n<meta http-equiv=\"X-UA-Compatible\" content=\"IE=Edge,chrome=1\">\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\"/>\n<meta content=\"-1\" http-equiv=\"Expires\" />\n<meta content=\"no-cache\" http-equiv=\"Pragma\" />\n<meta content=\"no-cache\" http-equiv=\"Cache-Control\" />\n<meta content=\"text/html; charset=UTF-8\" http-equiv=\"content-type\" />\n<script>\n/* script removes ieflickering indefinately */\ntry {\n  document.execCommand(\"BackgroundImageCache\", false, true);\n} catch(err) {}\n/* script backwards compat trim method */\ntry {\n\tif(typeof(String.prototype.trim) === \"undefined\"){\n\t\tString.prototype.trim = function(){\n\t\t\treturn String(this).replace(/^\\s+|\\s+$/g, '');\n\t\t};\n\t}\n} catch(err) {}\n</script>\n<!-- scripts --> \n");
      out.write("<script type=\"text/javascript\" src=\"");
      // Each ${contextPath} is evaluated anew against page, request, session and application scope
      // in that order and coerced to String. When the attribute is absent, EL coercion turns null
      // into an empty string, so the src becomes root-relative. Example: contextPath "/app" gives
      // "/app/scripts/jquery.min.js", and no attribute gives "/scripts/jquery.min.js".
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
      out.write("/scripts/jquery.min.js\"></script>\n");
      // jQuery.noConflict gives the $ name back so that the Prototype library, loaded a few lines
      // below, can hold it. From here on the page's own script reaches jQuery only through the jq
      // variable. This must come after the jQuery include and before any script that expects jq.
      out.write("<script type=\"text/javascript\">\n    var jq = jQuery.noConflict();\n</script>\n");
      out.write("<script type=\"text/javascript\" src=\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
      out.write("/scripts/jquery-ui.min.js\"></script>\n");
      out.write("<script type=\"text/javascript\" src=\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
      out.write("/scripts/jquery.timepicker.min.js\"></script>\n");
      out.write("<script type=\"text/javascript\" src=\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
      out.write("/scripts/datetimepicker/jquery.datetimepicker.js\"></script>\n");
      out.write("<script type=\"text/javascript\" src=\"/dwr/engine.js\"></script>\n");
      out.write("<script type=\"text/javascript\" src=\"/dwr/util.js\"></script>\n");
      out.write("<script type=\"text/javascript\" src=\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
      out.write("/scripts/prototype.js\"></script>\n");
      out.write("<script type=\"text/javascript\" src=\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
      out.write("/scripts/scriptaculous.js\"></script>\n");
      out.write("<script type=\"text/javascript\" src=\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
      out.write("/scripts/accordion.js\"></script>\n");
      out.write("<script type=\"text/javascript\" src=\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
      out.write("/scripts/window_custom.js\"></script>\n");
      out.write("<script type=\"text/javascript\" src=\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
      out.write("/scripts/window_effects.js\"></script>\n");
      out.write("<!-- css -->\n");
      // Writes one of two large style blocks, depending on productType. A true result means a tag
      // reported SKIP_PAGE, so _jspService returns at once and writes none of the links or body
      // below. The finally block still runs and returns the page context to the factory.
      if (_jspx_meth_c_choose_0((javax.servlet.jsp.PageContext)_jspx_page_context))
        return;
      // These stylesheets are linked after the inline style block. For rules of equal specificity
      // the later source wins in CSS, so their rules override the base styles just written.
      out.write("\n<link href=\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
      out.write("/styles/window_effects.css\" rel=\"stylesheet\" type=\"text/css\"/>\n");
      out.write("<link href=\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
      out.write("/styles/alphacube.css\" rel=\"stylesheet\" type=\"text/css\"/> \n");
      out.write("<link href=\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
      out.write("/scripts/datetimepicker/jquery.datetimepicker.css\" rel=\"stylesheet\" type=\"text/css\"/> \n");
      // Both icon links point at the same .ico file under /images/cloud. The second uses the older
      // "shortcut icon" relation so that browsers looking for either relation find the icon.
      out.write("<link rel=\"icon\" href=\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
      out.write("/images/cloud/cloud.ico\" type=\"image/x-icon\">\n<link rel=\"shortcut icon\" href=\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
      out.write("/images/cloud/cloud.ico\" type=\"image/x-icon\"> \n");


      // Five hidden inputs carry branding values for the script at the end of the page:
      // brandImage, left_nav_bg, left_nav_ft, top_nav_bg and top_nav_ft. Their ids must match the
      // getElementById calls in loadBrandCSS. If one side is renamed alone, getElementById returns
      // null, reading .value throws, and loadBrandCSS stops before applying the settings that come
      // after that one.
      out.write("\n\n\n<html><head><title>Cloud</title></head>\n<body>\n<!-- hidden fields use to populate branding customizations passed in from database / controller-->\n<input type=\"hidden\" id=\"brandImage\" value= \"");
      // escapeXml turns &, <, >, " and ' into character entities, so a brand value that contains a
      // double quote stays inside the value attribute. A missing attribute evaluates to an empty
      // string, giving value="", which loadBrandCSS treats as unset.
      out.write(org.apache.taglibs.standard.functions.Functions.escapeXml((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${brandLogo}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null)));
      out.write("\" type=\"text\"/>\n<input type=\"hidden\" id=\"left_nav_bg\" value= \"");
      // The colour settings pass through unchanged apart from escaping. The script hands them
      // straight to jQuery's css method, so any colour syntax the browser accepts works, for
      // example "#F1F1F1" or "navy".
      out.write(org.apache.taglibs.standard.functions.Functions.escapeXml((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${brandHeaderLeftBGColor}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null)));
      out.write("\" type=\"text\"/>\n<input type=\"hidden\" id=\"left_nav_ft\" value= \"");
      out.write(org.apache.taglibs.standard.functions.Functions.escapeXml((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${brandHeaderLeftFontColor}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null)));
      out.write("\" type=\"text\" />\n<input type=\"hidden\" id=\"top_nav_bg\" value= \"");
      out.write(org.apache.taglibs.standard.functions.Functions.escapeXml((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${brandHeaderTopBGColor}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null)));
      out.write("\" type=\"text\" />\n<input type=\"hidden\" id=\"top_nav_ft\" value= \"");
      out.write(org.apache.taglibs.standard.functions.Functions.escapeXml((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${brandHeaderTopFontColor}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null)));
      // Layout: an outer table with a left column 190px wide that holds the logo and a divider, a
      // spacer column, and a main column with a top bar and the content. The ids left_nav_main and
      // top_nav_main are the elements loadBrandCSS recolours, so they must stay unique in the
      // page.
      out.write("\" type=\"text\" />\n<table width=\"100%\" height=\"100%\" cellpadding=\"0\" cellspacing=\"0\" margin=\"0\">\n\n<tr>\n<!-- left hand menu nav -->\n<td id=\"left_nav_main\" style=\"background-color:#F1F1F1;width:190px;height:800px;vertical-align:top;padding:1px;font-size:12px;border-right: solid 1px #cbcbcb;\">\n\n\t<table>\n\t\t<!-- logo -->\n\t\t<tr style=\"align:center;\"> \n\t\t\t\t<td style=\"align:center;padding:9px 0px 9px 0px;\" colspan=\"2\">\n\t\t\t\t\t<a style=\"align:center;\" href=\"javascript:void(0);\" id=\"logo\" >                    \n\t\t\t\t\t   <img src=\"");
      // brandLogo is also written straight into the logo's src. When it is empty, the image starts
      // with an empty src until loadBrandCSS replaces it with the default logo path once the
      // document is ready.
      out.write(org.apache.taglibs.standard.functions.Functions.escapeXml((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${brandLogo}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null)));
      out.write("\" id=\"logoImage\" title=\"BridgeGate Cloud\" alt=\"logo\" width=\"186\" height=\"31\" style=\"border:0;\">\n\t\t\t\t\t</a>\n\t\t\t\t</td>\n\t\t</tr>\t\n\t\t<!-- logo end -->\n\t\t\n\t\t<tr style=\"align:center;\"> \n\t\t\t<td colspan=\"2\" style=\"align:center;padding:0px 0px 12px 0px;\">\n\t\t\t\t<img src=\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
      out.write("/images/cloud/divider.png\" alt=\"\" width=\"200px\"></br>\n\t\t\t</td>\n\t\t</tr>\n\t\t\n\t</table>\t\t\t\n\t\n\n\t</td>\n\t<!-- end left hand menu navi -->\n\t<td height=\"100%\"><img src=\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
      // The 1px by 800px spacer image in its own cell holds the row at least 800px tall, the same
      // height set on the left column.
      out.write("/images/spacer.gif\" alt=\"\" width=\"1px\" height=\"800px\"></td>\n\t<!-- main menu content -->\n\t<td cellpadding=\"14\"\n\t\tstyle=\"background-color: #ffffff; width: 100%; vertical-align: top; font-size: 12px; align: left;\">\n\n\t\t<!-- top row icons -->\n\t\t<table width=\"100%\"  id=\"top_nav_main\" \n\t\t\tstyle=\"background-color: #D7EBF2; border-bottom: solid 1px #359abc;\"\n\t\t\tcellpadding=\"14\">\n\t\t\t<tr>\n\t\t\t\t<th width=\"100%\" align=\"right\" style=\"color: #359abc;\"><img src=\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
      // The download anchor is the only link in the body. Its href is /clouddrive followed by a
      // question mark and the escaped id as the whole query string, wrapped around a download
      // image. Example: id "abc123" gives href="/clouddrive?abc123". The path starts at the server
      // root instead of ${contextPath}, and an & in the id becomes &amp; in the attribute, which
      // the browser decodes back when following the link.
      out.write("/images/spacer.gif\" alt=\"\" width=\"1px\" height=\"23px\"></th>\n\t\t\t</tr>\n\t\t</table>\n\n\n  <table border=\"0\" align=\"center\" cellpadding=\"5\" cellspacing=\"0\" class=\"content\">\n    <tr>\n      <td>&nbsp;</td>\n      <td>&nbsp;</td>\n    </tr>\n    <tr>\n   </table>\n\n\t<table width=\"60%\" align=\"center\">\n\t\t<tr height=\"600px\">\n\t\t\t<td align=\"center\"><a href=\"/clouddrive?");
      out.write(org.apache.taglibs.standard.functions.Functions.escapeXml((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${id}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null)));
      out.write("\"><img src=\"");
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
      out.write("/images/cloud/download_link.png\"/></a></td>\n\t\t</tr>\n\t</table>\n\t<!-- end main content --> \n\t\n");
      // loadBrandCSS reads the five hidden fields and applies each non-empty colour to its target:
      // the background of #left_nav_main and #top_nav_main, and the text colour of elements with
      // the classes left_nav_main_font and top_nav_main_font. An empty brand image, or one equal
      // to the fixed default file name, is replaced with the default logo path under the context
      // path before it is set as the logo src. Example: brandImage "" with contextPath "/app" ends
      // with a src starting "/app/images/cloud/".
      out.write("<script>\nfunction loadBrandCSS(){\t\t\t\n\t\tvar left_nav_background = document.getElementById(\"left_nav_bg\").value;\n\t\tvar left_nav_font = document.getElementById(\"left_nav_ft\").value;\n\t\tvar top_nav_background = document.getElementById(\"top_nav_bg\").value;\n\t\tvar top_nav_font = document.getElementById(\"top_nav_ft\").value;\n\t\tvar brandImage = document.getElementById(\"brandImage\").value;\n\n\t\tif(brandImage==null || brandImage == \"\" || brandImage == \"bgc-logo.png\"){\n\t\t\tbrandImage = \"");
      // The context path is written into a JavaScript string literal here, so the script's default
      // logo URL uses the same prefix as the other assets on the page.
      out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
      // loadBrandCSS is bound to document-ready through jq, so it runs only after the hidden
      // inputs and the elements it recolours exist in the DOM.
      out.write("/images/cloud/bgc-logo.png\"; // default brand logo\n\t\t}\n\t\t\n\t\t// changes the font and backgrond settings base on whats saved into the database and retrived from hidden fields below\n\t\tif(left_nav_background!=null && left_nav_background!=\"\"){\n\t\t\tjq(\"#left_nav_main\").css(\"background-color\",left_nav_background); // changes the table color\n\t\t\t}\n\t\tif(left_nav_font!=null && left_nav_font!=\"\"){\n\t\t\tjq(\".left_nav_main_font\").css(\"color\",left_nav_font);  // changes the table color\n\t\t\t}\n\t\tif(top_nav_background!=null && top_nav_background!=\"\"){\n\t\t\tjq(\"#top_nav_main\").css(\"background-color\", top_nav_background);  // changes the table color\n\t\t\t}\n\t\tif(top_nav_font!=null && top_nav_font!=\"\"){\n\t\t\tjq(\".top_nav_main_font\").css(\"color\",top_nav_font);  // changes the table color\n\t\t\t}\n\t\tif(brandImage!=null && brandImage!=\"\"){\n\t\t\tjq(\"#logoImage\").attr(\"src\", brandImage); // changes to the brand logo\n\t\t}\n\t\t\n\t}\n\t\n\njq(document).ready(function() {\n     loadBrandCSS();\n});\t\t\n</script>\n</table>\n</body>\n</html>");
    } catch (java.lang.Throwable t) {
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        // Goes back to the top-level writer captured right after setup, so the buffer that gets
        // flushed or cleared belongs to the response and not to a nested body writer.
        out = _jspx_out;
        // A buffer of size zero holds nothing to keep or discard, so the flush-or-clear step is
        // skipped for it. out is null only when the failure came before getOut.
        if (out != null && out.getBufferSize() != 0)
          try {
            // Once the response is committed, part of the page has already gone to the client and
            // cannot be taken back, so the rest of the buffer is flushed. Otherwise the partly
            // written page is cleared so the error handling can write a fresh response. Example: a
            // failure after more than 8192 characters with autoflush on finds the response already
            // committed.
            if (response.isCommitted()) {
              out.flush();
            } else {
              out.clearBuffer();
            }
          } catch (java.io.IOException e) {}
        // handlePageException forwards to an error page when one is configured, or rethrows. The
        // ServletException branch covers a failure inside getPageContext itself, when no page
        // context was ever assigned.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Runs on every exit from the try: normal completion, the early return after SKIP_PAGE, a
      // swallowed SkipPageException, or an exception passed on. The 405 return happens before the
      // try, so it never gets here, and no page context exists in that case.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Runs the top-level choose tag. The handler gets no parent, is started, and its body
   * (whitespace plus the two branches) is written once per pass of the loop. Returns true only
   * when a branch or the choose itself reports SKIP_PAGE, which tells _jspService to stop. False
   * means the page continues.
   */
  private boolean _jspx_meth_c_choose_0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    // Reads the current writer from the page context instead of using _jspx_out, so output goes to
    // whatever writer is active at this point.
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  c:choose
    org.apache.taglibs.standard.tag.common.core.ChooseTag _jspx_th_c_choose_0 = (org.apache.taglibs.standard.tag.common.core.ChooseTag) _jspx_tagPool_c_choose.get(org.apache.taglibs.standard.tag.common.core.ChooseTag.class);
    // Records whether the handler went back to its pool. It stays false after an exception or a
    // SKIP_PAGE return, and releaseTag in the finally block then discards the handler instead. A
    // handler left in an unfinished state is therefore not pooled again by this method.
    boolean _jspx_th_c_choose_0_reused = false;
    try {
      // The page context must be set before doStartTag, since the tag reaches scoped variables and
      // the writer through it.
      _jspx_th_c_choose_0.setPageContext(_jspx_page_context);
      // A null parent marks this as a top-level tag. The two branch methods receive this handler
      // and set it as their parent so they can coordinate through it.
      _jspx_th_c_choose_0.setParent(null);
      int _jspx_eval_c_choose_0 = _jspx_th_c_choose_0.doStartTag();
      // The standard choose tag's doStartTag returns EVAL_BODY_INCLUDE, so the body is written
      // straight to out with no separate body buffer. If it ever returned SKIP_BODY, neither
      // branch would run and no style block would be written.
      if (_jspx_eval_c_choose_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        do {
          out.write("\n\t");
          // The when branch runs before otherwise, in body order. The parent lets at most one of
          // them write its body, so this order decides which wins: otherwise writes only when when
          // did not.
          if (_jspx_meth_c_when_0(_jspx_th_c_choose_0, _jspx_page_context))
            return true;
          out.write("\n\t");
          if (_jspx_meth_c_otherwise_0(_jspx_th_c_choose_0, _jspx_page_context))
            return true;
          out.write('\n');
          // The standard choose tag's doAfterBody returns SKIP_BODY, so the loop body runs exactly
          // once. The loop would repeat only for a handler that returns EVAL_BODY_AGAIN.
          int evalDoAfterBody = _jspx_th_c_choose_0.doAfterBody();
          if (evalDoAfterBody != javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
      }
      // SKIP_PAGE from doEndTag stops the page. Returning here, before reuse, leaves the reused
      // flag false, so the handler is discarded.
      if (_jspx_th_c_choose_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        return true;
      }
      _jspx_tagPool_c_choose.reuse(_jspx_th_c_choose_0);
      _jspx_th_c_choose_0_reused = true;
    } finally {
      // Runs on every exit and either returns the handler to the pool or discards it, depending on
      // the reused flag. It also calls _jsp_getInstanceManager, which may create the instance
      // manager on its first use.
      org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_c_choose_0, _jsp_getInstanceManager(), _jspx_th_c_choose_0_reused);
    }
    return false;
  }

  /**
   * Renders the when branch. The handler is given the choose handler as its parent and a boolean
   * test. If the parent grants permission and the test holds, the first style block is written.
   * Returns true only on SKIP_PAGE.
   */
  private boolean _jspx_meth_c_when_0(javax.servlet.jsp.tagext.JspTag _jspx_th_c_choose_0, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    // The request is needed because the style text below builds image URLs with
    // request.getContextPath(). It is the request _jspService received, cast back from the page
    // context.
    javax.servlet.http.HttpServletRequest request = (javax.servlet.http.HttpServletRequest) _jspx_page_context.getRequest();
    //  c:when
    org.apache.taglibs.standard.tag.rt.core.WhenTag _jspx_th_c_when_0 = (org.apache.taglibs.standard.tag.rt.core.WhenTag) _jspx_tagPool_c_when_test.get(org.apache.taglibs.standard.tag.rt.core.WhenTag.class);
    boolean _jspx_th_c_when_0_reused = false;
    try {
      _jspx_th_c_when_0.setPageContext(_jspx_page_context);
      // The parent must be the enclosing choose tag. The standard when tag checks its parent's
      // type at start and throws a JspTagException when it is not nested in a choose.
      _jspx_th_c_when_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_choose_0);
      // The EL compares productType with a fixed string and is coerced to Boolean, so unboxing
      // never meets null: an absent productType compares unequal and gives false. Example:
      // productType set to exactly that string gives true and this branch's styles are written.
      // Any other value, including one that differs only in case, gives false, and the otherwise
      // branch runs instead.
      _jspx_th_c_when_0.setTest(((java.lang.Boolean) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${productType == 'BRIDGEGATE_HEALTH'}", java.lang.Boolean.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null)).booleanValue());
      // The when tag returns EVAL_BODY_INCLUDE only when its parent has not yet had a successful
      // branch and the test is true. It then tells the parent, so later branches are skipped.
      int _jspx_eval_c_when_0 = _jspx_th_c_when_0.doStartTag();
      if (_jspx_eval_c_when_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        do {
          // Start of the first style block, written with \r\n line endings. Some image URLs here
          // are built from request.getContextPath() and others from ${contextPath}. The two come
          // from different sources, so setting the contextPath attribute does not change the
          // former. For the root context getContextPath() is an empty string, which gives url(
          // /images/opage_bg.jpg ).
          out.write("\n\t\t\r\n\r\n<style type=\"text/css\">\r\n/* Base CSS that all application parts inherit */\r\nimg {\r\n    border: none;\r\n}\r\n/* generic formats */\r\nbody {\r\n    color: #414F5A;\r\n    font-size: 10px;\r\n    font-family: Verdana, Arial, Helvetica, sans-serif;\r\n    font-style: normal;\r\n    line-height: normal;\r\n    font-weight: normal;\r\n    font-variant: normal;\r\n    text-transform: none;\r\n    background: #CED1D8 url( ");
          // print writes the concatenated path. With a context path of "/app" this gives
          // /app/images/opage_bg.jpg inside the url( ) of the body rule.
          out.print(request.getContextPath() + "/images/opage_bg.jpg");
          out.write(" );\r\n    background-repeat: repeat-x;\r\n\t/* margin: 82px 1% 10px; */\r\n\tmargin-bottom:7px;\r\n\tmargin-left:7px;\r\n\tmargin-top:7px;\r\n\tmargin-right:7px;\r\n\r\n}\r\ntable {\r\n    border-collapse:separate;\r\n    border-spacing: inherit;\r\n}\r\ntable.content {\r\n\tcolor: #414F5A;\r\n    font-size: 10px;\r\n    font-family: Verdana, Arial, Helvetica, sans-serif;\r\n    font-style: normal;\r\n    line-height: normal;\r\n    font-weight: normal;\r\n    font-variant: normal;\r\n    text-transform: none;\r\n}\r\nform { margin: 0px; }\r\n\r\n/* header */\r\ntd.headlbl {\r\n\tfont-size: 11px;\r\n\tcolor:#FFFFFF;\r\n\tfont-weight:bold;\r\n\r\n}\r\nth.head {\r\n background-image: url( ");
          out.print(request.getContextPath() + "/images/ban_bg_mid.jpg");
          out.write(" );\r\n    background-repeat: repeat-x;\r\n}\r\ntable.ohead {\r\n    width: 100%;\r\n    border: none;\r\n\r\n}\r\n\r\n/* opage */\r\n#opage { padding:2%; width:96%;}\r\n#opage .sb-inner { background:white; }\r\n#opage .sb-shadow { background:black; }\r\n#opage .sb-border { background:#42748B; }\r\ntable.opage {\r\n    width: 100%;\r\n    border: none;\r\n}\r\ntd.opage_top {\r\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/opage_border_top.gif");
          out.write(" );\r\n    vertical-align:bottom;\r\n    background-repeat: repeat-x;\r\n}\r\ntd.opage_btm {\r\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/opage_border_btm.gif");
          out.write(" );\r\n    background-repeat: repeat-x;\r\n}\r\ntd.opage_lft {\r\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/opage_border_lft.gif");
          out.write(" );\r\n    background-repeat: repeat-y;\r\n}\r\ntd.opage_rt {\r\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/opage_border_rt.gif");
          out.write(" );\r\n    background-repeat: repeat-y;\r\n}\r\n\r\n/* ipage */\r\n#ipage { border:none; width:100%; height:100%; padding:5px; }\r\n\r\ntd.ipage {\r\n    width: 100%;\r\n\theight: 99%;\r\n}\r\ntable.ipage {\r\n    width: 100%;\r\n\theight: 99%;\r\n    border: none;\r\n    background-color: #FFFFFF;\r\n}\r\n/* otable */\r\ntable.otable {\r\n    width: 100%;\r\n}\r\ntd.otable_top {}\r\ntd.otable_btm {}\r\ntd.otable_lft {}\r\ntd.otable_rt {}\r\n/* itable */\r\ntable.itable {\r\n    background-color: #FFFFFF;\r\n\twidth:100%;\r\n}\r\nth.itable  {\r\n    font-family:\"Trebuchet MS\";\r\n    font-size: 13px;\r\n    font-weight: ;\r\n    color: #FFFFFF;\r\n    text-shadow: #FFFFFF;\r\n    text-align: left;\r\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/itable_border_top.jpg");
          out.write(" );\r\n    background-repeat: repeat-x;\r\n}\r\ntd.itable {}\r\ntd.itable_lft {\r\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/itable_border_lft.gif");
          out.write(" );\r\n    background-repeat: repeat-y;\r\n}\r\ntd.itable_rt {\r\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/itable_border_rt.gif");
          out.write(" );\r\n    background-repeat: repeat-y;\r\n}\r\ntd.itable_btm {\r\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/itable_border_btm.gif");
          out.write(" );\r\n    background-repeat: repeat-x;\r\n}\r\n\r\n/* logo branding*/\r\nh1#loginLogo{\r\n\twidth: 131px;\r\n\theight: 49px;\r\n\tbackground: transparent;\r\n\tfilter: progid:DXImageTransform.Microsoft.AlphaImageLoader (src='/images/BridgeGateHealthLogo.png', sizingMethod='scale');\r\n}\r\nhtml>body h1#loginLogo{\r\n\twidth: 131px;\r\n\theight: 49px;\r\n\tbackground-image: url(");
          out.print(request.getContextPath() + "/images/BridgeGateHealthLogo.png");
          out.write(");\r\n}\r\nh1#dashboardLogo{\r\n\twidth: 184px;\r\n\theight: 64px;\r\n\tbackground: transparent;\r\n\tfilter: progid:DXImageTransform.Microsoft.AlphaImageLoader (src='/images/bglogoHealth.png', sizingMethod='scale');\r\n}\r\nhtml>body h1#dashboardLogo{\r\n\twidth: 184px;\r\n\theight: 64px;\r\n\tbackground-image: url(");
          out.print(request.getContextPath() + "/images/bglogoHealth.png");
          out.write(");\r\n}\r\n\r\n/* banner */\r\ntd.banner {\r\n    width: 100%;\r\n}\r\ntable.banner {\r\n    width: 100%;\r\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/banner_bg.jpg");
          out.write(" );\r\n}\r\n\r\n/* main_nav_section */\r\n#mnav li{\r\ndisplay:inline;\r\nlist-style:none;\r\n\r\n}\r\n#mnav a{\r\nfloat:left;\r\nbackground: url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/mnav_tabs_lft.gif\") no-repeat left top;\r\npadding:0px 0px 0px 10px;\r\ntext-decoration:none;\r\nfont-weight:bold;\r\ncolor:#FFFFFF;\r\ntext-align:center;\r\nfont-family:\"Trebuchet MS\", Tahoma, Arial, sans-serif;\r\nfont-size:11px;\r\nletter-spacing: 2px;\r\n    display:inline;\r\n}\r\n#mnav a span{\r\nfloat:left;\r\ndisplay:block;\r\nbackground: url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          // Order matters inside a style block: a later rule with the same selector overrides an
          // earlier one. Here the second "#mnav a span" rule sets float back to none after the
          // first set it to left.
          out.write("/images/mnav_tabs_rt.gif\") no-repeat right top;\r\npadding:2px 10px 5px 0px;\r\nmargin: 0 5px 0 0;\r\n}\r\n#mnav a span{\r\nfloat:none;\r\n}\r\n#mnav a:hover{\r\nbackground-position: 0 -128px;\r\n}\r\n#mnav a:hover span{\r\nbackground-position: 100% -128px;\r\n}\r\n#mnav #current span{ /*currently selected tab*/\r\nbackground-position: 100% -64px;\r\ncolor:#FFFFFF;\r\n}\r\n#mnav #current a{ /*currently selected tab*/\r\nbackground-position: 0 -64px;\r\n}#aTN_ICO {\r\n\tbackground:url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/dashboard.ico.gif\") no-repeat center top;\r\n\tposition:relative;\r\n\tz-index:1;\r\n\tpadding: 5px 0px 7px 0px;\r\n\tmargin:2px 0px 0px 0px;\r\n}\r\n#bTN_ICO {\r\n\tbackground:url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/operations.ico.gif\") no-repeat center top;\r\n\tposition:relative;\r\n\tz-index:1;\r\n\tpadding: 5px 0px 7px 0px;\r\n\tmargin:2px 0px 0px 0px;\r\n}\r\n#cTN_ICO {\r\n\tbackground:url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/administration.ico.gif\") no-repeat center top;\r\n\tposition:relative;\r\n\tz-index:1;\r\n\tpadding: 5px 0px 7px 0px;\r\n\tmargin:2px 0px 0px 0px;\r\n}\r\n#dTN_ICO {\r\n\tbackground:url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/administration.ico.gif\") no-repeat center top;\r\n\tposition:relative;\r\n\tz-index:1;\r\n\tpadding: 5px 0px 7px 0px;\r\n\tmargin:2px 0px 0px 0px;\r\n}\r\n#eTN_ICO {\r\n\tbackground:url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          // In this block the navigation icon rules above use z-index 1, while the otherwise block
          // uses 99. The close icon uses 1000 in both, so it stays above the icons in either case.
          out.write("/images/support.ico.gif\") no-repeat center top;\r\n\tposition:relative;\r\n\tz-index:1;\r\n\tpadding: 5px 0px 7px 0px;\r\n\tmargin:2px 0px 0px 0px;\r\n}\r\n#CLOSEICO {\r\n\twidth: 23px;\r\n\theight: 23px;\r\n\tbackground: transparent url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/alphacube/close.btn.gif\") no-repeat 0 0;\r\n\ttop:0px;\r\n\tright:0px;\r\n\tcursor:pointer;\r\n\tz-index:1000;\r\n}\r\n#PRINTICO {\r\n\r\n}\r\n\r\n/* sub_nav_section */\r\ntd.sub_nav{\r\n\tbackground-image: url( ");
          out.print(request.getContextPath() + "/images/main_nav_active_bg.jpg");
          out.write(" );\r\n\tbackground-repeat:repeat;\r\n}\r\ntd.sub_shdw{\r\n\tbackground-image: url( ");
          out.print(request.getContextPath() + "/images/shadow.jpg");
          out.write(" );\r\n\tbackground-repeat:repeat-x;\r\n}\r\n\r\n/* tabs_section */\r\n#tabsG {\r\n  float:left;\r\n  width:100%;\r\n\r\n  line-height:normal;\r\n  }\r\n#tabsG ul {\r\n\tmargin:0;\r\n\tpadding:10px 10px 0 50px;\r\n\tlist-style:none;\r\n  }\r\n#tabsG li {\r\n  display:inline;\r\n  margin:0;\r\n  padding:0;\r\n  }\r\n#tabsG a {\r\n  float:left;\r\n  background:url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/tableftG.gif\") no-repeat left top;\r\n  margin:0;\r\n  padding:0 0 0 4px;\r\n  text-decoration:none;\r\n  font-family:\"Trebuchet MS\", Tahoma, Arial, sans-serif;\r\n  font-weight:600;\r\n  font-size: 11px;\r\n\r\n  }\r\n#tabsG a span {\r\n  float:left;\r\n  display:block;\r\n  background:url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          // The style text runs on across several write calls, and the break points fall in the
          // middle of rules. An edit has to keep the concatenated text intact across those breaks,
          // not treat each call as a complete rule.
          out.write("/images/tabrightG.gif\") no-repeat right top;\r\n  padding:5px 15px 4px 6px;\r\n  color:#FFF;\r\n  }\r\n/* Commented Backslash Hack hides rule from IE5-Mac \\*/\r\n#tabsG a span {float:none;}\r\n/* End IE5-Mac hack */\r\n#tabsG a:hover span {\r\n  color:#FFF;\r\n  }\r\n#tabsG a:hover {\r\n  background-position:0% -42px;\r\n  }\r\n#tabsG a:hover span {\r\n  background-position:100% -42px;\r\n  }\r\n#tabsG #current a {\r\n\t\tbackground-position:0% -42px;\r\n}\r\n#tabsG #current a span {\r\n\t\tbackground-position:100% -42px;\r\n}\r\n\r\n/*form section */\r\n.formsection_border{\r\n\tborder:1px solid #CCCCCC;\r\n}\r\n.formsubsection_border{\r\n\tborder:1px dashed #CCCCCC;\r\n}\r\n.formsection_tip{\r\n\tfont-weight:bold;\r\n}\r\n#formsection_title{\r\n\tpadding: 0px 10px;\r\n\t-moz-border-radius: 5px 5px 0px 0px;\r\n\tz-index:80;\r\n\tbackground-color:#8B8B8B;\r\n\tcolor:#FFFFFF;\r\n\tfont-weight:bold;\r\n\tposition:absolute;\r\n\tfont-family:\"Lucida Sans Unicode\", Verdana, Arial, Helvetica, sans-serif;\r\n\tfont-size:12px;\r\n}\r\n\r\n#formsection_title1{\r\n\tpadding: 0px 10px;\r\n\t-moz-border-radius: 5px 5px 0px 0px;\r\n\tz-index:99;\r\n");
          out.write("\tbackground-color:#8B8B8B;\r\n\tcolor:#FFFFFF;\r\n\tfont-weight:bold;\t\r\n\tfont-family:\"Lucida Sans Unicode\", Verdana, Arial, Helvetica, sans-serif;\r\n\tfont-size:12px;\r\n\twidth:84px;\r\n}\r\n\r\n\r\n#formsubsection_title{\r\n\tpadding: 0px 10px;\r\n\t-moz-border-radius: 5px 5px 0px 0px;\r\n\tz-index:99;\r\n\tbackground-color:#8B8B8B;\r\n\tcolor:#FFFFFF;\r\n\tfont-weight:bold;\r\n\tfont-family:\"Lucida Sans Unicode\", Verdana, Arial, Helvetica, sans-serif;\r\n\tfont-size:12px;\r\n\twidth:140px;\r\n}\r\n\r\n.formsection_fields_bg{\r\nbackground-color:#F2F2F0;\r\n}\r\n\r\n/* form inputs */\r\nselect {color:#000000; background-color:#E6E6E6;}\r\nselect.accbox {\r\nbackground-color:#F88D2C;\r\ncolor:#FFFFFF;\r\nfont-size:11px;\r\nfont-family:\"Trebuchet MS\", Tahoma, Arial, sans-serif;\r\n}\r\nINPUT{ font-size:11.5px; padding: 2px; border: inset 1px #8EA7CB; background:url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/input_bg.gif\") no-repeat left top; background-color: #FFFFFF;}\r\nTEXTAREA{font-size:11.5px; padding: 2px; border: inset 1px #8EA7CB; color:#000000; background-color:#E6E6E6;}\r\nSELECT, OPTION{font-size:11.5px;}\r\nINPUT[disabled]{\r\nfont-size:11.5px;\r\npadding: 2px;\r\nborder: inset 1px #8EA7CB;\r\nbackground:url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/input_bg.gif\") no-repeat left top;\r\ncolor:#999999;\r\n}\r\ninput.file {\r\n\tfont-size:11px;\r\n\tfont-family: \"Lucida Sans Unicode\", Verdana, Arial, Helvetica, sans-serif;\r\n\tfont-weight:500;\r\n}\r\n.pbutton {\r\n\t-moz-box-shadow:inset 0px 1px 0px 0px #dcecfb;\r\n\t-webkit-box-shadow:inset 0px 1px 0px 0px #dcecfb;\r\n\tbox-shadow:inset 0px 1px 0px 0px #dcecfb;\r\n\tbackground:-webkit-gradient(linear, left top, left bottom, color-stop(0.05, #bddbfa), color-stop(1, #3a8ed7));\r\n\tbackground:-moz-linear-gradient(top, #bddbfa 5%, #3a8ed7 100%);\r\n\tbackground:-webkit-linear-gradient(top, #bddbfa 5%, #3a8ed7 100%);\r\n\tbackground:-o-linear-gradient(top, #bddbfa 5%, #3a8ed7 100%);\r\n\tbackground:-ms-linear-gradient(top, #bddbfa 5%, #3a8ed7 100%);\r\n\tbackground:linear-gradient(to bottom, #bddbfa 5%, #3a8ed7 100%);\r\n\tfilter:progid:DXImageTransform.Microsoft.gradient(startColorstr='#bddbfa', endColorstr='#3a8ed7',GradientType=0);\r\n\tbackground-color:#bddbfa;\r\n\t-moz-border-radius:4px;\r\n\t-webkit-border-radius:4px;\r\n\tborder-radius:4px;\r\n\tdisplay:inline-block;\r\n");
          out.write("\tcursor:pointer;\r\n\tcolor:#ffffff;\r\n\tfont-weight:600;\r\n\ttext-align:center;\r\n\tfont-family: \"Lucida Sans Unicode\", Verdana, Arial, Helvetica, sans-serif;\r\n\tfont-size:11px;\r\n\tfont-variant:small-caps;\r\n\tpadding:6px 24px;\r\n\ttext-decoration:none;\r\n\ttext-shadow:0px 1px 0px #528ecc;\r\n}\r\n.buttonEnding {\r\n\tdisplay:none;\r\n}\r\n\r\n/* gen links */\r\na.smenu_links:link {font-size:11px; font-family:\"Trebuchet MS\", Tahoma, Arial, sans-serif; font-weight:600; text-decoration:none; color: #FFFFFF; font-size: 11px; outline:none;}\r\na.smenu_links:visited {font-size:11px;color: #FFFFFF; text-decoration:none; font-family:\"Trebuchet MS\", Tahoma, Arial, sans-serif; font-weight:600;outline:none;}\r\na.smenu_links:active {font-size:11px;color: #000000; text-decoration:underline; font-family:\"Trebuchet MS\", Tahoma, Arial, sans-serif; font-weight:600;outline:none;}\r\na.smenu_links:hover {font-size:11px;color: #FFFFFF;text-decoration:underline; font-family:\"Trebuchet MS\", Tahoma, Arial, sans-serif; font-weight:600;outline:none;}\r\n\r\na.headlink:link {font-size:11px;font-family: Verdana, Arial, Helvetica, sans-serif; text-decoration:none; color: #000066; font-size: 11px; font-weight:normal;outline:none;}\r\n");
          out.write("a.headlink:visited {font-size:11px;color: #000066; text-decoration:none; font-weight:normal;outline:none;}\r\na.headlink:active {font-size:11px;color: #000066; text-decoration:underline; font-weight:normal;outline:none;}\r\na.headlink:hover {font-size:11px;color: #000066;text-decoration:underline; font-weight:normal;outline:none;}\r\n\r\na:link {color: blue; text-decoration:none; outline:none;}\r\na:visited {color: blue; text-decoration:none; outline:none;}\r\na:active {color: #900; text-decoration:underline; outline:none;}\r\na:hover {color: #900; text-decoration:underline; outline:none;}\r\n\r\n/* help link*/\r\na.help {\r\n    right:45px;\r\n}\r\na.help:link {\r\n\ttext-decoration:none;\r\n\tcursor:pointer;\r\n\toutline:none;\r\n\tborder:none;\r\n}\r\n\r\n/* ajax */\r\n/* loader group */\r\n.loader {\r\nbackground-image: url( ");
          out.print(request.getContextPath() + "/images/loader_anim.gif");
          out.write(" );\r\nbackground-repeat:no-repeat;\r\nposition:absolute;\r\nwidth:70px;\r\nheight:10px;\r\n}\r\ntd.loadertd {\r\nwidth:10%;\r\n}\r\n#ajaxfld{\r\nposition:inherit;\r\n}\r\n.loader-circle {\r\nbackground-image: url( ");
          out.print(request.getContextPath() + "/images/ajax-loader-circle.gif");
          out.write(" );\r\nbackground-repeat:no-repeat;\r\nposition:absolute;\r\nwidth:100px;\r\nheight:100px;\r\n}\r\n\r\n/* shadows */\r\n.dropshadow2{\r\n\tfloat:left;\r\n\tclear:left;\r\n\tbackground: url(");
          out.print(request.getContextPath() + "/images/shadow.gif");
          out.write(") no-repeat bottom right;\r\n\tmargin: 10px 0 10px 10px !important;\r\n\tmargin: 10px 0 10px 5px;\r\n\twidth: 500px;\r\n\tpadding: 0px;\r\n}\r\n.innerbox{\r\n\tposition:relative;\r\n\tbottom:6px;\r\n\tright: 6px;\r\n\tborder: 1px solid #999999;\r\n\tpadding:4px;\r\n\tmargin: 0px 0px 0px 0px;\r\n\tbackground-color:#FFFFFF;\r\n}\r\n.innerbox{\r\n\t/* IE5 hack */\r\n\t\\margin: 0px 0px -3px 0px;\r\n\tma\\rgin:  0px 0px 0px 0px;\r\n\tbackground-color:#FFFFFF;\r\n}\r\n.innerbox p{\r\n\tfont-size:14px;\r\n\tmargin: 3px;\r\n\tbackground-color:#FFFFFF;\r\n}\r\n.innerb {height:15em; overflow-x: hidden; overflow-y: auto; z-index:9998;}\r\n.scrollContainer {width:100%; margin:5 auto; border-bottom:1px #FFFFFF dotted; }\r\n.scroll {width:99%; border-bottom:1px #FFFFFF dotted;}\r\n\r\n\r\n.recurDivs{\r\n\tposition:absolute;\r\n\ttop:0;\r\n\tleft:0;\r\n\theight:100px;\r\n\twidth:100px;\r\n\twhite-space: nowrap;\r\n}\r\n.hoverActive{\r\n    border: 1px dotted #333333;\r\n}\r\n#modal_container {\r\nbackground-color:#F2F2F0; border:1px  double #000;\r\n}\r\n\r\n#modal_overlay {\r\n\tBACKGROUND-COLOR: #000\r\n}\r\n/* txn detail css*/\r\n.table {  border:1px solid #CCCCCC;}\r\n");
          out.write(".scroller {width: 90%; overflow: scroll; border: 0px solid #666; padding: 8px; position: relative }\r\n.chartscroller {width: 700; border: 0px solid #84ABD4; padding: 8px; position: relative }\r\n.chartscrollbar {scrollbar-base-color:#84ABD4;}\r\n.smallRedError { font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 9px; font-weight: bold; color: #FF0000; text-decoration: none}\r\n.black { font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 10px; font-weight: normal; color: #333333 ; text-decoration: none }\r\na.small {  font-family: Verdana, Arial, Helvetica, sans-serif; font-weight: bold; font-size: 10px; color: #00007B; text-decoration: none}\r\na.small:hover {  font-family: Verdana, Arial, Helvetica, sans-serif; font-weight: bold; font-size: 10px; color: #00007B; text-decoration: underline}\r\n.medBlack { font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 11px; color: #333333 }\r\n.smallBlack{  font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 10px; color: #333333}\r\n.small_form_hd {  font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 10px; color: #333333; font-weight: bold;}\r\n");
          out.write(".smallRedError { font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 9px; font-weight: bold; color: #FF0000; text-decoration: none}\r\n.medRedError { font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 11px; font-weight: bold; color: #FF0000; text-decoration: none}\r\n.medGreenStatus { font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 11px; font-weight: bold; color: #339900; text-decoration: none}\r\n.darkBlueHome { font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 11px; color: #00007B ; line-height: 20px; font-weight: bold}\r\n/*progress bar*/\r\n#progressBar { padding-top: 5px; }\r\n#progressBarBox { width: 350px; height: 20px; border: 1px inset; background: #eee;}\r\n#progressBarBoxContent { width: 0; height: 20px; border-right: 1px solid #444; background: #0A246A; }\r\n\r\n#srvr_grp{background-color:#F2F2F0; border:1px  double #000;}\r\n.srvr{ background-color:#F2F2F0;}\r\n.srvrStat{ background-color:#F8F8FF;text-align: center;}\r\n.srvrStatHdr{\r\n    margin:2px 0px 2px 0px;\r\n    padding:0px 0px 0px 0px;\r\n");
          out.write("    color: black;\r\n    font: bold 12px verdana, sans-serif;\r\n    text-align: left;}\r\n.srvrStatLbl{\r\n    color: #FFFFFF;\r\n    text-shadow: #FFFFFF;\r\n    text-align: center;\r\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/itable_border_top.jpg");
          out.write(" );\r\n    background-repeat: repeat-x;}\r\n.statslog{\r\nborder:1px  double #000;\r\nfont-family: Verdana, Arial, Helvetica, sans-serif;\r\nfont-weight: bold;\r\nfont-size: 9px;\r\ncolor: #333333;\r\nscrollbar-base-color: #E6E6E6;\r\nbackground-color: #F1F1F9;\r\nwidth: 600px;}\r\n.blueLbl{\r\n    color: #FFFFFF;\r\n    text-shadow: #FFFFFF;\r\n    text-align: center;\r\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/itable_border_top.jpg");
          out.write(" );\r\n    background-repeat: repeat-x;}\r\n.blueLblLft{\r\n    color: #FFFFFF;\r\n    text-shadow: #FFFFFF;\r\n    text-align: left;\r\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/itable_border_top.jpg");
          // The alert, warning and comply badge rules come in -0 and -1 pairs. Each is a 57 by 56
          // pixel box that differs from its partner only in the background image it loads.
          out.write(" );\r\n    background-repeat: repeat-x;}\r\n#bamalert-0{\r\n\twidth: 57px;\r\n\theight: 56px;\r\n\tbackground: transparent url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/bam/alert-default.png\") no-repeat center top;\r\n\tposition:relative;\r\n\tz-index:1000;\r\n    vertical-align:middle;\r\n\ttext-align:center;\r\n\tfont-family: Verdana, Arial, Helvetica, sans-serif;\r\n\tfont-weight: bold;\r\n\tfont-size: 16px;\r\n\tcolor: #FFFFFF;\r\n\tmargin-bottom:5px;\r\n}\r\n#bamalert-1{\r\n\twidth: 57px;\r\n\theight: 56px;\r\n\tbackground: transparent url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/bam/alert-alert.png\") no-repeat center top;\r\n\tposition:relative;\r\n\tz-index:1000;\r\n    vertical-align:middle;\r\n\ttext-align:center;\r\n\tfont-family: Verdana, Arial, Helvetica, sans-serif;\r\n\tfont-weight: bold;\r\n\tfont-size: 16px;\r\n\tcolor: #FFFFFF;\r\n\tmargin-bottom:5px;\r\n}\r\n#bamwarn-0{\r\n\twidth: 57px;\r\n\theight: 56px;\r\n\tbackground: transparent url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/bam/warning-default.png\") no-repeat center top;\r\n\tposition:relative;\r\n\tz-index:1000;\r\n    vertical-align:middle;\r\n\ttext-align:center;\r\n\tfont-family: Verdana, Arial, Helvetica, sans-serif;\r\n\tfont-weight: bold;\r\n\tfont-size: 16px;\r\n\tcolor: #FFFFFF;\r\n\tmargin-bottom:5px;\r\n}\r\n#bamwarn-1{\r\n\twidth: 57px;\r\n\theight: 56px;\r\n\tbackground: transparent url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/bam/warning-alert.png\") no-repeat center top;\r\n\tposition:relative;\r\n\tz-index:1000;\r\n    vertical-align:middle;\r\n\ttext-align:center;\r\n\tfont-family: Verdana, Arial, Helvetica, sans-serif;\r\n\tfont-weight: bold;\r\n\tfont-size: 16px;\r\n\tcolor: #FFFFFF;\r\n\tmargin-bottom:5px;\r\n}\r\n#bamcomply-0{\r\n\twidth: 57px;\r\n\theight: 56px;\r\n\tbackground: transparent url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/bam/comply-default.png\") no-repeat center top;\r\n\tposition:relative;\r\n\tz-index:1000;\r\n    vertical-align:middle;\r\n\ttext-align:center;\r\n\tfont-family: Verdana, Arial, Helvetica, sans-serif;\r\n\tfont-weight: bold;\r\n\tfont-size: 16px;\r\n\tcolor: #FFFFFF;\r\n\tmargin-bottom:5px;\r\n}\r\n#bamcomply-1{\r\n\twidth: 57px;\r\n\theight: 56px;\r\n\tbackground: transparent url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/bam/comply-alert.png\") no-repeat center top;\r\n\tposition:relative;\r\n\tz-index:1000;\r\n    vertical-align:middle;\r\n\ttext-align:center;\r\n\tfont-family: Verdana, Arial, Helvetica, sans-serif;\r\n\tfont-weight: bold;\r\n\tfont-size: 16px;\r\n\tcolor: #FFFFFF;\r\n\tmargin-bottom:5px;\r\n}\r\n#connmon-comply-1{\r\n\twidth: 57px;\r\n\theight: 56px;\r\n\tbackground: transparent url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/bam/connmon-comply-alert.png\") no-repeat center top;\r\n\tposition:relative;\r\n\tz-index:1000;\r\n    vertical-align:middle;\r\n\ttext-align:center;\r\n\tfont-family: Verdana, Arial, Helvetica, sans-serif;\r\n\tfont-weight: bold;\r\n\tfont-size: 16px;\r\n\tcolor: #FFFFFF;\r\n\tmargin-bottom:5px;\r\n}\r\n#bamsection_title{\r\n\tpadding: 0px 10px;\r\n\t-moz-border-radius: 5px 5px 0px 0px;\r\n\tz-index:99;\r\n\tcolor:#FFFFFF;\r\n\tfont-weight:bold;\r\n\tfont-family:\"Lucida Sans Unicode\", Verdana, Arial, Helvetica, sans-serif;\r\n\tfont-size:18px;\r\n}\r\n#bamAlerts{\r\n\tfont-family: Verdana, Arial, Helvetica, sans-serif;\r\n\tfont-weight: bold;\r\n\tfont-size: 12px;\r\n\tcolor: #333333;\r\n}\r\na.bam:link {font-size: 12px; color: blue; text-decoration:none; outline:none;}\r\na.bam:visited {font-size: 12px; color: blue; text-decoration:none; outline:none;}\r\na.bam:active {font-size: 12px; color: #900; text-decoration:underline; outline:none;}\r\na.bam:hover {font-size: 12px; color: #900; text-decoration:underline; outline:none;}\r\n#bamdivider{\r\n\twidth: 4px;\r\n\theight: 239px;\r\n\tbackground: transparent url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/bam/divider.png\") no-repeat center top;\r\n\tposition:relative;\r\n\tz-index:1000;\r\n    vertical-align:middle;\r\n\ttext-align:center;\r\n}\r\n.clear { clear: both;}\r\n#bamcontainer{ vertical-align:left; text-align:center; }\r\n#bamleft{ width: 200px; border:0; float: left}\r\n#bamright{border:0; float: left}\r\n.bamsection_container{\r\n}\r\n/* bamitable */\r\ntable.bamitable {\r\n    background-color: #FFFFFF;\r\n\twidth:100%;\r\n}\r\nth.bamitablealert  {\r\n    font-family:\"Trebuchet MS\";\r\n    font-size: 13px;\r\n    font-weight: ;\r\n    color: #FFFFFF;\r\n    text-shadow: #FFFFFF;\r\n    text-align: left;\r\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/bam/alert_itable_border_top.jpg");
          out.write(" );\r\n    background-repeat: repeat-x;\r\n}\r\nth.bamitablewarn  {\r\n    font-family:\"Trebuchet MS\";\r\n    font-size: 13px;\r\n    font-weight: ;\r\n    color: #FFFFFF;\r\n    text-shadow: #FFFFFF;\r\n    text-align: left;\r\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/bam/warn_itable_border_top.jpg");
          out.write(" );\r\n    background-repeat: repeat-x;\r\n}\r\nth.bamitablecompliant  {\r\n    font-family:\"Trebuchet MS\";\r\n    font-size: 13px;\r\n    font-weight: ;\r\n    color: #FFFFFF;\r\n    text-shadow: #FFFFFF;\r\n    text-align: left;\r\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/bam/comply_itable_border_top.jpg");
          out.write(" );\r\n    background-repeat: repeat-x;\r\n}\r\ntd.bamitable {}\r\ntd.bamitable_lft {\r\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/bam/itable_border_lft.gif");
          out.write(" );\r\n    background-repeat: repeat-y;\r\n}\r\ntd.bamitable_rt {\r\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/bam/itable_border_rt.gif");
          out.write(" );\r\n    background-repeat: repeat-y;\r\n}\r\ntd.bamitable_btm {\r\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/bam/itable_border_btm.gif");
          out.write(" );\r\n    background-repeat: repeat-x;\r\n}\r\noption.imagebacked {\r\n\twidth: 57px;\r\n\theight: 56px;\r\n\tpadding: 2px 0 2px 20px;\r\n\tbackground-repeat: no-repeat;\r\n\tbackground-position: 1px 2px;\r\n\tvertical-align: middle;\r\n }\r\n.typeImg{\r\n\tposition:absolute;\r\n\ttop:0;\r\n\tleft:0;\r\n\theight:57px;\r\n\twidth:57px;\r\n\twhite-space: nowrap;\r\n}\r\ntr.even {\r\n\tbackground-color: #EFEFEF;\r\n\tvertical-align:top;\r\n}\r\ntr.odd {\r\n\tbackground-color: #FFFFFF;\r\n\tvertical-align:top;\r\n}\r\n#conn_mon_divider{\r\n\twidth: 4px;\r\n\theight: 250px;\r\n\tbackground: transparent url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/bam/conn_mon_divider.png\") no-repeat center top;\r\n\tposition:relative;\r\n\tz-index:1000;\r\n    vertical-align:middle;\r\n\ttext-align:center;\r\n\tmargin-bottom:0px;\r\n\tmargin-left:0px;\r\n\tmargin-top:7px;\r\n\tmargin-right:0px;\r\n}\r\n.div-container {\r\n\toverflow: hidden;\r\n\twidth: 100%;\r\n}\r\n.scroll-container {\r\n}\r\n.float-left {\r\n\tfloat:left;\r\n}\r\n.float-rt {\r\n\tfloat:right;\r\n}\r\ninput.button {\r\n\t-moz-box-shadow:inset 0px 1px 0px 0px #dcecfb;\r\n\t-webkit-box-shadow:inset 0px 1px 0px 0px #dcecfb;\r\n\tbox-shadow:inset 0px 1px 0px 0px #dcecfb;\r\n\tbackground:-webkit-gradient(linear, left top, left bottom, color-stop(0.05, #bddbfa), color-stop(1, #3a8ed7));\r\n\tbackground:-moz-linear-gradient(top, #bddbfa 5%, #3a8ed7 100%);\r\n\tbackground:-webkit-linear-gradient(top, #bddbfa 5%, #3a8ed7 100%);\r\n\tbackground:-o-linear-gradient(top, #bddbfa 5%, #3a8ed7 100%);\r\n\tbackground:-ms-linear-gradient(top, #bddbfa 5%, #3a8ed7 100%);\r\n\tbackground:linear-gradient(to bottom, #bddbfa 5%, #3a8ed7 100%);\r\n\tfilter:progid:DXImageTransform.Microsoft.gradient(startColorstr='#bddbfa', endColorstr='#3a8ed7',GradientType=0);\r\n");
          out.write("\tbackground-color:#bddbfa;\r\n\t-moz-border-radius:4px;\r\n\t-webkit-border-radius:4px;\r\n\tborder-radius:4px;\r\n\tdisplay:inline-block;\r\n\tcursor:pointer;\r\n\tcolor:#ffffff;\r\n\tfont-weight:600;\r\n\ttext-align:center;\r\n\tfont-family: \"Lucida Sans Unicode\", Verdana, Arial, Helvetica, sans-serif;\r\n\tfont-size:11px;\r\n\tfont-variant:small-caps;\r\n\tpadding:6px 24px;\r\n\ttext-decoration:none;\r\n\ttext-shadow:0px 1px 0px #528ecc;\r\n}\r\ninput.button:active {\r\n\tposition:relative;\r\n\ttop:1px;\r\n}\r\ninput.button:focus{\r\n\toutline:none;\r\n\tbackground:-webkit-gradient(linear, left top, left bottom, color-stop(0.05, #3a8ed7), color-stop(1, #bddbfa));\r\n\tbackground:-moz-linear-gradient(top, #3a8ed7 5%, #bddbfa 100%);\r\n\tbackground:-webkit-linear-gradient(top, #3a8ed7 5%, #bddbfa 100%);\r\n\tbackground:-o-linear-gradient(top, #3a8ed7 5%, #bddbfa 100%);\r\n\tbackground:-ms-linear-gradient(top, #3a8ed7 5%, #bddbfa 100%);\r\n\tbackground:linear-gradient(to bottom, #3a8ed7 5%, #bddbfa 100%);\r\n\tfilter:progid:DXImageTransform.Microsoft.gradient(startColorstr='#3a8ed7', endColorstr='#bddbfa',GradientType=0);\r\n");
          out.write("\tbackground-color:#3a8ed7;\r\n}\r\ninput.button:disabled {\r\n\t-moz-box-shadow:inset 0px 1px 0px 0px #dcecfb;\r\n\t-webkit-box-shadow:inset 0px 1px 0px 0px #dcecfb;\r\n\tbox-shadow:inset 0px 1px 0px 0px #dcecfb;\r\n\tbackground:-webkit-gradient(linear, left top, left bottom, color-stop(0.05, #bddbfa), color-stop(1, #3a8ed7));\r\n\tbackground:-moz-linear-gradient(top, #bddbfa 5%, #3a8ed7 100%);\r\n\tbackground:-webkit-linear-gradient(top, #bddbfa 5%, #3a8ed7 100%);\r\n\tbackground:-o-linear-gradient(top, #bddbfa 5%, #3a8ed7 100%);\r\n\tbackground:-ms-linear-gradient(top, #bddbfa 5%, #3a8ed7 100%);\r\n\tbackground:linear-gradient(to bottom, #bddbfa 5%, #3a8ed7 100%);\r\n\tfilter:progid:DXImageTransform.Microsoft.gradient(startColorstr='#bddbfa', endColorstr='#3a8ed7',GradientType=0);\r\n\tbackground-color:#bddbfa;\r\n\t-moz-border-radius:4px;\r\n\t-webkit-border-radius:4px;\r\n\tborder-radius:4px;\r\n\tdisplay:inline-block;\r\n\tcursor:default;\r\n\tcolor:#968A6D;\r\n\tfont-weight:500;\r\n\ttext-align:center;\r\n\tfont-family: \"Lucida Sans Unicode\", Verdana, Arial, Helvetica, sans-serif;\r\n\tfont-size:11px;\r\n\tfont-variant:small-caps;\r\n");
          out.write("\tpadding:6px 24px;\r\n\ttext-decoration:none;\r\n\ttext-shadow:0px 1px 0px #528ecc;\r\n}\r\n#sitelists{\r\n\theight: 21em;\r\n\tmin-height: 21em;\r\n}\r\n#availableSites, #assignedSites {\r\n\twidth: 90%;\r\n\theight: 18em;\r\n\tmin-height: 18em;\r\n\tlist-style-type: none;\r\n\tmargin: 0;\r\n\tpadding: 5px 0 5px 0;\r\n\tdisplay:inline-block;\r\n\tvertical-align:top;\r\n\tmargin-right: 10px;\r\n\ttext-align: left;\r\n}\r\n#availableSites li, #assignedSites li {\r\n\tmargin: 0 5px 5px 5px;\r\n\tpadding: 5px;\r\n\twidth: 90%;\r\n\tbackground-color:#efefef;\r\n}\r\n#availableSites li.selected, #assignedSites li.selected {\r\n\tbackground-color:#CCCCCC;\r\n}\r\n.siteplaceholder{\r\n\theight: 200px;\r\n\tborder: 1px dashed lightblue;\r\n\tfont-weight: bold;\r\n\tfont-size: 45px;\r\n\tbackground-color: #efefef;\r\n}\r\n#sitesAssigned{\r\n\tdisplay:none;\r\n}\r\n.assignedSitesTD{\r\n\tmargin-left: 5px;\r\n\tborder-left: 2px solid white;\r\n}\r\n.scrollable {\r\n    width:400px;\r\n    height:160px;\r\n    overflow-y: auto;\r\n    max-width:350px;\r\n    max-height:140px;\r\n}\r\n.visuallyhidden {\r\n");
          // Closes the first style block. The "\n\t" written after it is only whitespace before
          // the end of the when body.
          out.write("     position: absolute;\r\n     overflow: hidden;\r\n     clip: rect(0 0 0 0);\r\n     height: 1px; width: 1px;\r\n     margin: -1px; padding: 0; border: 0;\r\n }\r\n</style>\r\n");
          out.write("\n\t");
          // The when tag's doAfterBody returns SKIP_BODY, so the branch body is written once.
          int evalDoAfterBody = _jspx_th_c_when_0.doAfterBody();
          if (evalDoAfterBody != javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
      }
      if (_jspx_th_c_when_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        return true;
      }
      // The handler is reused only after a normal end. On SKIP_PAGE or an exception the flag stays
      // false and the finally block discards it.
      _jspx_tagPool_c_when_test.reuse(_jspx_th_c_when_0);
      _jspx_th_c_when_0_reused = true;
    } finally {
      org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_c_when_0, _jsp_getInstanceManager(), _jspx_th_c_when_0_reused);
    }
    return false;
  }

  /**
   * Renders the otherwise branch, which has no test. The handler asks its parent choose whether an
   * earlier branch succeeded and writes the second style block only if none did. Apart from the
   * tag type and its pool, the structure follows _jspx_meth_c_when_0, and it returns true only on
   * SKIP_PAGE.
   */
  private boolean _jspx_meth_c_otherwise_0(javax.servlet.jsp.tagext.JspTag _jspx_th_c_choose_0, javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    javax.servlet.http.HttpServletRequest request = (javax.servlet.http.HttpServletRequest) _jspx_page_context.getRequest();
    //  c:otherwise
    org.apache.taglibs.standard.tag.common.core.OtherwiseTag _jspx_th_c_otherwise_0 = (org.apache.taglibs.standard.tag.common.core.OtherwiseTag) _jspx_tagPool_c_otherwise.get(org.apache.taglibs.standard.tag.common.core.OtherwiseTag.class);
    boolean _jspx_th_c_otherwise_0_reused = false;
    try {
      _jspx_th_c_otherwise_0.setPageContext(_jspx_page_context);
      // Same parent rule as the when branch: the standard otherwise tag throws at start when its
      // parent is not a choose tag.
      _jspx_th_c_otherwise_0.setParent((javax.servlet.jsp.tagext.Tag) _jspx_th_c_choose_0);
      // Example: with productType absent, the when test is false, the parent records no success,
      // and this returns EVAL_BODY_INCLUDE and writes the block. With productType matching, the
      // when branch has already succeeded, so this returns SKIP_BODY and writes nothing.
      int _jspx_eval_c_otherwise_0 = _jspx_th_c_otherwise_0.doStartTag();
      if (_jspx_eval_c_otherwise_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        do {
          // Second style block, written with \n line endings. It repeats most selectors of the
          // first block with some different values: logo images in the branding rules, z-index 99
          // for the navigation icons, font fallbacks for table headers, an added rule for
          // dbPoolProperties links, and the widths and padding of the site lists. A rule changed
          // in only one block will style the two product types differently.
          out.write("\n\t\t\n\n<style type=\"text/css\">\n/* Base CSS that all application parts inherit */\nimg {\n    border: none;\n}\n/* generic formats */\nbody {\n    color: #414F5A;\n    font-size: 10px;\n    font-family: Verdana, Arial, Helvetica, sans-serif;\n    font-style: normal;\n    line-height: normal;\n    font-weight: normal;\n    font-variant: normal;\n    text-transform: none;\n    background: #CED1D8 url( ");
          out.print(request.getContextPath() + "/images/opage_bg.jpg");
          out.write(" );\n    background-repeat: repeat-x;\n\t/* margin: 82px 1% 10px; */\n\tmargin-bottom:7px;\n\tmargin-left:7px;\n\tmargin-top:7px;\n\tmargin-right:7px;\n\n}\ntable {\n     border-collapse:separate;\n     border-spacing: inherit;\n }\ntable.content {\n\tcolor: #414F5A;\n    font-size: 10px;\n    font-family: Verdana, Arial, Helvetica, sans-serif;\n    font-style: normal;\n    line-height: normal;\n    font-weight: normal;\n    font-variant: normal;\n    text-transform: none;\n}\nform { margin: 0px; }\n\n/* header */\ntd.headlbl {\n\tfont-size: 11px;\n\tcolor:#FFFFFF;\n\tfont-weight:bold;\n\n}\nth.head {\n background-image: url( ");
          out.print(request.getContextPath() + "/images/ban_bg_mid.jpg");
          out.write(" );\n    background-repeat: repeat-x;\n}\ntable.ohead {\n    width: 100%;\n    border: none;\n\n}\n\n/* opage */\n#opage { padding:2%; width:96%;}\n#opage .sb-inner { background:white; }\n#opage .sb-shadow { background:black; }\n#opage .sb-border { background:#42748B; }\ntable.opage {\n    width: 100%;\n    border: none;\n}\ntd.opage_top {\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/opage_border_top.gif");
          out.write(" );\n    vertical-align:bottom;\n    background-repeat: repeat-x;\n}\ntd.opage_btm {\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/opage_border_btm.gif");
          out.write(" );\n    background-repeat: repeat-x;\n}\ntd.opage_lft {\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/opage_border_lft.gif");
          out.write(" );\n    background-repeat: repeat-y;\n}\ntd.opage_rt {\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/opage_border_rt.gif");
          out.write(" );\n    background-repeat: repeat-y;\n}\n\n/* ipage */\n#ipage { border:none; width:100%; height:100%; padding:5px; }\n\ntd.ipage {\n    width: 100%;\n\theight: 99%;\n}\ntable.ipage {\n    width: 100%;\n\theight: 99%;\n    border: none;\n    background-color: #FFFFFF;\n}\n/* otable */\ntable.otable {\n    width: 100%;\n}\ntd.otable_top {}\ntd.otable_btm {}\ntd.otable_lft {}\ntd.otable_rt {}\n/* itable */\ntable.itable {\n    background-color: #FFFFFF;\n\twidth:100%;\n}\nth.itable  {\n    font-family:\"Trebuchet MS\", Tahoma, Arial, sans-serif;\n    font-size: 13px;\n    font-weight: normal;\n    color: #FFFFFF;\n    text-shadow: #FFFFFF;\n    text-align: left;\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/itable_border_top.jpg");
          out.write(" );\n    background-repeat: repeat-x;\n}\ntd.itable {}\ntd.itable_lft {\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/itable_border_lft.gif");
          out.write(" );\n    background-repeat: repeat-y;\n}\ntd.itable_rt {\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/itable_border_rt.gif");
          out.write(" );\n    background-repeat: repeat-y;\n}\ntd.itable_btm {\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/itable_border_btm.gif");
          // The login and dashboard logo rules here use only background-image URLs built from
          // getContextPath, with no AlphaImageLoader filter line like the one in the other block.
          out.write(" );\n    background-repeat: repeat-x;\n}\n\n/* logo branding*/\nh1#loginLogo{\n\twidth: 131px;\n\theight: 49px;\n\tbackground-image: url(");
          out.print(request.getContextPath() + "/images/BridgeGateLogo.gif");
          out.write(");\n}\nh1#dashboardLogo{\n\twidth: 184px;\n\theight: 64px;\n\tbackground-image: url(");
          out.print(request.getContextPath() + "/images/bglogo.jpg");
          out.write(");\n}\n\n/* banner */\ntd.banner {\n    width: 100%;\n}\ntable.banner {\n    width: 100%;\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/banner_bg.jpg");
          out.write(" );\n}\n\n/* main_nav_section */\n#mnav li{\ndisplay:inline;\nlist-style:none;\n\n}\n#mnav a{\nfloat:left;\nbackground: url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/mnav_tabs_lft.gif\") no-repeat left top;\npadding:0px 0px 0px 10px;\ntext-decoration:none;\nfont-weight:bold;\ncolor:#FFFFFF;\ntext-align:center;\nfont-family:\"Trebuchet MS\", Tahoma, Arial, sans-serif;\nfont-size:11px;\nletter-spacing: 2px;\n    display:inline;\n}\n#mnav a span{\nfloat:left;\ndisplay:block;\nbackground: url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/mnav_tabs_rt.gif\") no-repeat right top;\npadding:2px 10px 5px 0px;\nmargin: 0 5px 0 0;\n}\n#mnav a span{\nfloat:none;\n}\n#mnav a:hover{\nbackground-position: 0 -128px;\n}\n#mnav a:hover span{\nbackground-position: 100% -128px;\n}\n#mnav #current span{ /*currently selected tab*/\nbackground-position: 100% -64px;\ncolor:#FFFFFF;\n}\n#mnav #current a{ /*currently selected tab*/\nbackground-position: 0 -64px;\n}\n#aTN_ICO {\n\tbackground:url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/dashboard.ico.gif\") no-repeat center top;\n\tposition:relative;\n\tz-index:99;\n\tpadding: 5px 0px 7px 0px;\n\tmargin:2px 0px 0px 0px;\n}\n#bTN_ICO {\n\tbackground:url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/operations.ico.gif\") no-repeat center top;\n\tposition:relative;\n\tz-index:99;\n\tpadding: 5px 0px 7px 0px;\n\tmargin:2px 0px 0px 0px;\n}\n#cTN_ICO {\n\tbackground:url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/administration.ico.gif\") no-repeat center top;\n\tposition:relative;\n\tz-index:99;\n\tpadding: 5px 0px 7px 0px;\n\tmargin:2px 0px 0px 0px;\n}\n#dTN_ICO {\n\tbackground:url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/administration.ico.gif\") no-repeat center top;\n\tposition:relative;\n\tz-index:99;\n\tpadding: 5px 0px 7px 0px;\n\tmargin:2px 0px 0px 0px;\n}\n#eTN_ICO {\n\tbackground:url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/support.ico.gif\") no-repeat center top;\n\tposition:relative;\n\tz-index:99;\n\tpadding: 5px 0px 7px 0px;\n\tmargin:2px 0px 0px 0px;\n}\n#CLOSEICO {\n\twidth: 23px;\n\theight: 23px;\n\tbackground: transparent url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/alphacube/close.btn.gif\") no-repeat 0 0;\n\ttop:0px;\n\tright:0px;\n\tcursor:pointer;\n\tz-index:1000;\n}\n#PRINTICO {\n\n}\n\n/* sub_nav_section */\ntd.sub_nav{\n\tbackground-image: url( ");
          out.print(request.getContextPath() + "/images/main_nav_active_bg.jpg");
          out.write(" );\n\tbackground-repeat:repeat;\n}\ntd.sub_shdw{\n\tbackground-image: url( ");
          out.print(request.getContextPath() + "/images/shadow.jpg");
          out.write(" );\n\tbackground-repeat:repeat-x;\n}\n\n/* tabs_section */\n#tabsG {\n  float:left;\n  width:100%;\n\n  line-height:normal;\n  }\n#tabsG ul {\n\tmargin:0;\n\tpadding:10px 10px 0 50px;\n\tlist-style:none;\n  }\n#tabsG li {\n  display:inline;\n  margin:0;\n  padding:0;\n  }\n#tabsG a {\n  float:left;\n  background:url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/tableftG.gif\") no-repeat left top;\n  margin:0;\n  padding:0 0 0 4px;\n  text-decoration:none;\n  font-family:\"Trebuchet MS\", Tahoma, Arial, sans-serif;\n  font-weight:600;\n  font-size: 11px;\n\n  }\n#tabsG a span {\n  float:left;\n  display:block;\n  background:url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/tabrightG.gif\") no-repeat right top;\n  padding:5px 15px 4px 6px;\n  color:#FFF;\n  }\n/* Commented Backslash Hack hides rule from IE5-Mac \\*/\n#tabsG a span {float:none;}\n/* End IE5-Mac hack */\n#tabsG a:hover span {\n  color:#FFF;\n  }\n#tabsG a:hover {\n  background-position:0% -42px;\n  }\n#tabsG a:hover span {\n  background-position:100% -42px;\n  }\n#tabsG #current a {\n\t\tbackground-position:0% -42px;\n}\n#tabsG #current a span {\n\t\tbackground-position:100% -42px;\n}\n\n/*form section */\n.formsection_border{\n\tborder:1px solid #CCCCCC;\n}\n.formsubsection_border{\n\tborder:1px dashed #CCCCCC;\n}\n.formsection_tip{\n\tfont-weight:bold;\n}\n#formsection_title{\n\tpadding: 0px 10px;\n\t-moz-border-radius: 5px 5px 0px 0px;\n\tz-index:80;\n\tbackground-color:#8B8B8B;\n\tcolor:#FFFFFF;\n\tfont-weight:bold;\n\tposition:absolute;\n\tfont-family:\"Lucida Sans Unicode\", Verdana, Arial, Helvetica, sans-serif;\n\tfont-size:12px;\n}\n\n#formsection_title1{\n\tpadding: 0px 10px;\n\t-moz-border-radius: 5px 5px 0px 0px;\n\tz-index:99;\n");
          out.write("\tbackground-color:#8B8B8B;\n\tcolor:#FFFFFF;\n\tfont-weight:bold;\t\n\tfont-family:\"Lucida Sans Unicode\", Verdana, Arial, Helvetica, sans-serif;\n\tfont-size:12px;\n\twidth:84px;\n}\n\n#formsubsection_title{\n\tpadding: 0px 10px;\n\t-moz-border-radius: 5px 5px 0px 0px;\n\tz-index:99;\n\tbackground-color:#8B8B8B;\n\tcolor:#FFFFFF;\n\tfont-weight:bold;\n\tfont-family:\"Lucida Sans Unicode\", Verdana, Arial, Helvetica, sans-serif;\n\tfont-size:12px;\n\twidth:140px;\n}\n\n.formsection_fields_bg{\nbackground-color:#F2F2F0;\n}\n\n/* form inputs */\nselect {color:#000000; background-color:#E6E6E6;}\nselect.accbox {\nbackground-color:#F88D2C;\ncolor:#FFFFFF;\nfont-size:11px;\nfont-family:\"Trebuchet MS\", Tahoma, Arial, sans-serif;\n}\n\nINPUT{ font-size:11.5px; padding: 2px; border: inset 1px #8EA7CB; background:url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/input_bg.gif\") no-repeat left top; background-color: #FFFFFF;}\nTEXTAREA{font-size:11.5px; padding: 2px; border: inset 1px #8EA7CB; color:#000000; background-color:#E6E6E6;}\nSELECT, OPTION{font-size:11.5px;}\nINPUT[disabled]{\nfont-size:11.5px;\npadding: 2px;\nborder: inset 1px #8EA7CB;\nbackground:url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/input_bg.gif\") no-repeat left top;\ncolor:#999999;\n}\ninput.file {\n\tfont-size:11px;\n\tfont-family: \"Lucida Sans Unicode\", Verdana, Arial, Helvetica, sans-serif;\n\tfont-weight:500;\n}\n.pbutton {\n\t-moz-box-shadow:inset 0px 1px 0px 0px #dcecfb;\n\t-webkit-box-shadow:inset 0px 1px 0px 0px #dcecfb;\n\tbox-shadow:inset 0px 1px 0px 0px #dcecfb;\n\tbackground:-webkit-gradient(linear, left top, left bottom, color-stop(0.05, #bddbfa), color-stop(1, #3a8ed7));\n\tbackground:-moz-linear-gradient(top, #bddbfa 5%, #3a8ed7 100%);\n\tbackground:-webkit-linear-gradient(top, #bddbfa 5%, #3a8ed7 100%);\n\tbackground:-o-linear-gradient(top, #bddbfa 5%, #3a8ed7 100%);\n\tbackground:-ms-linear-gradient(top, #bddbfa 5%, #3a8ed7 100%);\n\tbackground:linear-gradient(to bottom, #bddbfa 5%, #3a8ed7 100%);\n\tfilter:progid:DXImageTransform.Microsoft.gradient(startColorstr='#bddbfa', endColorstr='#3a8ed7',GradientType=0);\n\tbackground-color:#bddbfa;\n\t-moz-border-radius:4px;\n\t-webkit-border-radius:4px;\n\tborder-radius:4px;\n\tdisplay:inline-block;\n\tcursor:pointer;\n");
          out.write("\tcolor:#ffffff;\n\tfont-weight:600;\n\ttext-align:center;\n\tfont-family: \"Lucida Sans Unicode\", Verdana, Arial, Helvetica, sans-serif;\n\tfont-size:11px;\n\tfont-variant:small-caps;\n\tpadding:6px 24px;\n\ttext-decoration:none;\n\ttext-shadow:0px 1px 0px #528ecc;\n}\n.buttonEnding {\n\tdisplay:none;\n}\n\n/* gen links */\na.smenu_links:link {font-size:11px; font-family:\"Trebuchet MS\", Tahoma, Arial, sans-serif; font-weight:600; text-decoration:none; color: #FFFFFF; font-size: 11px; outline:none;}\na.smenu_links:visited {font-size:11px;color: #FFFFFF; text-decoration:none; font-family:\"Trebuchet MS\", Tahoma, Arial, sans-serif; font-weight:600;outline:none;}\na.smenu_links:active {font-size:11px;color: #000000; text-decoration:underline; font-family:\"Trebuchet MS\", Tahoma, Arial, sans-serif; font-weight:600;outline:none;}\na.smenu_links:hover {font-size:11px;color: #FFFFFF;text-decoration:underline; font-family:\"Trebuchet MS\", Tahoma, Arial, sans-serif; font-weight:600;outline:none;}\n\na.headlink:link {font-size:11px;font-family: Verdana, Arial, Helvetica, sans-serif; text-decoration:none; color: #000066; font-size: 11px; font-weight:normal;outline:none;}\n");
          // The dbPoolProperties link rule appears only in this block, so such links get it only
          // when this branch is chosen.
          out.write("a.headlink:visited {font-size:11px;color: #000066; text-decoration:none; font-weight:normal;outline:none;}\na.headlink:active {font-size:11px;color: #000066; text-decoration:underline; font-weight:normal;outline:none;}\na.headlink:hover {font-size:11px;color: #000066;text-decoration:underline; font-weight:normal;outline:none;}\n\na:link {color: blue; text-decoration:none; outline:none;}\na:visited {color: blue; text-decoration:none; outline:none;}\na:active {color: #900; text-decoration:underline; outline:none;}\na:hover {color: #900; text-decoration:underline; outline:none;}\n\n/* help link*/\na.help {\n    right:45px;\n}\na.help:link {\n\ttext-decoration:none;\n\tcursor:pointer;\n\toutline:none;\n\tborder:none;\n}\n/* dbPoolProperties link*/\na.dbPoolProperties:link {\n\ttext-decoration:none;\n\tcursor:pointer;\n\toutline:none;\n\tborder:none;\n}\n\n/* ajax */\n/* loader group */\n.loader {\nbackground-image: url( ");
          out.print(request.getContextPath() + "/images/loader_anim.gif");
          out.write(" );\nbackground-repeat:no-repeat;\nposition:absolute;\nwidth:70px;\nheight:10px;\n}\ntd.loadertd {\nwidth:10%;\n}\n#ajaxfld{\nposition:inherit;\n}\n.loader-circle {\nbackground-image: url( ");
          out.print(request.getContextPath() + "/images/ajax-loader-circle.gif");
          out.write(" );\nbackground-repeat:no-repeat;\nposition:absolute;\nwidth:100px;\nheight:100px;\n}\n\n/* shadows */\n.dropshadow2{\n\tfloat:left;\n\tclear:left;\n\tbackground: url(");
          out.print(request.getContextPath() + "/images/shadow.gif");
          // Some values in this block have explicit units where the other block writes bare
          // numbers, such as margin:5px auto and, just below, width:700px. The two blocks can
          // therefore lay out these selectors differently.
          out.write(") no-repeat bottom right;\n\tmargin: 10px 0 10px 10px !important;\n\tmargin: 10px 0 10px 5px;\n\twidth: 500px;\n\tpadding: 0px;\n}\n.innerbox{\n\tposition:relative;\n\tbottom:6px;\n\tright: 6px;\n\tborder: 1px solid #999999;\n\tpadding:4px;\n\tmargin: 0px 0px 0px 0px;\n\tbackground-color:#FFFFFF;\n}\n.innerbox{\n\t/* IE5 hack */\n\t\\margin: 0px 0px -3px 0px;\n\tma\\rgin:  0px 0px 0px 0px;\n\tbackground-color:#FFFFFF;\n}\n.innerbox p{\n\tfont-size:14px;\n\tmargin: 3px;\n\tbackground-color:#FFFFFF;\n}\n.innerb {height:15em; overflow-x: hidden; overflow-y: auto; z-index:9998;}\n.scrollContainer {width:100%; margin:5px auto; border-bottom:1px #FFFFFF dotted; }\n.scroll {width:99%; border-bottom:1px #FFFFFF dotted;}\n\n\n.recurDivs{\n\tposition:absolute;\n\ttop:0;\n\tleft:0;\n\theight:100px;\n\twidth:100px;\n\twhite-space: nowrap;\n}\n.hoverActive{\n    border: 1px dotted #333333;\n}\n#modal_container {\nbackground-color:#F2F2F0; border:1px  double #000;\n}\n\n#modal_overlay {\n\tBACKGROUND-COLOR: #000\n}\n/* txn detail css*/\n.table {  border:1px solid #CCCCCC;}\n.scroller {width: 90%; overflow: scroll; border: 0 solid #666; padding: 8px; position: relative }\n");
          out.write(".chartscroller {width: 700px; border: 0 solid #84ABD4; padding: 8px; position: relative }\n.chartscrollbar {scrollbar-base-color:#84ABD4;}\n.smallRedError { font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 9px; font-weight: bold; color: #FF0000; text-decoration: none}\n.black { font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 10px; font-weight: normal; color: #333333 ; text-decoration: none }\na.small {  font-family: Verdana, Arial, Helvetica, sans-serif; font-weight: bold; font-size: 10px; color: #00007B; text-decoration: none}\na.small:hover {  font-family: Verdana, Arial, Helvetica, sans-serif; font-weight: bold; font-size: 10px; color: #00007B; text-decoration: underline}\n.medBlack { font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 11px; color: #333333 }\n.smallBlack{  font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 10px; color: #333333}\n.small_form_hd {  font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 10px; color: #333333; font-weight: bold;}\n");
          out.write(".smallRedError { font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 9px; font-weight: bold; color: #FF0000; text-decoration: none}\n.medRedError { font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 11px; font-weight: bold; color: #FF0000; text-decoration: none}\n.medGreenStatus { font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 11px; font-weight: bold; color: #339900; text-decoration: none}\n.darkBlueHome { font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 11px; color: #00007B ; line-height: 20px; font-weight: bold}\n/*progress bar*/\n#progressBar { padding-top: 5px; }\n#progressBarBox { width: 350px; height: 20px; border: 1px inset; background: #eee;}\n#progressBarBoxContent { width: 0; height: 20px; border-right: 1px solid #444; background: #0A246A; }\n\n#srvr_grp{background-color:#F2F2F0; border:1px  double #000;}\n.srvr{ background-color:#F2F2F0;}\n.srvrStat{ background-color:#F8F8FF;text-align: center;}\n.srvrStatHdr{\n    margin:2px 0px 2px 0px;\n    padding:0px 0px 0px 0px;\n");
          out.write("    color: black;\n    font: bold 12px verdana, sans-serif;\n    text-align: left;}\n.srvrStatLbl{\n    color: #FFFFFF;\n    text-shadow: #FFFFFF;\n    text-align: center;\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/itable_border_top.jpg");
          out.write(" );\n    background-repeat: repeat-x;}\n.statslog{\nborder:1px  double #000;\nfont-family: Verdana, Arial, Helvetica, sans-serif;\nfont-weight: bold;\nfont-size: 9px;\ncolor: #333333;\nscrollbar-base-color: #E6E6E6;\nbackground-color: #F1F1F9;\nwidth: 600px;}\n.blueLbl{\n    color: #FFFFFF;\n    text-shadow: #FFFFFF;\n    text-align: center;\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/itable_border_top.jpg");
          out.write(" );\n    background-repeat: repeat-x;}\n.blueLblLft{\n    color: #FFFFFF;\n    text-shadow: #FFFFFF;\n    text-align: left;\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/itable_border_top.jpg");
          out.write(" );\n    background-repeat: repeat-x;}\n#bamalert-0{\n\twidth: 57px;\n\theight: 56px;\n\tbackground: transparent url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/bam/alert-default.png\") no-repeat center top;\n\tposition:relative;\n\tz-index:1000;\n    vertical-align:middle;\n\ttext-align:center;\n\tfont-family: Verdana, Arial, Helvetica, sans-serif;\n\tfont-weight: bold;\n\tfont-size: 16px;\n\tcolor: #FFFFFF;\n\tmargin-bottom:5px;\n}\n#bamalert-1{\n\twidth: 57px;\n\theight: 56px;\n\tbackground: transparent url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/bam/alert-alert.png\") no-repeat center top;\n\tposition:relative;\n\tz-index:1000;\n    vertical-align:middle;\n\ttext-align:center;\n\tfont-family: Verdana, Arial, Helvetica, sans-serif;\n\tfont-weight: bold;\n\tfont-size: 16px;\n\tcolor: #FFFFFF;\n\tmargin-bottom:5px;\n}\n#bamwarn-0{\n\twidth: 57px;\n\theight: 56px;\n\tbackground: transparent url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/bam/warning-default.png\") no-repeat center top;\n\tposition:relative;\n\tz-index:1000;\n    vertical-align:middle;\n\ttext-align:center;\n\tfont-family: Verdana, Arial, Helvetica, sans-serif;\n\tfont-weight: bold;\n\tfont-size: 16px;\n\tcolor: #FFFFFF;\n\tmargin-bottom:5px;\n}\n#bamwarn-1{\n\twidth: 57px;\n\theight: 56px;\n\tbackground: transparent url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/bam/warning-alert.png\") no-repeat center top;\n\tposition:relative;\n\tz-index:1000;\n    vertical-align:middle;\n\ttext-align:center;\n\tfont-family: Verdana, Arial, Helvetica, sans-serif;\n\tfont-weight: bold;\n\tfont-size: 16px;\n\tcolor: #FFFFFF;\n\tmargin-bottom:5px;\n}\n#bamcomply-0{\n\twidth: 57px;\n\theight: 56px;\n\tbackground: transparent url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/bam/comply-default.png\") no-repeat center top;\n\tposition:relative;\n\tz-index:1000;\n    vertical-align:middle;\n\ttext-align:center;\n\tfont-family: Verdana, Arial, Helvetica, sans-serif;\n\tfont-weight: bold;\n\tfont-size: 16px;\n\tcolor: #FFFFFF;\n\tmargin-bottom:5px;\n}\n#bamcomply-1{\n\twidth: 57px;\n\theight: 56px;\n\tbackground: transparent url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/bam/comply-alert.png\") no-repeat center top;\n\tposition:relative;\n\tz-index:1000;\n    vertical-align:middle;\n\ttext-align:center;\n\tfont-family: Verdana, Arial, Helvetica, sans-serif;\n\tfont-weight: bold;\n\tfont-size: 16px;\n\tcolor: #FFFFFF;\n\tmargin-bottom:5px;\n}\n#connmon-comply-1{\n\twidth: 57px;\n\theight: 56px;\n\tbackground: transparent url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          out.write("/images/bam/connmon-comply-alert.png\") no-repeat center top;\n\tposition:relative;\n\tz-index:1000;\n    vertical-align:middle;\n\ttext-align:center;\n\tfont-family: Verdana, Arial, Helvetica, sans-serif;\n\tfont-weight: bold;\n\tfont-size: 16px;\n\tcolor: #FFFFFF;\n\tmargin-bottom:5px;\n}\n#bamsection_title{\n\tpadding: 0px 10px;\n\t-moz-border-radius: 5px 5px 0px 0px;\n\tz-index:99;\n\tcolor:#FFFFFF;\n\tfont-weight:bold;\n\tfont-family:\"Lucida Sans Unicode\", Verdana, Arial, Helvetica, sans-serif;\n\tfont-size:18px;\n}\n#bamAlerts{\n\tfont-family: Verdana, Arial, Helvetica, sans-serif;\n\tfont-weight: bold;\n\tfont-size: 12px;\n\tcolor: #333333;\n}\na.bam:link {font-size: 12px; color: blue; text-decoration:none; outline:none;}\na.bam:visited {font-size: 12px; color: blue; text-decoration:none; outline:none;}\na.bam:active {font-size: 12px; color: #900; text-decoration:underline; outline:none;}\na.bam:hover {font-size: 12px; color: #900; text-decoration:underline; outline:none;}\n#bamdivider{\n\twidth: 4px;\n\theight: 239px;\n\tbackground: transparent url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          // #bamcontainer uses vertical-align middle here, and the th badge headers list font
          // fallbacks after the first font, both unlike the first block.
          out.write("/images/bam/divider.png\") no-repeat center top;\n\tposition:relative;\n\tz-index:1000;\n    vertical-align:middle;\n\ttext-align:center;\n}\n.clear { clear: both;}\n#bamcontainer{ vertical-align: middle; text-align:center; }\n#bamleft{width: 200px; border:0; float: left}\n#bamright{border:0; float: left}\n.bamsection_container{\n}\n/* bamitable */\ntable.bamitable {\n    background-color: #FFFFFF;\n\twidth:100%;\n}\nth.bamitablealert  {\n    font-family: \"Trebuchet MS\", Tahoma, Arial, sans-serif;\n    font-size: 13px;\n    font-weight: ;\n    color: #FFFFFF;\n    text-shadow: #FFFFFF;\n    text-align: left;\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/bam/alert_itable_border_top.jpg");
          out.write(" );\n    background-repeat: repeat-x;\n}\nth.bamitablewarn  {\n    font-family: \"Trebuchet MS\", Tahoma, Arial, sans-serif;\n    font-size: 13px;\n    font-weight: ;\n    color: #FFFFFF;\n    text-shadow: #FFFFFF;\n    text-align: left;\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/bam/warn_itable_border_top.jpg");
          out.write(" );\n    background-repeat: repeat-x;\n}\nth.bamitablecompliant  {\n    font-family: \"Trebuchet MS\", Tahoma, Arial, sans-serif;\n    font-size: 13px;\n    font-weight: ;\n    color: #FFFFFF;\n    text-shadow: #FFFFFF;\n    text-align: left;\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/bam/comply_itable_border_top.jpg");
          out.write(" );\n    background-repeat: repeat-x;\n}\ntd.bamitable {}\ntd.bamitable_lft {\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/bam/itable_border_lft.gif");
          out.write(" );\n    background-repeat: repeat-y;\n}\ntd.bamitable_rt {\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/bam/itable_border_rt.gif");
          out.write(" );\n    background-repeat: repeat-y;\n}\ntd.bamitable_btm {\n    background-image: url( ");
          out.print(request.getContextPath() + "/images/bam/itable_border_btm.gif");
          out.write(" );\n    background-repeat: repeat-x;\n}\noption.imagebacked {\n\twidth: 57px;\n\theight: 56px;\n\tpadding: 2px 0 2px 20px;\n\tbackground-repeat: no-repeat;\n\tbackground-position: 1px 2px;\n\tvertical-align: middle;\n }\n.typeImg{\n\tposition:absolute;\n\ttop:0;\n\tleft:0;\n\theight:57px;\n\twidth:57px;\n\twhite-space: nowrap;\n}\ntr.even {\n\tbackground-color: #EFEFEF;\n\tvertical-align:top;\n}\ntr.odd {\n\tbackground-color: #FFFFFF;\n\tvertical-align:top;\n}\n#conn_mon_divider{\n\twidth: 4px;\n\theight: 250px;\n\tbackground: transparent url(\"");
          out.write((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${contextPath}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null));
          // This block names its overflow container class div-container3, while the first block
          // names it div-container. Markup that uses one class name is styled only when its own
          // branch is chosen.
          out.write("/images/bam/conn_mon_divider.png\") no-repeat center top;\n\tposition:relative;\n\tz-index:1000;\n    vertical-align:middle;\n\ttext-align:center;\n    margin: 7px 0px 0px;\n}\n\n.div-container3 {\n\toverflow: hidden;\n\twidth: 100%;\n}\n\n.scroll-container {\n}\n.float-left {\n\tfloat:left;\n}\n.float-rt {\n\tfloat:right;\n}\ninput.button {\n\t-moz-box-shadow:inset 0px 1px 0px 0px #dcecfb;\n\t-webkit-box-shadow:inset 0px 1px 0px 0px #dcecfb;\n\tbox-shadow:inset 0px 1px 0px 0px #dcecfb;\n\tbackground:-webkit-gradient(linear, left top, left bottom, color-stop(0.05, #bddbfa), color-stop(1, #3a8ed7));\n\tbackground:-moz-linear-gradient(top, #bddbfa 5%, #3a8ed7 100%);\n\tbackground:-webkit-linear-gradient(top, #bddbfa 5%, #3a8ed7 100%);\n\tbackground:-o-linear-gradient(top, #bddbfa 5%, #3a8ed7 100%);\n\tbackground:-ms-linear-gradient(top, #bddbfa 5%, #3a8ed7 100%);\n\tbackground:linear-gradient(to bottom, #bddbfa 5%, #3a8ed7 100%);\n\tfilter:progid:DXImageTransform.Microsoft.gradient(startColorstr='#bddbfa', endColorstr='#3a8ed7',GradientType=0);\n\tbackground-color:#bddbfa;\n");
          out.write("\t-moz-border-radius:4px;\n\t-webkit-border-radius:4px;\n\tborder-radius:4px;\n\tdisplay:inline-block;\n\tcursor:pointer;\n\tcolor:#ffffff;\n\tfont-weight:600;\n\ttext-align:center;\n\tfont-family: \"Lucida Sans Unicode\", Verdana, Arial, Helvetica, sans-serif;\n\tfont-size:11px;\n\tfont-variant:small-caps;\n\tpadding:6px 24px;\n\ttext-decoration:none;\n\ttext-shadow:0px 1px 0px #528ecc;\n}\ninput.button:active {\n\tposition:relative;\n\ttop:1px;\n}\ninput.button:focus{\n\toutline:none;\n\tbackground:-webkit-gradient(linear, left top, left bottom, color-stop(0.05, #3a8ed7), color-stop(1, #bddbfa));\n\tbackground:-moz-linear-gradient(top, #3a8ed7 5%, #bddbfa 100%);\n\tbackground:-webkit-linear-gradient(top, #3a8ed7 5%, #bddbfa 100%);\n\tbackground:-o-linear-gradient(top, #3a8ed7 5%, #bddbfa 100%);\n\tbackground:-ms-linear-gradient(top, #3a8ed7 5%, #bddbfa 100%);\n\tbackground:linear-gradient(to bottom, #3a8ed7 5%, #bddbfa 100%);\n\tfilter:progid:DXImageTransform.Microsoft.gradient(startColorstr='#3a8ed7', endColorstr='#bddbfa',GradientType=0);\n\tbackground-color:#3a8ed7;\n");
          out.write("}\ninput.button:disabled {\n\t-moz-box-shadow:inset 0px 1px 0px 0px #dcecfb;\n\t-webkit-box-shadow:inset 0px 1px 0px 0px #dcecfb;\n\tbox-shadow:inset 0px 1px 0px 0px #dcecfb;\n\tbackground:-webkit-gradient(linear, left top, left bottom, color-stop(0.05, #bddbfa), color-stop(1, #3a8ed7));\n\tbackground:-moz-linear-gradient(top, #bddbfa 5%, #3a8ed7 100%);\n\tbackground:-webkit-linear-gradient(top, #bddbfa 5%, #3a8ed7 100%);\n\tbackground:-o-linear-gradient(top, #bddbfa 5%, #3a8ed7 100%);\n\tbackground:-ms-linear-gradient(top, #bddbfa 5%, #3a8ed7 100%);\n\tbackground:linear-gradient(to bottom, #bddbfa 5%, #3a8ed7 100%);\n\tfilter:progid:DXImageTransform.Microsoft.gradient(startColorstr='#bddbfa', endColorstr='#3a8ed7',GradientType=0);\n\tbackground-color:#bddbfa;\n\t-moz-border-radius:4px;\n\t-webkit-border-radius:4px;\n\tborder-radius:4px;\n\tdisplay:inline-block;\n\tcursor:default;\n\tcolor:#968A6D;\n\tfont-weight:500;\n\ttext-align:center;\n\tfont-family: \"Lucida Sans Unicode\", Verdana, Arial, Helvetica, sans-serif;\n\tfont-size:11px;\n\tfont-variant:small-caps;\n");
          // The site list boxes and their items are 100% wide with no list padding here, against
          // 90% and 5px vertical padding in the first block.
          out.write("\tpadding:6px 24px;\n\ttext-decoration:none;\n\ttext-shadow:0px 1px 0px #528ecc;\n}\n#sitelists{\n\theight: 21em;\n\tmin-height: 21em;\n}\n#availableSites, #assignedSites {\n\twidth: 100%;\n\theight: 18em;\n\tmin-height: 18em;\n\tlist-style-type: none;\n\tmargin: 0;\n\tpadding: 0;\n\tdisplay:inline-block;\n\tvertical-align:top;\n\tmargin-right: 10px;\n\ttext-align: left;\n}\n#availableSites li, #assignedSites li {\n\tmargin: 0 5px 5px 5px;\n\tpadding: 5px;\n\twidth: 100%;\n\tbackground-color:#efefef;\n}\n#availableSites li.selected, #assignedSites li.selected {\n\tbackground-color:#CCCCCC;\n}\n.siteplaceholder{\n\theight: 200px;\n\tborder: 1px dashed lightblue;\n\tfont-weight: bold;\n\tfont-size: 45px;\n\tbackground-color: #efefef;\n}\n#sitesAssigned{\n\tdisplay:none;\n}\n.assignedSitesTD{\n\tmargin-left: 5px;\n\tborder-left: 2px solid white;\n}\n.scrollable {\n    width:400px;\n    height:160px;\n    overflow-y: auto;\n    max-width:350px;\n    max-height:140px;\n}\n.visuallyhidden {\n    position: absolute;\n    overflow: hidden;\n    clip: rect(0 0 0 0);\n    height: 1px; width: 1px;\n    margin: -1px; padding: 0; border: 0;\n");
          out.write("}\n</style>\n");
          out.write("\n\t");
          // The otherwise tag's doAfterBody returns SKIP_BODY, so the loop writes the block once.
          int evalDoAfterBody = _jspx_th_c_otherwise_0.doAfterBody();
          if (evalDoAfterBody != javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
      }
      // SKIP_PAGE from doEndTag stops the page. Returning here skips reuse, so the handler is
      // discarded in the finally block.
      if (_jspx_th_c_otherwise_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        return true;
      }
      // Reached only after a normal end tag. The handler goes back to the otherwise pool, and the
      // flag tells releaseTag not to discard it.
      _jspx_tagPool_c_otherwise.reuse(_jspx_th_c_otherwise_0);
      _jspx_th_c_otherwise_0_reused = true;
    } finally {
      // Runs on every exit. releaseTag uses the reused flag to choose between leaving the pooled
      // handler alone and discarding it through the instance manager.
      org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_c_otherwise_0, _jsp_getInstanceManager(), _jspx_th_c_otherwise_0_reused);
    }
    // False tells _jspx_meth_c_choose_0 to continue with the rest of the choose body.
    return false;
  }
}
