create table oa_code
(
id int identity not null,
typeid int null,
unit int null,
name varchar(255) null,
tablename varchar(255) null,
template_id int null,
displayorder int null,
primary key (id)
)
