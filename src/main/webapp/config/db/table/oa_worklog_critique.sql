create table oa_worklog_critique
(
id int identity not null,
guid varchar(50) null,
log_id int null,
user_id int null,
content text null,
rq datetime null,
lastmodifydate datetime null,
locked int null,
primary key (id)
)
