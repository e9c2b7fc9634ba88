create table oa_sms_increment_log
(
id int identity not null,
userid int null,
rq datetime null,
amount int null,
primary key (id)
)
