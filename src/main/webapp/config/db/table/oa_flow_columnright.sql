create table oa_flow_columnright
(
id int identity not null,
flowid int null,
nodeguid varchar(50) null,
col varchar(255) null,
primary key (id)
)
