create table oa_rbac_resource
(
id numeric(18,0) not null,
name varchar(255) null,
templateid int null,
flowid int null,
primary key (id)
)
