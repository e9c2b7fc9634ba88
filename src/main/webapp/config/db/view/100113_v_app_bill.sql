-- Bill modules (id or code), read by FormCache.getModuleConfig('bill', ..) for deleting a bill.
create view v_app_bill as
select * from app_bill
