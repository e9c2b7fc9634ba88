create table oa_flow_executor2
(
id int identity not null,
flowid int null,
userid int null,
primary key (id)
)
