create table oa_report
(
id int identity not null,
pid int null,
typeid int null,
unit int null,
name varchar(255) null,
summary varchar(1000) null,
template_id int null,
ispublic int null,
displayorder int null,
autotitle varchar(1000) null,
primary key (id)
)
