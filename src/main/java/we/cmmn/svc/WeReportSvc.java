package we.cmmn.svc;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.ServletContext;

import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRStyle;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import net.sf.jxls.transformer.XLSTransformer;

import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import we.cmmn.core.AbstractStdSvc;
import we.cmmn.excel.ExcelBuilder;
import we.cmmn.excel.ExcelColumnConfig;
import we.cmmn.excel.ExcelParser;

/**
 * @Class Name : WeReportSvc.java
 * @Description : 엑셀/PDF 리포트 생성 서비스
 *
 */
@Service
public class WeReportSvc extends AbstractStdSvc {

	private final Logger LOGGER = LoggerFactory.getLogger(getClass());
	
	@Resource(name="weQuerySvc")
	protected WeQuerySvc weQuerySvc;
	
	
	/**
	 *
	 * @Method Name : parseExcel
	 * @Method 설명 : 입력된 엑셀을 파싱하여 RowMap형태의 리스트로 리턴 함
	 * @param is
	 * @param start
	 * @param config
	 * @return
	 * @throws Exception
	 */
	public List<Map<String,Object>> parseExcel(InputStream is, int start, Map<String,Object> config) throws Exception{
		LOGGER.debug("##### parseExcel > totalMemory : {}, freeMemory: {}",
				Runtime.getRuntime().totalMemory(), Runtime.getRuntime().freeMemory());
		
		ExcelParser parser = new ExcelParser(is);
		try {
			// Only the first sheet, index 0, is parsed.
			return parser.parse(0, start, config);
		} finally {
			// The parser is closed even when parse throws.
			parser.close();
		}
	}
	
	
	/**
	 *
	 * @Method Name : buildExcelAsSimple
	 * @Method 설명 : 비교적 간단한 형식의 자바 프로그레매틱으로 엑셀을 작성 함
	 * @param builder
	 * @param sheetConfigs
	 * @param rootHandlerName
	 * @return
	 * @throws Exception
	 */
	public ExcelBuilder buildExcelAsSimple(ExcelBuilder builder, List<Map<String,Object>> sheetConfigs, String rootHandlerName) throws Exception{
		// If a builder is passed in, these sheets are added to it; otherwise a new one is started.
		if(builder == null) builder = new ExcelBuilder();
		
		for(Map<String,Object> sheetConfig : sheetConfigs) { //sheet config loop..!
			String sheetName =  (String)sheetConfig.get("sheetName");
			String titleLine =  (String)sheetConfig.get("titleLine");
			String subLine =  (String)sheetConfig.get("subLine");
			
			List<ExcelColumnConfig> cellConfigs = new ArrayList<ExcelColumnConfig>();
			List<Map<String,Object>> columns = (List<Map<String,Object>>)sheetConfig.get("columns");
			for(Map<String,Object> col : columns) {
				String colName =  (String)col.get("name");
				String colLabel =  (String)col.get("label");
				// Width is required and may be a number or a string; a missing width throws
				// NullPointerException.
				String colWidth =  col.get("width").toString();
				// Width is scaled by 1000 and truncated, e.g. "2.5" becomes 2500 and "1.2345"
				// becomes 1234.
				cellConfigs.add(new ExcelColumnConfig(colName, colLabel, (int)(Float.parseFloat(colWidth)*1000) ));
			}
			
			// The sheet must exist before any line is built. Title and sub lines are added only
			// when they are non-empty, and the header always comes before the body.
			builder.createSheet(cellConfigs, sheetName);
			if( titleLine!=null && !titleLine.isEmpty() ) {
				builder.buildTitleLine(titleLine);
			}
			if( subLine!=null && !subLine.isEmpty() ) {
				builder.buildSubLine(subLine);
			}
			builder.buildDataHeader();
			
			String queryId = (String)sheetConfig.get("queryId");
			Map<String,Object> queryParam = (Map<String,Object>)sheetConfig.get("queryParam");
			
			// Rows are always fetched with "selList". The sheet handler runs first, then the root
			// handler runs on each sheet's list.
			List<Map<String,Object>> list = weQuerySvc.parseQuery(queryId, "selList", queryParam, (String)sheetConfig.get("dataHandler"));
			list = weQuerySvc.applyDataHandler(rootHandlerName, list);
			
			builder.buildDataBody(list);
		}
		
		return builder;
	}
	
	
	/**
	 *
	 * @Method Name : buildWorkbookWithTemplate
	 * @Method 설명 : 템플릿 엑셀 형식에 데이터를 매핑하여 워크북 객체를 만들어 리턴 함
	 * @param sheets
	 * @param template
	 * @return
	 * @throws Exception
	 */
	public Workbook buildWorkbookWithTemplate(List<Map<String,Object>> sheets, InputStream template) throws Exception{
		
		List<String> sheetNames = new ArrayList<String>();
		List<Map<String,Object>> sheetMaps = new ArrayList<Map<String,Object>>();
		
		for(Map<String,Object> sheet : sheets) { //sheet config loop..!
			// Names and bean maps are added in the same order, so the n-th name belongs to the
			// n-th map.
			sheetNames.add( (String)sheet.get("sheetName") );
			
			//쿼리셋을 처리하여 doc에 매핑하는 bean Map 생성
			List<Map<String,Object>> querySet = (List<Map<String,Object>>)sheet.get("querySet");
			Map<String,Object> sheetMap = weQuerySvc.parseQuerySet( querySet, (String)sheet.get("dataHandler") );
			
			sheetMaps.add(sheetMap);
		}
		
		XLSTransformer transformer = new XLSTransformer();
		// Each sheet's map is given to the template under the bean name "sheetMap", with no extra
		// beans, starting from sheet index 0.
		return transformer.transformMultipleSheetsList(template, sheetMaps, sheetNames, "sheetMap", new HashMap<String,String>(), 0);
	}
	
	
	/**
	 *
	 * @Method Name : buildPdf
	 * @Method 설명 : 제이리포트를 채워 PDF로 출력 함
	 * @param servletContext
	 * @param configMap
	 * @param out
	 * @throws Exception
	 */
	public void buildPdf(ServletContext servletContext, Map<String,Object> configMap, OutputStream out) throws Exception{
		
		List<Map<String,Object>> additions = (List)configMap.get("additions");
		
		//원본 생성
		JasperPrint mainJp = this.buildJasperPrint(servletContext, configMap);
		
		//추가 PDF
		if(additions != null){
			for(Map<String,Object> config : additions){
				JasperPrint subJp = this.buildJasperPrint(servletContext, config);
				
				// Pages from each addition are appended after all pages of the main report, in the
				// order the additions are listed.
				List<JRPrintPage> jrPages = new ArrayList(subJp.getPages());
				for( int i=0;i<jrPages.size(); i++ ){
					mainJp.addPage( jrPages.get(i) ); //신규 페이지를 추가 함..!?
				}
			}
		}
		
		//pdf export
		JasperExportManager.exportReportToPdfStream(mainJp, out);
		// The stream is flushed but not closed; the caller still owns it.
		out.flush();
	}
	
	
	/**
	 *
	 * @Method Name : buildJasperPrint
	 * @param servletContext
	 * @param config
	 * @return
	 * @throws Exception
	 */
	public JasperPrint buildJasperPrint(ServletContext servletContext, Map<String,Object> config) throws Exception{
		//=========== jasper report 컴파일
		String jasper = (String)config.get("template");   //실제 웹경로
		// When jrxml is non-empty it takes precedence over template.
		String jrxml  = (String)config.get("jrxml");  //jrxml xml
		
		List<Map<String,Object>> querySet = (List)config.get("querySet");
		List<Map<String,Object>> staticSet = (List)config.get("staticSet");
		Map<String, Object> subreportMap = (Map<String,Object>)config.get("SUBREPORT_MAP");
		
		Map<String,Object> styleMap = (Map)config.get("style");
		JasperReport jReport = this.buildJasperReport(servletContext, jasper, jrxml, styleMap);
		
		Map<String,Object> parameters = new HashMap<String,Object>();
		
		if( subreportMap != null ){
			//jasper 서브리포트 webroot path 로 치환
			Map<String, Object> subreports = new HashMap<String, Object>();
			Iterator<String> it = subreportMap.keySet().iterator();
			while( it.hasNext() ){
				String key = it.next();
				// Subreport web paths are turned into file system paths. getRealPath gives null
				// when the container cannot map a path.
				subreports.put(key, servletContext.getRealPath((String)subreportMap.get(key)));
			}
			
			parameters.put("SUBREPORT_MAP", subreports);
		}
		
		//=========== jasper 데이터-필드 생성 및 파라메터맵 처리
		JRBeanCollectionDataSource dataSource = buildJasperData( parameters, querySet, staticSet );
		
		//파라메터 핸들러 처리..!
		parameters = weQuerySvc.applyDataHandler((String)config.get("dataHandler"),parameters);
		
		return JasperFillManager.fillReport(jReport, parameters, dataSource);
	}
	

