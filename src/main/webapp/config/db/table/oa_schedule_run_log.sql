create table oa_schedule_run_log
(
id numeric(18,0) not null,
guid varchar(50) null,
user_id int null,
rq_full varchar(20) null,
run_date varchar(20) null,
beginhour int null,
beginminute int null,
log text null,
logdate datetime null,
primary key (id)
)
