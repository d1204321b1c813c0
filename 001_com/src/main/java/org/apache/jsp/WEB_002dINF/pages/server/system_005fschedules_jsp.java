/*
 * Renders the system schedules page: it fills request, session and page attributes with user,
 * locale, URL and deployment values read mostly from request attributes, copies the scheduler host
 * and the schedule list into the session, and draws that list as a sortable table. Each JSTL or
 * display tag is taken from a pool that matches its exact set of attributes, configured, driven
 * through doStartTag, doAfterBody and doEndTag, and returned to that pool only when it ends
 * normally. Helper methods return true when a tag asks to skip the rest of the page, and the
 * caller then returns at once. Later values read earlier ones: origURI feeds origURINoJsession,
 * and strArrDelim and contextPath feed the table's last column. The call order in _jspService
 * therefore matters.
 */
package org.apache.jsp.WEB_002dINF.pages.server;

import com.norsalor.bridgegate.BridgeGateController;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.el.ExpressionFactory;
import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.el.JspValueExpression;
import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.InstanceManagerFactory;
import org.apache.jasper.runtime.JspRuntimeLibrary;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.JspSourceImports;
import org.apache.jasper.runtime.PageContextImpl;
import org.apache.jasper.runtime.ProtectedFunctionMapper;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.taglibs.standard.functions.Functions;
import org.apache.taglibs.standard.tag.rt.core.IfTag;
import org.apache.taglibs.standard.tag.rt.core.SetTag;
import org.apache.tomcat.InstanceManager;
import org.displaytag.tags.ColumnTag;
import org.displaytag.tags.TableTag;
import org.springframework.context.i18n.LocaleContextHolder;

/**
*
*This page displays the list of all schedule configured
*
**/

