create table oa_flowtype
(
id int identity not null,
pid int null,
name varchar(255) null,
no int null,
unit int null,
displayorder int null,
primary key (id)
)
