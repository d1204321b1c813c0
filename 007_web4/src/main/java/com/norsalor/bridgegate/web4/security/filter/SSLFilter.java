/*
 * Forces HTTP requests onto HTTPS when the controller's useSSL setting is "true". Each HTTP
 * request first gets a SHOW_SESSION_TIMEOUT attribute from the controller flag. If SSL is required
 * and the scheme is not https, the request URL is rewritten to https with the configured SSL port,
 * and the client is redirected instead of the chain running. Non-HTTP requests, and requests
 * already on https, pass straight to the chain.
 */
package com.norsalor.bridgegate.web4.security.filter;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SSLFilter implements Filter
{
	public SSLFilter()
	{
		// Nothing.
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig filterConfig) throws ServletException
	{/* no op */}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,javax.servlet.ServletResponse
	 * ,javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
			FilterChain filterChain) throws IOException, ServletException
	{
		if (servletRequest instanceof HttpServletRequest && servletResponse instanceof HttpServletResponse)
		{
			HttpServletRequest request = (HttpServletRequest) servletRequest;
			HttpServletResponse response = (HttpServletResponse) servletResponse;

			String usingScheme = request.getScheme();
			BridgeGateController bc = BridgeGateController.getInstance();
			
			// The attribute is set on every HTTP request, including ones that are then redirected,
			// so views can always read a Boolean.
			if(BridgeGateController.getInstance().showSessionTimeoutWarning)
			{
				request.setAttribute("SHOW_SESSION_TIMEOUT",true);
			}
			else
			{
				request.setAttribute("SHOW_SESSION_TIMEOUT",false);	
			}
			
			String useSSL = bc.useSSL;

			Log.debug(this.getClass(), () ->  " useSSL=" + useSSL + " usingScheme=" + usingScheme);

			// Only a true setting (any letter case) together with a non-https scheme leads to the
			// redirect.
			if ("true".equalsIgnoreCase(useSSL) && !"https".equals(usingScheme))
			{
				boolean secure = request.isSecure();

				String uri = request.getRequestURI();
				Log.debug(this.getClass(), () ->  " secure=" + secure + " uri=" + uri );

				// getPort is turned into a string by concatenation; the defaults given to
				// getOrElse are 8080 for HTTP and 8443 for HTTPS.
				String httpPort =  GeneralUtil.getOrElse(""+bc.getPort(), "8080");
				String httpsPort =  GeneralUtil.getOrElse(bc.getSSLPort(), "8443");

				// Inside this block useSSL is already "true", so desiredScheme is always https and
				// desiredPort is always the SSL port.
				String desiredScheme = "true".equalsIgnoreCase(useSSL) ?  "https" : "http";
				String desiredPort = "https".equals(desiredScheme) ?  httpsPort : httpPort;

				// usingScheme is never https here, so usingPort is always the plain HTTP port.
				String usingPort = "https".equals(usingScheme) ?  httpsPort : httpPort;

				Log.debug(this.getClass(), () -> " usingScheme=" + usingScheme + " usingPort=" + usingPort + 
						" desiredScheme=" + desiredScheme + " desiredPort=" + desiredPort);

				// When an existing session's id did not arrive in a cookie, a JSESSIONID cookie
				// scoped to the context path is added to the redirect response, so the browser
				// sends that id on the https request.
				HttpSession session = request.getSession(true);
				if (!session.isNew() && !request.isRequestedSessionIdFromCookie())
				{
					Log.debug(this.getClass(), () -> " User does NOT have a session cookie, adding one");
					Cookie newSessionCookie = new Cookie("JSESSIONID", session.getId());
					newSessionCookie.setPath(request.getContextPath());
					response.addCookie(newSessionCookie);
				}

				StringBuffer url = request.getRequestURL();

				url.replace(0, usingScheme.length(), "https");

				// hostEnd is the first slash after the authority, or the URL's end when there is
				// no path, so the port test looks only at host[:port].
				int hostEnd = url.indexOf("/", "https://".length());
				if (hostEnd == -1)
					hostEnd = url.length();
				int startIndex = url.substring(0, hostEnd).endsWith(":" + usingPort) ? hostEnd - usingPort.length() : -1;
				if (startIndex == -1)
				{
					if ((!"443".equals(desiredPort) || !"https".equals(desiredScheme))
							&& (!"80".equals(desiredPort) || !"http".equals(desiredScheme)))
					{
						startIndex = url.toString().indexOf(
								"/",
								url.toString().indexOf("/", url.toString().indexOf("/") + 1) + 1);
						url.insert(startIndex, ":" + desiredPort);
					}
				}
				// Replace or remove existing port.
				else
				{
					if (("443".equals(desiredPort) && "https".equals(desiredScheme))
							|| ("80".equals(desiredPort) && "http".equals(desiredScheme)))
						url.delete(startIndex - 1, startIndex + usingPort.length());
					else
						url.replace(startIndex, startIndex + usingPort.length(), desiredPort);
				}

				// getRequestURL leaves out the query string, so it is appended again to keep the
				// parameters across the redirect.
				String query = request.getQueryString();
				if (query != null)
					url.append('?').append(query);

				String sslUrl = response.encodeRedirectURL(url.toString());

				response.sendRedirect(sslUrl);
				Log.debug(this.getClass(), () ->  
						" Force SSL. forced redirect to SSL IAW Bridegate.xml USE_SSL configuration setting" );
				// Returning here skips the filter chain, so the redirect is the whole response.
				return;
			}
		}

		filterChain.doFilter(servletRequest, servletResponse);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy()
	{/* no op */}
}
