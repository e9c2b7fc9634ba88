create table oa_smstype
(
id int identity not null,
pid int null,
name varchar(255) null,
no int null,
unit int null,
primary key (id)
)