public final class system_005fschedules_jsp extends HttpJspBase
    implements JspSourceDependent,
                 JspSourceImports {


  /**
   * Binds the EL name fn:contains to the static Functions.contains(String, String). Both c:if
   * tests pass this mapper so their expressions can resolve the fn prefix. Expressions that use no
   * functions pass null in its place.
   */
  private static ProtectedFunctionMapper _jspx_fnmap_0;

  /**
   * Binds fn:substringBefore for the one expression that cuts the session id suffix off origURI.
   */
  private static ProtectedFunctionMapper _jspx_fnmap_1;

  /**
   * Binds fn:replace for the one expression that removes every slash from origURINoJsession.
   */
  private static ProtectedFunctionMapper _jspx_fnmap_2;

  static {
    // The mappers are built once when the class loads and are shared by every request, since they
    // only map names to static methods.
    _jspx_fnmap_0= ProtectedFunctionMapper.getMapForFunction("fn:contains", Functions.class, "contains", new Class[] {String.class, String.class});
    _jspx_fnmap_1= ProtectedFunctionMapper.getMapForFunction("fn:substringBefore", Functions.class, "substringBefore", new Class[] {String.class, String.class});
    _jspx_fnmap_2= ProtectedFunctionMapper.getMapForFunction("fn:replace", Functions.class, "replace", new Class[] {String.class, String.class, String.class});
  }

  /**
   * One default factory serves all requests. It hands out a page context at the start of each
   * request, takes it back in the finally block, and supplies the application context that yields
   * the expression factory.
   */
  private static final JspFactory _jspxFactory =
          JspFactory.getDefaultFactory();

  /**
   * Maps each of the two included pages to a recorded value. The container reads it through
   * getDependants to decide whether this page is out of date when either include changes.
   */
  private static Map<String,Long> _jspx_dependants;

  /**
   * Package and class import sets, reported to the runtime through getPackageImports and
   * getClassImports so expression evaluation can resolve the same imports as the page.
   */
  private static final Set<String> _jspx_imports_packages;

  private static final Set<String> _jspx_imports_classes;

  static {
    // The capacity of 2 matches the two entries put in below.
    _jspx_dependants = new HashMap<String,Long>(2);
    _jspx_dependants.put("/WEB-INF/pages/common/include.jsp", Long.valueOf(1613576177450L));
    _jspx_dependants.put("/WEB-INF/pages/common/taglibs.jsp", Long.valueOf(1613576177466L));
    _jspx_imports_packages = new HashSet<>();
    _jspx_imports_packages.add("javax.servlet");
    _jspx_imports_packages.add("java.util");
    _jspx_imports_packages.add("javax.servlet.http");
    _jspx_imports_packages.add("com.norsalor.bridgegate.workflow");
    _jspx_imports_packages.add("javax.servlet.jsp");
    _jspx_imports_classes = new HashSet<>();
    _jspx_imports_classes.add("com.norsalor.bridgegate.util.TextUtil");
    _jspx_imports_classes.add("org.springframework.context.i18n.LocaleContextHolder");
    _jspx_imports_classes.add("com.guhesan.querycrypt.QueryCrypt");
    _jspx_imports_classes.add("com.norsalor.bridgegate.accountMgt.User");
    _jspx_imports_classes.add("com.norsalor.bridgegate.TransactionComInfo");
    _jspx_imports_classes.add("com.norsalor.bridgegate.web4.common.WebConstants");
    _jspx_imports_classes.add("com.norsalor.bridgegate.localization.DynamicText");
    _jspx_imports_classes.add("com.norsalor.bridgegate.scheduler.Schedule");
    _jspx_imports_classes.add("com.norsalor.bridgegate.util.DateUtil");
    _jspx_imports_classes.add("com.norsalor.bridgegate.web4.migrate.models.MigrationModel");
    _jspx_imports_classes.add("java.text.MessageFormat");
    _jspx_imports_classes.add("java.util.List");
    _jspx_imports_classes.add("com.norsalor.util.GeneralUtil");
    _jspx_imports_classes.add("com.norsalor.bridgegate.db.DBTable");
    _jspx_imports_classes.add("com.norsalor.bridgegate.accountMgt.Account");
    _jspx_imports_classes.add("com.norsalor.bridgegate.BridgeGateController");
    _jspx_imports_classes.add("com.norsalor.bridgegate.localization.LocalizedText");
    _jspx_imports_classes.add("com.norsalor.bridgegate.Transaction");
  }

  /**
   * Returns the shared static map itself. A caller that changed it would change what every later
   * staleness check sees.
   */
  public Map<String,Long> getDependants() {
    return _jspx_dependants;
  }

  public Set<String> getPackageImports() {
    return _jspx_imports_packages;
  }

  public Set<String> getClassImports() {
    return _jspx_imports_classes;
  }

  /**
   * Each pool holds handlers for one tag with one exact combination of attributes. A handler taken
   * from a pool goes back only to that same pool. This pool serves every c:set that has a body and
   * a scope.
   */
  private TagHandlerPool _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope;
  private TagHandlerPool _005fjspx_005ftagPool_005fc_005fif_0026_005ftest;
  /**
   * Serves c:set tags that take a value attribute and have no body: baseContext in both its
   * default and its replacement form.
   */
  private TagHandlerPool _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fvalue_005fnobody;
  /**
   * Serves the single display:table on the page.
   */
  private TagHandlerPool _005fjspx_005ftagPool_005fdisplay_005ftable_0026_005fsort_005frequestURI_005fname_005fid_005fdefaultsort_005fdefaultorder_005fdecorator_005fclass;
  /**
   * The column pools differ only by which attributes their tags set. Columns 2 and 5 share the
   * sortable/property/headerClass pool, columns 3 and 4 share the one that also carries a style,
   * and columns 0, 1 and 6 each use their own.
   */
  private TagHandlerPool _005fjspx_005ftagPool_005fdisplay_005fcolumn_0026_005ftitle_005fstyle_005fsortable_005fproperty_005fnobody;
  private TagHandlerPool _005fjspx_005ftagPool_005fdisplay_005fcolumn_0026_005ftitle_005fsortable_005fproperty_005fnobody;
  private TagHandlerPool _005fjspx_005ftagPool_005fdisplay_005fcolumn_0026_005ftitle_005fsortable_005fproperty_005fheaderClass_005fnobody;
  private TagHandlerPool _005fjspx_005ftagPool_005fdisplay_005fcolumn_0026_005ftitle_005fstyle_005fsortable_005fproperty_005fheaderClass_005fnobody;
  private TagHandlerPool _005fjspx_005ftagPool_005fdisplay_005fcolumn_0026_005ftitle_005fstyle_005fsortable_005fheaderClass;
  /**
   * Both lazily created fields are volatile so the double-checked locking below publishes a fully
   * built object to other threads.
   */
  private volatile ExpressionFactory _el_expressionfactory;
  private volatile InstanceManager _jsp_instancemanager;

  /**
   * Fetches the expression factory from the JSP application context on first use. The second null
   * check inside the lock stops two threads that both saw null from fetching it twice. The
   * baseContext setters use it to build literal value expressions.
   */
  public ExpressionFactory _jsp_getExpressionFactory() {
    if( _el_expressionfactory == null ) {
      synchronized (this) {
        if( _el_expressionfactory == null ) {
          _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
        }
      }
    }
    return _el_expressionfactory;
  }

  /**
   * Created on first use in the same double-checked way. Every releaseTag call passes it so that
   * handlers not returned to a pool can be disposed of.
   */
  public InstanceManager _jsp_getInstanceManager() {
    if( _jsp_instancemanager == null ) {
      synchronized (this) {
        if( _jsp_instancemanager == null ) {
          _jsp_instancemanager = InstanceManagerFactory.getInstanceManager(getServletConfig());
        }
      }
    }
    return _jsp_instancemanager;
  }

  /**
   * Runs once before the first request and creates every pool from the servlet config. _jspService
   * and the helpers use the pool fields without null checks, so all of them must exist before any
   * request.
   */
  public void _jspInit() {
    _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope = TagHandlerPool.getTagHandlerPool( getServletConfig() );
    _005fjspx_005ftagPool_005fc_005fif_0026_005ftest = TagHandlerPool.getTagHandlerPool( getServletConfig() );
    _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fvalue_005fnobody = TagHandlerPool.getTagHandlerPool( getServletConfig() );
    _005fjspx_005ftagPool_005fdisplay_005ftable_0026_005fsort_005frequestURI_005fname_005fid_005fdefaultsort_005fdefaultorder_005fdecorator_005fclass = TagHandlerPool.getTagHandlerPool( getServletConfig() );
    _005fjspx_005ftagPool_005fdisplay_005fcolumn_0026_005ftitle_005fstyle_005fsortable_005fproperty_005fnobody = TagHandlerPool.getTagHandlerPool( getServletConfig() );
    _005fjspx_005ftagPool_005fdisplay_005fcolumn_0026_005ftitle_005fsortable_005fproperty_005fnobody = TagHandlerPool.getTagHandlerPool( getServletConfig() );
    _005fjspx_005ftagPool_005fdisplay_005fcolumn_0026_005ftitle_005fsortable_005fproperty_005fheaderClass_005fnobody = TagHandlerPool.getTagHandlerPool( getServletConfig() );
    _005fjspx_005ftagPool_005fdisplay_005fcolumn_0026_005ftitle_005fstyle_005fsortable_005fproperty_005fheaderClass_005fnobody = TagHandlerPool.getTagHandlerPool( getServletConfig() );
    _005fjspx_005ftagPool_005fdisplay_005fcolumn_0026_005ftitle_005fstyle_005fsortable_005fheaderClass = TagHandlerPool.getTagHandlerPool( getServletConfig() );
  }

  /**
   * Releases the handlers held by every pool when the servlet is taken out of service. The pools
   * must not be used afterwards.
   */
  public void _jspDestroy() {
    _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.release();
    _005fjspx_005ftagPool_005fc_005fif_0026_005ftest.release();
    _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fvalue_005fnobody.release();
    _005fjspx_005ftagPool_005fdisplay_005ftable_0026_005fsort_005frequestURI_005fname_005fid_005fdefaultsort_005fdefaultorder_005fdecorator_005fclass.release();
    _005fjspx_005ftagPool_005fdisplay_005fcolumn_0026_005ftitle_005fstyle_005fsortable_005fproperty_005fnobody.release();
    _005fjspx_005ftagPool_005fdisplay_005fcolumn_0026_005ftitle_005fsortable_005fproperty_005fnobody.release();
    _005fjspx_005ftagPool_005fdisplay_005fcolumn_0026_005ftitle_005fsortable_005fproperty_005fheaderClass_005fnobody.release();
    _005fjspx_005ftagPool_005fdisplay_005fcolumn_0026_005ftitle_005fstyle_005fsortable_005fproperty_005fheaderClass_005fnobody.release();
    _005fjspx_005ftagPool_005fdisplay_005fcolumn_0026_005ftitle_005fstyle_005fsortable_005fheaderClass.release();
  }

  public void _jspService(final HttpServletRequest request, final HttpServletResponse response)
        throws IOException, ServletException {

    final String _jspx_method = request.getMethod();
    // Only GET, POST and HEAD are served. Any other method gets a 405, but an error dispatch of
    // any method still runs the page body.
    if (!"GET".equals(_jspx_method) && !"POST".equals(_jspx_method) && !"HEAD".equals(_jspx_method) && !DispatcherType.ERROR.equals(request.getDispatcherType())) {
      response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "JSPs only permit GET POST or HEAD");
      return;
    }

    final PageContext pageContext;
    HttpSession session = null;
    JspWriter out = null;
    final Object page = this;
    // Keeps the page's own writer so the catch block can reach it even while out points at a tag's
    // body buffer.
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;


    try {
      // The content type is set before the page context is created, so the writer it hands out
      // encodes as UTF-8.
      response.setContentType("text/html;charset=UTF-8");
      // Arguments: no error page URL, a session is required (so session is never null below), an
      // 8192-character buffer, and autoflush on.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      pageContext.getServletContext();
      pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write('\r');
      out.write('\n');
      out.write('\n');
      // The blank lines and HTML comment markers are the template text around the directives of
      // the two included pages. They reach the client unchanged.
      out.write("<!-- tablibs -->\n\n\n\n\n\n\n\n\n");
      out.write('\n');
      out.write('\n');
      out.write("\n\n<!-- bg imports -->\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n<!-- java imports -->\n\n<!-- spring imports -->\n\n<!-- 3rd party imports -->\n\n<!-- form attribute definitions -->\n\n");
      //  c:set
      SetTag _jspx_th_c_005fset_005f0 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.get(SetTag.class);
      // The reused flag stays false until the handler has been handed back to its pool. The
      // finally block relies on it to dispose of the handler instead when an exception or an early
      // return intervenes. The same pattern wraps every tag below.
      boolean _jspx_th_c_005fset_005f0_reused = false;
      try {
        _jspx_th_c_005fset_005f0.setPageContext(_jspx_page_context);
        _jspx_th_c_005fset_005f0.setParent(null);
        // latestSvcPack goes into session scope, so it outlives this request and is overwritten on
        // every render.
        _jspx_th_c_005fset_005f0.setVar("latestSvcPack");
        _jspx_th_c_005fset_005f0.setScope("session");
        // A c:set with a body returns EVAL_BODY_BUFFERED here, so the printed body is collected
        // into a BodyContent rather than sent to the page.
        int _jspx_eval_c_005fset_005f0 = _jspx_th_c_005fset_005f0.doStartTag();
        if (_jspx_eval_c_005fset_005f0 != Tag.SKIP_BODY) {
          if (_jspx_eval_c_005fset_005f0 != Tag.EVAL_BODY_INCLUDE) {
            // startBufferedBody pushes a new BodyContent and swaps out for it. Everything printed
            // until popBody becomes the text of the variable's value.
            out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_c_005fset_005f0);
          }
          do {
            // JspWriter.print(Object) writes String.valueOf of its argument. A missing
            // LATEST_SVC_PACK attribute therefore stores the four-letter text null rather than an
            // empty value.
            out.print( request.getAttribute("LATEST_SVC_PACK") );
            int evalDoAfterBody = _jspx_th_c_005fset_005f0.doAfterBody();
            // The body runs once: c:set never asks for EVAL_BODY_AGAIN, so the loop leaves after
            // the first pass.
            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
          if (_jspx_eval_c_005fset_005f0 != Tag.EVAL_BODY_INCLUDE) {
            // popBody restores the enclosing writer. Without it, all later page output would land
            // in this tag's buffer.
            out = _jspx_page_context.popBody();
          }
        }
        // doEndTag stores the buffered text under var in the chosen scope. If it returned
        // SKIP_PAGE, the request would end here with no further output.
        if (_jspx_th_c_005fset_005f0.doEndTag() == Tag.SKIP_PAGE) {
          return;
        }
        // The handler goes back to its pool only after a normal end. This is what makes the reused
        // flag true.
        _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.reuse(_jspx_th_c_005fset_005f0);
        _jspx_th_c_005fset_005f0_reused = true;
      } finally {
        // releaseTag leaves a pooled handler alone and releases and destroys any handler that was
        // not returned.
        JspRuntimeLibrary.releaseTag(_jspx_th_c_005fset_005f0, _jsp_getInstanceManager(), _jspx_th_c_005fset_005f0_reused);
      }
      out.write('\n');
      out.write('\n');
      // The helpers from here to set 9 each copy one request attribute into a request variable
      // through EL. A true return means a tag asked to skip the page, so rendering stops.
      if (_jspx_meth_c_005fset_005f1(_jspx_page_context))
        return;
      out.write('\n');
      if (_jspx_meth_c_005fset_005f2(_jspx_page_context))
        return;
      out.write('\n');
      if (_jspx_meth_c_005fset_005f3(_jspx_page_context))
        return;
      out.write('\n');
      if (_jspx_meth_c_005fset_005f4(_jspx_page_context))
        return;
      out.write('\n');
      if (_jspx_meth_c_005fset_005f5(_jspx_page_context))
        return;
      out.write('\n');
      if (_jspx_meth_c_005fset_005f6(_jspx_page_context))
        return;
      out.write('\n');
      if (_jspx_meth_c_005fset_005f7(_jspx_page_context))
        return;
      out.write('\n');
      // origURI must be set here before set 9 and the c:if below, both of which read it by name.
      if (_jspx_meth_c_005fset_005f8(_jspx_page_context))
        return;
      out.write('\n');
      if (_jspx_meth_c_005fset_005f9(_jspx_page_context))
        return;
      out.write('\n');
      // Runs after sets 8 and 9 because it tests origURI and may overwrite the origURINoJsession
      // value set 9 just stored.
      if (_jspx_meth_c_005fif_005f0(_jspx_page_context))
        return;
      out.write('\n');
      // Must follow the c:if, since it strips slashes from the final origURINoJsession value.
      if (_jspx_meth_c_005fset_005f11(_jspx_page_context))
        return;
      out.write('\n');
      if (_jspx_meth_c_005fset_005f12(_jspx_page_context))
        return;
      out.write('\n');
      //  c:set
      SetTag _jspx_th_c_005fset_005f13 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.get(SetTag.class);
      // Same pooled c:set pattern as above, storing a fixed one-character body.
      boolean _jspx_th_c_005fset_005f13_reused = false;
      try {
        _jspx_th_c_005fset_005f13.setPageContext(_jspx_page_context);
        _jspx_th_c_005fset_005f13.setParent(null);
        // strArrDelim in request scope is the separator the execution-history column uses to join
        // the popup parameters.
        _jspx_th_c_005fset_005f13.setVar("strArrDelim");
        _jspx_th_c_005fset_005f13.setScope("request");
        int _jspx_eval_c_005fset_005f13 = _jspx_th_c_005fset_005f13.doStartTag();
        if (_jspx_eval_c_005fset_005f13 != Tag.SKIP_BODY) {
          if (_jspx_eval_c_005fset_005f13 != Tag.EVAL_BODY_INCLUDE) {
            out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_c_005fset_005f13);
          }
          do {
            out.print("~");
            int evalDoAfterBody = _jspx_th_c_005fset_005f13.doAfterBody();
            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
          if (_jspx_eval_c_005fset_005f13 != Tag.EVAL_BODY_INCLUDE) {
            out = _jspx_page_context.popBody();
          }
        }
        if (_jspx_th_c_005fset_005f13.doEndTag() == Tag.SKIP_PAGE) {
          return;
        }
        _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.reuse(_jspx_th_c_005fset_005f13);
        _jspx_th_c_005fset_005f13_reused = true;
      } finally {
        JspRuntimeLibrary.releaseTag(_jspx_th_c_005fset_005f13, _jsp_getInstanceManager(), _jspx_th_c_005fset_005f13_reused);
      }
      out.write('\n');
      // Copies ACTIVE_ACCOUNT_NAME into accOption. The EL evaluation turns a missing attribute
      // into an empty string.
      if (_jspx_meth_c_005fset_005f14(_jspx_page_context))
        return;
      out.write('\n');
      //  c:set
      SetTag _jspx_th_c_005fset_005f15 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.get(SetTag.class);
      boolean _jspx_th_c_005fset_005f15_reused = false;
      try {
        _jspx_th_c_005fset_005f15.setPageContext(_jspx_page_context);
        _jspx_th_c_005fset_005f15.setParent(null);
        // pathDelim holds a single slash, stored as text in request scope.
        _jspx_th_c_005fset_005f15.setVar("pathDelim");
        _jspx_th_c_005fset_005f15.setScope("request");
        int _jspx_eval_c_005fset_005f15 = _jspx_th_c_005fset_005f15.doStartTag();
        if (_jspx_eval_c_005fset_005f15 != Tag.SKIP_BODY) {
          if (_jspx_eval_c_005fset_005f15 != Tag.EVAL_BODY_INCLUDE) {
            out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_c_005fset_005f15);
          }
          do {
            out.print("/");
            int evalDoAfterBody = _jspx_th_c_005fset_005f15.doAfterBody();
            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
          if (_jspx_eval_c_005fset_005f15 != Tag.EVAL_BODY_INCLUDE) {
            out = _jspx_page_context.popBody();
          }
        }
        if (_jspx_th_c_005fset_005f15.doEndTag() == Tag.SKIP_PAGE) {
          return;
        }
        _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.reuse(_jspx_th_c_005fset_005f15);
        _jspx_th_c_005fset_005f15_reused = true;
      } finally {
        JspRuntimeLibrary.releaseTag(_jspx_th_c_005fset_005f15, _jsp_getInstanceManager(), _jspx_th_c_005fset_005f15_reused);
      }
      out.write('\n');
      //  c:set
      SetTag _jspx_th_c_005fset_005f16 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.get(SetTag.class);
      boolean _jspx_th_c_005fset_005f16_reused = false;
      try {
        _jspx_th_c_005fset_005f16.setPageContext(_jspx_page_context);
        _jspx_th_c_005fset_005f16.setParent(null);
        // baseURL holds the scheme, host and port part of the request URL.
        _jspx_th_c_005fset_005f16.setVar("baseURL");
        _jspx_th_c_005fset_005f16.setScope("request");
        int _jspx_eval_c_005fset_005f16 = _jspx_th_c_005fset_005f16.doStartTag();
        if (_jspx_eval_c_005fset_005f16 != Tag.SKIP_BODY) {
          if (_jspx_eval_c_005fset_005f16 != Tag.EVAL_BODY_INCLUDE) {
            out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_c_005fset_005f16);
          }
          do {
            // replace removes every occurrence of the request URI from the full request URL. For a
            // URL that ends in /app/list with URI /app/list, only the text before /app/list
            // remains.
            out.print( request.getRequestURL().toString().replace(request.getRequestURI(),"") );
            int evalDoAfterBody = _jspx_th_c_005fset_005f16.doAfterBody();
            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
          if (_jspx_eval_c_005fset_005f16 != Tag.EVAL_BODY_INCLUDE) {
            out = _jspx_page_context.popBody();
          }
        }
        if (_jspx_th_c_005fset_005f16.doEndTag() == Tag.SKIP_PAGE) {
          return;
        }
        _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.reuse(_jspx_th_c_005fset_005f16);
        _jspx_th_c_005fset_005f16_reused = true;
      } finally {
        JspRuntimeLibrary.releaseTag(_jspx_th_c_005fset_005f16, _jsp_getInstanceManager(), _jspx_th_c_005fset_005f16_reused);
      }
      out.write('\n');
      if (_jspx_meth_c_005fset_005f17(_jspx_page_context))
        return;
      out.write('\n');
      //  c:set
      SetTag _jspx_th_c_005fset_005f18 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.get(SetTag.class);
      boolean _jspx_th_c_005fset_005f18_reused = false;
      try {
        _jspx_th_c_005fset_005f18.setPageContext(_jspx_page_context);
        _jspx_th_c_005fset_005f18.setParent(null);
        // localeLang and localeCntry are stored in session scope, so they reflect the locale of
        // the most recent request that rendered this page.
        _jspx_th_c_005fset_005f18.setVar("localeLang");
        _jspx_th_c_005fset_005f18.setScope("session");
        int _jspx_eval_c_005fset_005f18 = _jspx_th_c_005fset_005f18.doStartTag();
        if (_jspx_eval_c_005fset_005f18 != Tag.SKIP_BODY) {
          if (_jspx_eval_c_005fset_005f18 != Tag.EVAL_BODY_INCLUDE) {
            out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_c_005fset_005f18);
          }
          do {
            // LocaleContextHolder gives the locale bound to the current thread by Spring.
            // getLanguage yields a lowercase code such as en.
            out.print( LocaleContextHolder.getLocale().getLanguage() );
            int evalDoAfterBody = _jspx_th_c_005fset_005f18.doAfterBody();
            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
          if (_jspx_eval_c_005fset_005f18 != Tag.EVAL_BODY_INCLUDE) {
            out = _jspx_page_context.popBody();
          }
        }
        if (_jspx_th_c_005fset_005f18.doEndTag() == Tag.SKIP_PAGE) {
          return;
        }
        _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.reuse(_jspx_th_c_005fset_005f18);
        _jspx_th_c_005fset_005f18_reused = true;
      } finally {
        JspRuntimeLibrary.releaseTag(_jspx_th_c_005fset_005f18, _jsp_getInstanceManager(), _jspx_th_c_005fset_005f18_reused);
      }
      out.write('\n');
      //  c:set
      SetTag _jspx_th_c_005fset_005f19 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.get(SetTag.class);
      boolean _jspx_th_c_005fset_005f19_reused = false;
      try {
        _jspx_th_c_005fset_005f19.setPageContext(_jspx_page_context);
        _jspx_th_c_005fset_005f19.setParent(null);
        _jspx_th_c_005fset_005f19.setVar("localeCntry");
        _jspx_th_c_005fset_005f19.setScope("session");
        int _jspx_eval_c_005fset_005f19 = _jspx_th_c_005fset_005f19.doStartTag();
        if (_jspx_eval_c_005fset_005f19 != Tag.SKIP_BODY) {
          if (_jspx_eval_c_005fset_005f19 != Tag.EVAL_BODY_INCLUDE) {
            out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_c_005fset_005f19);
          }
          do {
            // getCountry returns an empty string when the locale carries no country, so
            // localeCntry is then empty.
            out.print( LocaleContextHolder.getLocale().getCountry() );
            int evalDoAfterBody = _jspx_th_c_005fset_005f19.doAfterBody();
            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
          if (_jspx_eval_c_005fset_005f19 != Tag.EVAL_BODY_INCLUDE) {
            out = _jspx_page_context.popBody();
          }
        }
        if (_jspx_th_c_005fset_005f19.doEndTag() == Tag.SKIP_PAGE) {
          return;
        }
        _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.reuse(_jspx_th_c_005fset_005f19);
        _jspx_th_c_005fset_005f19_reused = true;
      } finally {
        JspRuntimeLibrary.releaseTag(_jspx_th_c_005fset_005f19, _jsp_getInstanceManager(), _jspx_th_c_005fset_005f19_reused);
      }
      out.write('\n');
      out.write('\n');
      //  c:set
      SetTag _jspx_th_c_005fset_005f20 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.get(SetTag.class);
      boolean _jspx_th_c_005fset_005f20_reused = false;
      try {
        _jspx_th_c_005fset_005f20.setPageContext(_jspx_page_context);
        _jspx_th_c_005fset_005f20.setParent(null);
        // The variable has the same name and scope as the attribute it reads. The original request
        // attribute is therefore replaced by its text form: a Boolean true becomes the string
        // true, and a missing one becomes the string null.
        _jspx_th_c_005fset_005f20.setVar("isConnectActive");
        _jspx_th_c_005fset_005f20.setScope("request");
        int _jspx_eval_c_005fset_005f20 = _jspx_th_c_005fset_005f20.doStartTag();
        if (_jspx_eval_c_005fset_005f20 != Tag.SKIP_BODY) {
          if (_jspx_eval_c_005fset_005f20 != Tag.EVAL_BODY_INCLUDE) {
            out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_c_005fset_005f20);
          }
          do {
            out.print( request.getAttribute("isConnectActive") );
            int evalDoAfterBody = _jspx_th_c_005fset_005f20.doAfterBody();
            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
          if (_jspx_eval_c_005fset_005f20 != Tag.EVAL_BODY_INCLUDE) {
            out = _jspx_page_context.popBody();
          }
        }
        if (_jspx_th_c_005fset_005f20.doEndTag() == Tag.SKIP_PAGE) {
          return;
        }
        _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.reuse(_jspx_th_c_005fset_005f20);
        _jspx_th_c_005fset_005f20_reused = true;
      } finally {
        JspRuntimeLibrary.releaseTag(_jspx_th_c_005fset_005f20, _jsp_getInstanceManager(), _jspx_th_c_005fset_005f20_reused);
      }
      out.write('\n');
      //  c:set
      SetTag _jspx_th_c_005fset_005f21 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.get(SetTag.class);
      boolean _jspx_th_c_005fset_005f21_reused = false;
      try {
        _jspx_th_c_005fset_005f21.setPageContext(_jspx_page_context);
        _jspx_th_c_005fset_005f21.setParent(null);
        // hasConnectSites is likewise replaced in request scope by its own text form.
        _jspx_th_c_005fset_005f21.setVar("hasConnectSites");
        _jspx_th_c_005fset_005f21.setScope("request");
        int _jspx_eval_c_005fset_005f21 = _jspx_th_c_005fset_005f21.doStartTag();
        if (_jspx_eval_c_005fset_005f21 != Tag.SKIP_BODY) {
          if (_jspx_eval_c_005fset_005f21 != Tag.EVAL_BODY_INCLUDE) {
            out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_c_005fset_005f21);
          }
          do {
            out.print( request.getAttribute("hasConnectSites") );
            int evalDoAfterBody = _jspx_th_c_005fset_005f21.doAfterBody();
            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
          if (_jspx_eval_c_005fset_005f21 != Tag.EVAL_BODY_INCLUDE) {
            out = _jspx_page_context.popBody();
          }
        }
        if (_jspx_th_c_005fset_005f21.doEndTag() == Tag.SKIP_PAGE) {
          return;
        }
        _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.reuse(_jspx_th_c_005fset_005f21);
        _jspx_th_c_005fset_005f21_reused = true;
      } finally {
        JspRuntimeLibrary.releaseTag(_jspx_th_c_005fset_005f21, _jsp_getInstanceManager(), _jspx_th_c_005fset_005f21_reused);
      }
      out.write('\n');
      out.write('\n');
      //  c:set
      SetTag _jspx_th_c_005fset_005f22 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.get(SetTag.class);
      boolean _jspx_th_c_005fset_005f22_reused = false;
      try {
        _jspx_th_c_005fset_005f22.setPageContext(_jspx_page_context);
        _jspx_th_c_005fset_005f22.setParent(null);
        // isCloudDriveActive is kept in session scope as text.
        _jspx_th_c_005fset_005f22.setVar("isCloudDriveActive");
        _jspx_th_c_005fset_005f22.setScope("session");
        int _jspx_eval_c_005fset_005f22 = _jspx_th_c_005fset_005f22.doStartTag();
        if (_jspx_eval_c_005fset_005f22 != Tag.SKIP_BODY) {
          if (_jspx_eval_c_005fset_005f22 != Tag.EVAL_BODY_INCLUDE) {
            out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_c_005fset_005f22);
          }
          do {
            // Reads the static isCloudDriveActive field of the controller class directly rather
            // than a request attribute.
            out.print( BridgeGateController.isCloudDriveActive);
            int evalDoAfterBody = _jspx_th_c_005fset_005f22.doAfterBody();
            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
          if (_jspx_eval_c_005fset_005f22 != Tag.EVAL_BODY_INCLUDE) {
            out = _jspx_page_context.popBody();
          }
        }
        if (_jspx_th_c_005fset_005f22.doEndTag() == Tag.SKIP_PAGE) {
          return;
        }
        _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.reuse(_jspx_th_c_005fset_005f22);
        _jspx_th_c_005fset_005f22_reused = true;
      } finally {
        JspRuntimeLibrary.releaseTag(_jspx_th_c_005fset_005f22, _jsp_getInstanceManager(), _jspx_th_c_005fset_005f22_reused);
      }
      out.write('\n');
      out.write('\n');
      //  c:set
      SetTag _jspx_th_c_005fset_005f23 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.get(SetTag.class);
      boolean _jspx_th_c_005fset_005f23_reused = false;
      try {
        _jspx_th_c_005fset_005f23.setPageContext(_jspx_page_context);
        _jspx_th_c_005fset_005f23.setParent(null);
        // displayStillMigrating and stillMigratingMessage are replaced in request scope by their
        // text forms, in the same way as isConnectActive.
        _jspx_th_c_005fset_005f23.setVar("displayStillMigrating");
        _jspx_th_c_005fset_005f23.setScope("request");
        int _jspx_eval_c_005fset_005f23 = _jspx_th_c_005fset_005f23.doStartTag();
        if (_jspx_eval_c_005fset_005f23 != Tag.SKIP_BODY) {
          if (_jspx_eval_c_005fset_005f23 != Tag.EVAL_BODY_INCLUDE) {
            out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_c_005fset_005f23);
          }
          do {
            out.print( request.getAttribute("displayStillMigrating") );
            int evalDoAfterBody = _jspx_th_c_005fset_005f23.doAfterBody();
            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
          if (_jspx_eval_c_005fset_005f23 != Tag.EVAL_BODY_INCLUDE) {
            out = _jspx_page_context.popBody();
          }
        }
        if (_jspx_th_c_005fset_005f23.doEndTag() == Tag.SKIP_PAGE) {
          return;
        }
        _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.reuse(_jspx_th_c_005fset_005f23);
        _jspx_th_c_005fset_005f23_reused = true;
      } finally {
        JspRuntimeLibrary.releaseTag(_jspx_th_c_005fset_005f23, _jsp_getInstanceManager(), _jspx_th_c_005fset_005f23_reused);
      }
      out.write('\n');
      //  c:set
      SetTag _jspx_th_c_005fset_005f24 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.get(SetTag.class);
      boolean _jspx_th_c_005fset_005f24_reused = false;
      try {
        _jspx_th_c_005fset_005f24.setPageContext(_jspx_page_context);
        _jspx_th_c_005fset_005f24.setParent(null);
        _jspx_th_c_005fset_005f24.setVar("stillMigratingMessage");
        _jspx_th_c_005fset_005f24.setScope("request");
        int _jspx_eval_c_005fset_005f24 = _jspx_th_c_005fset_005f24.doStartTag();
        if (_jspx_eval_c_005fset_005f24 != Tag.SKIP_BODY) {
          if (_jspx_eval_c_005fset_005f24 != Tag.EVAL_BODY_INCLUDE) {
            out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_c_005fset_005f24);
          }
          do {
            out.print( request.getAttribute("stillMigratingMessage") );
            int evalDoAfterBody = _jspx_th_c_005fset_005f24.doAfterBody();
            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
          if (_jspx_eval_c_005fset_005f24 != Tag.EVAL_BODY_INCLUDE) {
            out = _jspx_page_context.popBody();
          }
        }
        if (_jspx_th_c_005fset_005f24.doEndTag() == Tag.SKIP_PAGE) {
          return;
        }
        _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.reuse(_jspx_th_c_005fset_005f24);
        _jspx_th_c_005fset_005f24_reused = true;
      } finally {
        JspRuntimeLibrary.releaseTag(_jspx_th_c_005fset_005f24, _jsp_getInstanceManager(), _jspx_th_c_005fset_005f24_reused);
      }
      out.write('\n');
      out.write('\n');
      //  c:set
      SetTag _jspx_th_c_005fset_005f25 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.get(SetTag.class);
      boolean _jspx_th_c_005fset_005f25_reused = false;
      try {
        _jspx_th_c_005fset_005f25.setPageContext(_jspx_page_context);
        _jspx_th_c_005fset_005f25.setParent(null);
        // isCloud goes into session scope, where the c:if that picks baseContext finds it by name.
        _jspx_th_c_005fset_005f25.setVar("isCloud");
        _jspx_th_c_005fset_005f25.setScope("session");
        int _jspx_eval_c_005fset_005f25 = _jspx_th_c_005fset_005f25.doStartTag();
        if (_jspx_eval_c_005fset_005f25 != Tag.SKIP_BODY) {
          if (_jspx_eval_c_005fset_005f25 != Tag.EVAL_BODY_INCLUDE) {
            out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_c_005fset_005f25);
          }
          do {
            // Reads ISCLOUD from the request. A missing attribute gives the text null, which does
            // not contain TRUE.
            out.print( request.getAttribute("ISCLOUD") );
            int evalDoAfterBody = _jspx_th_c_005fset_005f25.doAfterBody();
            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
          if (_jspx_eval_c_005fset_005f25 != Tag.EVAL_BODY_INCLUDE) {
            out = _jspx_page_context.popBody();
          }
        }
        if (_jspx_th_c_005fset_005f25.doEndTag() == Tag.SKIP_PAGE) {
          return;
        }
        _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.reuse(_jspx_th_c_005fset_005f25);
        _jspx_th_c_005fset_005f25_reused = true;
      } finally {
        JspRuntimeLibrary.releaseTag(_jspx_th_c_005fset_005f25, _jsp_getInstanceManager(), _jspx_th_c_005fset_005f25_reused);
      }
      out.write('\n');
      //  c:set
      SetTag _jspx_th_c_005fset_005f26 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.get(SetTag.class);
      boolean _jspx_th_c_005fset_005f26_reused = false;
      try {
        _jspx_th_c_005fset_005f26.setPageContext(_jspx_page_context);
        _jspx_th_c_005fset_005f26.setParent(null);
        // isClustered and activeServers re-store session attributes under new session names, as
        // text.
        _jspx_th_c_005fset_005f26.setVar("isClustered");
        _jspx_th_c_005fset_005f26.setScope("session");
        int _jspx_eval_c_005fset_005f26 = _jspx_th_c_005fset_005f26.doStartTag();
        if (_jspx_eval_c_005fset_005f26 != Tag.SKIP_BODY) {
          if (_jspx_eval_c_005fset_005f26 != Tag.EVAL_BODY_INCLUDE) {
            out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_c_005fset_005f26);
          }
          do {
            // Reads ISCLUSTERED from the session rather than the request.
            out.print( request.getSession().getAttribute("ISCLUSTERED") );
            int evalDoAfterBody = _jspx_th_c_005fset_005f26.doAfterBody();
            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
          if (_jspx_eval_c_005fset_005f26 != Tag.EVAL_BODY_INCLUDE) {
            out = _jspx_page_context.popBody();
          }
        }
        if (_jspx_th_c_005fset_005f26.doEndTag() == Tag.SKIP_PAGE) {
          return;
        }
        _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.reuse(_jspx_th_c_005fset_005f26);
        _jspx_th_c_005fset_005f26_reused = true;
      } finally {
        JspRuntimeLibrary.releaseTag(_jspx_th_c_005fset_005f26, _jsp_getInstanceManager(), _jspx_th_c_005fset_005f26_reused);
      }
      out.write('\n');
      //  c:set
      SetTag _jspx_th_c_005fset_005f27 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.get(SetTag.class);
      boolean _jspx_th_c_005fset_005f27_reused = false;
      try {
        _jspx_th_c_005fset_005f27.setPageContext(_jspx_page_context);
        _jspx_th_c_005fset_005f27.setParent(null);
        _jspx_th_c_005fset_005f27.setVar("activeServers");
        _jspx_th_c_005fset_005f27.setScope("session");
        int _jspx_eval_c_005fset_005f27 = _jspx_th_c_005fset_005f27.doStartTag();
        if (_jspx_eval_c_005fset_005f27 != Tag.SKIP_BODY) {
          if (_jspx_eval_c_005fset_005f27 != Tag.EVAL_BODY_INCLUDE) {
            out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_c_005fset_005f27);
          }
          do {
            out.print( request.getSession().getAttribute("ACTIVESERVERS") );
            int evalDoAfterBody = _jspx_th_c_005fset_005f27.doAfterBody();
            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
          if (_jspx_eval_c_005fset_005f27 != Tag.EVAL_BODY_INCLUDE) {
            out = _jspx_page_context.popBody();
          }
        }
        if (_jspx_th_c_005fset_005f27.doEndTag() == Tag.SKIP_PAGE) {
          return;
        }
        _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.reuse(_jspx_th_c_005fset_005f27);
        _jspx_th_c_005fset_005f27_reused = true;
      } finally {
        JspRuntimeLibrary.releaseTag(_jspx_th_c_005fset_005f27, _jsp_getInstanceManager(), _jspx_th_c_005fset_005f27_reused);
      }
      out.write('\n');
      // Sets the default baseContext in page scope first. The c:if that follows may replace it, so
      // the two calls must stay in this order.
      if (_jspx_meth_c_005fset_005f28(_jspx_page_context))
        return;
      out.write('\n');
      // Only when isCloud contains TRUE does baseContext switch to its cloud value.
      if (_jspx_meth_c_005fif_005f1(_jspx_page_context))
        return;
      out.write('\n');
      out.write('\n');
      out.write('\n');
      // Loads two client script files that the page's scripts rely on.
      out.write(" \r\n\r\n<script type=\"text/javascript\" src=\"/dwr/interface/ServerUtil.js\"></script>\r\n<script type=\"text/javascript\" src=\"/dwr/interface/WFUtil.js\"></script>\r\n");
      // The cast throws ClassCastException if SCHEDULER_RUNNING_HOST holds anything but a String.
      // A null value removes the session attribute, so a host from an earlier request does not
      // linger.
      session.setAttribute("schedulerRunningHost",(String)request.getAttribute("SCHEDULER_RUNNING_HOST"));
      out.write('\r');
      out.write('\n');
      // The table below finds the list through sessionScope.sysScheds, so this must run before the
      // table tag. A null list removes the attribute and the table then has no rows.
      session.setAttribute("sysScheds",(List)request.getAttribute("SYSTEM_SCHEDULES"));
      // changeStat posts to the given URL without form data. On success it reloads the element
      // with id schduleListTable by fetching the current page again and taking that element,
      // through the jq object's ajax and load calls. On failure it logs the response text only
      // when an error string is present.
      out.write("\r\n\r\n<script type=\"text/javascript\">\r\nfunction changeStat(urlLink) {\r\n    jq.ajax\t({\r\n        url: urlLink,\r\n        type: \"POST\",\r\n        contentType: 'application/x-www-form-urlencoded',\r\n        dataType: \"html\",\r\n        async: true,\r\n        success: function(resp) {\r\n            console.log(resp);\r\n            var $result = jq(resp).filter('#schduleListTable');\r\n            jq(\"#schduleListTable\").load(\" #schduleListTable\");\r\n        },\r\n        error: function(xhr, status, error) {\r\n          if (error != null && error.length > 0) {\r\n              console.log(xhr.responseText);\r\n          }\r\n        }\r\n    });\r\n}\r\n</script>\r\n<style>\r\na.tooltip {\r\n\toutline: none;\r\n}\r\n\r\na.tooltip strong {\r\n\tline-height: 30px;\r\n}\r\n\r\na.tooltip:hover {\r\n\ttext-decoration: none;\r\n}\r\n\r\na.tooltip span {\r\n\tz-index: 10;\r\n\tdisplay: none;\r\n\tpadding: 14px 20px;\r\n\tmargin-top: -50px;\r\n\tmargin-left: 5px;\r\n\twidth: 900px;\r\n\tline-height: 16px;\r\n\ttext-align: left;\r\n\tbackground-color: #CCCCCC;\r\n\tcolor: #111;\r\n}\r\n\r\na.tooltip:hover span {\r\n\tdisplay: inline;\r\n");
      // The div id schduleListTable, spelled exactly this way, is what changeStat reloads, so the
      // two must match.
      out.write("\tposition: absolute;\r\n\tcolor: #111;\r\n\tborder: 1px solid #DCA;\r\n\tbackground: #CCCCCC;\r\n}\r\n\r\n.callout {\r\n\tz-index: 20;\r\n\tposition: absolute;\r\n\ttop: 30px;\r\n\tborder: 0;\r\n\tleft: -12px;\r\n}\r\n\r\n/*CSS3 extras*/\r\na.tooltip span {\r\n\tborder-radius: 4px;\r\n\tbox-shadow: 5px 5px 8px #CCC;\r\n}\r\n</style>\r\n<form id=\"schedform\" name=\"form\" method=\"post\" action=\"\">\r\n<div id=\"schduleListTable\">\r\n<table width=\"100%\" border=\"0\" cellspacing=\"5\" cellpadding=\"5\">\r\n\t<tr>\r\n\t\t<td>\r\n\t\t\t<table width=\"100%\" border=\"0\" cellspacing=\"1\" cellpadding=\"2\">\r\n\t\t\t\t<tr>\r\n\t\t\t\t\t<td align=\"left\" colspan=\"2\">");
      // An absent schedulerRunningHost becomes an empty string through EL coercion, leaving the
      // cell empty.
      out.write((String) PageContextImpl.proprietaryEvaluate("${sessionScope.schedulerRunningHost}", String.class, _jspx_page_context, null));
      out.write("</td>\r\n\t\t\t\t\t<td align=\"right\" colspan=\"2\"></td>\r\n\t\t\t\t</tr>\r\n\t\t\t</table>\r\n\t\t</td>\r\n\t</tr>\r\n\t<tr>\r\n\t\t<td height=\"12\" nowrap=\"nowrap\"><div id=\"formsection_title\"> ");
      // Looks up LBL_SCHEDULES in localeKeys, found by EL in any scope. A missing key or map
      // renders as an empty string.
      out.write((String) PageContextImpl.proprietaryEvaluate("${localeKeys['LBL_SCHEDULES']}", String.class, _jspx_page_context, null));
      out.write(" </div></td>\r\n\t</tr>\r\n\t<tr valign=\"middle\"  class=\"srvr\">\r\n\t\t<td align=\"left\" colspan=\"2\">\r\n\t\t\t");
      //  display:table
      TableTag _jspx_th_display_005ftable_005f0 = (TableTag) _005fjspx_005ftagPool_005fdisplay_005ftable_0026_005fsort_005frequestURI_005fname_005fid_005fdefaultsort_005fdefaultorder_005fdecorator_005fclass.get(TableTag.class);
      // Same pooled pattern as the c:set tags, with the table's rows run by its own body loop.
      boolean _jspx_th_display_005ftable_005f0_reused = false;
      try {
        _jspx_th_display_005ftable_005f0.setPageContext(_jspx_page_context);
        _jspx_th_display_005ftable_005f0.setParent(null);
        // The tag resolves this name to the list stored in the session above.
        _jspx_th_display_005ftable_005f0.setName("sessionScope.sysScheds");
        // Each row is exposed as the page attribute parrow, and its row number as parrow_rowNum.
        _jspx_th_display_005ftable_005f0.setUid("parrow");
        _jspx_th_display_005ftable_005f0.setClass("stnlist");
        // Sorting applies to the whole list rather than only the rows on the current page.
        _jspx_th_display_005ftable_005f0.setSort("list");
        // An empty request URI makes the sort links point back at the current request.
        _jspx_th_display_005ftable_005f0.setRequestURI("");
        // Without a sort parameter, the table sorts by column index 2 in descending order.
        _jspx_th_display_005ftable_005f0.setDefaultsort(2);
        _jspx_th_display_005ftable_005f0.setDefaultorder("descending");
        // The decorator is named by class string and instantiated by the tag, which uses it when
        // producing column values.
        _jspx_th_display_005ftable_005f0.setDecorator("com.norsalor.bridgegate.web4.util.ScheduleDecorator");
        int _jspx_eval_display_005ftable_005f0 = _jspx_th_display_005ftable_005f0.doStartTag();
        if (_jspx_eval_display_005ftable_005f0 != Tag.SKIP_BODY) {
          // Local copies of the row variables, read back from the page context.
          Object parrow = null;
          Integer parrow_rowNum = null;
          if (_jspx_eval_display_005ftable_005f0 != Tag.EVAL_BODY_INCLUDE) {
            out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_display_005ftable_005f0);
          }
          // Read before the first pass so that the body sees the first row.
          parrow = _jspx_page_context.findAttribute("parrow");
          parrow_rowNum = (Integer) _jspx_page_context.findAttribute("parrow_rowNum");
          // Each pass through this loop handles one row. The seven column helpers add that row's
          // cells to the parent table.
          do {
            out.write("\r\n\t\t\t\t");
            // Every column helper receives the table tag as its parent, which is how the column
            // registers with it.
            if (_jspx_meth_display_005fcolumn_005f0(_jspx_th_display_005ftable_005f0, _jspx_page_context))
              return;
            out.write("\r\n\t\t\t\t");
            if (_jspx_meth_display_005fcolumn_005f1(_jspx_th_display_005ftable_005f0, _jspx_page_context))
              return;
            out.write("\r\n\t\t\t\t");
            if (_jspx_meth_display_005fcolumn_005f2(_jspx_th_display_005ftable_005f0, _jspx_page_context))
              return;
            out.write("\r\n\t\t\t\t");
            if (_jspx_meth_display_005fcolumn_005f3(_jspx_th_display_005ftable_005f0, _jspx_page_context))
              return;
            out.write("\r\n\t\t\t\t");
            if (_jspx_meth_display_005fcolumn_005f4(_jspx_th_display_005ftable_005f0, _jspx_page_context))
              return;
            out.write("\r\n\t\t\t\t");
            if (_jspx_meth_display_005fcolumn_005f5(_jspx_th_display_005ftable_005f0, _jspx_page_context))
              return;
            out.write("\r\n\t\t\t\t");
            if (_jspx_meth_display_005fcolumn_005f6(_jspx_th_display_005ftable_005f0, _jspx_page_context))
              return;
            out.write("\r\n\t\t\t");
            int evalDoAfterBody = _jspx_th_display_005ftable_005f0.doAfterBody();
            // Re-read after doAfterBody, because that call moves the exposed attributes on to the
            // next row.
            parrow = _jspx_page_context.findAttribute("parrow");
            parrow_rowNum = (Integer) _jspx_page_context.findAttribute("parrow_rowNum");
            if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
          if (_jspx_eval_display_005ftable_005f0 != Tag.EVAL_BODY_INCLUDE) {
            out = _jspx_page_context.popBody();
          }
        }
        // doEndTag writes out the finished table.
        if (_jspx_th_display_005ftable_005f0.doEndTag() == Tag.SKIP_PAGE) {
          return;
        }
        _005fjspx_005ftagPool_005fdisplay_005ftable_0026_005fsort_005frequestURI_005fname_005fid_005fdefaultsort_005fdefaultorder_005fdecorator_005fclass.reuse(_jspx_th_display_005ftable_005f0);
        _jspx_th_display_005ftable_005f0_reused = true;
      } finally {
        JspRuntimeLibrary.releaseTag(_jspx_th_display_005ftable_005f0, _jsp_getInstanceManager(), _jspx_th_display_005ftable_005f0_reused);
      }
      // Closes the schedule list div and the form.
      out.write("\r\n\t\t</td>\r\n\t</tr>\r\n</table>\r\n</div>\r\n</form>");
    } catch (Throwable t) {
      // SkipPageException marks an intended early stop, so it is neither reported nor cleaned up.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        // With a buffer in use, content is flushed if the response is already committed, since it
        // can no longer be discarded. Otherwise it is cleared so error output starts clean.
        if (out != null && out.getBufferSize() != 0)
          try {
            if (response.isCommitted()) {
              out.flush();
            } else {
              out.clearBuffer();
            }
          } catch (IOException e) {}
        // The page context forwards the failure to the configured error handling. If no page
        // context was created, the throwable is wrapped in a ServletException instead.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Always hands the page context back to the factory, whether the request succeeded or
      // failed.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Stores requestScope.USER_NAME as request variable userName. Unlike the print calls in
   * _jspService, EL coerces a missing attribute to an empty string. Returns true only when
   * doEndTag asks to skip the page.
   */
  private boolean _jspx_meth_c_005fset_005f1(PageContext _jspx_page_context)
          throws Throwable {
    // This local writer starts as the page's current writer. Reassigning it for the body buffer
    // does not affect the caller's out.
    JspWriter out = _jspx_page_context.getOut();
    //  c:set
    SetTag _jspx_th_c_005fset_005f1 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.get(SetTag.class);
    boolean _jspx_th_c_005fset_005f1_reused = false;
    try {
      _jspx_th_c_005fset_005f1.setPageContext(_jspx_page_context);
      _jspx_th_c_005fset_005f1.setParent(null);
      _jspx_th_c_005fset_005f1.setVar("userName");
      _jspx_th_c_005fset_005f1.setScope("request");
      int _jspx_eval_c_005fset_005f1 = _jspx_th_c_005fset_005f1.doStartTag();
      if (_jspx_eval_c_005fset_005f1 != Tag.SKIP_BODY) {
        if (_jspx_eval_c_005fset_005f1 != Tag.EVAL_BODY_INCLUDE) {
          out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_c_005fset_005f1);
        }
        do {
          out.write((String) PageContextImpl.proprietaryEvaluate("${requestScope.USER_NAME}", String.class, _jspx_page_context, null));
          int evalDoAfterBody = _jspx_th_c_005fset_005f1.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_c_005fset_005f1 != Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      if (_jspx_th_c_005fset_005f1.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      }
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.reuse(_jspx_th_c_005fset_005f1);
      _jspx_th_c_005fset_005f1_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_005fset_005f1, _jsp_getInstanceManager(), _jspx_th_c_005fset_005f1_reused);
    }
    return false;
  }

  /**
   * Stores requestScope.ID as request variable userId, empty when the attribute is missing.
   */
  private boolean _jspx_meth_c_005fset_005f2(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  c:set
    SetTag _jspx_th_c_005fset_005f2 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.get(SetTag.class);
    boolean _jspx_th_c_005fset_005f2_reused = false;
    try {
      _jspx_th_c_005fset_005f2.setPageContext(_jspx_page_context);
      _jspx_th_c_005fset_005f2.setParent(null);
      _jspx_th_c_005fset_005f2.setVar("userId");
      _jspx_th_c_005fset_005f2.setScope("request");
      int _jspx_eval_c_005fset_005f2 = _jspx_th_c_005fset_005f2.doStartTag();
      if (_jspx_eval_c_005fset_005f2 != Tag.SKIP_BODY) {
        if (_jspx_eval_c_005fset_005f2 != Tag.EVAL_BODY_INCLUDE) {
          out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_c_005fset_005f2);
        }
        do {
          out.write((String) PageContextImpl.proprietaryEvaluate("${requestScope.ID}", String.class, _jspx_page_context, null));
          int evalDoAfterBody = _jspx_th_c_005fset_005f2.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_c_005fset_005f2 != Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      if (_jspx_th_c_005fset_005f2.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      }
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.reuse(_jspx_th_c_005fset_005f2);
      _jspx_th_c_005fset_005f2_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_005fset_005f2, _jsp_getInstanceManager(), _jspx_th_c_005fset_005f2_reused);
    }
    return false;
  }

  /**
   * Stores requestScope.USER_GROUP as request variable userGroup.
   */
  private boolean _jspx_meth_c_005fset_005f3(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  c:set
    SetTag _jspx_th_c_005fset_005f3 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.get(SetTag.class);
    boolean _jspx_th_c_005fset_005f3_reused = false;
    try {
      _jspx_th_c_005fset_005f3.setPageContext(_jspx_page_context);
      _jspx_th_c_005fset_005f3.setParent(null);
      _jspx_th_c_005fset_005f3.setVar("userGroup");
      _jspx_th_c_005fset_005f3.setScope("request");
      int _jspx_eval_c_005fset_005f3 = _jspx_th_c_005fset_005f3.doStartTag();
      if (_jspx_eval_c_005fset_005f3 != Tag.SKIP_BODY) {
        if (_jspx_eval_c_005fset_005f3 != Tag.EVAL_BODY_INCLUDE) {
          out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_c_005fset_005f3);
        }
        do {
          out.write((String) PageContextImpl.proprietaryEvaluate("${requestScope.USER_GROUP}", String.class, _jspx_page_context, null));
          int evalDoAfterBody = _jspx_th_c_005fset_005f3.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_c_005fset_005f3 != Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      if (_jspx_th_c_005fset_005f3.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      }
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.reuse(_jspx_th_c_005fset_005f3);
      _jspx_th_c_005fset_005f3_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_005fset_005f3, _jsp_getInstanceManager(), _jspx_th_c_005fset_005f3_reused);
    }
    return false;
  }

  /**
   * Stores requestScope.PRODUCT_TYPE as request variable productType.
   */
  private boolean _jspx_meth_c_005fset_005f4(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  c:set
    SetTag _jspx_th_c_005fset_005f4 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.get(SetTag.class);
    boolean _jspx_th_c_005fset_005f4_reused = false;
    try {
      _jspx_th_c_005fset_005f4.setPageContext(_jspx_page_context);
      _jspx_th_c_005fset_005f4.setParent(null);
      _jspx_th_c_005fset_005f4.setVar("productType");
      _jspx_th_c_005fset_005f4.setScope("request");
      int _jspx_eval_c_005fset_005f4 = _jspx_th_c_005fset_005f4.doStartTag();
      if (_jspx_eval_c_005fset_005f4 != Tag.SKIP_BODY) {
        if (_jspx_eval_c_005fset_005f4 != Tag.EVAL_BODY_INCLUDE) {
          out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_c_005fset_005f4);
        }
        do {
          out.write((String) PageContextImpl.proprietaryEvaluate("${requestScope.PRODUCT_TYPE}", String.class, _jspx_page_context, null));
          int evalDoAfterBody = _jspx_th_c_005fset_005f4.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_c_005fset_005f4 != Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      if (_jspx_th_c_005fset_005f4.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      }
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.reuse(_jspx_th_c_005fset_005f4);
      _jspx_th_c_005fset_005f4_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_005fset_005f4, _jsp_getInstanceManager(), _jspx_th_c_005fset_005f4_reused);
    }
    return false;
  }

  /**
   * Stores the request attribute SESSION_ADMIN, read from request scope, as request variable
   * userAdmin.
   */
  private boolean _jspx_meth_c_005fset_005f5(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  c:set
    SetTag _jspx_th_c_005fset_005f5 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.get(SetTag.class);
    boolean _jspx_th_c_005fset_005f5_reused = false;
    try {
      _jspx_th_c_005fset_005f5.setPageContext(_jspx_page_context);
      _jspx_th_c_005fset_005f5.setParent(null);
      _jspx_th_c_005fset_005f5.setVar("userAdmin");
      _jspx_th_c_005fset_005f5.setScope("request");
      int _jspx_eval_c_005fset_005f5 = _jspx_th_c_005fset_005f5.doStartTag();
      if (_jspx_eval_c_005fset_005f5 != Tag.SKIP_BODY) {
        if (_jspx_eval_c_005fset_005f5 != Tag.EVAL_BODY_INCLUDE) {
          out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_c_005fset_005f5);
        }
        do {
          out.write((String) PageContextImpl.proprietaryEvaluate("${requestScope.SESSION_ADMIN}", String.class, _jspx_page_context, null));
          int evalDoAfterBody = _jspx_th_c_005fset_005f5.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_c_005fset_005f5 != Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      if (_jspx_th_c_005fset_005f5.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      }
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.reuse(_jspx_th_c_005fset_005f5);
      _jspx_th_c_005fset_005f5_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_005fset_005f5, _jsp_getInstanceManager(), _jspx_th_c_005fset_005f5_reused);
    }
    return false;
  }

  /**
   * Stores the request attribute SESSION_ACCADMIN as request variable userAccAdmin.
   */
  private boolean _jspx_meth_c_005fset_005f6(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  c:set
    SetTag _jspx_th_c_005fset_005f6 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.get(SetTag.class);
    boolean _jspx_th_c_005fset_005f6_reused = false;
    try {
      _jspx_th_c_005fset_005f6.setPageContext(_jspx_page_context);
      _jspx_th_c_005fset_005f6.setParent(null);
      _jspx_th_c_005fset_005f6.setVar("userAccAdmin");
      _jspx_th_c_005fset_005f6.setScope("request");
      int _jspx_eval_c_005fset_005f6 = _jspx_th_c_005fset_005f6.doStartTag();
      if (_jspx_eval_c_005fset_005f6 != Tag.SKIP_BODY) {
        if (_jspx_eval_c_005fset_005f6 != Tag.EVAL_BODY_INCLUDE) {
          out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_c_005fset_005f6);
        }
        do {
          out.write((String) PageContextImpl.proprietaryEvaluate("${requestScope.SESSION_ACCADMIN}", String.class, _jspx_page_context, null));
          int evalDoAfterBody = _jspx_th_c_005fset_005f6.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_c_005fset_005f6 != Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      if (_jspx_th_c_005fset_005f6.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      }
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.reuse(_jspx_th_c_005fset_005f6);
      _jspx_th_c_005fset_005f6_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_005fset_005f6, _jsp_getInstanceManager(), _jspx_th_c_005fset_005f6_reused);
    }
    return false;
  }

  /**
   * Stores requestScope.CHNG_ACC_STAT as request variable chngAccStatus.
   */
  private boolean _jspx_meth_c_005fset_005f7(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  c:set
    SetTag _jspx_th_c_005fset_005f7 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.get(SetTag.class);
    boolean _jspx_th_c_005fset_005f7_reused = false;
    try {
      _jspx_th_c_005fset_005f7.setPageContext(_jspx_page_context);
      _jspx_th_c_005fset_005f7.setParent(null);
      _jspx_th_c_005fset_005f7.setVar("chngAccStatus");
      _jspx_th_c_005fset_005f7.setScope("request");
      int _jspx_eval_c_005fset_005f7 = _jspx_th_c_005fset_005f7.doStartTag();
      if (_jspx_eval_c_005fset_005f7 != Tag.SKIP_BODY) {
        if (_jspx_eval_c_005fset_005f7 != Tag.EVAL_BODY_INCLUDE) {
          out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_c_005fset_005f7);
        }
        do {
          out.write((String) PageContextImpl.proprietaryEvaluate("${requestScope.CHNG_ACC_STAT}", String.class, _jspx_page_context, null));
          int evalDoAfterBody = _jspx_th_c_005fset_005f7.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_c_005fset_005f7 != Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      if (_jspx_th_c_005fset_005f7.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      }
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.reuse(_jspx_th_c_005fset_005f7);
      _jspx_th_c_005fset_005f7_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_005fset_005f7, _jsp_getInstanceManager(), _jspx_th_c_005fset_005f7_reused);
    }
    return false;
  }

  /**
   * Stores requestScope.ORIG_URI as request variable origURI, which the next three steps build on.
   */
  private boolean _jspx_meth_c_005fset_005f8(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  c:set
    SetTag _jspx_th_c_005fset_005f8 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.get(SetTag.class);
    boolean _jspx_th_c_005fset_005f8_reused = false;
    try {
      _jspx_th_c_005fset_005f8.setPageContext(_jspx_page_context);
      _jspx_th_c_005fset_005f8.setParent(null);
      _jspx_th_c_005fset_005f8.setVar("origURI");
      _jspx_th_c_005fset_005f8.setScope("request");
      int _jspx_eval_c_005fset_005f8 = _jspx_th_c_005fset_005f8.doStartTag();
      if (_jspx_eval_c_005fset_005f8 != Tag.SKIP_BODY) {
        if (_jspx_eval_c_005fset_005f8 != Tag.EVAL_BODY_INCLUDE) {
          out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_c_005fset_005f8);
        }
        do {
          out.write((String) PageContextImpl.proprietaryEvaluate("${requestScope.ORIG_URI}", String.class, _jspx_page_context, null));
          int evalDoAfterBody = _jspx_th_c_005fset_005f8.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_c_005fset_005f8 != Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      if (_jspx_th_c_005fset_005f8.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      }
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.reuse(_jspx_th_c_005fset_005f8);
      _jspx_th_c_005fset_005f8_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_005fset_005f8, _jsp_getInstanceManager(), _jspx_th_c_005fset_005f8_reused);
    }
    return false;
  }

  /**
   * Gives origURINoJsession the plain origURI as its default. EL finds origURI by searching page,
   * request, session and application scope in turn. The c:if below replaces this only when a
   * session id suffix is present.
   */
  private boolean _jspx_meth_c_005fset_005f9(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  c:set
    SetTag _jspx_th_c_005fset_005f9 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.get(SetTag.class);
    boolean _jspx_th_c_005fset_005f9_reused = false;
    try {
      _jspx_th_c_005fset_005f9.setPageContext(_jspx_page_context);
      _jspx_th_c_005fset_005f9.setParent(null);
      _jspx_th_c_005fset_005f9.setVar("origURINoJsession");
      _jspx_th_c_005fset_005f9.setScope("request");
      int _jspx_eval_c_005fset_005f9 = _jspx_th_c_005fset_005f9.doStartTag();
      if (_jspx_eval_c_005fset_005f9 != Tag.SKIP_BODY) {
        if (_jspx_eval_c_005fset_005f9 != Tag.EVAL_BODY_INCLUDE) {
          out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_c_005fset_005f9);
        }
        do {
          out.write((String) PageContextImpl.proprietaryEvaluate("${origURI}", String.class, _jspx_page_context, null));
          int evalDoAfterBody = _jspx_th_c_005fset_005f9.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_c_005fset_005f9 != Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      if (_jspx_th_c_005fset_005f9.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      }
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.reuse(_jspx_th_c_005fset_005f9);
      _jspx_th_c_005fset_005f9_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_005fset_005f9, _jsp_getInstanceManager(), _jspx_th_c_005fset_005f9_reused);
    }
    return false;
  }

  /**
   * Runs set 10 only when origURI contains ;jsessionid. A missing origURI coerces to an empty
   * string, so the test is false. Returns true only when a nested tag or this tag asks to skip the
   * page.
   */
  private boolean _jspx_meth_c_005fif_005f0(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  c:if
    IfTag _jspx_th_c_005fif_005f0 = (IfTag) _005fjspx_005ftagPool_005fc_005fif_0026_005ftest.get(IfTag.class);
    boolean _jspx_th_c_005fif_005f0_reused = false;
    try {
      _jspx_th_c_005fif_005f0.setPageContext(_jspx_page_context);
      _jspx_th_c_005fif_005f0.setParent(null);
      // The EL result is coerced to boolean before the tag stores it as its test.
      _jspx_th_c_005fif_005f0.setTest((Boolean) PageContextImpl.proprietaryEvaluate("${fn:contains(origURI, ';jsessionid')}", boolean.class, _jspx_page_context, _jspx_fnmap_0));
      int _jspx_eval_c_005fif_005f0 = _jspx_th_c_005fif_005f0.doStartTag();
      // IfTag returns EVAL_BODY_INCLUDE when the test holds, so its body writes straight to out
      // without a body buffer.
      if (_jspx_eval_c_005fif_005f0 != Tag.SKIP_BODY) {
        do {
          out.write('\n');
          out.write('\t');
          // Passes the if tag along so the nested c:set records it as its parent.
          if (_jspx_meth_c_005fset_005f10(_jspx_th_c_005fif_005f0, _jspx_page_context))
            return true;
          out.write('\n');
          int evalDoAfterBody = _jspx_th_c_005fif_005f0.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
      }
      if (_jspx_th_c_005fif_005f0.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      }
      _005fjspx_005ftagPool_005fc_005fif_0026_005ftest.reuse(_jspx_th_c_005fif_005f0);
      _jspx_th_c_005fif_005f0_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_005fif_005f0, _jsp_getInstanceManager(), _jspx_th_c_005fif_005f0_reused);
    }
    return false;
  }

  /**
   * Cuts origURI at its first ;jsessionid. For /app/page;jsessionid=ABC the stored value is
   * /app/page.
   */
  private boolean _jspx_meth_c_005fset_005f10(JspTag _jspx_th_c_005fif_005f0, PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  c:set
    SetTag _jspx_th_c_005fset_005f10 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.get(SetTag.class);
    boolean _jspx_th_c_005fset_005f10_reused = false;
    try {
      _jspx_th_c_005fset_005f10.setPageContext(_jspx_page_context);
      // The parent link places this tag under the c:if in the tag hierarchy.
      _jspx_th_c_005fset_005f10.setParent((Tag) _jspx_th_c_005fif_005f0);
      _jspx_th_c_005fset_005f10.setVar("origURINoJsession");
      _jspx_th_c_005fset_005f10.setScope("request");
      int _jspx_eval_c_005fset_005f10 = _jspx_th_c_005fset_005f10.doStartTag();
      if (_jspx_eval_c_005fset_005f10 != Tag.SKIP_BODY) {
        if (_jspx_eval_c_005fset_005f10 != Tag.EVAL_BODY_INCLUDE) {
          out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_c_005fset_005f10);
        }
        do {
          out.write((String) PageContextImpl.proprietaryEvaluate("${fn:substringBefore(origURI,\";jsessionid\")}", String.class, _jspx_page_context, _jspx_fnmap_1));
          int evalDoAfterBody = _jspx_th_c_005fset_005f10.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_c_005fset_005f10 != Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      if (_jspx_th_c_005fset_005f10.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      }
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.reuse(_jspx_th_c_005fset_005f10);
      _jspx_th_c_005fset_005f10_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_005fset_005f10, _jsp_getInstanceManager(), _jspx_th_c_005fset_005f10_reused);
    }
    return false;
  }

  /**
   * Removes every slash from origURINoJsession. For /app/page the stored origURIPathStripped is
   * apppage.
   */
  private boolean _jspx_meth_c_005fset_005f11(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  c:set
    SetTag _jspx_th_c_005fset_005f11 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.get(SetTag.class);
    boolean _jspx_th_c_005fset_005f11_reused = false;
    try {
      _jspx_th_c_005fset_005f11.setPageContext(_jspx_page_context);
      _jspx_th_c_005fset_005f11.setParent(null);
      _jspx_th_c_005fset_005f11.setVar("origURIPathStripped");
      _jspx_th_c_005fset_005f11.setScope("request");
      int _jspx_eval_c_005fset_005f11 = _jspx_th_c_005fset_005f11.doStartTag();
      if (_jspx_eval_c_005fset_005f11 != Tag.SKIP_BODY) {
        if (_jspx_eval_c_005fset_005f11 != Tag.EVAL_BODY_INCLUDE) {
          out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_c_005fset_005f11);
        }
        do {
          out.write((String) PageContextImpl.proprietaryEvaluate("${fn:replace(origURINoJsession,\"/\", \"\")}", String.class, _jspx_page_context, _jspx_fnmap_2));
          int evalDoAfterBody = _jspx_th_c_005fset_005f11.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_c_005fset_005f11 != Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      if (_jspx_th_c_005fset_005f11.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      }
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.reuse(_jspx_th_c_005fset_005f11);
      _jspx_th_c_005fset_005f11_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_005fset_005f11, _jsp_getInstanceManager(), _jspx_th_c_005fset_005f11_reused);
    }
    return false;
  }

  /**
   * Stores the request's context path, which is an empty string for the root context. The
   * execution-history column prefixes its image path with it.
   */
  private boolean _jspx_meth_c_005fset_005f12(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  c:set
    SetTag _jspx_th_c_005fset_005f12 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.get(SetTag.class);
    boolean _jspx_th_c_005fset_005f12_reused = false;
    try {
      _jspx_th_c_005fset_005f12.setPageContext(_jspx_page_context);
      _jspx_th_c_005fset_005f12.setParent(null);
      _jspx_th_c_005fset_005f12.setVar("contextPath");
      _jspx_th_c_005fset_005f12.setScope("request");
      int _jspx_eval_c_005fset_005f12 = _jspx_th_c_005fset_005f12.doStartTag();
      if (_jspx_eval_c_005fset_005f12 != Tag.SKIP_BODY) {
        if (_jspx_eval_c_005fset_005f12 != Tag.EVAL_BODY_INCLUDE) {
          out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_c_005fset_005f12);
        }
        do {
          out.write((String) PageContextImpl.proprietaryEvaluate("${pageContext.request.contextPath}", String.class, _jspx_page_context, null));
          int evalDoAfterBody = _jspx_th_c_005fset_005f12.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_c_005fset_005f12 != Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      if (_jspx_th_c_005fset_005f12.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      }
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.reuse(_jspx_th_c_005fset_005f12);
      _jspx_th_c_005fset_005f12_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_005fset_005f12, _jsp_getInstanceManager(), _jspx_th_c_005fset_005f12_reused);
    }
    return false;
  }

  /**
   * Stores requestScope.ACTIVE_ACCOUNT_NAME as request variable accOption.
   */
  private boolean _jspx_meth_c_005fset_005f14(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  c:set
    SetTag _jspx_th_c_005fset_005f14 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.get(SetTag.class);
    boolean _jspx_th_c_005fset_005f14_reused = false;
    try {
      _jspx_th_c_005fset_005f14.setPageContext(_jspx_page_context);
      _jspx_th_c_005fset_005f14.setParent(null);
      _jspx_th_c_005fset_005f14.setVar("accOption");
      _jspx_th_c_005fset_005f14.setScope("request");
      int _jspx_eval_c_005fset_005f14 = _jspx_th_c_005fset_005f14.doStartTag();
      if (_jspx_eval_c_005fset_005f14 != Tag.SKIP_BODY) {
        if (_jspx_eval_c_005fset_005f14 != Tag.EVAL_BODY_INCLUDE) {
          out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_c_005fset_005f14);
        }
        do {
          out.write((String) PageContextImpl.proprietaryEvaluate("${requestScope.ACTIVE_ACCOUNT_NAME}", String.class, _jspx_page_context, null));
          int evalDoAfterBody = _jspx_th_c_005fset_005f14.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_c_005fset_005f14 != Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      if (_jspx_th_c_005fset_005f14.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      }
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.reuse(_jspx_th_c_005fset_005f14);
      _jspx_th_c_005fset_005f14_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_005fset_005f14, _jsp_getInstanceManager(), _jspx_th_c_005fset_005f14_reused);
    }
    return false;
  }

  /**
   * Stores requestScope.DASHBOARD_USER as request variable dashboardUser.
   */
  private boolean _jspx_meth_c_005fset_005f17(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  c:set
    SetTag _jspx_th_c_005fset_005f17 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.get(SetTag.class);
    boolean _jspx_th_c_005fset_005f17_reused = false;
    try {
      _jspx_th_c_005fset_005f17.setPageContext(_jspx_page_context);
      _jspx_th_c_005fset_005f17.setParent(null);
      _jspx_th_c_005fset_005f17.setVar("dashboardUser");
      _jspx_th_c_005fset_005f17.setScope("request");
      int _jspx_eval_c_005fset_005f17 = _jspx_th_c_005fset_005f17.doStartTag();
      if (_jspx_eval_c_005fset_005f17 != Tag.SKIP_BODY) {
        if (_jspx_eval_c_005fset_005f17 != Tag.EVAL_BODY_INCLUDE) {
          out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_c_005fset_005f17);
        }
        do {
          out.write((String) PageContextImpl.proprietaryEvaluate("${requestScope.DASHBOARD_USER}", String.class, _jspx_page_context, null));
          int evalDoAfterBody = _jspx_th_c_005fset_005f17.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_c_005fset_005f17 != Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      if (_jspx_th_c_005fset_005f17.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      }
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fscope.reuse(_jspx_th_c_005fset_005f17);
      _jspx_th_c_005fset_005f17_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_005fset_005f17, _jsp_getInstanceManager(), _jspx_th_c_005fset_005f17_reused);
    }
    return false;
  }

  /**
   * Sets baseContext from a fixed literal through the value attribute, with no body. With no scope
   * given, JSTL stores it in page scope. The doStartTag result is not needed because the tag has
   * no body.
   */
  private boolean _jspx_meth_c_005fset_005f28(PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  c:set
    SetTag _jspx_th_c_005fset_005f28 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fvalue_005fnobody.get(SetTag.class);
    boolean _jspx_th_c_005fset_005f28_reused = false;
    try {
      _jspx_th_c_005fset_005f28.setPageContext(_jspx_page_context);
      _jspx_th_c_005fset_005f28.setParent(null);
      _jspx_th_c_005fset_005f28.setVar("baseContext");
      // The label string names the expression's source for error messages. A literal with no EL
      // markers evaluates to its own text.
      _jspx_th_c_005fset_005f28.setValue(new JspValueExpression("/WEB-INF/pages/common/include.jsp(76,0) '/bridgegate'", _jsp_getExpressionFactory().createValueExpression("/bridgegate", Object.class)).getValue(_jspx_page_context.getELContext()));
      _jspx_th_c_005fset_005f28.doStartTag();
      if (_jspx_th_c_005fset_005f28.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      }
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fvalue_005fnobody.reuse(_jspx_th_c_005fset_005f28);
      _jspx_th_c_005fset_005f28_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_005fset_005f28, _jsp_getInstanceManager(), _jspx_th_c_005fset_005f28_reused);
    }
    return false;
  }

  /**
   * The match is case-sensitive: an isCloud of TRUE selects the cloud value, while true, null or
   * an empty value keep the default. Returns true only when a tag asks to skip the page.
   */
  private boolean _jspx_meth_c_005fif_005f1(PageContext _jspx_page_context)
          throws Throwable {
    JspWriter out = _jspx_page_context.getOut();
    //  c:if
    IfTag _jspx_th_c_005fif_005f1 = (IfTag) _005fjspx_005ftagPool_005fc_005fif_0026_005ftest.get(IfTag.class);
    boolean _jspx_th_c_005fif_005f1_reused = false;
    try {
      _jspx_th_c_005fif_005f1.setPageContext(_jspx_page_context);
      _jspx_th_c_005fif_005f1.setParent(null);
      // Reuses the fn:contains mapper, since this test calls the same function as the first c:if.
      _jspx_th_c_005fif_005f1.setTest((Boolean) PageContextImpl.proprietaryEvaluate("${fn:contains(isCloud, 'TRUE')}", boolean.class, _jspx_page_context, _jspx_fnmap_0));
      int _jspx_eval_c_005fif_005f1 = _jspx_th_c_005fif_005f1.doStartTag();
      if (_jspx_eval_c_005fif_005f1 != Tag.SKIP_BODY) {
        do {
          out.write('\n');
          out.write('\t');
          if (_jspx_meth_c_005fset_005f29(_jspx_th_c_005fif_005f1, _jspx_page_context))
            return true;
          out.write('\n');
          int evalDoAfterBody = _jspx_th_c_005fif_005f1.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
      }
      if (_jspx_th_c_005fif_005f1.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      }
      _005fjspx_005ftagPool_005fc_005fif_0026_005ftest.reuse(_jspx_th_c_005fif_005f1);
      _jspx_th_c_005fif_005f1_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_005fif_005f1, _jsp_getInstanceManager(), _jspx_th_c_005fif_005f1_reused);
    }
    return false;
  }

  /**
   * Replaces baseContext with the cloud literal. It writes to page scope, the same scope as the
   * default, so the default is overwritten.
   */
  private boolean _jspx_meth_c_005fset_005f29(JspTag _jspx_th_c_005fif_005f1, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  c:set
    SetTag _jspx_th_c_005fset_005f29 = (SetTag) _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fvalue_005fnobody.get(SetTag.class);
    boolean _jspx_th_c_005fset_005f29_reused = false;
    try {
      _jspx_th_c_005fset_005f29.setPageContext(_jspx_page_context);
      _jspx_th_c_005fset_005f29.setParent((Tag) _jspx_th_c_005fif_005f1);
      _jspx_th_c_005fset_005f29.setVar("baseContext");
      _jspx_th_c_005fset_005f29.setValue(new JspValueExpression("/WEB-INF/pages/common/include.jsp(78,1) '/cloud'", _jsp_getExpressionFactory().createValueExpression("/cloud", Object.class)).getValue(_jspx_page_context.getELContext()));
      _jspx_th_c_005fset_005f29.doStartTag();
      if (_jspx_th_c_005fset_005f29.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      }
      _005fjspx_005ftagPool_005fc_005fset_0026_005fvar_005fvalue_005fnobody.reuse(_jspx_th_c_005fset_005f29);
      _jspx_th_c_005fset_005f29_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_c_005fset_005f29, _jsp_getInstanceManager(), _jspx_th_c_005fset_005f29_reused);
    }
    return false;
  }

  /**
   * Action column: not sortable. Its cell value comes from the sysSchedAction property, and it is
   * fixed at 175px, centred, with no wrapping.
   */
  private boolean _jspx_meth_display_005fcolumn_005f0(JspTag _jspx_th_display_005ftable_005f0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  display:column
    ColumnTag _jspx_th_display_005fcolumn_005f0 = (ColumnTag) _005fjspx_005ftagPool_005fdisplay_005fcolumn_0026_005ftitle_005fstyle_005fsortable_005fproperty_005fnobody.get(ColumnTag.class);
    boolean _jspx_th_display_005fcolumn_005f0_reused = false;
    try {
      _jspx_th_display_005fcolumn_005f0.setPageContext(_jspx_page_context);
      _jspx_th_display_005fcolumn_005f0.setParent((Tag) _jspx_th_display_005ftable_005f0);
      _jspx_th_display_005fcolumn_005f0.setSortable(false);
      // Column titles come from localeKeys. A missing key yields an empty header.
      _jspx_th_display_005fcolumn_005f0.setTitle((String) PageContextImpl.proprietaryEvaluate("${localeKeys['ACTION']}", String.class, _jspx_page_context, null));
      _jspx_th_display_005fcolumn_005f0.setProperty("sysSchedAction");
      _jspx_th_display_005fcolumn_005f0.setStyle("width:175px;text-align:center;white-space:nowrap;");
      _jspx_th_display_005fcolumn_005f0.doStartTag();
      if (_jspx_th_display_005fcolumn_005f0.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      }
      _005fjspx_005ftagPool_005fdisplay_005fcolumn_0026_005ftitle_005fstyle_005fsortable_005fproperty_005fnobody.reuse(_jspx_th_display_005fcolumn_005f0);
      _jspx_th_display_005fcolumn_005f0_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_display_005fcolumn_005f0, _jsp_getInstanceManager(), _jspx_th_display_005fcolumn_005f0_reused);
    }
    return false;
  }

  /**
   * Status column: not sortable, with its value taken from the status property.
   */
  private boolean _jspx_meth_display_005fcolumn_005f1(JspTag _jspx_th_display_005ftable_005f0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  display:column
    ColumnTag _jspx_th_display_005fcolumn_005f1 = (ColumnTag) _005fjspx_005ftagPool_005fdisplay_005fcolumn_0026_005ftitle_005fsortable_005fproperty_005fnobody.get(ColumnTag.class);
    boolean _jspx_th_display_005fcolumn_005f1_reused = false;
    try {
      _jspx_th_display_005fcolumn_005f1.setPageContext(_jspx_page_context);
      _jspx_th_display_005fcolumn_005f1.setParent((Tag) _jspx_th_display_005ftable_005f0);
      _jspx_th_display_005fcolumn_005f1.setSortable(false);
      _jspx_th_display_005fcolumn_005f1.setTitle((String) PageContextImpl.proprietaryEvaluate("${localeKeys['STATUS']}", String.class, _jspx_page_context, null));
      _jspx_th_display_005fcolumn_005f1.setProperty("status");
      _jspx_th_display_005fcolumn_005f1.doStartTag();
      if (_jspx_th_display_005fcolumn_005f1.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      }
      _005fjspx_005ftagPool_005fdisplay_005fcolumn_0026_005ftitle_005fsortable_005fproperty_005fnobody.reuse(_jspx_th_display_005fcolumn_005f1);
      _jspx_th_display_005fcolumn_005f1_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_display_005fcolumn_005f1, _jsp_getInstanceManager(), _jspx_th_display_005fcolumn_005f1_reused);
    }
    return false;
  }

  /**
   * Schedule name column: sortable, with the sortable header class and its value from
   * scheduleName.
   */
  private boolean _jspx_meth_display_005fcolumn_005f2(JspTag _jspx_th_display_005ftable_005f0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  display:column
    ColumnTag _jspx_th_display_005fcolumn_005f2 = (ColumnTag) _005fjspx_005ftagPool_005fdisplay_005fcolumn_0026_005ftitle_005fsortable_005fproperty_005fheaderClass_005fnobody.get(ColumnTag.class);
    boolean _jspx_th_display_005fcolumn_005f2_reused = false;
    try {
      _jspx_th_display_005fcolumn_005f2.setPageContext(_jspx_page_context);
      _jspx_th_display_005fcolumn_005f2.setParent((Tag) _jspx_th_display_005ftable_005f0);
      _jspx_th_display_005fcolumn_005f2.setHeaderClass("sortable");
      _jspx_th_display_005fcolumn_005f2.setSortable(true);
      _jspx_th_display_005fcolumn_005f2.setTitle((String) PageContextImpl.proprietaryEvaluate("${localeKeys['SCHED_NAME']}", String.class, _jspx_page_context, null));
      _jspx_th_display_005fcolumn_005f2.setProperty("scheduleName");
      _jspx_th_display_005fcolumn_005f2.doStartTag();
      if (_jspx_th_display_005fcolumn_005f2.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      }
      _005fjspx_005ftagPool_005fdisplay_005fcolumn_0026_005ftitle_005fsortable_005fproperty_005fheaderClass_005fnobody.reuse(_jspx_th_display_005fcolumn_005f2);
      _jspx_th_display_005fcolumn_005f2_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_display_005fcolumn_005f2, _jsp_getInstanceManager(), _jspx_th_display_005fcolumn_005f2_reused);
    }
    return false;
  }

  /**
   * Last run time column: sortable, 110px wide and centred.
   */
  private boolean _jspx_meth_display_005fcolumn_005f3(JspTag _jspx_th_display_005ftable_005f0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  display:column
    ColumnTag _jspx_th_display_005fcolumn_005f3 = (ColumnTag) _005fjspx_005ftagPool_005fdisplay_005fcolumn_0026_005ftitle_005fstyle_005fsortable_005fproperty_005fheaderClass_005fnobody.get(ColumnTag.class);
    boolean _jspx_th_display_005fcolumn_005f3_reused = false;
    try {
      _jspx_th_display_005fcolumn_005f3.setPageContext(_jspx_page_context);
      _jspx_th_display_005fcolumn_005f3.setParent((Tag) _jspx_th_display_005ftable_005f0);
      _jspx_th_display_005fcolumn_005f3.setHeaderClass("sortable");
      _jspx_th_display_005fcolumn_005f3.setSortable(true);
      _jspx_th_display_005fcolumn_005f3.setTitle((String) PageContextImpl.proprietaryEvaluate("${localeKeys['LAST_RUN_TIME']}", String.class, _jspx_page_context, null));
      _jspx_th_display_005fcolumn_005f3.setProperty("lastRunTime");
      _jspx_th_display_005fcolumn_005f3.setStyle("width:110px;text-align:center;white-space:nowrap;");
      _jspx_th_display_005fcolumn_005f3.doStartTag();
      if (_jspx_th_display_005fcolumn_005f3.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      }
      _005fjspx_005ftagPool_005fdisplay_005fcolumn_0026_005ftitle_005fstyle_005fsortable_005fproperty_005fheaderClass_005fnobody.reuse(_jspx_th_display_005fcolumn_005f3);
      _jspx_th_display_005fcolumn_005f3_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_display_005fcolumn_005f3, _jsp_getInstanceManager(), _jspx_th_display_005fcolumn_005f3_reused);
    }
    return false;
  }

  /**
   * Next run time column: sortable, with the same width and alignment as the last run time column.
   */
  private boolean _jspx_meth_display_005fcolumn_005f4(JspTag _jspx_th_display_005ftable_005f0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  display:column
    ColumnTag _jspx_th_display_005fcolumn_005f4 = (ColumnTag) _005fjspx_005ftagPool_005fdisplay_005fcolumn_0026_005ftitle_005fstyle_005fsortable_005fproperty_005fheaderClass_005fnobody.get(ColumnTag.class);
    boolean _jspx_th_display_005fcolumn_005f4_reused = false;
    try {
      _jspx_th_display_005fcolumn_005f4.setPageContext(_jspx_page_context);
      _jspx_th_display_005fcolumn_005f4.setParent((Tag) _jspx_th_display_005ftable_005f0);
      _jspx_th_display_005fcolumn_005f4.setHeaderClass("sortable");
      _jspx_th_display_005fcolumn_005f4.setSortable(true);
      _jspx_th_display_005fcolumn_005f4.setTitle((String) PageContextImpl.proprietaryEvaluate("${localeKeys['WILL_RUN_NEXT']}", String.class, _jspx_page_context, null));
      _jspx_th_display_005fcolumn_005f4.setProperty("nextRunTime");
      _jspx_th_display_005fcolumn_005f4.setStyle("width:110px;text-align:center;white-space:nowrap;");
      _jspx_th_display_005fcolumn_005f4.doStartTag();
      if (_jspx_th_display_005fcolumn_005f4.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      }
      _005fjspx_005ftagPool_005fdisplay_005fcolumn_0026_005ftitle_005fstyle_005fsortable_005fproperty_005fheaderClass_005fnobody.reuse(_jspx_th_display_005fcolumn_005f4);
      _jspx_th_display_005fcolumn_005f4_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_display_005fcolumn_005f4, _jsp_getInstanceManager(), _jspx_th_display_005fcolumn_005f4_reused);
    }
    return false;
  }

  /**
   * Run criteria column: sortable, with its value from the sysSchedRunCriteria property.
   */
  private boolean _jspx_meth_display_005fcolumn_005f5(JspTag _jspx_th_display_005ftable_005f0, PageContext _jspx_page_context)
          throws Throwable {
    _jspx_page_context.getOut();
    //  display:column
    ColumnTag _jspx_th_display_005fcolumn_005f5 = (ColumnTag) _005fjspx_005ftagPool_005fdisplay_005fcolumn_0026_005ftitle_005fsortable_005fproperty_005fheaderClass_005fnobody.get(ColumnTag.class);
    boolean _jspx_th_display_005fcolumn_005f5_reused = false;
    try {
      _jspx_th_display_005fcolumn_005f5.setPageContext(_jspx_page_context);
      _jspx_th_display_005fcolumn_005f5.setParent((Tag) _jspx_th_display_005ftable_005f0);
      _jspx_th_display_005fcolumn_005f5.setSortable(true);
      _jspx_th_display_005fcolumn_005f5.setHeaderClass("sortable");
      _jspx_th_display_005fcolumn_005f5.setTitle((String) PageContextImpl.proprietaryEvaluate("${localeKeys['RUN_CRITERIA']}", String.class, _jspx_page_context, null));
      _jspx_th_display_005fcolumn_005f5.setProperty("sysSchedRunCriteria");
      _jspx_th_display_005fcolumn_005f5.doStartTag();
      if (_jspx_th_display_005fcolumn_005f5.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      }
      _005fjspx_005ftagPool_005fdisplay_005fcolumn_0026_005ftitle_005fsortable_005fproperty_005fheaderClass_005fnobody.reuse(_jspx_th_display_005fcolumn_005f5);
      _jspx_th_display_005fcolumn_005f5_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_display_005fcolumn_005f5, _jsp_getInstanceManager(), _jspx_th_display_005fcolumn_005f5_reused);
    }
    return false;
  }

  /**
   * Execution-history column: it has no property, so its cell is the body written here for each
   * row. That body is a link that opens the schedule's transaction log in a popup.
   */
  private boolean _jspx_meth_display_005fcolumn_005f6(JspTag _jspx_th_display_005ftable_005f0, PageContext _jspx_page_context)
          throws Throwable {
    // The body is buffered by the column tag, which takes the buffered text as the cell content.
    JspWriter out = _jspx_page_context.getOut();
    //  display:column
    ColumnTag _jspx_th_display_005fcolumn_005f6 = (ColumnTag) _005fjspx_005ftagPool_005fdisplay_005fcolumn_0026_005ftitle_005fstyle_005fsortable_005fheaderClass.get(ColumnTag.class);
    boolean _jspx_th_display_005fcolumn_005f6_reused = false;
    try {
      _jspx_th_display_005fcolumn_005f6.setPageContext(_jspx_page_context);
      _jspx_th_display_005fcolumn_005f6.setParent((Tag) _jspx_th_display_005ftable_005f0);
      _jspx_th_display_005fcolumn_005f6.setSortable(true);
      _jspx_th_display_005fcolumn_005f6.setHeaderClass("sortable");
      _jspx_th_display_005fcolumn_005f6.setTitle((String) PageContextImpl.proprietaryEvaluate("${localeKeys['EXEC_HIST']}", String.class, _jspx_page_context, null));
      _jspx_th_display_005fcolumn_005f6.setStyle("width:120px;text-align:center;white-space:nowrap;");
      int _jspx_eval_display_005fcolumn_005f6 = _jspx_th_display_005fcolumn_005f6.doStartTag();
      if (_jspx_eval_display_005fcolumn_005f6 != Tag.SKIP_BODY) {
        if (_jspx_eval_display_005fcolumn_005f6 != Tag.EVAL_BODY_INCLUDE) {
          out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_display_005fcolumn_005f6);
        }
        do {
          // The anchor id and class end in the row number, so each row's callout is distinct.
          out.write("\r\n\t\t\t\t\t<a id=\"txnCallout");
          out.write((String) PageContextImpl.proprietaryEvaluate("${parrow_rowNum}", String.class, _jspx_page_context, null));
          // The second popWindow argument is a parameter string of six fields joined by
          // strArrDelim. With name Nightly, language en and country US it reads
          // paramString=null~Nightly~null~true~en~US.
          out.write("\" onclick=\"popWindow('fragments/popup_schedtxnlog.jsp','paramString=null");
          out.write((String) PageContextImpl.proprietaryEvaluate("${strArrDelim}", String.class, _jspx_page_context, null));
          // Only the row's name goes through escapeJsString, because it is placed inside a
          // single-quoted script string within a double-quoted HTML attribute.
          out.write(escapeJsString((String) PageContextImpl.proprietaryEvaluate("${parrow.name}", String.class, _jspx_page_context, null)));
          out.write((String) PageContextImpl.proprietaryEvaluate("${strArrDelim}", String.class, _jspx_page_context, null));
          out.write("null");
          out.write((String) PageContextImpl.proprietaryEvaluate("${strArrDelim}", String.class, _jspx_page_context, null));
          out.write("true");
          out.write((String) PageContextImpl.proprietaryEvaluate("${strArrDelim}", String.class, _jspx_page_context, null));
          out.write((String) PageContextImpl.proprietaryEvaluate("${sessionScope.localeLang}", String.class, _jspx_page_context, null));
          out.write((String) PageContextImpl.proprietaryEvaluate("${strArrDelim}", String.class, _jspx_page_context, null));
          out.write((String) PageContextImpl.proprietaryEvaluate("${sessionScope.localeCntry}", String.class, _jspx_page_context, null));
          // The third argument repeats the anchor id, and the fourth is the localized column
          // title.
          out.write("','txnCallout");
          out.write((String) PageContextImpl.proprietaryEvaluate("${parrow_rowNum}", String.class, _jspx_page_context, null));
          out.write('\'');
          out.write(',');
          out.write('\'');
          out.write((String) PageContextImpl.proprietaryEvaluate("${localeKeys['EXEC_HIST']}", String.class, _jspx_page_context, null));
          // The href is a script URL whose body is only a comment, so following it does nothing
          // and the onclick handler does the work.
          out.write("')\" href=\"javascript://nop/\" class=\"txnCallout");
          out.write((String) PageContextImpl.proprietaryEvaluate("${parrow_rowNum}", String.class, _jspx_page_context, null));
          // The icon path is built from the context path, so it still resolves when the
          // application is not deployed at the root.
          out.write("\"><img src=\"");
          out.write((String) PageContextImpl.proprietaryEvaluate("${contextPath}", String.class, _jspx_page_context, null));
          out.write("/images/popup.gif\" border=0></a>\r\n\t\t\t\t");
          int evalDoAfterBody = _jspx_th_display_005fcolumn_005f6.doAfterBody();
          if (evalDoAfterBody != BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_display_005fcolumn_005f6 != Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      if (_jspx_th_display_005fcolumn_005f6.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      }
      _005fjspx_005ftagPool_005fdisplay_005fcolumn_0026_005ftitle_005fstyle_005fsortable_005fheaderClass.reuse(_jspx_th_display_005fcolumn_005f6);
      _jspx_th_display_005fcolumn_005f6_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_display_005fcolumn_005f6, _jsp_getInstanceManager(), _jspx_th_display_005fcolumn_005f6_reused);
    }
    return false;
  }

  private static String escapeJsString(String value) {
    if (value == null) {
      // A null value becomes empty. A missing name therefore leaves an empty field, as in
      // null~~null~true~en~US.
      return "";
    }
    // The starting capacity equals the input length. Each escaped character adds five characters,
    // so the builder may grow.
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // Escapes quotes, backslash, angle brackets, ampersand, control characters below 0x20, and
      // the two Unicode line and paragraph separators.
      if (c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&'
          || c < 0x20 || c == 0x2028 || c == 0x2029) {
        sb.append(String.format("\\u%04x", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }
}
