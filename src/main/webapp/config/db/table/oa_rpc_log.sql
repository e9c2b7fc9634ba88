create table oa_rpc_log
(
id int identity not null,
address varchar(255) null,
classname varchar(255) null,
parameter text null,
calldate datetime null,
username varchar(255) null,
primary key (id)
)
