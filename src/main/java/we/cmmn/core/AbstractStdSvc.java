package we.cmmn.core;

/**
 * 도메인 비지니스 로직의 부모
 */
public abstract class AbstractStdSvc extends BaseWebBean {
}
