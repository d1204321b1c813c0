/*
 * Servlet filter that marks every request with the ISCLOUD attribute, then gates it on the static
 * BridgeGateController.isCloudDriveActive flag. While the flag is false, any request other than
 * /cloud/inactive is redirected to that page. While it is true, a bare /cloud request is
 * redirected to /auth_cloud/login and every other request passes down the chain.
 */
package com.norsalor.bridgegate.web4.cloud;

import com.norsalor.bridgegate.BridgeGateController;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CloudFilter implements Filter {

    private FilterConfig filterConfig;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
    }

    @Override
    public void doFilter(
            ServletRequest servletRequest,
            ServletResponse servletResponse,
            FilterChain filterChain) throws IOException, ServletException {

        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        // Set before any redirect decision, so the attribute is present whichever branch is taken.
        request.setAttribute("ISCLOUD", "TRUE");

        String serverURI = request.getRequestURI();

        // The returned instance is discarded; the call only comes before the static flag is read
        // below.
        BridgeGateController.getInstance();

        if (!BridgeGateController.isCloudDriveActive) {
            // The inactive page itself must pass through, or every request for it would be
            // redirected back to itself in a loop; the match ignores case, so /Cloud/Inactive also
            // passes.
            if (!serverURI.equalsIgnoreCase("/cloud/inactive")) {
                response.sendRedirect("/cloud/inactive");
                return;
            }
        }
        else {
            if (serverURI.equalsIgnoreCase("/cloud")) {
                response.sendRedirect("/auth_cloud/login");
                return;
            }
            filterChain.doFilter(servletRequest, servletResponse);

            return;
        }

        // Reached only when the flag is false and the request is already for /cloud/inactive.
        filterChain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {
    }
}
