create table oa_role
(
id int identity not null,
pid int null,
name varchar(255) null,
unit int null,
no int null,
summary varchar(1000) null,
primary key (id)
)
