create table gcxm_unit
(
id int identity not null,
project varchar(255) null,
billno varchar(255) null,
unitname varchar(255) null,
primary key (id)
)
