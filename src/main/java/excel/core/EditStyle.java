/*
 * Formats a cell value for display according to a style type fixed at construction. format
 * switches on the type and uses only the settings relevant to it. Numbers go through
 * DecimalFormat, dates through SimpleDateFormat after translating the designer pattern, list codes
 * through a value-to-label map, and check boxes through the on value. The setters only store
 * settings; nothing is applied until format is called, and type 2 and unknown types fall through
 * to plain text.
 */
package excel.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jun.db.core.ObjectTool;

/**
 * 单元格的编辑风格：1 数值，2 多行文本，3 日期时间，4 下拉列表，5 复选框，7 富文本。
 * 同名的风格在工作簿中共用。
 */
public class EditStyle {
	public static final int NUMERIC = 1;
	public static final int MULTILINE = 2;
	public static final int DATETIME = 3;
	public static final int DDLB = 4;
	public static final int CHECKBOX = 5;
	public static final int RICHEDIT = 7;

	public static final int LIST_DDLB = 0;
	public static final int LIST_RADIO = 1;
	public static final int LIST_CHECKBOX = 2;
	public static final int LIST_DROPDOWN_CHECKBOX = 3;

	private final String name;
	private final int type;

	private boolean showComma = true;
	private int decimalCount = 2;
	private boolean zeroVisibleWhenEditable = true;
	private boolean zeroVisibleWhenUneditable = true;
	/**
	 * A designer pattern, translated by toJavaDateFormat each time a value is formatted.
	 */
	private String datetimeFormat = "YYYY.MM.DD";

	/**
	 * Maps stored codes, as text, to display labels; null acts as an empty map.
	 */
	private HashMap dropDownData2ViewMap = null;
	private boolean dropDownListEditable = false;
	private String ddlbName = "";
	private String ddlbFilterBy = "";
	private int listShowStyle = LIST_DDLB;
	private int columnCountOnRow = 1;
	private int ddlbWidthPercent = 100;
	private boolean showRealData = false;
	private boolean valueMustInDDLB = false;

	private String checkOnValue = "1";
	private String checkOffValue = "0";
	private String checkBoxTipText = "";

