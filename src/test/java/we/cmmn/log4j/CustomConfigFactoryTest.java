/*
 * Checks two things about the logging set up by the custom configuration factory. The we.cmmn.svc
 * logger, reached through SLF4J, has debug enabled, and the appender named rolling writes its live
 * file and its rolled files in the same directory.
 */
package we.cmmn.log4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class CustomConfigFactoryTest {

	@Test
	void slf4jLogsThroughTheFactoryAndRollsBesideTheLiveLog() {
		assertTrue(LoggerFactory.getLogger("we.cmmn.svc").isDebugEnabled());

		Configuration config = ((LoggerContext) LogManager.getContext(false)).getConfiguration();
		RollingFileAppender rolling = config.getAppender("rolling");
		assertEquals("/EPS_WAS_SERVER/LOG/LOG.log", rolling.getFileName());
		assertTrue(rolling.getFilePattern().startsWith("/EPS_WAS_SERVER/LOG/"), rolling.getFilePattern());
	}
}
