create table oa_task_executor
(
id int identity not null,
taskid int null,
groupid int null,
primary key (id)
)
