create table oa_group_user_tmp
(
id numeric(18,0) not null,
unit int null,
groupid int null,
groupcode varchar(255) null,
userid int null,
level_ int null,
directly int null,
no int null,
isgroup int null,
primary key (id)
)
