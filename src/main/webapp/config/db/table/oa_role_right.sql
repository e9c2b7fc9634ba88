create table oa_role_right
(
id int identity not null,
roleid int null,
resourcetype varchar(50) null,
resourceid int null,
operationid int null,
grantstate int null,
config text null,
config2 text null,
config3 text null,
primary key (id)
)
