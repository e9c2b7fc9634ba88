// 数据挖掘任务生成的脚本所调用的全局函数（见 TaskDataMiningDefine.rebuildDataMiningScript），交给任务对象 flow 去做。
function newDate() {
	return new Date();
}

function date2yyyymmdd(d, sep) {
	var m = d.getMonth() + 1, day = d.getDate();
	return d.getFullYear() + sep + (m < 10 ? "0" : "") + m + sep + (day < 10 ? "0" : "") + day;
}

function getHourOfDay(d) {
	return d.getHours();
}

function exportData(dsn, path, sql, table, pk, forceToLower, logFile, columnDefine, rowCountOnce, timeoutOnce, sleepOnce) {
	return eval("(" + flow.exportData(dsn, path, sql, table, pk, forceToLower, logFile, columnDefine, rowCountOnce, timeoutOnce, sleepOnce) + ")");
}

function importTableSafely(dsn, path, table, pk, where, forceToLower, logFile, rowCount, delta, deltaUnit, policy, remoteHomeURL, remoteDSN) {
	return flow.importTableSafely(dsn, path, table, pk, where, forceToLower, logFile, rowCount, delta, deltaUnit, policy,
			remoteHomeURL ? remoteHomeURL : "", remoteDSN ? remoteDSN : "");
}

function runSQL(dsn, sql) {
	return flow.executeSQL(dsn, sql);
}
