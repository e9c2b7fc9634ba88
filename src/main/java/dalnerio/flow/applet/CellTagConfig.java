/*
 * A data holder for one tagged cell; its only derived value is the aggregate column name.
 */
package dalnerio.flow.applet;

/**
 * 交叉分析中单元格tag的配置：所处区域(band: row/col/data)、数据源、字段、
 * 聚合方式、排序方式，以及分析时算出的分组id与分组级别。
 */
public class CellTagConfig {
	public String band = "";
	public String dsn = "";
	public String column = "";
	public String aggregateType = "";
	public String orderType = "";
	public String customOrderColumn = "";
	public String groupGuid = "";
	public int groupLevel = 0;

	/**
	 * 统计语句中该数据项的列名，与CrossAnalysis生成的别名一致（avg的结果以count_为前缀）。
	 */
	public String getAggregateColumnName() {
		String prefix = aggregateType;
		// avg uses the count prefix: column "amount" with avg gives "count_amount", and with sum
		// it gives "sum_amount".
		if (aggregateType.equals("avg")) {
			prefix = "count";
		}
		return prefix + "_" + column;
	}

	/**
	 * Leaves out orderType and customOrderColumn.
	 */
	public String toString() {
		return "{band:" + band + ",dsn:" + dsn + ",column:" + column + ",aggregateType:" + aggregateType
				+ ",groupLevel:" + groupLevel + ",groupGuid:" + groupGuid + "}";
	}
}
