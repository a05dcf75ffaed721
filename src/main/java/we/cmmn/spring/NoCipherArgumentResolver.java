/*
 * Spring argument resolver that claims controller parameters declared as HasCipher and supplies
 * null for them.
 */
package we.cmmn.spring;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

import we.cmmn.core.HasCipher;

/**
 * 컨트롤러의 HasCipher 인자: 업로드 복호화 암호기를 설정하지 않으므로 null (받은 그대로 처리)
 */
public class NoCipherArgumentResolver implements HandlerMethodArgumentResolver {

	@Override
	public boolean supportsParameter(MethodParameter parameter) {
		// Matches by exact type equality, so a parameter declared as a subtype or supertype of
		// HasCipher is left to other resolvers.
		return HasCipher.class.equals(parameter.getParameterType());
	}

	@Override
	public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
			NativeWebRequest webRequest, WebDataBinderFactory binderFactory) {
		// Handlers receiving this argument get null whatever the request holds.
		return null;
	}
}
