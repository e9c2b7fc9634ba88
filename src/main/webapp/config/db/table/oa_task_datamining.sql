create table oa_task_datamining
(
id int identity not null,
taskid int null,
path varchar(1000) null,
constscript text null,
funcscript text null,
primary key (id)
)
