/*
 * Servlet mapped to /logoutibmid and loaded at startup, which ends the caller's session and
 * authentication for both GET and POST. Each handler invalidates the current session, obtains a
 * fresh one, then calls request.logout(), logging before and after; no response body is written.
 */
package com.ibm.pq.service.servlet;

import com.ibm.pmq.common.utils.ProcessJobReturnMsg;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@WebServlet(name = "logoutibmid", urlPatterns = { "/logoutibmid" }, loadOnStartup = 1)
public class LogoutServiceImpl extends HttpServlet {
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
    	ProcessJobReturnMsg.systemPrintLogMsg("in LogoutServiceImpl doGet");
        HttpSession session = request.getSession();
        // Invalidating discards all attributes of the old session. The following getSession() then
        // creates a new empty one, so the rest of the request still has a session.
        session.invalidate();
        session = request.getSession();
        request.logout();
        ProcessJobReturnMsg.systemPrintLogMsg("in LogoutServiceImpl doGet after logout");
    }
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
    	ProcessJobReturnMsg.systemPrintLogMsg("in LogoutServiceImpl doPost");
        HttpSession session = request.getSession();
        session.invalidate();
        session = request.getSession();
        request.logout();
        ProcessJobReturnMsg.systemPrintLogMsg("in LogoutServiceImpl doPost after logout");
    }
}
