/*
 * Forwards a /forward request to the view named by the rest of its servlet path, after asserting
 * the session and, unless the path ends with an excluded suffix, checking the menu permission.
 */
package we.cmmn.svc;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.ModelAndView;

import we.cmmn.core.AbstractStdSvc;

@Service
public class WeCmmnSvc extends AbstractStdSvc{
    private final Logger LOGGER = LoggerFactory.getLogger(getClass());

    public ModelAndView forward(HttpServletRequest request,String[] excSuffixes) throws Exception {
        LOGGER.debug("##### forward- path:{}",request.getServletPath());
        
        weSessionSvc.assertSession();
        
        String prefix = "/forward";
        String path = request.getServletPath();
        
        // For "/forward/board/list.do" this leaves "/board/list.do" and then "/board/list"; a path
        // with no dot makes the next substring throw.
        path = path.substring(path.indexOf(prefix)+prefix.length());
        path = path.substring(0,path.lastIndexOf("."));
        
        // 특정 파일은 권한 체크 회피
        boolean authChk = true;
        for(String suffix : excSuffixes) {
            if(path.endsWith(suffix)) {
                authChk = false;
                break;
            }
        }
        
        // 메뉴 권한 확인
        if(authChk && !weSessionSvc.isAllowedMenu(request)) {
            // 로그아웃 처리
            weSessionSvc.handleLogoutSession(request);
            // Logout runs before the throw, so a denied user loses the session as well as the
            // page.
            throw new Exception("접근권한이 없습니다.-"+path);
        }
        
        // 정상 포워딩
        return new ModelAndView(path);
    }
}