	/**-----------------------------------------------------------------------
	 *
	 * @Method Name : buildJasperReport
	 * @param servletContext
	 * @param jasper
	 * @param jrxml
	 * @param style
	 * @return
	 * @throws Exception
	 */
	public JasperReport buildJasperReport(ServletContext servletContext, String jasper, String jrxml, Map<String,Object> style) throws Exception{
		JasperReport jReport = null;
		if (jrxml != null && !jrxml.isEmpty()){
			// jrxml is loaded as a file name and compiled again on every call.
			JasperDesign jDesign = JRXmlLoader.load(jrxml);
			jReport = JasperCompileManager.compileReport(jDesign);
			
		} else {
			// Without jrxml, a precompiled report is loaded from the web path in template.
			String templatePath = servletContext.getRealPath(jasper);
			try (FileInputStream in = new FileInputStream(templatePath)) {
				jReport = (JasperReport) JRLoader.loadObject(in);
			}
		}
		
		//폰트설정
		if( style!=null ){
			// Only the default style receives the font. A style map with no fontName leaves it
			// unchanged.
			JRStyle dftStyle = jReport.getDefaultStyle();
			String fontName = (String)style.get("fontName");
			if( fontName != null && !fontName.isEmpty() ){
				dftStyle.setFontName(fontName);
				LOGGER.debug("##### jasper default font set: {}", fontName);
			}
		}
		
		return jReport;
	}
	
	
	/**
	 *
	 * @Method Name : buildJasperData
	 * @Method 설명 : 뷰 데이터셋을 제이스퍼 데이터로 변환 함
	 * @param parameters
	 * @param querySet
	 * @param staticSet
	 * @return
	 * @throws Exception
	 */
	public JRBeanCollectionDataSource buildJasperData(Map<String,Object> parameters, List<Map<String,Object>> querySet, List<Map<String,Object>> staticSet ) throws Exception{
		
		// Stays null when no entry has dataType "dataset". If several entries do, the last one
		// wins.
		JRBeanCollectionDataSource dataSource = null;
		
		if(querySet !=null){
			for(int i=0; i<querySet.size(); i++) {
				String dataType  = (String)querySet.get(i).get("dataType");
				String dataName  = (String)querySet.get(i).get("dataName");
				String queryId   = (String)querySet.get(i).get("queryId");
				String queryType = (String)querySet.get(i).get("queryType");
				Map<String,Object> queryParam = (Map<String,Object>)querySet.get(i).get("param");
				
				Object data = weQuerySvc.parseQuery(queryId, queryType, queryParam, (String)querySet.get(i).get("dataHandler")  );
				
				if( "dataset".equals(dataType) ){
					// Data for "dataset" and "subDataset" must be a Collection.
					dataSource = new JRBeanCollectionDataSource((Collection)data);
				} else if ("subDataset".equals(dataType) ) {
					parameters.put(dataName, new JRBeanCollectionDataSource((Collection)data));
				} else {
					if( dataName!=null && !dataName.isEmpty() ){
						parameters.put(dataName, data);
					} else {
						//복수 데이터 중 dataName 이 비어 있을때
						parameters.putAll((Map)data);
					}
				}
			}
		}
		
		// Static entries are applied after the queries, so a static key overrides a query result
		// of the same name.
		if(staticSet !=null){
			for(int i=0; i<staticSet.size(); i++) {
				String dataType  = (String)staticSet.get(i).get("dataType");
				String dataName  = (String)staticSet.get(i).get("dataName");
				Object data = staticSet.get(i).get("data");
				
				if( "dataset".equals(dataType) ){
					dataSource = new JRBeanCollectionDataSource((Collection)data);
				} else if ("subDataset".equals(dataType) ) {
					parameters.put(dataName, new JRBeanCollectionDataSource((Collection)data));
				} else {
					if( dataName!=null && !dataName.isEmpty() ){
						parameters.put(dataName, data);
					} else {
						//jasper 파라메터로 넣을 Number 값은 모두 string 으로 바꿔 줌
						Map<String,Object> parameter = (Map<String,Object>) data;
						Iterator<String> it = parameter.keySet().iterator();
						while(it.hasNext()){
							String key = it.next();
							Object val = parameter.get(key);
							if( val instanceof Number ){
								// Rewrites the caller's own map, e.g. 1500 becomes "1500".
								// Replacing the value of an existing key is not a structural
								// change, so the keySet iteration is not disturbed.
								parameter.put(key, val.toString());
							}
						}
						//복수 데이터 중 dataName 이 비어 있을때
						parameters.putAll(parameter);
					}
				}
			}
		}
		
		return dataSource;
	}
	
}
