/*
 * Builds the whole Log4j configuration in code rather than reading a file. A console appender and
 * a daily-or-by-size rolling file appender share one pattern, the root logger keeps ERROR and
 * above, and several package loggers keep DEBUG. Both getConfiguration overloads end in the
 * source-based one, which reads neither of its arguments, so every request yields the same
 * configuration, and each build prints its XML to standard output.
 */
package we.cmmn.log4j;

import java.io.IOException;
import java.net.URI;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.LoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.RootLoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

public class CustomConfigFactory extends ConfigurationFactory {

	@Override
	protected String[] getSupportedTypes() {
		// "*" lets this factory match any configuration file type.
		return new String[] { "*" };
	}

	/**
	 * Registered by log4j.configurationFactory, the factory is asked in this form, with no config
	 * location.
	 */
	@Override
	public Configuration getConfiguration(LoggerContext loggerContext, String name, URI configLocation) {
		// The name and location are dropped, since the result depends on neither.
		return getConfiguration(loggerContext, null);
	}

	@Override
	public Configuration getConfiguration(LoggerContext loggerContext, ConfigurationSource source) {
		ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationFactory.newConfigurationBuilder();

		// 콘솔링 설정
		AppenderComponentBuilder console = builder.newAppender("console", "Console");
		LayoutComponentBuilder consoleLayout = builder.newLayout("PatternLayout");
		// %5p right-aligns the level in five characters, so INFO prints as " INFO" and ERROR fills
		// the width, keeping columns aligned.
		consoleLayout.addAttribute("pattern", "%d %5p [%c] %m%n");
		console.add(consoleLayout);
		builder.add(console);

		// 파일로링 설정
		AppenderComponentBuilder rolling = builder.newAppender("rolling", "RollingFile");
		// An absolute path, so the log location does not depend on the working directory.
		rolling.addAttribute("fileName", "/EPS_WAS_SERVER/LOG/LOG.log");
		// Rolled files land beside the live log; %i counts rolls within one day, e.g.
		// LOG-2024-01-05-1.log, -2.
		rolling.addAttribute("filePattern", "/EPS_WAS_SERVER/LOG/LOG-%d{yyyy-MM-dd}-%i.log");
		LayoutComponentBuilder rollingLayout = builder.newLayout("PatternLayout");
		rollingLayout.addAttribute("pattern", "%d %5p [%c] %m%n");
		rolling.add(rollingLayout);
		// Either trigger rolls the file: the cron schedule fires at 00:00:00 each day, and the
		// size policy fires once the live file reaches 10 MB, which raises %i in the file pattern.
		ComponentBuilder rollingPolicies = builder.newComponent("Policies")
				.addComponent(builder.newComponent("CronTriggeringPolicy").addAttribute("schedule", "0 0 0 * * ?"))
				.addComponent(builder.newComponent("SizeBasedTriggeringPolicy").addAttribute("size", "10M"));
		rolling.addComponent(rollingPolicies);
		builder.add(rolling);

		// 루트로거 설정
		RootLoggerComponentBuilder rootLogger = builder.newRootLogger(Level.ERROR);
		rootLogger.add(builder.newAppenderRef("console"));
		rootLogger.add(builder.newAppenderRef("rolling"));
		builder.add(rootLogger);

		// 로거
		LoggerComponentBuilder logger = builder.newLogger("org.springframework", Level.DEBUG);
		// With additivity off, events stop here instead of also reaching the root logger's
		// appenders, which would write each line twice to console and file.
		logger.addAttribute("additivity", false);
		logger.add(builder.newAppenderRef("console"));
		logger.add(builder.newAppenderRef("rolling"));
		builder.add(logger);

		logger = builder.newLogger("jdbc.sqlonly", Level.DEBUG);
		logger.addAttribute("additivity", false);
		logger.add(builder.newAppenderRef("console"));
		logger.add(builder.newAppenderRef("rolling"));
		builder.add(logger);

		logger = builder.newLogger("egovframework", Level.DEBUG);
		logger.addAttribute("additivity", false);
		logger.add(builder.newAppenderRef("console"));
		logger.add(builder.newAppenderRef("rolling"));
		builder.add(logger);

		logger = builder.newLogger("we", Level.DEBUG);
		logger.addAttribute("additivity", false);
		logger.add(builder.newAppenderRef("console"));
		logger.add(builder.newAppenderRef("rolling"));
		builder.add(logger);

		logger = builder.newLogger("std", Level.DEBUG);
		logger.addAttribute("additivity", false);
		logger.add(builder.newAppenderRef("console"));
		logger.add(builder.newAppenderRef("rolling"));
		builder.add(logger);

		logger = builder.newLogger("jdbc.sqlonly", Level.DEBUG);
		logger.addAttribute("additivity", false);
		logger.add(builder.newAppenderRef("console"));
		logger.add(builder.newAppenderRef("rolling"));
		builder.add(logger);

		// This runs on every build; an IOException is only printed, and the configuration is still
		// built and returned.
		try {
			// xml 확인용 출력
			builder.writeXmlConfiguration(System.out);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return builder.build();
	}

	/**
	 * for test
	 *
	 * @param args
	 */
	public static void main(String[] args) {

		// Neither argument is read, so passing nulls is enough to print the generated XML.
		ConfigurationFactory custom = new CustomConfigFactory();
		custom.getConfiguration(null, null);
	}

}
