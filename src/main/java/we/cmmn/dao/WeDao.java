/*
 * Wraps a MyBatis SqlSession so callers run mapped statements by query id with one parameter
 * object, and each call is logged at debug level first. The SqlSessionFactory bean named
 * "sqlSession" is injected at startup through the overridden setter, and every later call uses
 * getSqlSession() from that factory.
 */
package we.cmmn.dao;

import java.util.List;

import javax.annotation.Resource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.support.SqlSessionDaoSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class WeDao extends SqlSessionDaoSupport {

	private final Logger LOGGER = LoggerFactory.getLogger(getClass());

	@Override
	@Resource(name = "sqlSession")
	public void setSqlSessionFactory(SqlSessionFactory sqlSession) {
		LOGGER.debug("setSqlSessionFactory");
		super.setSqlSessionFactory(sqlSession);
	}

	public <M> List<M> selList(String queryId, Object param) throws Exception {
		LOGGER.debug("selList queryId:{}, param:{}", queryId, param);
		return getSqlSession().selectList(queryId, param);
	}

	/**
	 * MyBatis selectOne returns null when no row matches and throws when more than one row
	 * matches.
	 */
	public <M> M selOne(String queryId, Object param) throws Exception {
		LOGGER.debug("selOne queryId:{}, param:{}", queryId, param);
		return getSqlSession().selectOne(queryId, param);
	}

	public int ins(String queryId, Object param) throws Exception {
		LOGGER.debug("ins queryId:{}, param:{}", queryId, param);
		return getSqlSession().insert(queryId, param);
	}

	public int upd(String queryId, Object param) throws Exception {
		LOGGER.debug("upd queryId:{}, param:{}", queryId, param);
		return getSqlSession().update(queryId, param);
	}

	public int del(String queryId, Object param) throws Exception {
		LOGGER.debug("del queryId:{}, param:{}", queryId, param);
		return getSqlSession().delete(queryId, param);
	}
}
