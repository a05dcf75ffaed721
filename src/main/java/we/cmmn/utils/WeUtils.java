/*
 * Static helpers for code running in a Spring web application: they read the servlet request and
 * web context bound to the current thread, render Velocity templates, build Content-Disposition
 * header values, copy streams to files, run shell commands, create directories, print DBCP pool
 * settings and format millisecond counts. The methods share no state of their own. They depend
 * only on what Spring binds to the calling thread and on the root web context registered with
 * ContextLoader.
 */
package we.cmmn.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.pdfbox.io.IOUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.util.StreamUtils;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class WeUtils {

	/**
	 * Returns null when no request is bound to the calling thread, such as on a background thread,
	 * because getServletRequestAttributes turns that case into null.
	 */
	public static HttpServletRequest getRequest() {
		ServletRequestAttributes attrs = getServletRequestAttributes();

		if (attrs != null) {
			return attrs.getRequest();
		} else {
			return null;
		}
	}

	/**
	 * currentRequestAttributes throws when nothing is bound to the thread, and the cast fails for
	 * non-servlet attributes; the empty catch maps both cases to a null result.
	 */
	public static ServletRequestAttributes getServletRequestAttributes() {
		ServletRequestAttributes attrs = null;
		try {
			attrs = (ServletRequestAttributes) RequestContextHolder
					.currentRequestAttributes();
		} catch (Exception e) {
		}
		return attrs;
	}

	/**
	 * Yields null when ContextLoader has no root web context; the cast is unchecked, so a bean of
	 * the wrong type fails only where the caller assigns the result.
	 */
	@SuppressWarnings("unchecked")
	public static <M> M getBean(String name) {
		WebApplicationContext webAppContext = ContextLoader
				.getCurrentWebApplicationContext();

		return webAppContext == null ? null : (M) webAppContext.getBean(name);
	}

	/**
	 * Has no null check, so it throws when there is no root web context; calling getBean for every
	 * definition name also creates any lazy singleton not yet created.
	 */
	public static void printBeanList() {
		WebApplicationContext webAppContext = ContextLoader
				.getCurrentWebApplicationContext();

		StringBuilder sb = new StringBuilder();
		for (String name : webAppContext.getBeanDefinitionNames()) {
			sb.append(name + ":"
					+ webAppContext.getBean(name).getClass().getName() + "\n");
		}
		System.out.println("#####Bean List\n" + sb.toString());
	}

	/**
	 * Throws when there is no root web context or when the message code is not defined, since no
	 * default message is given.
	 */
	public static String getMessage(String name) {
		WebApplicationContext webAppContext = ContextLoader
				.getCurrentWebApplicationContext();

		return webAppContext.getMessage(name, null, null);
	}

	/**
	 * Reads the whole stream as UTF-8 text; StreamUtils leaves the stream open, so the caller must
	 * close it.
	 */
	public static String fromTemplate(InputStream is,
			Map<String, Object> dataMap) throws Exception {

		String templateStr = StreamUtils.copyToString(is,
				Charset.forName("utf-8"));

		return fromTemplate(templateStr, dataMap);

	}

	/**
	 * Every map entry becomes a template variable named by its key, so {"name":"Kim"} lets "$name"
	 * render as Kim; a new engine is built on each call, and a null map throws.
	 */
	public static String fromTemplate(String templateStr,
			Map<String, Object> dataMap) {

		VelocityContext context = new VelocityContext();
		for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
			context.put(entry.getKey(), entry.getValue());
		}

		StringWriter sw = new StringWriter();

		VelocityEngine ve = new VelocityEngine();
		ve.evaluate(context, sw, "velocity", templateStr);

		return sw.toString();
	}

	/**
	 * For "a b.pdf" the encoder yields "a+b.pdf", the replace turns it into "a%20b.pdf", and with
	 * inline false the result is "attachment; filename*=UTF-8''a%20b.pdf".
	 */
	public static String getContentDisposition(boolean inline, String filename)
			throws Exception {
		StringBuilder sb = new StringBuilder();

		sb.append(inline ? "inline; " : "attachment; ");
		sb.append("filename*=UTF-8''");

		// URLEncoder.encode("한글.pdf", "UTF-8")
		// 결과 : %ED%95%9C%EA%B8%80.pdf
		// header에서는 + 대신 %20 으로 공백처리를 한다..
		sb.append(URLEncoder.encode(filename, "UTF-8").replace("+", "%20"));

		return sb.toString();
	}

	/**
	 * Creates or truncates the target file and closes only the output stream; the input stream
	 * stays open for the caller.
	 */
	public static void copy(InputStream in, String tgtPathname) throws Exception {
		OutputStream out = new FileOutputStream(tgtPathname);

		try {
			IOUtils.copy(in, out);
		} finally {
			IOUtils.closeQuietly(out);
		}
	}
	
	/**
	 * Opens the source file and closes it after the stream copy, whether or not the copy
	 * succeeded.
	 */
	public static void copy(String srcPathname, String tgtPathname)
			throws Exception {
		InputStream in = new FileInputStream(srcPathname);

		try {
			copy(in, tgtPathname);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Runs the command through "cmd /c" and splits it on whitespace, so an argument that contains
	 * spaces cannot be passed as one token. Standard output is decoded as EUC-KR and every line
	 * ends with "\n"; the exit status is not returned.
	 */
	public static String runAndRead(String command) throws IOException {
		// 읽지 않는 에러 출력은 버려서 자식 프로세스가 막히지 않게 함
		Process process = new ProcessBuilder(("cmd /c " + command).split("\\s+"))
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// Closes the child's standard input so a child that reads input sees end of stream instead
		// of waiting.
		process.getOutputStream().close();

		StringBuilder sb = new StringBuilder();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(
				process.getInputStream(), "EUC-KR"))) {
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
		}
		// Waits only after all output has been read, because waiting first can block while the
		// child is stuck on a full output pipe; after an interrupt the flag is restored and the
		// output read so far is returned.
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return sb.toString();
	}

	/**
	 * Creates the directory and any missing parents; it does nothing when the path already exists,
	 * even when that path is a file.
	 */
	public static void assertPath(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * Prints nothing when either argument is null. A DBCP2 BasicDataSource gets its configuration
	 * and its current active and idle counts, and any other DataSource gets only its class name.
	 */
	public static void printDbcp(DataSource ds, PrintStream ps) {
		if (ds == null || ps == null)
			return;

		if (ds instanceof BasicDataSource) {
			BasicDataSource bds = (BasicDataSource) ds;
			ps.println("#################BasicDataSource######################");
			ps.println("##DriverClassName:" + bds.getDriverClassName());
			ps.println("##NumActive:" + bds.getNumActive());
			ps.println("##NumIdle:" + bds.getNumIdle());
			ps.println("##InitialSize:" + bds.getInitialSize());
			ps.println("##MaxIdle:" + bds.getMaxIdle());
			ps.println("##MinIdle:" + bds.getMinIdle());
			ps.println("##TestOnBorrow:" + bds.getTestOnBorrow());
			ps.println("##TestOnReturn:" + bds.getTestOnReturn());
			ps.println("##TestWhileIdle:" + bds.getTestWhileIdle());

			ps.println("##TimeBetweenEvictionRunsMillis:"
					+ bds.getTimeBetweenEvictionRunsMillis());
			ps.println("##NumTestsPerEvictionRun:"
					+ bds.getNumTestsPerEvictionRun());
			ps.println("##MinEvictableIdleTimeMillis:"
					+ bds.getMinEvictableIdleTimeMillis());
			ps.println("##ValidationQuery:" + bds.getValidationQuery());
			ps.println("##ValidationQueryTimeout:"
					+ bds.getValidationQueryTimeout());
			ps.println("------------------------------------------------------");
		} else {
			ps.println("###DBCP:" + ds.getClass().getName());
		}
	}

	/**
	 * Captures printDbcp output as text in the platform default charset, so a null DataSource
	 * yields an empty string.
	 */
	public static String getDbcpProps(DataSource ds) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(baos);

		printDbcp(ds, ps);

		return baos.toString();
	}

	// 시간 18725000 => 5 : 12 : 5 : 0
	public static String formatTime(long milliseconds, String[] seps) {
		// The default separators put no suffix after milliseconds and " : " between the larger
		// fields.
		if (seps == null)
			seps = new String[] { "", " : ", " : ", " : " };
		String str = "";
		// units[i] is how many of field i make up field i+1 (ms, seconds, minutes, hours);
		// units[3] is never used as a divisor because index 3 is always the last field.
		long[] units = { 1000, 60, 60, 24 };
		long n = milliseconds;

		for (int i = 0; i < seps.length && i < units.length; i++) {
			long unit = units[i];

			long r = 0;
			// The last field keeps the whole remainder instead of wrapping. With seps {"ms", "s
			// "}, 18725000 gives r=0, n=18725 and then "18725s 0ms".
			if (i == seps.length - 1 || i == units.length - 1) {
				r = n;
				n = 0;
			} else {
				r = n % unit;
				n = (n - r) / unit;
			}

			// Prepending puts the largest unit first, and each separator follows its own field.
			str = r + seps[i] + str;

			// Stops once nothing is left, so empty higher fields are not printed: 1500 gives "1 :
			// 500" and 0 gives "0".
			if (n == 0)
				break;
		}

		return str;
	}
}
