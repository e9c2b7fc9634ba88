-- Report modules (id or code), read by FormCache.getModuleConfig('report', ..).
create view v_app_report as
select * from app_report
