/*
 * Lets a request from a signed-in user through only when a csrfid header or parameter equals a
 * token derived from the session id and a client-supplied randomToken. Requests with no user id
 * pass unchecked. The expected token is rebuilt on every request from the session id, so the
 * comparison reads no stored token.
 */
package com.ibm.pq.service.servlet;

import com.ibm.ife.service.security.SecurityHelper;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;

/**
 * Servlet Filter implementation class CSRFFilter
 */
public class CSRFFilter implements Filter {
    /**
     * Default constructor. 
     */
    public CSRFFilter() {
    }

	/**
	 * @see Filter#destroy()
	 */
	public void destroy() {

	}

	/**
	 * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
	    HttpServletRequest httpReq = (HttpServletRequest) request;
	    // getSession() creates a session when none exists, so the id below belongs to either the
	    // current session or a new one.
	    HttpSession s = httpReq.getSession();
	    String sToken = s.getId();
	    String userName = SecurityHelper.getInstance().getUserId();
	    if(userName!=null){
			if (sToken == null ) {
			    //generate a new one
			    sToken = generateToken();
			    s.setAttribute("csrftoken" , sToken);
			    System.out.println("set csrftoken");
			    chain.doFilter( request , response );
			}else{
				String headerToken = httpReq.getHeader("csrfid");
				String pToken = httpReq.getParameter("csrfid");
				String prandomToken = httpReq.getParameter("randomToken");
				String hrandomToken = httpReq.getHeader("randomToken");
				String sTokentmp = sToken;
				// The expected token is the Base64 of pq, the first seven id characters, pq, the
				// rest of the id and then randomToken, with the parameter taking precedence over
				// the header. The id needs at least seven characters or substring throws. If
				// neither randomToken is present, the request is rejected.
				if(sTokentmp!=null && prandomToken!=null){
					sToken = Base64.encodeBase64String(("pq"+sTokentmp.substring(0,7)+"pq"+ sTokentmp.substring(7)+prandomToken).getBytes());						
				}else if(sTokentmp!=null && hrandomToken!=null){
					sToken = Base64.encodeBase64String(("pq"+sTokentmp.substring(0,7)+"pq"+ sTokentmp.substring(7)+hrandomToken).getBytes());	
				}else{
					throw new ServletException("Potential CSRF detected!");
				}
				// Removes whitespace and asterisks, so a line-broken encoding still compares equal
				// to the client's value.
				sToken = sToken.replaceAll("[\\s*\t\n\r]","");
				// The csrfid header is tried first and then the parameter; a match on either is
				// enough.
				if ( sToken != null && headerToken != null && sToken.equals( headerToken ) ){	
				    chain.doFilter(request, response);
				}else if(sToken!=null && pToken!=null && sToken.equals(pToken)){
				    chain.doFilter(request, response);
				}else{
				    throw new ServletException("Potential CSRF detected!");
				}
			}
	    }else{
		    chain.doFilter( request , response );	    	
	    }
	}

	/**
	 * @see Filter#init(FilterConfig)
	 */
	public void init(FilterConfig fConfig) throws ServletException {
		
	}    
    /**
     * Returns a random UUID string; it is used only in the branch where the session id is null.
     */
    public static String generateToken() {
    	    UUID uuid = UUID.randomUUID();
    	    return uuid.toString();
    	}

}
