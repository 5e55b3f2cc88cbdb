package com.fc2.pow2p.pgnet.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class of the servlets: GET and POST requests are both handed to {@link #execute}, which
 * writes the response itself.
 */
public abstract class ServletBase extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Handles one request and writes its response. The servlets of this program return null.
     */
    protected abstract Object execute(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        this.execute(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        this.execute(req, resp);
    }
}
