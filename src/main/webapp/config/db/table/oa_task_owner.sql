create table oa_task_owner
(
id int identity not null,
task_id int null,
user_id int null,
primary key (id)
)
