create table oa_favorite_sys_class
(
id int identity not null,
pid int null,
unit int null,
name varchar(255) null,
shortname varchar(255) null,
summary varchar(1000) null,
ispublic int null,
no int null,
primary key (id)
)
