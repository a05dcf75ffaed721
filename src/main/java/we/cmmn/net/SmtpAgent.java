/*
 * Collects one mail's sender, recipients, subject, HTML and optional text bodies, and attachments
 * through chainable setters, then sends it over SMTP with Commons Email's HtmlEmail. send(boolean)
 * validates the collected data, then runs the protected send() on the caller's thread or a new
 * daemon thread. toHtmlContent renders a Velocity template file into HTML for the body. The
 * recipient and attachment lists only grow, so reusing an instance mails everyone added earlier.
 */
package we.cmmn.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.mail.HtmlEmail;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * 메일발송객체<br>
 * <br>
 */
public class SmtpAgent {

	private String host;
	private int port;
	private String id;
	private String password;

	/**
	 * toString gives, for name "cust" and email "c@x", "cust<c@x>"; a null name prints as
	 * "null<c@x>".
	 */
	public static class EmailAddr {
		String email;
		String name;

		public EmailAddr(String email, String name) {
			this.email = email;
			this.name = name;
		}

		public String toString() {
			return name + "<" + email + ">";
		}
	}

	/**
	 * A fresh engine per call uses path as the file loader root, so template is a name relative to
	 * that directory, read as UTF-8; every model entry becomes a template variable, and a null
	 * model throws NullPointerException.
	 */
	public static String toHtmlContent(String path, String template, Map<String, Object> model) {
		VelocityEngine ve = new VelocityEngine();
		Properties props = new Properties();
		props.put("file.resource.loader.path", path);
		ve.init(props);
		VelocityContext context = new VelocityContext();
		for (String key : model.keySet()) {
			context.put(key, model.get(key));
		}
		StringWriter writer = new StringWriter();
		ve.mergeTemplate(template, "UTF-8", context, writer);

		return writer.toString();
	}

	private String charset = "UTF-8";
	private boolean ssl = true;
	private boolean tls = true;
	private boolean debug = false;
	private Properties props = new Properties();
	private EmailAddr from;
	private List<EmailAddr> toList = new ArrayList<EmailAddr>();
	private List<EmailAddr> ccList = new ArrayList<EmailAddr>();
	private String subject;
	private String htmlMsg;
	private String textMsg;
	private List<DataSource> attachList = new ArrayList<DataSource>();

	/**
	 * Each setter returns this cast to the caller's expected type M so chains keep a subclass
	 * type; the cast is unchecked, so assigning to an unrelated subclass throws ClassCastException
	 * at the call site.
	 */
	public <M extends SmtpAgent> M setConn(String host, int port, String id, String password, Properties props) {
		this.host = host;
		this.port = port;
		this.id = id;
		this.password = password;
		this.props = props;
		return (M) this;
	}

	public String getCharset() {
		return charset;
	}

	public <M extends SmtpAgent> M setCharset(String charset) {
		this.charset = charset;
		return (M) this;
	}

	public boolean getSsl() {
		return ssl;
	}

	public <M extends SmtpAgent> M setSsl(boolean ssl) {
		this.ssl = ssl;
		return (M) this;
	}

	public boolean getTls() {
		return tls;
	}

	public <M extends SmtpAgent> M setTls(boolean tls) {
		this.tls = tls;
		return (M) this;
	}

	public boolean getDebug() {
		return debug;
	}

	public <M extends SmtpAgent> M setDebug(boolean debug) {
		this.debug = debug;
		return (M) this;
	}

	public EmailAddr getFrom() {
		return from;
	}

	public <M extends SmtpAgent> M setFrom(String email, String name) {
		from = new EmailAddr(email, name);
		return (M) this;
	}

	public List<EmailAddr> getTo() {
		return toList;
	}

	public <M extends SmtpAgent> M addTo(String email, String name) {
		toList.add(new EmailAddr(email, name));
		return (M) this;
	}

	public List<EmailAddr> getCc() {
		return ccList;
	}

	public <M extends SmtpAgent> M addCc(String email, String name) {
		ccList.add(new EmailAddr(email, name));
		return (M) this;
	}

	public String getSubject() {
		return subject;
	}

	public <M extends SmtpAgent> M setSubject(String subject) {
		this.subject = subject;
		return (M) this;
	}

	public String getHtmlMsg() {
		return htmlMsg;
	}

	public <M extends SmtpAgent> M setHtmlMsg(String htmlMsg) {
		this.htmlMsg = htmlMsg;
		return (M) this;
	}

	public String getTextMsg() {
		return textMsg;
	}

	public <M extends SmtpAgent> M setTextContent(String textMsg) {
		this.textMsg = textMsg;
		return (M) this;
	}

