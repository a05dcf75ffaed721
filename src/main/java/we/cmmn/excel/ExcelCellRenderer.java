/*
 * Callback a column config can carry to write or style its own cells in
 * ExcelBuilder.buildDataBody; returning true lets the builder still write the default value.
 */
package we.cmmn.excel;

import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public interface ExcelCellRenderer {

	public boolean render(SXSSFWorkbook wb, Sheet sheet, Row row, Cell cell, List<ExcelColumnConfig> configs,
		List<Map<String, Object>> list, int rowIdx, int cellIdx);
}
