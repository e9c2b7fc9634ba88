create table oa_flow_history
(
id int identity not null,
flowid int null,
define text null,
backupdate datetime null,
ipaddress varchar(50) null,
userid int null,
summary varchar(1000) null,
primary key (id)
)
