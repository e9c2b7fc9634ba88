create table oa_mapshow
(
id int identity not null,
pid int null,
typeid int null,
unit int null,
name varchar(255) null,
code varchar(255) null,
displayorder int null,
primary key (id)
)
