/*
 * Tests the report endpoints on two rows, R-1 and R-2, which setup writes into TB_TEST with
 * REPLACE so that reruns do not clash with existing ids. downloadExcel.do is tried with column
 * configs, with a filled template, and with a template repeated per sheet. parseExcel.do reads an
 * uploaded sheet into row maps, downloadPdf.do fills a report, and template.do fills a text
 * template. Query sets are JSON lists of statements, each bound to a data name.
 */
package we.std.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;

import net.sf.jasperreports.engine.JasperCompileManager;

/** Excel download in three modes, Excel upload parse, PDF and text templates. */
@SuppressWarnings("unchecked")
class StdReportCtlTest extends WebTestBase {

	/**
	 * Selects every R- row under the data name rows.
	 */
	private static final String ROWS = "{\"dataName\":\"rows\",\"queryId\":\"test.selList\",\"queryType\":\"selList\",\"param\":{\"PREFIX\":\"R-\"}}";
	/**
	 * An absolute path, since the PDF test both compiles this source and passes it straight to the
	 * endpoint.
	 */
	private static final String JRXML = new File("src/test/resources/report/list.jrxml").getAbsolutePath();

	@BeforeEach
	void signInWithRows() throws Exception {
		signIn("report-user", "20", "S1");
		JdbcTemplate jdbc = new JdbcTemplate(wac.getBean(DataSource.class));
		jdbc.update("REPLACE INTO TB_TEST (ID, NAME, REG_ID) VALUES (?, ?, ?), (?, ?, ?)", "R-1", "one", "u", "R-2", "two", "u");
	}

	/**
	 * A one-row query set entry named one for the given id.
	 */
	private static String one(String id) {
		return "{\"dataName\":\"one\",\"queryId\":\"test.selOne\",\"queryType\":\"selOne\",\"param\":{\"ID\":\"" + id + "\"}}";
	}

	private byte[] download(String url, String json) throws Exception {
		return mvc.perform(jsonRequest(url, json)).andReturn().getResponse().getContentAsByteArray();
	}

	private Workbook downloadExcel(String json) throws Exception {
		return new XSSFWorkbook(new ByteArrayInputStream(download("/std/cmmn/rpt/downloadExcel.do", json)));
	}

	/**
	 * Returns the cell's text; an absent row or cell makes this throw NullPointerException.
	 */
	private static String text(Sheet sheet, int row, int col) {
		return sheet.getRow(row).getCell(col).getStringCellValue();
	}

