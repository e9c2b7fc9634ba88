create table oa_report_executor
(
id int identity not null,
reportid int null,
groupid int null,
primary key (id)
)
