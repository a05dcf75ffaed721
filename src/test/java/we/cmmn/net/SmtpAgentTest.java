/*
 * Sends mail through SmtpAgent to an in-memory GreenMail SMTP server that is started and stopped
 * around each test, then reads the received messages back. agent connects to that server with the
 * account registered in start. Each test chains the sender, recipients and body before calling
 * send.
 */
package we.cmmn.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

class SmtpAgentTest {

	private GreenMail greenMail;

	@BeforeEach
	void start() {
		greenMail = new GreenMail(ServerSetupTest.SMTP);
		greenMail.setUser("admin@we.test", "admin", "pwd");
		greenMail.start();
	}

	@AfterEach
	void stop() {
		greenMail.stop();
	}

	private SmtpAgent agent() {
		// SSL and TLS are both off to match the plain SMTP test server.
		return new SmtpAgent().setConn("127.0.0.1", ServerSetupTest.SMTP.getPort(), "admin", "pwd", new Properties())
				.<SmtpAgent>setSsl(false).setTls(false);
	}

	@Test
	void sendsHtmlMailWithCcAndAttachment(@TempDir Path dir) throws Exception {
		// Writes a one-line template into a temporary directory; toHtmlContent reads it from there
		// and fills $name from the map.
		Files.write(dir.resolve("mail.vm"), "<b>$name 님</b>".getBytes(StandardCharsets.UTF_8));
		String html = SmtpAgent.toHtmlContent(dir.toString(), "mail.vm", Collections.singletonMap("name", "홍길동"));

		agent().setFrom("admin@we.test", "관리자").addTo("cust@we.test", "고객").addCc("cc@we.test", null)
				.setSubject("테스트").setHtmlMsg(html)
				.<SmtpAgent>addAttachment("report.txt", "첨부".getBytes(StandardCharsets.UTF_8), "text/plain")
				.send(false);

		MimeMessage[] received = greenMail.getReceivedMessages();
		// Two messages arrive because the server keeps one copy per recipient: the To address and
		// the Cc address.
		assertEquals(2, received.length);
		MimeMessage mail = received[0];
		assertEquals("테스트", mail.getSubject());
		assertEquals("cc@we.test", mail.getRecipients(Message.RecipientType.CC)[0].toString());
		// The body is multipart: part 0 is the HTML text and part 1 is the attachment, with its
		// name and bytes.
		Multipart parts = (Multipart) mail.getContent();
		assertEquals("<b>홍길동 님</b>", parts.getBodyPart(0).getContent());
		assertEquals("report.txt", parts.getBodyPart(1).getFileName());
		assertEquals("첨부", parts.getBodyPart(1).getContent());
	}

	@Test
	void refusesEmptyFromOrToBeforeSending() {
		// Each send fails on an empty sender or an empty recipient address; the zero count
		// afterwards shows that nothing reached the server.
		assertThrows(Exception.class, () -> agent().setFrom("", "admin").addTo("cust@we.test", null)
				.setHtmlMsg("x").send(false));
		assertThrows(Exception.class, () -> agent().setFrom("admin@we.test", null).addTo("", "cust")
				.setHtmlMsg("x").send(false));
		assertEquals(0, greenMail.getReceivedMessages().length);
	}
}
