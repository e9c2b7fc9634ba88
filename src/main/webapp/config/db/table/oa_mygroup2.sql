create table oa_mygroup2
(
id numeric(18,0) not null,
pid int null,
name varchar(255) null,
no int null,
unit int null,
userid int null,
primary key (id)
)
