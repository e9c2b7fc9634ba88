create table oa_mylog_class
(
id int identity not null,
unit int null,
name varchar(255) null,
ispublic int null,
displayorder int null,
primary key (id)
)
