create table oa_task_cost
(
id int identity not null,
taskid int null,
runtimes int null,
runstart datetime null,
runend datetime null,
runcost numeric(18,0) null,
primary key (id)
)
