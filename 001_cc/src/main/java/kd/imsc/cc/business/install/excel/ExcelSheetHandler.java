/*
 * Finds the header columns to rewrite, then overwrites those columns in data rows with values from
 * the entry map. A column is kept when its header text is a key of the entry map, or is a dotted
 * "prefix.field" whose prefix is such a key. init builds the column-index map from the header row,
 * and modify reads it, so init must run first. Without it, modify does nothing.
 */
package kd.imsc.cc.business.install.excel;

import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;

/**
 * @Description 数据替换处理器。
 */
public class ExcelSheetHandler {

    private static final Log LOGGER = LogFactory.getLog(ExcelSheetHandler.class);

    private Map<String, Object> entryMap;

    /**
     * Header text to zero-based column index. It stays null until init sees a non-null row and a
     * non-empty entry map.
     */
    protected Map<String, Integer> colIndex;
    
    public ExcelSheetHandler(Map<String, Object> entryMap) {
        this.entryMap = entryMap;
    }

    public void init(XSSFRow row) {
        if (null == row || entryMap == null || entryMap.isEmpty()) {
            return;
        }
        Iterator<Cell> cellIterator = row.cellIterator();
        if (cellIterator == null) {
            return;
        }
        // A fresh map on each init, so columns from an earlier header never carry over.
        colIndex = new HashMap<>(this.entryMap.size());
        while (cellIterator.hasNext()) {
            Cell cell = cellIterator.next();
            // Header cells are read as text. Blank cells give an empty string, which matches only
            // an empty key.
            String cellValue = cell.getStringCellValue();
            if (entryMap.containsKey(cellValue)) {
                colIndex.put(cellValue, cell.getColumnIndex());
            }
            // 分录xxx.ysk处理
            int indexOf = cellValue.indexOf('.');
            // Example: header "entry.qty" gives the prefix "entry". If "entry" is a key, the
            // column is stored under the full text "entry.qty", so modify can split it again.
            if(indexOf >= 0) {
            	String key = cellValue.substring(0, indexOf);
            	if (entryMap.containsKey(key)) {
                    colIndex.put(cellValue, cell.getColumnIndex());
                }
            }
        }
    }

    /**
     * Rewrites each mapped cell in a data row from the "new_data" DynamicObject of the matching
     * entry. That entry must be a Map whose "fields" is a non-empty JSONArray; otherwise the
     * column is left as is. A property without a value is written as an empty cell.
     */
    public void modify(XSSFRow row) {
        if (null == row || entryMap == null || entryMap.isEmpty() || colIndex == null || colIndex.isEmpty()) {
            return;
        }
        Set<Map.Entry<String, Integer>> entrySet = colIndex.entrySet();
        for (Map.Entry<String, Integer> entry : entrySet) {
            String key = entry.getKey();
            Integer index = entry.getValue();
            Object entryValue =	entryMap.get(key);
            int indexOf = key.indexOf('.');
        	// The full header text is tried first. Only when it does not give a Map is a dotted
        	// header looked up by its prefix. A plain header with no Map value is skipped.
        	if(entryValue == null || !(entryValue instanceof Map)) {
        		// 字段不存在
        		if(indexOf < 0) {
        			// 非分录字段
        			continue;
        		}
        		// 分录字段处理
        		String newKey = key.substring(0, indexOf);
            	entryValue = entryMap.get(newKey);
        		if(entryValue == null || !(entryValue instanceof Map)) {
        			// 分录不存在
        			continue; 
        		}
        	}
        	Map<String, Object> modifyObj = (Map<String, Object>) entryValue;
        	Object newDataObj = modifyObj.get("new_data");
        	if(newDataObj == null || !(newDataObj instanceof DynamicObject)) {
        		// 空数据
        		continue;
        	}
        	Object field = modifyObj.get("fields");
        	if(field == null || !(field instanceof JSONArray)) {
        		continue;
        	}
        	JSONArray fieldArray = (JSONArray)field;
        	if(fieldArray.isEmpty()) {
        		// 无更新字段
        		continue;
        	}
        	// For "entry.qty" the property read from new_data is "qty". A plain header is used
        	// unchanged as the property name.
        	String newField = key;
        	if(indexOf >= 0) {
        		// 分录字段处理
        		newField = key.substring(indexOf + 1);
        	}
        	DynamicObject newDyObj = (DynamicObject)newDataObj;
        	// A null property value becomes "", so the cell is still replaced and comes out empty.
        	String newValue = Objects.toString(newDyObj.get(newField), "");
            XSSFCell cell = row.getCell(index);
            if (cell == null) {
            	continue;
            }
            // The old cell is removed and recreated as a STRING cell, so the earlier type, formula
            // or value is not kept. Rows with no cell at that index are left without one.
            row.removeCell(cell);
            cell = row.createCell(index, CellType.STRING);
            cell.setCellValue(newValue);
        }
    }

}
