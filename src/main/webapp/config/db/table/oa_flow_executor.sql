create table oa_flow_executor
(
id int identity not null,
flowid int null,
groupid int null,
primary key (id)
)