	EditStyle(String name, int type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public void setShowComma(boolean b) {
		showComma = b;
	}

	public boolean isShowComma() {
		return showComma;
	}

	public void setDecimalCount(int n) {
		decimalCount = n;
	}

	public int getDecimalCount() {
		return decimalCount;
	}

	public void setZeroVisibleWhenEditable(boolean b) {
		zeroVisibleWhenEditable = b;
	}

	public void setZeroVisibleWhenUneditable(boolean b) {
		zeroVisibleWhenUneditable = b;
	}

	public void setDatetimeFormat(String f) {
		datetimeFormat = f == null ? "YYYY.MM.DD" : f;
	}

	public String getDatetimeFormat() {
		return datetimeFormat;
	}

	public HashMap getDropDownData2ViewMap() {
		// When no map is set, a fresh empty map is returned, so putting into it stores nothing.
		return dropDownData2ViewMap == null ? new HashMap() : dropDownData2ViewMap;
	}

	public void setDropDownData2ViewMap(HashMap map) {
		dropDownData2ViewMap = map;
	}

	public void setDropDownListEditable(boolean b) {
		dropDownListEditable = b;
	}

	public boolean isDropDownListEditable() {
		return dropDownListEditable;
	}

	public void setDDLBName(String s) {
		ddlbName = s == null ? "" : s;
	}

	public String getDDLBName() {
		return ddlbName;
	}

	/** 交互过滤的定义（JSON），为空表示下拉列表是固定的 */
	public void setDDLBFilterBy(String s) {
		ddlbFilterBy = s == null ? "" : s;
	}

	public String getDDLBFilterBy() {
		return ddlbFilterBy;
	}

	public void setListShowAsRadioButton() {
		listShowStyle = LIST_RADIO;
	}

	public void setListShowAsCheckBox() {
		listShowStyle = LIST_CHECKBOX;
	}

	public void setListShowAsDropdownCheckBox() {
		listShowStyle = LIST_DROPDOWN_CHECKBOX;
	}

	public int getListShowStyle() {
		return listShowStyle;
	}

	public void setColumnCountOnRow(int n) {
		// Clamped to at least 1.
		columnCountOnRow = Math.max(1, n);
	}

	public int getColumnCountOnRow() {
		return columnCountOnRow;
	}

	public void setDDLBWidthPercent(int n) {
		// Zero or a negative value resets it to 100.
		ddlbWidthPercent = n <= 0 ? 100 : n;
	}

	public int getDDLBWidthPercent() {
		return ddlbWidthPercent;
	}

	public void setShowRealData(boolean b) {
		showRealData = b;
	}

	public void setValueMustInDDLB(boolean b) {
		valueMustInDDLB = b;
	}

	public boolean isValueMustInDDLB() {
		return valueMustInDDLB;
	}

	public void setCheckOnValue(String s) {
		checkOnValue = s == null ? "" : s;
	}

	public String getCheckOnValue() {
		return checkOnValue;
	}

	public void setCheckOffValue(String s) {
		checkOffValue = s == null ? "" : s;
	}

	public String getCheckOffValue() {
		return checkOffValue;
	}

	public void setCheckBoxTipText(String s) {
		checkBoxTipText = s == null ? "" : s;
	}

	public String getCheckBoxTipText() {
		return checkBoxTipText;
	}

	/** 把设计器中的日期格式(YYYY.MM.DD HH:MI:SS)转为 SimpleDateFormat 的格式 */
	static String toJavaDateFormat(String f) {
		String s = f;
		// Order matters: YYYY is replaced before YY, and HH24 before MI. Example: "YYYY.MM.DD
		// HH24:MI:SS" becomes "yyyy.MM.dd HH:mm:ss", with MM kept as the month.
		s = s.replace("YYYY", "yyyy").replace("YY", "yy");
		s = s.replace("DD", "dd");
		s = s.replace("HH24", "HH").replace("hh24", "HH");
		s = s.replace("MI", "mm").replace("mi", "mm");
		s = s.replace("SS", "ss");
		return s;
	}

	/**
	 * 值按本风格显示的文字。
	 */
	public String format(Object v, boolean editable) {
		switch (type) {
		case NUMERIC: {
			// Blank values show as empty, and non-numeric values show as their text.
			if (v == null || v.toString().trim().length() == 0) {
				return "";
			}
			if (!excel.jep.function.PostfixMathCommand.isNumeric(v)) {
				return v.toString();
			}
			double d = excel.jep.function.PostfixMathCommand.toDouble(v);
			// Zero is hidden when the visibility flag for the current editable state is false.
			if (d == 0 && !(editable ? zeroVisibleWhenEditable : zeroVisibleWhenUneditable)) {
				return "";
			}
			// The pattern is built from the settings. Example: comma on and 2 decimals gives
			// "#,##0.00", so 1234.5 shows "1,234.50".
			StringBuffer p = new StringBuffer(showComma ? "#,##0" : "0");
			if (decimalCount > 0) {
				p.append('.');
				for (int i = 0; i < decimalCount; i++) {
					p.append('0');
				}
			}
			DecimalFormat df = new DecimalFormat(p.toString());
			df.setRoundingMode(RoundingMode.HALF_UP);
			// Going through Double.toString keeps the shortest decimal form, so HALF_UP rounds
			// 2.675 to 2.68 instead of the binary value's 2.67.
			return df.format(new BigDecimal(Double.toString(d)));
		}
		case DATETIME: {
			if (v == null) {
				return "";
			}
			Date d = null;
			if (v instanceof Date) {
				d = (Date) v;
			} else {
				String s = v.toString().trim();
				if (s.length() == 0) {
					return "";
				}
				try {
					// Text is parsed into a Date; text that cannot be parsed is shown unchanged.
					d = (Date) ObjectTool.ChangeType(s, "java.util.Date");
				} catch (Exception e) {
					d = null;
				}
				if (d == null) {
					return s;
				}
			}
			try {
				return new SimpleDateFormat(toJavaDateFormat(datetimeFormat)).format(d);
			} catch (Exception e) {
				// If the translated pattern is rejected, the date falls back to yyyy-MM-dd.
				return new SimpleDateFormat("yyyy-MM-dd").format(d);
			}
		}
		case DDLB: {
			if (v == null) {
				return "";
			}
			String s = Cell.valueToString(v);
			// showRealData shows the stored code instead of its label.
			if (showRealData) {
				return s;
			}
			Map m = getDropDownData2ViewMap();
			// The whole value is tried as one key first. For check-box list styles, a
			// comma-separated value is then mapped part by part, keeping unknown parts. Example:
			// map {1:A, 2:B} and value "1,3" give "A,3".
			if (m.containsKey(s)) {
				return String.valueOf(m.get(s));
			}
			if (listShowStyle == LIST_CHECKBOX || listShowStyle == LIST_DROPDOWN_CHECKBOX) {
				String[] parts = s.split(",");
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < parts.length; i++) {
					if (i > 0) {
						sb.append(',');
					}
					Object lv = m.get(parts[i]);
					sb.append(lv == null ? parts[i] : lv.toString());
				}
				return sb.toString();
			}
			return s;
		}
		case CHECKBOX: {
			String s = v == null ? "" : Cell.valueToString(v);
			// The box is checked only on an exact match with checkOnValue; any other value,
			// including checkOffValue, shows the empty box followed by the tip text.
			return (s.equals(checkOnValue) ? "[√]" : "[  ]") + checkBoxTipText;
		}
		case RICHEDIT: {
			if (v == null) {
				return "";
			}
			// Turns <br> variants into newlines, strips the remaining tags, then decodes a few
			// entities with &amp; last, so "&amp;lt;" becomes "&lt;" and not "<".
			return v.toString().replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "").replace("&nbsp;", " ")
					.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
		}
		default:
			return v == null ? "" : Cell.valueToString(v);
		}
	}
}
