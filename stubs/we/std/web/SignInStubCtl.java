/*
 * Stand-in for the host application's sign-in, which is not part of this framework.
 * stubs/ is a test source root: on the classpath of `mvn jetty:run` and of the tests, never in the war.
 */
package we.std.web;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

import we.cmmn.core.AbstractStdCtl;

@Controller
public class SignInStubCtl extends AbstractStdCtl {

	/**
	 * json: {"user":{"USER_ID","MEM_ID","SECTR_ID","MEM_ROLE_CDS"}, "menus":[{"MENU_GB","PGM_CMD","PGM_TY"}, ...]}
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping("/stub/signIn.do")
	public void signIn(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map<String, Object> jsonParam = getJsonParam(request);
		weSessionSvc.setSession(request, (Map<String, Object>) jsonParam.get("user"),
				(List<Map<String, Object>>) jsonParam.get("menus"));
		writeJson(response, new HashMap<String, Object>());
	}
}
