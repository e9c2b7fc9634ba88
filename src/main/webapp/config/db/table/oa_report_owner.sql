create table oa_report_owner
(
id int identity not null,
report_id int null,
user_id int null,
primary key (id)
)
