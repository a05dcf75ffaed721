/*
 * Immutable settings for one column: the data key that fills the column, the header text, the
 * width, and a renderer that is null when the three-argument constructor is used.
 */
package we.cmmn.excel;

/**
 * ExcelBuilder 컬럼 설정: 데이터 키, 헤더 라벨, 폭(1/256 문자 단위), 선택적 렌더러
 */
public class ExcelColumnConfig {

	private final String name;
	private final String label;
	private final int width;
	private final ExcelCellRenderer renderer;

	public ExcelColumnConfig(String name, String label, int width) {
		this(name, label, width, null);
	}

	public ExcelColumnConfig(String name, String label, int width, ExcelCellRenderer renderer) {
		this.name = name;
		this.label = label;
		this.width = width;
		this.renderer = renderer;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public int getWidth() {
		return width;
	}

	public ExcelCellRenderer getRenderer() {
		return renderer;
	}
}
