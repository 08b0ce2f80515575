/*
 * Serves a demo of the record service. A GET to /login stores a User holding the guid parameter in
 * the session attribute "user". Any other known path passes one request parameter to the
 * RecordService bean taken from the web application context. The result is then printed as plain
 * text.
 */
package com.brabedor.cmap.log.example;

import com.brabedor.cmap.log.common.User;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 *    
 *
 * @Description: 登录,并调用示例服务的各个方法,输出其结果
 *
 */
public class ExampleServlet extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		RecordService service = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext())
				.getBean(RecordService.class);
		Object result;
		// String.valueOf turns a null path info into "null", so a request with no extra path
		// reaches the 404 default instead of making the switch throw.
		switch (String.valueOf(request.getPathInfo())) {
		case "/login":
			User user = new User();
			user.setUserGuid(request.getParameter("guid"));
			// Stored under "user", the attribute the test's session user also uses; the test shows
			// that without it, log entries carry "0" as the guid.
			request.getSession().setAttribute("user", user);
			result = user.getUserGuid();
			break;
		case "/search":
			result = service.search(request.getParameter("text"));
			break;
		case "/insert":
			result = service.insert(request.getParameter("record"));
			break;
		case "/update":
			result = service.update(request.getParameter("record"));
			break;
		case "/delete":
			result = service.delete(request.getParameter("ids"));
			break;
		default:
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		response.setContentType("text/plain;charset=UTF-8");
		// println writes the result's toString, e.g. "[1:tea, 1:toast]" for search or the count
		// for delete.
		response.getWriter().println(result);
	}
}
