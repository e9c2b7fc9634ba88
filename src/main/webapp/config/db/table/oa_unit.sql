create table oa_unit
(
id numeric(18,0) not null,
name varchar(255) null,
no numeric(18,0) null,
primary key (id)
)