	public List<DataSource> getAttachment() {
		return attachList;
	}

	public <M extends SmtpAgent> M addAttachment(String name, byte[] bytes, String type) throws IOException {
		// ByteArrayDataSource reads the whole stream into its own buffer here, hence the
		// IOException; the name set next becomes the attachment's file name in send().
		final InputStream is = new BufferedInputStream(new ByteArrayInputStream(bytes));
		ByteArrayDataSource ds = new ByteArrayDataSource(is, type);
		ds.setName(name);
		attachList.add(ds);
		return (M) this;
	}

	public <M extends SmtpAgent> M addAttachment(String filename) {
		// FileDataSource takes its name from the file, and the file's contents are read only when
		// the mail is built and sent.
		attachList.add(new FileDataSource(filename));
		return (M) this;
	}

	/**
	 * Precondition for send(): a sender address, at least one To, every To and Cc address
	 * non-empty, and a non-null HTML body (an empty string passes); the subject is not checked.
	 */
	private void validateData() throws Exception {
		if (from == null || from.email == null || from.email.isEmpty()) {
			throw new Exception("email address(from) empty");
		}
		if (toList.size() == 0) {
			throw new Exception("email address(to) empty");
		}
		for (EmailAddr to : toList) {
			if (to.email == null || to.email.isEmpty()) {
				throw new Exception("email address(to) empty");
			}
		}
		for (EmailAddr cc : ccList) {
			if (cc.email == null || cc.email.isEmpty()) {
				throw new Exception("email address(cc) empty");
			}
		}
		if (htmlMsg == null) {
			throw new Exception("email message empty");
		}
	}

	protected <M extends SmtpAgent> M send() throws Exception {
		System.out.println(
				"#####Email Environment: Charset:" + charset + ", Host:" + host + ", Port:" + port + ", SSL:" + ssl
						+ ", TLS:" + tls + ", User:" + id + ", password:" + "****" + ", Html:\n" + htmlMsg + "\n"
						+ ", Text:\n" + textMsg);

		HtmlEmail mail = new HtmlEmail();
		mail.setCharset(charset);
		mail.setHostName(host);
		mail.setSmtpPort(port);
		mail.setSSL(ssl);
		mail.setTLS(tls);
		mail.setAuthentication(id, password);
		mail.setDebug(debug);

		// A non-empty display name selects the overload that sets it; otherwise only the bare
		// address is used, and To and Cc follow the same rule.
		if (from.name != null && !from.name.isEmpty()) {
			mail.setFrom(from.email, from.name);
		} else {
			mail.setFrom(from.email);
		}

		for (EmailAddr to : toList) {
			if (to.name != null && !to.name.isEmpty()) {
				mail.addTo(to.email, to.name);
			} else {
				mail.addTo(to.email);
			}
		}

		for (EmailAddr cc : ccList) {
			if (cc.name != null && !cc.name.isEmpty()) {
				mail.addCc(cc.email, cc.name);
			} else {
				mail.addCc(cc.email);
			}
		}

		mail.setSubject(subject);

		mail.setHtmlMsg(htmlMsg);
		// The plain-text part is added only when non-empty, giving HTML with a text alternative;
		// otherwise the mail is HTML only.
		if (textMsg != null && !textMsg.isEmpty()) {
			mail.setTextMsg(textMsg);
		}

		for (DataSource attachment : attachList) {
			mail.attach(attachment, attachment.getName(), "mail attachment");
		}

		// send the email
		mail.send();

		return (M) this;
	}

	public <M extends SmtpAgent> M send(boolean daemon) throws Exception {
		// Validation runs on the calling thread in both modes, so bad data throws to the caller
		// before any thread starts.
		validateData();

		if (daemon) {
			// In daemon mode this method returns at once and send errors are only printed; a
			// daemon thread does not keep the JVM alive, so a process that exits right away can
			// end before the mail goes out.
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						send();
						System.out.println("###########email send success(damon)");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			thread.setDaemon(true);
			thread.start();
		} else {
			send();
			System.out.println("###########email send success");
		}
		return (M) this;
	}

	public static void main(String[] args) {
		try {
			Properties props = new Properties();
			// send(true) hands delivery to a background thread, so reaching the next line does not
			// mean the mail was delivered.
			new SmtpAgent().setConn("smtp.example", 25, "admin", "pwd", props).setFrom("", "admin").addTo("", "cust")
					.setSubject("테스트").setHtmlMsg("알림니다<br>").send(true);
			System.out.println("####################email send...sucess");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
