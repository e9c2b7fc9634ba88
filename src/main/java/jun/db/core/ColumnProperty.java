package jun.db.core;

import java.io.Serializable;
import java.sql.Types;
import java.util.HashMap;

/**
 * Description of one column of a DataStore_2: a database column (from ResultSetMetaData), a
 * computed column (createComputer) or an aggregate column (createAggregate), with the properties
 * that the program hangs on it (label, default value, fill-back, free named properties).
 */
public class ColumnProperty implements Serializable {

	private static final long serialVersionUID = 1L;

	/** objType of a column read from the database (callers test getObjType()==0 for database columns) */
	public static final int OBJ_DB = 0;
	/** objType of a computed column */
	public static final int OBJ_COMPUTER = 2;
	/** objType of an aggregate column */
	public static final int OBJ_AGGREGATE = 3;

	String name = ""; // lower case name used for look-ups
	String dbName = ""; // column name as the database gave it
	String label = "";
	String dbTable = "";
	int dataType = Types.VARCHAR;
	String dataTypeName = "VARCHAR";
	String className = "java.lang.String";
	int precision;
	int scale;
	int displaySize;
	boolean nullable = true;
	boolean autoIncrement;
	int objType = OBJ_DB;
	String formula = "";
	String fillBack = "";
	String defaultValue = "";
	String typeRedefine = "";
	// aggregates
	int aggregateType;
	int aggregateScope;
	Object valueInsteadOfNull;
	private HashMap<String, Object> properties = new HashMap<String, Object>();

	ColumnProperty() {
	}

	public String getName() {
		return name;
	}

	public String getDBName() {
		return dbName;
	}

	public String getDBTable() {
		return dbTable;
	}

	public String getColumnLabel() {
		return label;
	}

	public void setColumnLabel(String label) {
		this.label = label == null ? "" : label;
	}

	/** java.sql.Types code */
	public int getDataType() {
		return dataType;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}

	public int getPrecision() {
		return precision;
	}

	public int getScale() {
		return scale;
	}

	public int getColumnDisplaySize() {
		return displaySize;
	}

	/** 0 database column, 2 computed column, 3 aggregate column */
	public int getObjType() {
		return objType;
	}

	public String getFormula() {
		return formula;
	}

	public String getFillBack() {
		return fillBack;
	}

	public void setFillBack(String fillBack) {
		this.fillBack = fillBack == null ? "" : fillBack;
	}

	/** A literal, or an expression after "=" (for example "=randomGuid()"), applied by insertRow. */
	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue == null ? "" : defaultValue;
	}

	/** A column of the database that update() may write (computed and aggregate columns are not). */
	public boolean isUpdatable() {
		return objType == OBJ_DB;
	}

	/**
	 * The kind of value: 1 whole number, 2 other number, 3 text, 4 date and time, 5 binary, 6 boolean,
	 * 0 anything else.
	 */
	public int getUniformDataType() {
		switch (dataType) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
			return 1;
		case Types.NUMERIC:
		case Types.DECIMAL:
			return scale == 0 ? 1 : 2;
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
			return 2;
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.CLOB:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.NCLOB:
			return 3;
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			return 4;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return 5;
		case Types.BIT:
		case Types.BOOLEAN:
			return 6;
		default:
			if (className.equals("java.lang.String"))
				return 3;
			if (className.startsWith("java.sql.Time") || className.equals("java.sql.Date") || className.equals("java.util.Date"))
				return 4;
			return 0;
		}
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public void setProperty(String name, boolean value) {
		properties.put(name, Boolean.valueOf(value));
	}

	/** What getValue, getString and getData give for a null value of this column ("" for example). */
	public void setValueInsteadOfNull(Object value) {
		valueInsteadOfNull = value;
	}

	/** The column type text that getCreateTableSyntax writes in place of the one derived from the database. */
	public void setColumnTypeRedefine(String redefine) {
		this.typeRedefine = redefine == null ? "" : redefine.trim();
	}

	boolean isBinary() {
		return getUniformDataType() == 5;
	}

	boolean isLob() {
		return dataType == Types.CLOB || dataType == Types.NCLOB || dataType == Types.LONGVARCHAR
				|| dataType == Types.LONGNVARCHAR || dataType == Types.BLOB || dataType == Types.LONGVARBINARY;
	}

	/** Copies what the program set on a column (label, properties, defaults) from an older description. */
	void takeSettingsOf(ColumnProperty old) {
		if (old == null)
			return;
		if (old.label != null && old.label.length() > 0 && !old.label.equalsIgnoreCase(old.dbName))
			label = old.label;
		fillBack = old.fillBack;
		defaultValue = old.defaultValue;
		typeRedefine = old.typeRedefine;
		properties = old.properties;
	}
}
