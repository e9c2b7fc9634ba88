create table oa_resource
(
id int identity not null,
pid int null,
name varchar(255) null,
no int null,
unit int null,
summary varchar(1000) null,
flowid int null,
mastertable varchar(255) null,
col1 varchar(255) null,
col2 varchar(255) null,
col3 varchar(255) null,
primary key (id)
)