	/** an xlsx under the web root; each cell text may carry a comment after "|" */
	private static void writeTemplate(String path, String... cells) throws Exception {
		try (Workbook wb = new XSSFWorkbook()) {
			Sheet sheet = wb.createSheet("Sheet1");
			CreationHelper helper = wb.getCreationHelper();
			Drawing drawing = sheet.createDrawingPatriarch();
			for (int i = 0; i < cells.length; i++) {
				// split takes a regular expression, so the bar is escaped.
				String[] textAndComment = cells[i].split("\\|");
				// Cells fill two per row: index i goes to row i / 2 and column i % 2, so the third
				// cell (i = 2) lands at row 1, column 0.
				Row row = sheet.getRow(i / 2) == null ? sheet.createRow(i / 2) : sheet.getRow(i / 2);
				row.createCell(i % 2).setCellValue(textAndComment[0]);
				// Text after the bar becomes the cell's comment, where the Jxls commands sit; the
				// comment anchor is placed two columns to the right of the cell.
				if (textAndComment.length > 1) {
					ClientAnchor anchor = helper.createClientAnchor();
					anchor.setRow1(i / 2);
					anchor.setCol1(i % 2 + 2);
					Comment comment = drawing.createCellComment(anchor);
					comment.setString(helper.createRichTextString(textAndComment[1]));
					row.getCell(i % 2).setCellComment(comment);
				}
			}
			// The request names the file by the part of the path after target/webroot.
			File file = new File("target/webroot" + path);
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				wb.write(out);
			}
		}
	}

	@Test
	void excelFromSheetConfigsHoldsTitleHeaderAndRows() throws Exception {
		// Widths arrive as decimals and are stored at 1000 units each, so 2.5 becomes 2500.
		String columns = "\"columns\":[{\"name\":\"ID\",\"label\":\"아이디\",\"width\":2.5},{\"name\":\"NAME\",\"label\":\"이름\",\"width\":5}]";
		Workbook wb = downloadExcel("{\"name\":\"list.xlsx\",\"sheetConfigs\":["
				+ "{\"sheetName\":\"first\",\"titleLine\":\"Title\",\"subLine\":\"sub\"," + columns
				+ ",\"queryId\":\"test.selList\",\"queryParam\":{\"PREFIX\":\"R-\"}},"
				+ "{\"sheetName\":\"second\"," + columns + ",\"queryId\":\"test.selList\",\"queryParam\":{\"PREFIX\":\"R-2\"}}]}");
		Sheet first = wb.getSheet("first");
		// The first sheet has its title at row 0, subtitle at row 1, header at row 2 and data from
		// row 3, so R-2's NAME sits at row 4. The second sheet has no title lines, so its header
		// is row 0 and its single R-2 row is row 1.
		assertEquals("Title", text(first, 0, 0));
		assertEquals("sub", text(first, 1, 0));
		assertEquals("이름", text(first, 2, 1));
		assertEquals("two", text(first, 4, 1));
		assertEquals(2500, first.getColumnWidth(0));
		Sheet second = wb.getSheet("second");
		assertEquals("아이디", text(second, 0, 0));
		assertEquals("R-2", text(second, 1, 0));
		assertEquals(1, second.getLastRowNum());
	}

	@Test
	void excelTemplateIsFilledByJxls2FromTheQuerySet() throws Exception {
		// The area spans A1:B2, and the each command on A2 repeats that row for every entry of
		// rows with variable r. So one.NAME stays at row 0, R-1 fills row 1 and R-2's name lands
		// at row 2, column B.
		writeTemplate("/excel/jxls2.xlsx", "${one.NAME}|jx:area(lastCell=\"B2\")", "", "${r.ID}|jx:each(items=\"rows\" var=\"r\" lastCell=\"B2\")", "${r.NAME}");
		Sheet sheet = downloadExcel("{\"name\":\"t.xlsx\",\"template\":\"/excel/jxls2.xlsx\",\"querySet\":[" + one("R-1") + "," + ROWS + "]}")
				.getSheetAt(0);
		assertEquals("one", text(sheet, 0, 0));
		assertEquals("R-1", text(sheet, 1, 0));
		assertEquals("two", text(sheet, 2, 1));
	}

	@Test
	void excelTemplateWithMultipleGivesASheetPerEntry() throws Exception {
		// With multiple=Y, the one-cell template is repeated for each entry of sheets, and each
		// sheet reads its own query results under sheetMap.
		writeTemplate("/excel/jxls1.xlsx", "${sheetMap.one.NAME}");
		Workbook wb = downloadExcel("{\"name\":\"m.xlsx\",\"template\":\"/excel/jxls1.xlsx\",\"multiple\":\"Y\",\"sheets\":["
				+ "{\"sheetName\":\"first\",\"querySet\":[" + one("R-1") + "]},{\"sheetName\":\"second\",\"querySet\":[" + one("R-2") + "]}]}");
		assertEquals("one", text(wb.getSheet("first"), 0, 0));
		assertEquals("two", text(wb.getSheet("second"), 0, 0));
	}

	@Test
	void parseExcelGivesTheFilledRowsAcrossABlankRow() throws Exception {
		ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
		try (Workbook wb = new XSSFWorkbook()) {
			Sheet sheet = wb.createSheet();
			sheet.createRow(0).createCell(0).setCellValue("NAME");
			Row row = sheet.createRow(1);
			row.createCell(0).setCellValue("kim");
			row.createCell(2).setCellValue(30);
			// Row 2 is never created; the parser reads past the gap, giving two rows.
			row = sheet.createRow(3); // row 2 is blank
			row.createCell(0).setCellValue("lee");
			row.createCell(2).setCellValue(40);
			// The formula is evaluated before writing, so the file holds a cached text result,
			// which the parser returns as TAG.
			row.createCell(1).setCellFormula("A4&\"!\""); // its cached result is text
			wb.getCreationHelper().createFormulaEvaluator().evaluateFormulaCell(row.getCell(1));
			wb.write(xlsx);
		}
		String body = mvc.perform(multipartRequest("/std/cmmn/rpt/parseExcel.do")
				.file(new MockMultipartFile("file", "p.xlsx", null, xlsx.toByteArray()))
				.param("lineStart", "1").param("mapping", "{\"A\":\"NAME\",\"B\":\"TAG\",\"C\":\"AGE\"}")).andReturn().getResponse().getContentAsString();
		List<Map<String, Object>> rows = (List<Map<String, Object>>) answer(body).get("success");
		assertEquals(2, rows.size(), body);
		assertEquals("lee", rows.get(1).get("NAME"));
		assertEquals(40.0, rows.get(1).get("AGE"));
		assertEquals("lee!", rows.get(1).get("TAG"));
	}

	@Test
	void pdfIsFilledFromStaticAndQuerySetsWithAdditionsAppended() throws Exception {
		String jasper = "/report/list.jasper";
		new File("target/webroot/report").mkdirs();
		JasperCompileManager.compileReportToFile(JRXML, "target/webroot" + jasper);
		// Marks the rows query as a dataset rather than a named value, so its rows become the
		// report's data.
		String rows = ROWS.replace("\"dataName\":\"rows\"", "\"dataType\":\"dataset\"");
		// Runs once with the jrxml source and once with the compiled file under the web root.
		for (String report : new String[] { "\"jrxml\":\"" + JRXML + "\"", "\"template\":\"" + jasper + "\"" }) {
			// additions appends a page filled only from a static set, which holds a title and a
			// one-row dataset; the result must have exactly two pages.
			byte[] pdf = download("/std/cmmn/rpt/downloadPdf.do", "{\"name\":\"r.pdf\"," + report
					+ ",\"staticSet\":[{\"dataName\":\"TITLE\",\"data\":\"Member list\"}],\"querySet\":[" + rows + "],"
					+ "\"additions\":[{" + report + ",\"staticSet\":[{\"dataName\":\"TITLE\",\"data\":\"Added page\"},"
					+ "{\"dataType\":\"dataset\",\"data\":[{\"ID\":\"S-1\",\"NAME\":\"static row\"}]}]}]}");
			try (PDDocument doc = PDDocument.load(pdf)) {
				assertEquals(2, doc.getNumberOfPages());
				String text = new PDFTextStripper().getText(doc);
				assertTrue(text.contains("Member list") && text.contains("R-2") && text.contains("two"), text);
				assertTrue(text.contains("Added page") && text.contains("static row"), text);
			}
		}
	}

	@Test
	void templateIsFilledAsJsonOrTextAndRefusesParentPaths() throws Exception {
		String querySet = ",\"querySet\":[" + one("R-1") + "," + ROWS + "]}";
		// Without contentType, the filled text comes back as success inside JSON; with text/plain
		// it is the raw body.
		assertEquals("Hello one: R-1 R-2", call("/std/cmmn/rpt/template.do", "{\"template\":\"hello.vm\"" + querySet).get("success"));

		String text = mvc.perform(jsonRequest("/std/cmmn/rpt/template.do", "{\"template\":\"hello.vm\",\"contentType\":\"text/plain\"" + querySet))
				.andReturn().getResponse().getContentAsString();
		assertEquals("Hello one: R-1 R-2", text.trim());

		// A path with '..' is refused: as hasError in JSON, and in the text body as the template
		// location it refused.
		assertEquals("hasError", call("/std/cmmn/rpt/template.do", "{\"template\":\"../config/app.properties\"" + querySet).get("rsltCd"));
		String refused = mvc.perform(jsonRequest("/std/cmmn/rpt/template.do", "{\"template\":\"../x.vm\",\"contentType\":\"text/plain\"" + querySet))
				.andReturn().getResponse().getContentAsString();
		assertEquals("template:/template/../x.vm", refused.trim());
	}
}
